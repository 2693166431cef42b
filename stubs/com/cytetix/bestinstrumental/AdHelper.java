package com.cytetix.bestinstrumental;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad SDK, which is not part of this app's build. The screens call it where an
 * ad would be loaded into their R.id.contentAdLayout; it loads nothing and leaves the layout empty.
 */
public class AdHelper {

    /** Would load an ad into the layout (which may be null); does nothing. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reset the ad state when a screen restarts; does nothing. */
    public static void reset() {
    }
}
