/*
 * Tests the Audioplayer_1594883694_5bb7e0c888 screen against the stub host. It covers the track
 * list shown, playing a tapped row in AudioService, loading a saved playlist instead of the
 * resource arrays, and the Track info dialog for a stream, a file, an unopenable asset and an
 * unreachable status page. open waits for the list's adapter to fill, and row forces a layout
 * before it looks up a row's view. askTrackInfo long-presses that row and picks the first
 * context-menu item; the info dialog is then read field by field, with a hidden field counting as
 * null.
 */
package com.obvavik.mansoursalmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The audio player screen: its track list and playing a tapped track, and Track info from a
 * row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Host host;
    /**
     * The screen under test, set by open; row and askTrackInfo read its recycler view.
     */
    private Audioplayer_1594883694_5bb7e0c888 player;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        // a test may stop the stub; the next Host starts it again
        Host.stub("stop");
    }

    private void open() {
        player = (Audioplayer_1594883694_5bb7e0c888) host.open(new Intent(host.app, Audioplayer_1594883694_5bb7e0c888.class));
        // the list fills once its playlist manager answers
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
        // Waits until the adapter exists and has at least one row; before that, rows can't be
        // looked up.
        assertTrue(host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000));
    }

    /** The row's view, after a layout pass. */
    private View row(int position) {
        // The returned text is discarded; the call is kept for its layout, since
        // findViewByPosition returns null for a row that was never laid out.
        Host.screenText(player);
        return ((RecyclerView) player.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses the row and picks Track info from its context menu, as a user would. */
    private void askTrackInfo(int position) {
        // Taken before the long-press, so a newly shown menu can be told apart from an older
        // dialog still reported as the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(row(position).performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu != before && menu.isShowing());
        // Item 0 of the row's context menu is Track info; the info dialog appears later, so
        // callers wait on infoDialogShown.
        shadowOf((android.app.AlertDialog) menu).clickOnItem(0);
    }

    /** The info dialog's text of a field, or null when it is hidden. */
    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A field the screen hid gives null, so assertEquals(null, ...) checks that the field is
        // not shown rather than that it is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private boolean infoDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // title_text tells the info dialog apart from the context menu, which is also a Dialog and
        // may still be the latest one.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /** The tracks of the resource arrays are listed; a tapped one plays in AudioService. */
    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        open();
        String text = Host.screenText(player);
        // Checking for the newline after each title keeps a longer title that starts the same way
        // from matching.
        assertTrue(text, text.contains("Stub Radio\n") && text.contains("Stub Song\n"));

        // Row 1 is the song; tapping it must start AudioService on that song's uri.
        row(1).performClick();
        AudioService service = host.service(AudioService.class);
        assertTrue(host.settleUntil(service::isPlaying, 10000));
        assertEquals(Host.BASE + "/audio/song.mp3", service.getCurrentItem().uri);
    }

    /** Saves a playlist of one track where the screen keeps its own. */
    private void save(String uri, String title, String type) throws Exception {
        // A one-track playlist with an empty description, using the screen's name as its id, is
        // written under the file name the screen reads when it opens.
        Playlist saved = new Playlist.PlaylistExpander("Audioplayer_1594883694_5bb7e0c888", null)
                .addTracks(new String[] {uri}, new String[] {title}, new String[] {""}, new String[] {type}).build();
        new Playlist.PlaylistLoader(saved).writeFile(host.app, "Audioplayer_1594883694_5bb7e0c888_playlist.json");
    }

    /** A saved playlist is loaded rather than expanded from the arrays again. */
    @Test
    public void aSavedPlaylistIsLoaded() throws Exception {
        save(Host.BASE + "/audio/episode1.mp3", "Saved Track", "file");
        open();
        String text = Host.screenText(player);
        assertTrue(text, text.contains("Saved Track\n"));
        // The array's stream title being absent shows that the arrays were not expanded again.
        assertFalse(text, text.contains("Stub Radio"));
    }

    /** A stream's info shows the status page of its server, as the stream's state is. */
    @Test
    public void trackInfoOfTheStreamShowsItsStatus() throws Exception {
        open();
        // A listener is connected to the stream before info is asked for, so the status page
        // counts one listener.
        HttpURLConnection listener = (HttpURLConnection) new URL(Host.BASE + "/stream").openConnection();
        try (InputStream audio = listener.getInputStream()) {
            // the stream counts its listener once it sends to it
            audio.read(new byte[100]);
            askTrackInfo(0);
            assertTrue(host.settleUntil(this::infoDialogShown, 10000));
        }
        // Read after the connection closes; the dialog keeps the status fetched while the listener
        // was connected.
        Dialog info = ShadowDialog.getLatestDialog();
        // Multi-line fields join their lines with the platform line separator, so the expected
        // text is built the same way.
        String n = System.getProperty("line.separator");
        assertEquals("Stub Radio" + n + n + "Stub Song", field(info, R.id.title_text));
        assertEquals("Online" + n + "Listeners: 1 (1 unique)" + n + "Peak listeners: 1" + n
                + "Max listeners: 32" + n + "Bitrate: 128 kbps", field(info, R.id.shoutcast_text));
        assertEquals(Host.BASE + "/stream", field(info, R.id.location_text));
        // A stream has no album tag, so that field stays hidden.
        assertEquals(null, field(info, R.id.album_text));
    }

    /** A file's info shows its album, artist and genre tags. */
    @Test
    public void trackInfoOfTheFileShowsItsTags() {
        open();
        // Row 1 is the song file, whose tags fill album, artist and genre while the stream status
        // field stays hidden.
        askTrackInfo(1);
        assertTrue(host.settleUntil(this::infoDialogShown, 10000));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Stub Song", field(info, R.id.title_text));
        assertEquals("Stub Album", field(info, R.id.album_text));
        assertEquals("Stub Artist", field(info, R.id.artist_text));
        assertEquals("Pop", field(info, R.id.genre_text));
        assertEquals(null, field(info, R.id.shoutcast_text));
        assertEquals(Host.BASE + "/audio/song.mp3", field(info, R.id.location_text));
    }

    /** An asset that can't be opened still gets the info dialog, with its title and location only. */
    @Test
    public void trackInfoOfAMissingAssetShowsTitleAndLocation() throws Exception {
        // An asset-type track whose file can't be opened from the app's assets.
        save("missing.mp3", "Missing Asset", "asset");
        open();
        askTrackInfo(0);
        assertTrue(host.settleUntil(this::infoDialogShown, 10000));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Missing Asset", field(info, R.id.title_text));
        assertEquals("missing.mp3", field(info, R.id.location_text));
        assertEquals(null, field(info, R.id.album_text));
    }

    /** When the stream's status page can't be read, a toast says so and no info dialog shows. */
    @Test
    public void trackInfoOfAnUnreachableStreamEndsInAToast() {
        open();
        // Stopped only after the list has loaded, so the only request that fails is the status
        // page fetch for Track info.
        Host.stub("stop");
        askTrackInfo(0);
        assertTrue(host.settleUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The context menu may still be the latest dialog, but it has no title_text, so this
        // checks only that no info dialog showed.
        assertFalse(infoDialogShown());
    }
}
