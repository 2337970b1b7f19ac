package com.obvavik.mansoursalmi;

/**
 * Track-info callback for one AudioItem. It forwards results to the player together with that
 * item.
 */
final class Audioplayer_1594883694_5bb7e0c888$16
        implements StreamTrackInfoTask.Callback {
    final Audioplayer_1594883694_5bb7e0c888 player;
    final AudioItem item;

    Audioplayer_1594883694_5bb7e0c888$16(Audioplayer_1594883694_5bb7e0c888 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.showStreamInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 record a message for the player. All other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.player.streamErrorMessage = message;
        }
    }
}
