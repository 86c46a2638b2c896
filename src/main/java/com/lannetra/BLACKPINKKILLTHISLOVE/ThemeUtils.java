/*
 * Wraps obtainStyledAttributes on a one-attribute array: each reader asks the context's theme for
 * attrId at index 0, copies the value out, and recycles the TypedArray before returning.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads values from the current theme. Colours that the theme does not define come back as -1. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id (e.g. a style) the theme gives the attribute, 0 when it gives none. */
    public static int getResourceAttribute(Context context, int attrId) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrId});
        int id = a.getResourceId(0, 0);
        // Recycling returns the TypedArray to the framework's pool, and it must not be read
        // afterwards, so the id is copied out first.
        a.recycle();
        return id;
    }

    /** A context whose theme is the context's theme with the style laid over it. */
    public static Context obtainStyle(Context context, int styleRes) {
        // Nothing changes on the passed context; the style applies only to views inflated through
        // the returned wrapper.
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return getColorAttribute(context, android.R.attr.textColorPrimary, -1);
    }

    /** The secondary text colour of the context's theme, or the fallback. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColorAttribute(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int getColorAttribute(Context context, int attrId) {
        return getColorAttribute(context, attrId, -1);
    }

    private static int getColorAttribute(Context context, int attrId, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrId});
        // getColor also resolves a colour state list to its default colour, so attributes such as
        // textColorPrimary that point to a selector still yield one int.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
