package com.obvavik.mansoursalmi;

import android.widget.Toast;

/**
 * Failure path. It removes dialog 3 and shows a message instead of the info dialog.
 */
final class Audioplayer_1594883694_5bb7e0c888$19
        implements Runnable {
    final Audioplayer_1594883694_5bb7e0c888 player;

    Audioplayer_1594883694_5bb7e0c888$19(Audioplayer_1594883694_5bb7e0c888 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
