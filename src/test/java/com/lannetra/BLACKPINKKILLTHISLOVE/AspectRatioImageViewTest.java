/*
 * Measures AspectRatioImageView under Robolectric with a 200 x 100 bitmap, so every expected size
 * follows from a 2:1 width-to-height ratio. Attributes come from Robolectric's attribute-set
 * builder, and each test calls measure directly and reads the measured size.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * 400 pixels as an exact size and as an upper bound, used as width and height specs.
	 */
	private static final int EXACTLY_400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
	private static final int AT_MOST_400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);

	/** A view with the given attributes showing a 200 x 100 drawable. */
	private static AspectRatioImageView view(AttributeSet attrs) {
		AspectRatioImageView view = new AspectRatioImageView(TestSupport.app(), attrs);
		view.setImageDrawable(new BitmapDrawable(TestSupport.app().getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	@Test
	public void fixedWidthDerivesHeightFromTheDrawable() {
		AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fix, "width").build());
		// Width 400 is fixed, so the height is 400 / 2 = 200, which fits under the 400 limit.
		view.measure(EXACTLY_400, AT_MOST_400);
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void bothFixedFitsTheDrawableInside() {
		AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fix, "width|height").build());
		// The 2:1 box must fit within 300 x 100: height 100 allows width 200, which is under 300,
		// so the result is 200 x 100 rather than 300 x 150.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void referenceAncestorLimitsByRatio() {
		FrameLayout ancestor = new FrameLayout(TestSupport.app());
		// The id matches the "@id/recycler" reference given in the attributes below.
		ancestor.setId(R.id.recycler);
		// The ancestor is never measured, so its 400 width comes only from these layout params.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fix, "width")
				.addAttribute(R.attr.ratioReferenceId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
		ancestor.addView(view);
		// Half the ancestor's 400 width gives the height for 200, not 400.
		view.measure(EXACTLY_400, AT_MOST_400);
		assertEquals(100, view.getMeasuredHeight());
	}
}
