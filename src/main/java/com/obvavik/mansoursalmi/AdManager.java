/*
 * Lets screens call the ad hooks while no ad is ever shown. An interstitial request runs the
 * launcher's start() at once, so the next screen opens with no delay. The banner and reset calls
 * change nothing.
 */
package com.obvavik.mansoursalmi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad stand-in: the app shows no ads. An interstitial starts its activity at once, a banner leaves
 * its layout as it is, and there is no ad state to reset.
 */
public class AdManager {

    public static void showInterstitial(Activity activity, InterstitialActivityLauncher launcher) {
        // The activity argument is not used; only the launcher decides what opens.
        launcher.start();
    }

    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
