package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view that can size one or both of its dimensions from its
 * drawable's intrinsic aspect ratio, and can limit its size to a fraction
 * of the size of an ancestor view.
 * <p>
 * The fix attribute is a bit set: bit 0 fixes the width, bit 1 fixes the height.
 * When only the width is fixed, the height is derived from the available width
 * and the drawable's intrinsic aspect ratio; when only the height is fixed, the
 * width is derived likewise.  When both are fixed, the drawable is scaled
 * uniformly so that it fits within the available width and height.
 * If fixing neither the width nor the height, the default measurement is used.
 * <p>
 * When a reference view id is given and a width or height ratio other than 1
 * is set, the available width and height are limited to that fraction of the
 * size of the ancestor view with that id, less this view's padding.  If no
 * reference id is given, the ratios don't have any effect.
 * <p>
 * When there is no drawable, or its intrinsic size needed for the fixed
 * dimensions is unknown, the default measurement is used.
 */
public class AspectRatioImageView extends ImageView {
    
	/**
	 * Bit 0 of the fix attribute fixes the width and bit 1 fixes the height. When both are set,
	 * the drawable is scaled uniformly to fit.
	 */
	private final boolean fixedWidth;
    private final boolean fixedHeight;
    /**
     * View.NO_ID means there is no reference ancestor, and the width and height ratios are then
     * ignored.
     */
    private final int ratioReferenceId;
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
        		R.styleable.AspectRatioImageView, defStyle, 0);
        fixedWidth = (a.getInt(R.styleable.AspectRatioImageView_fix, 0) & 1) == 1; // bit0
        fixedHeight = (a.getInt(R.styleable.AspectRatioImageView_fix, 0) & 2) == 2; // bit1
        ratioReferenceId = a.getResourceId(R.styleable.AspectRatioImageView_ratioReferenceId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // This must run after every read, because the TypedArray can't be used once it is
        // recycled.
        a.recycle();
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// some widths and heights
    	int hpadding = getPaddingLeft() + getPaddingRight();
    	int vpadding = getPaddingTop() + getPaddingBottom();
    	
    	// These are content sizes. Padding is added back when the EXACTLY specs are built below.
    	double measureWidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
    	double measureHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        // base upon ratio of base ancestor's width or height as provided.
        if (ratioReferenceId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
        	// find base ancestor's id and adjust dims as needed
        	for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
        		View parentView = (View) parent;
        		if (parentView.getId() == ratioReferenceId) {
        			double refWidth = -1f;
        			double refHeight = -1f;
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						// A positive layout width is a fixed pixel size and takes priority.
						// MATCH_PARENT and WRAP_CONTENT fall back to the ancestor's last measured
						// width. Example: 1000 wide with a width ratio of 0.5 and 20 padding gives
						// 480.
						refWidth = (params.width > 0 ? params.width : parentView.getMeasuredWidth());
        				refWidth *= widthRatio;
        				refWidth -= hpadding;
        				refHeight = (params.height > 0 ? params.height : parentView.getMeasuredHeight());
        				refHeight *= heightRatio;
        				refHeight -= vpadding;
					}
        			// reset if needed
        			if (refWidth > 0 && measureWidth > refWidth) {
        				measureWidth = refWidth;
        			}
        			if (refHeight > 0 && measureHeight > refHeight) {
        				measureHeight = refHeight;
        			}
        			// once we find the desired view, we're done
        			break;
        		}
        	}
        }
    	
        Drawable d = getDrawable();
        if (d == null) {
        	// nothing to display
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	return;
        }
        
        if (fixedWidth && fixedHeight) {
        	// scale the image uniformly to fit in the available space.
        	double intrinsicWidth = d.getIntrinsicWidth();
        	double intrinsicHeight = d.getIntrinsicHeight();
        	// getIntrinsicWidth and getIntrinsicHeight return -1 when the drawable has no
        	// intrinsic size, and both are used as divisors below.
        	if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
        		// intrinsic size unknown
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	return;
        	}

        	// get a scale factor.
        	double scaleX = Math.abs(measureWidth / intrinsicWidth);
        	double scaleY = Math.abs(measureHeight / intrinsicHeight);
        	// the smaller scale factor will limit total size and preserve aspect ratio.
        	double scale = Math.min(scaleX, scaleY);
        	intrinsicWidth *= scale;
        	intrinsicHeight *= scale;
        	
        	// Adding 0.5 rounds to the nearest pixel before truncation. EXACTLY makes super keep
        	// this size.
        	super.onMeasure(
        			MeasureSpec.makeMeasureSpec(
        					(int) (intrinsicWidth + 0.5) + hpadding,
        					MeasureSpec.EXACTLY),
        			MeasureSpec.makeMeasureSpec(
        					(int) (intrinsicHeight + 0.5) + vpadding,
        					MeasureSpec.EXACTLY));
        	
        } else if (fixedWidth) {
        	// fixedWidth, not fixedHeight
        	// use intrinsic aspect ratio to scale the image if possible.
        	double intrinsicWidth = d.getIntrinsicWidth();
        	// The width is the divisor, and an unknown height would give a negative size.
        	if (intrinsicWidth <= 0 || d.getIntrinsicHeight() <= 0) {
        		// nothing we've got to work with.
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	return;
        	}
        	double intrinsicHeight = d.getIntrinsicHeight();

        	// to limit the view on the horizontal, we want to fix the width.
        	
        	double fixMeasureWidth = measureWidth;
        	// Example: a 400x300 drawable with 200 available width gives a height of 150. The
        	// width spec passes through unchanged, so a ratio limit on the width only affects the
        	// derived height.
        	double fixMeasureHeight = intrinsicHeight * fixMeasureWidth / intrinsicWidth;
        	
        	super.onMeasure(
        			widthMeasureSpec,
        			MeasureSpec.makeMeasureSpec(
        					(int) (fixMeasureHeight + 0.5) + vpadding,
        					MeasureSpec.EXACTLY));
        	
        } else if (fixedHeight) {
        	// fixedHeight, not fixedWidth
        	// use intrinsic aspect ratio to scale the image if possible.
        	double intrinsicHeight = d.getIntrinsicHeight();
        	if (intrinsicHeight <= 0 || d.getIntrinsicWidth() <= 0) {
        		// nothing we've got to work with.
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	return;
        	}
        	double intrinsicWidth = d.getIntrinsicWidth();
        	
        	double fixMeasureHeight = measureHeight;
        	// Example: a 300x400 drawable with 200 available height gives a width of 150.
        	double fixMeasureWidth = intrinsicWidth * fixMeasureHeight / intrinsicHeight;
        	
        	super.onMeasure(
        			MeasureSpec.makeMeasureSpec(
        					(int) (fixMeasureWidth + 0.5) + hpadding,
        					MeasureSpec.EXACTLY),
        			heightMeasureSpec);
        	
        } else {
        	// not fixing width, also not fixing height
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
