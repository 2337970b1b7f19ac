package com.obvavik.mansoursalmi;

/**
 * Fallback used when no album information is available. It shows dialog 2 with only the title and
 * location filled in.
 */
final class Audioplayer_1594883694_5bb7e0c888$18
        implements Runnable {
    final Audioplayer_1594883694_5bb7e0c888 player;
    final AudioItem item;

    Audioplayer_1594883694_5bb7e0c888$18(Audioplayer_1594883694_5bb7e0c888 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.clearTrackInfoTask();
        this.player.clearStreamError();
        this.player.infoTitle = this.item.title;
        this.player.infoAlbum = "";
        this.player.infoArtist = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoLocation = this.item.uri;
        this.player.scrollTrackInfoToTop();
        // trackInfoReady is true before showDialog(2) is called.
        this.player.trackInfoReady = true;
        this.player.showDialog(2);
    }
}
