/*
 * Measures AspectRatioImageView under several MeasureSpecs and checks that Glide, configured from
 * the manifest, decodes to ARGB_8888. view builds the view from an attribute set holding the
 * fixRatio flags. When a width ratio is given, the set also holds the parentId of the ancestor
 * whose width caps the view, and every view gets a 100×50 bitmap. measure applies AT_MOST bounds
 * on both sides.
 */
package com.mivorio.dev651113.app788390;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView's measuring and GlideConfiguration's decode format. */
@RunWith(RobolectricTestRunner.class)
public class BuildPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String flags, String widthRatio, String parentId) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.fixRatio, flags);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, parentId);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        // The 100×50 bitmap sets the 2:1 ratio that every expected size follows.
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioInsideTheBounds() {
        AspectRatioImageView both = view("width|height", null, null);
        measure(both, 300, 100);
        // Within 300×100 the height binds first: 100 tall gives 100 × 2 = 200 wide.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        AspectRatioImageView widthOnly = view("width", null, null);
        // With only width fixed and an exact 300 width, the height follows the ratio: 300 / 2 =
        // 150, well under the 1000 bound.
        widthOnly.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, widthOnly.getMeasuredWidth());
        assertEquals(150, widthOnly.getMeasuredHeight());

        // In a vertical scroll container the height is unspecified and no bound
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // With no height bound, the full 300 width is used and the height becomes 150.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewCapsAtTheShareOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(context);
        // A framework id that "@android:id/home" in the parentId attribute resolves to.
        ancestor.setId(android.R.id.home);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(240, 240));
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle);
        AspectRatioImageView view = view("width|height", "0.5", "@android:id/home");
        middle.addView(view);

        // The cap comes from the ancestor's 240 layout width: 0.5 × 240 = 120 wide, then 120 / 2 =
        // 60 tall, although the spec allows 1000.
        measure(view, 1000, 1000);
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(60, view.getMeasuredHeight());

        // In a window, with no ancestor of that id, the walk ends at the root and the bounds stay
        middle.removeView(view);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        measure(view, 300, 100);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(context);
        // getDecodeFormat is not public, so it is read through reflection.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
