package com.mivorio.dev651113.app788390;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources taken from the current theme, and from a theme overlay such as the one the
 * toolbar_theme attribute names.
 */
public class ThemeUtils
{
    /** The colour the theme attribute attr holds (e.g. R.attr.colorPrimary). */
    public static int resolveColor(Context context, int attr)
    {
        final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        final int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource the theme attribute attr points to (e.g. R.attr.toolbar_theme), 0 if none. */
    public static int resolveResourceId(Context context, int attr)
    {
        final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        final int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** context with the theme (or theme overlay) themeRes laid over its own theme. */
    public static Context createThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour for active controls in a themed context: its theme's primary text colour. */
    public static int getActiveColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour for inactive controls: activeColor dimmed by the theme's disabled alpha.
     */
    public static int getInactiveColor(Context themed, int activeColor)
    {
        final TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        final float disabledAlpha = values.getFloat(0, 1f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * disabledAlpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
