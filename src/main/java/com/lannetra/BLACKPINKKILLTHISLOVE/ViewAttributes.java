package com.lannetra.BLACKPINKKILLTHISLOVE;

/**
 * Attribute sets for obtainStyledAttributes, each sorted by attribute id as that call needs.
 */
final class ViewAttributes {
	static final class Styleables {
		/** 0 fix, 1 height ratio, 2 reference id, 3 width ratio. */
		static final int[] AspectRatioImageView = {R.attr.fix, R.attr.heightRatio, R.attr.ratioReferenceId, R.attr.widthRatio};
	}
}
