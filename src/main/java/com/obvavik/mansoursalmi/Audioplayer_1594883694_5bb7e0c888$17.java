package com.obvavik.mansoursalmi;

/**
 * Album-info callback for one item. It fills the player's info fields and then shows dialog 2.
 */
final class Audioplayer_1594883694_5bb7e0c888$17
        implements AlbumInfoListener {
    final Audioplayer_1594883694_5bb7e0c888 player;
    final AudioItem item;

    Audioplayer_1594883694_5bb7e0c888$17(Audioplayer_1594883694_5bb7e0c888 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onAlbumInfo(AlbumInfo albumInfo) {
        this.player.removeDialog(3);
        this.player.clearTrackInfoTask();
        this.player.infoTitle = this.item.title;
        // A null albumInfo leaves album, artist and genre as empty strings rather than null.
        if (albumInfo != null) {
            this.player.infoAlbum = albumInfo.album;
            this.player.infoArtist = albumInfo.artist;
            this.player.infoGenre = albumInfo.genre;
        } else {
            this.player.infoAlbum = "";
            this.player.infoArtist = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoLocation = this.item.uri;
        this.player.scrollTrackInfoToTop();
        // trackInfoReady is true before showDialog(2) is called.
        this.player.trackInfoReady = true;
        this.player.clearStreamError();
        this.player.showDialog(2);
    }
}
