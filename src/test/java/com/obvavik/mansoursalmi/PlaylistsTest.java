/*
 * Checks the three playlist manager services, Playlist.PlaylistExpander and the navigation of
 * Playlist. Each Manager wraps one service from MANAGERS and creates it with Robolectric. It
 * records that manager's five answer broadcasts and builds requests from its action root and extra
 * prefix. It delivers them through startCommand with rising start ids, then polls for the named
 * answer, removing it so a later await sees only newer ones. Each service's static current
 * playlist is read and set by reflection, and its status is read from shared preferences named by
 * the root.
 */
package com.obvavik.mansoursalmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The three playlist managers answering LOAD, EXPAND, SAVE and CANCEL, the feed expansion
 * they rest on, and the playlist's navigation rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Playlist file name sent with every request; the checks look for it in the app's files
     * directory.
     */
    private static final String FILE = "test_playlist.json";
    private static final String FEED = "http://localhost:8765/feed.xml";

    /** Each manager, the root of its actions, broadcasts and status preferences, and its extras' prefix. */
    private static final Object[][] MANAGERS = {
        {Podcast_1594883695_c0797fb4d8_PlaylistManager.class,
            "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager", "com.obvavik.mansoursalmi.PlaylistManager.extra."},
        {Audioplayer_1594883689_63a7c6e109_PlaylistManager.class,
            "com.example.audioapp.Audioplayer_1594883689_63a7c6e109.PlaylistManager", "com.example.audioapp.PlaylistManager.extra."},
        {Audioplayer_1594883694_5bb7e0c888_PlaylistManager.class,
            "com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager", "com.example.audiobook.PlaylistManager.extra."},
    };

    /**
     * The Robolectric application whose files directory and shared preferences the managers use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** One manager service, run as the system runs a started IntentService. */
    private final class Manager {
        final Class<? extends IntentService> type;
        final String root;
        final String extra;
        final ServiceController<? extends IntentService> controller;
        /**
         * Answer broadcasts not yet claimed; await removes each one it returns.
         */
        final List<Intent> received;
        /**
         * Raised before each start, so every request gets a new start id, as each startService
         * call would.
         */
        private int startId;

        @SuppressWarnings("unchecked")
        Manager(Object[] row) {
            type = (Class<? extends IntentService>) row[0];
            root = (String) row[1];
            extra = (String) row[2];
            // Created once; each send then runs one start command on this same instance.
            controller = Robolectric.buildService(type).create();
            // The five answers a manager can broadcast, qualified with its root, are recorded from
            // construction on, so none is missed before await looks.
            String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"};
            for (int i = 0; i < actions.length; i++) {
                actions[i] = root + ".broadcast." + actions[i];
            }
            received = host.record(actions);
        }

        Intent request(String action) {
            // The action is the root plus .action. and the name; every request also names FILE,
            // and the class pins it to this manager.
            return new Intent(root + ".action." + action, null, app, type).putExtra(extra + "FILENAME", FILE);
        }

        Intent expandRequest() {
            // Asks to expand the podcast resource arrays and save the result; the array ids and
            // the save flag travel as extras under the manager's prefix.
            return request("EXPAND")
                    .putExtra(extra + "FILES_RES_ID", R.array.Podcast_1594883695_c0797fb4d8_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Podcast_1594883695_c0797fb4d8_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Podcast_1594883695_c0797fb4d8_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Podcast_1594883695_c0797fb4d8_track_types)
                    .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        }

        /** Starts the service with the request, as the system would, and awaits its answer. */
        Intent send(Intent request, String broadcast) throws Exception {
            // An IntentService handles the started intent on its own worker thread, so the answer
            // is polled for rather than read back at once.
            controller.withIntent(request).startCommand(0, ++startId);
            return await(broadcast);
        }

        Intent await(String broadcast) throws Exception {
            String action = root + ".broadcast." + broadcast;
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // Running the main looper's pending work lets broadcasts queued from the worker
                // reach the recorder before the list is scanned.
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent intent : received) {
                    if (action.equals(intent.getAction())) {
                        // Removing and returning at once stops the scan over the changed list, and
                        // keeps the same answer from matching a later await.
                        received.remove(intent);
                        return intent;
                    }
                }
                Thread.sleep(20);
            }
            // After ten seconds the test fails and lists what did arrive; the return below is
            // never reached.
            fail("no " + broadcast + " from " + type.getSimpleName() + ", got " + received);
            return null;
        }

        String storedStatus() {
            // The status values checked here are SAVED, FRESH, STALE, ERROR_LOADING and NOT_FOUND.
            return app.getSharedPreferences(root, Context.MODE_PRIVATE).getString("STATUS", null);
        }

        Playlist current() throws Exception {
            // A static method, hence the null receiver; any exception it throws comes back wrapped
            // by invoke.
            return (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        }

        void setCurrent(Playlist playlist) throws Exception {
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
        }
    }

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void podcastScreenLoadsAPlaylistUnderADayOldAndRefreshReadsTheFeedAgain() throws Exception {
        File saved = new File(app.getFilesDir(), "Podcast_1594883695_c0797fb4d8_playlist.json");
        Activity first = host.launch(Podcast_1594883695_c0797fb4d8.class);
        // The first launch reads the feed and saves it; both the last episode on screen and the
        // saved file are awaited before the file is edited.
        assertTrue(host.settleUntil(() -> Host.screenText(first).contains("Episode 3: Last Call") && saved.exists(), 10000));

        // a saved playlist under a day old is shown as it was saved, without reading the feed
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renaming an episode in the saved JSON shows whether the second launch used the file or
        // the feed.
        Files.write(saved.toPath(), json.replace("Episode 1: Welcome", "Saved Episode").getBytes(StandardCharsets.UTF_8));
        Activity podcast = host.launch(Podcast_1594883695_c0797fb4d8.class);
        assertTrue(host.settleUntil(() -> Host.screenText(podcast).contains("Saved Episode"), 10000));

        // Refresh reads the feed again, its item spinning meanwhile
        MenuItem refresh = shadowOf(podcast).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        // Right after the click, the refresh item's action view, its spinner, is expanded; it must
        // collapse once the feed has been read again and the original title is back.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.settleUntil(() -> Host.screenText(podcast).contains("Episode 1: Welcome") && !refresh.isActionViewExpanded(), 10000));
    }

    @Test
    public void eachManagerExpandsTheFeedSavesItAndLoadsItBack() throws Exception {
        for (Object[] row : MANAGERS) {
            Manager manager = new Manager(row);
            // A playlist with id podcast and no tracks, made current so that the expansion and the
            // later load report that id.
            Playlist source = new Playlist.PlaylistExpander("podcast", "Podcast").build();
            manager.setCurrent(source);
            // the player waits for this playlist's third track, as after a play intent of it
            AudioService player = host.service(AudioService.class);
            // With no playlist held, a play intent carrying the LOAD pending intent leaves the
            // service waiting; the expansion must then hand it the playlist at track 2.
            player.setPlaylist(null);
            player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, "podcast")
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 2).putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(app, 0, manager.request("LOAD"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);

            // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED answer follow the expansion, and SAVED
            // is stored as the status.
            manager.send(manager.expandRequest(), "PLAYLIST_EXPANDED");
            manager.await("PLAYLIST_SAVED");
            assertEquals("SAVED", manager.storedStatus());
            Playlist expanded = manager.current();
            assertSame(expanded, player.getPlaylist());
            assertEquals(2, player.currentTrackIndex);
            assertEquals(3, expanded.size());
            AudioItem first = expanded.getItem(0);
            assertEquals("Episode 1: Welcome", first.title);
            assertEquals("A short hello from the stub host.", first.description);
            assertEquals("Mon, 07 Dec 2026 10:00:00 GMT", first.date);
            assertEquals(2, first.duration);
            assertEquals("http://localhost:8765/audio/episode1.mp3", first.uri);
            // Feed episodes are downloadable remote files, neither local nor streams.
            assertTrue(first.isDownloadable() && !first.isLocal() && !first.source.isStream());
            assertTrue(new File(app.getFilesDir(), FILE).isFile());

            // a fresh file (default max age: a day) is loaded instead of re-reading the feed
            expanded.setCurrentIndex(2);
            // Saving after the index change puts the current index in the file, which is why the
            // reload reports 2.
            manager.send(manager.request("SAVE"), "PLAYLIST_SAVED");
            // The file was just written, so LOAD reads it instead of the feed and stores FRESH.
            Intent loaded = manager.send(manager.request("LOAD"), "PLAYLIST_LOADED");
            assertEquals("FRESH", manager.storedStatus());
            assertEquals("podcast", loaded.getStringExtra(manager.extra + "PLAYLIST_ID"));
            Playlist reloaded = manager.current();
            // The reload is a new object read from the file, yet it is the same playlist and
            // matches track by track.
            assertNotSame(expanded, reloaded);
            assertTrue(reloaded.isSamePlaylist(source));
            assertEquals(3, reloaded.size());
            assertEquals(2, reloaded.getCurrentIndex());
            AudioItem last = reloaded.getItem(2);
            assertEquals("Episode 3: Last Call", last.title);
            assertEquals("Mon, 21 Dec 2026 10:00:00 GMT", last.date);
            assertEquals(2, last.duration);
            assertEquals(AudioItem.Source.FILE, last.source);
            assertTrue(last.isSameTrack(expanded.getItem(2)));
            // Destroying the service ends it before the next manager reuses the same file.
            manager.controller.destroy();
        }
    }

    @Test
    public void eachManagerReportsStaleMissingAndCancelled() throws Exception {
        for (Object[] row : MANAGERS) {
            Manager manager = new Manager(row);
            Playlist playlist = new Playlist.PlaylistExpander("stale", "Stale").build();
            manager.setCurrent(playlist);
            // Saving the empty playlist creates the file whose age and contents are changed below.
            manager.send(manager.request("SAVE"), "PLAYLIST_SAVED");

            File file = new File(app.getFilesDir(), FILE);
            // Backdating the file by 25 hours (25 * 60 * 60 * 1000 = 90,000,000 ms) puts it past
            // the one-day default, so LOAD answers STALE.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
            Intent stale = manager.send(manager.request("LOAD"), "PLAYLIST_NOT_LOADED");
            assertEquals("STALE", stale.getStringExtra(manager.extra + "STATUS"));
            assertEquals("STALE", manager.storedStatus());

            // Text that isn't a playlist makes the load fail with ERROR_LOADING; the new write
            // also makes the file fresh again, so age is not the cause.
            Files.write(file.toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
            Intent broken = manager.send(manager.request("LOAD"), "PLAYLIST_NOT_LOADED");
            assertEquals("ERROR_LOADING", broken.getStringExtra(manager.extra + "STATUS"));
            assertEquals("ERROR_LOADING", manager.storedStatus());

            assertTrue(file.delete());
            // With no file at all, the status is NOT_FOUND.
            Intent missing = manager.send(manager.request("LOAD"), "PLAYLIST_NOT_LOADED");
            assertEquals("NOT_FOUND", missing.getStringExtra(manager.extra + "STATUS"));
            assertEquals("NOT_FOUND", manager.storedStatus());

            // a cancel is handled at once and makes the later expand report itself cancelled
            manager.controller.withIntent(manager.request("CANCEL")).startCommand(0, 99);
            // The expand that follows answers ERROR with CANCELLED_EXPANDING and the current
            // playlist's id, and the deleted file is not written again.
            Intent cancelled = manager.send(manager.expandRequest(), "ERROR");
            assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(manager.extra + "STATUS"));
            assertEquals("stale", cancelled.getStringExtra(manager.extra + "PLAYLIST_ID"));
            assertFalse(file.exists());
            manager.controller.destroy();
        }
    }

    @Test
    public void expanderFailsOnAMissingFeedAndCancelBreaksOffAHangingOne() throws Exception {
        // A podcast track whose feed can't be fetched makes build return null rather than a
        // partial playlist.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("p", "P").addTracks(
                new String[] {"http://localhost:8765/nothing.xml"}, new String[] {"x"}, new String[] {"x"}, new String[] {"podcast"});
        assertNull(missing.build());

        // A socket that accepts but never answers keeps the feed read blocked; the 10 s timeout
        // keeps accept itself from hanging the test.
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(10000);
            Playlist.PlaylistExpander hanging = new Playlist.PlaylistExpander("p", "P").addTracks(
                    new String[] {"http://localhost:" + silent.getLocalPort() + "/feed.xml"}, new String[1], new String[1], new String[] {"podcast"});
            // Starts non-null, so the null check below proves build returned null rather than
            // never finishing.
            Playlist[] result = {new Playlist()};
            Thread worker = new Thread(() -> result[0] = hanging.build());
            worker.start();
            // Once the connection is accepted the expander is inside its read, so isRunning must
            // be true, and cancel must end the worker within ten seconds.
            try (Socket accepted = silent.accept()) {
                assertTrue(hanging.isRunning());
                hanging.cancel();
                worker.join(10000);
                assertFalse(worker.isAlive());
            }
            // Read after join, so result[0] holds what build returned.
            assertNull(result[0]);
            assertTrue(hanging.isCancelled());
        }
    }

    @Test
    public void navigationFollowsRepeatAndShuffle() {
        // Three tracks, one each of asset, file and stream, with null descriptions.
        Playlist playlist = new Playlist.PlaylistExpander("n", "N").addTracks(new String[] {"a.mp3", "http://h/b.mp3", "http://h/s"},
                new String[] {"A", "B", "S"}, new String[3], new String[] {"asset", "file", "stream"}).build();
        assertTrue(playlist.getItem(0).isAsset() && playlist.getItem(0).isLocal());
        assertTrue(playlist.getItem(2).source.isStream() && !playlist.getItem(2).isDownloadable());
        // Indices outside 0..2 give null instead of throwing.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertEquals(2, playlist.indexOfUri("http://h/s"));

        playlist.setCurrentIndex(2);
        // At the last index with repeat off, a manual advance fails and the index stays at 2.
        assertFalse(playlist.advance(Playlist.PlaylistAction.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat-one keeps index 2 on an automatic advance.
        assertTrue(playlist.advance(Playlist.PlaylistAction.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat-all wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertTrue(playlist.advance(Playlist.PlaylistAction.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous from index 0 fails.
        assertFalse(playlist.moveToPrevious());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle must always pick a valid index other than the current one; twenty tries cover
        // many random draws.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.advance(Playlist.PlaylistAction.MANUAL));
            assertTrue(playlist.getCurrentIndex() != before && playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }
}
