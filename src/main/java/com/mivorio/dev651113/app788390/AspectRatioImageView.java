/*
 * An ImageView that resizes itself while being measured so its drawable keeps its own proportions
 * inside the space the parent offers. That space can be further capped by a fraction of a chosen
 * ancestor's size. The constructor reads the flags, ratios and ancestor id from XML attributes
 * once. onMeasure then builds a content bound from the measure specs minus padding and shrinks it
 * using the matching ancestor. It picks a fitting mode from the two flags and hands exact specs to
 * ImageView's own measurement. With no drawable, no flag set, or a drawable without a positive
 * intrinsic size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev651113.app788390;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean keepWidthRatio;
	private final boolean keepHeightRatio;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// fixRatio holds the flags: bit 1 keeps the width ratio, bit 2 the height ratio.
		keepWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_fixRatio, 0) & 0x1) == 0x1;
		keepHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_fixRatio, 0) & 0x2) == 0x2;
	    
	    // Defaults to View.NO_ID, which turns off the ancestor cap in onMeasure.
	    parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
	    // Both ratios default to 1. When both stay 1, onMeasure skips the ancestor lookup even if
	    // parentId is set.
	    widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
	    heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// Recycled only after every attribute has been read, since a recycled TypedArray must not
		// be used again.
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    int paddingX = getPaddingLeft() + getPaddingRight();
	    int paddingY = getPaddingTop() + getPaddingBottom();

	    // The content bound is the spec size less padding. It goes negative when padding exceeds
	    // the size: a spec of 100 with 120 padding gives -20.
	    double maxWidth = widthSize - paddingX;
	    double maxHeight = heightSize - paddingY;

	    // Compute the maximum size so that we always use the specified ratio. If View.NO_ID then fallback to bounds.
	    if ((View.NO_ID != parentId) && ((widthRatio != 1) || (heightRatio != 1))) {
		    // Walks up from the direct parent and stops at the first ancestor whose id matches, or
		    // at the window's root, whose parent is no View.
		    for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
		    	View v = (View)p;
		    	if (v.getId() == parentId) {
		    		double w = 0;
		    		double h = 0;
		    		ViewGroup.LayoutParams lp = v.getLayoutParams();
		    		if (null != lp) {
		    			// A positive layout width is a fixed pixel size. MATCH_PARENT (-1) and
		    			// WRAP_CONTENT (-2) fall back to the width from the ancestor's last
		    			// measure pass. For example, lp.width 600, widthRatio 0.5 and padding 20
		    			// give w = 280.
		    			if (lp.width > 0) {
		    				w = lp.width * widthRatio - paddingX;
		    			} else {
		    				w = v.getMeasuredWidth() * widthRatio - paddingX;
		    			}
		    			if (lp.height > 0) {
		    				h = lp.height * heightRatio - paddingY;
		    			} else {
		    				h = v.getMeasuredHeight() * heightRatio - paddingY;
		    			}
		    			// The ancestor can only shrink the bound, never widen it. A non-positive
		    			// result, as from an ancestor not yet measured, is ignored.
		    			if ((w > 0) && (maxWidth > w)) {
		    				maxWidth = w;
		    			}
		    			if ((h > 0) && (maxHeight > h)) {
		    				maxHeight = h;
		    			}
		    		}
		    		// Stopping at the first match makes the nearest ancestor with that id win. A
		    		// match without layout params leaves the bounds as they were.
		    		break;
		    	}
		    }
	    }

        Drawable drawable = getDrawable();

        if (null != drawable) {
        	if (keepWidthRatio && keepHeightRatio) {
		        double intrinsicWidth = drawable.getIntrinsicWidth();
		        double intrinsicHeight = drawable.getIntrinsicHeight();
		        
		        if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
			        double scaleX = Math.abs(maxWidth / intrinsicWidth);
			        double scaleY = Math.abs(maxHeight / intrinsicHeight);
			        
			        // The smaller scale keeps both sides inside the bounds; e.g. bounds 300x200
			        // with a 100x100 drawable give 3 and 2, so the image becomes 200x200 plus
			        // padding. An unspecified height (a vertical scroll container) is no bound.
			        double scale = (MeasureSpec.UNSPECIFIED == heightMode) ? scaleX : Math.min(scaleX, scaleY);
			        
			        // Adding 0.5 before truncating rounds these positive values to the nearest
			        // pixel.
			        int finalW = (int)(intrinsicWidth * scale + 0.5);
			        int finalH = (int)(intrinsicHeight * scale + 0.5);
			        
		        	// EXACTLY specs force ImageView to take precisely the fitted size plus
		        	// padding.
		        	super.onMeasure(MeasureSpec.makeMeasureSpec(paddingX + finalW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(paddingY + finalH, MeasureSpec.EXACTLY));
		        } else {
		        	// Drawables without an intrinsic size report -1, so they measure as a plain
		        	// ImageView would.
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	        } else if (keepWidthRatio) {
		        double intrinsicWidth = drawable.getIntrinsicWidth();
		        
		        if (intrinsicWidth > 0) {
			        // Height follows the available width. maxWidth 300 with a 200x100 drawable
			        // gives finalH 150, while the width spec is passed on untouched.
			        int finalH = (int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth);
			        
		        	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(paddingY + finalH, MeasureSpec.EXACTLY));
		        } else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	        } else if (keepHeightRatio) {
		        double intrinsicHeight = drawable.getIntrinsicHeight();
		        
		        if (intrinsicHeight > 0) {
			        // Width follows the available height. maxHeight 200 with a 100x50 drawable
			        // gives finalW 400, while the height spec is passed on untouched.
			        int finalW = (int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight);
			        
		        	super.onMeasure(MeasureSpec.makeMeasureSpec(paddingX + finalW, MeasureSpec.EXACTLY), heightMeasureSpec);
		        } else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	        } else {
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
