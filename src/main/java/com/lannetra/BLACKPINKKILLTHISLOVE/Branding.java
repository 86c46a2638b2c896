/*
 * Looks up the app's name: getBrandId returns the app_name string resource whatever the context,
 * and getBrandName resolves any string id through the context.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.content.Context;

/** The app's name, as shown in texts such as the share text. */
public final class Branding {

    private Branding() {
    }

    public static int getBrandId(Context context) {
        return R.string.app_name;
    }

    public static String getBrandName(Context context, int brandId) {
        return context.getString(brandId);
    }
}
