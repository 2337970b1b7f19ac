/*
 * Holds an activity and an intent, and start() launches that intent from that activity right away,
 * with no waiting.
 */
package com.obvavik.mansoursalmi;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity once the interstitial ad before it is done. There are no ads here (see
 * AdManager), so AdManager starts it at once.
 */
public class InterstitialActivityLauncher {

    private final Activity activity;
    private final Intent intent;

    public InterstitialActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void start() {
        activity.startActivity(intent);
    }
}
