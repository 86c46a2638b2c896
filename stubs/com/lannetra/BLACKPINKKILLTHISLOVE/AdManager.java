// Stand-in for the ad service of the original app, which is not rebuilt. It shows no ads: the
// screens' ad container stays empty.
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Static no-op calls; both arguments and the call itself are ignored.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would fill the container with an ad; the stand-in leaves it empty. */
    public static void loadContentAd(Context context, LinearLayout container) {
    }

    /** Would drop the loaded ad so the next load fetches a new one; the stand-in holds none. */
    public static void reset() {
    }
}
