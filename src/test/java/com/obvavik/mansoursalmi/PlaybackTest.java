/*
 * Drives AudioService through the podcast screen and its episode screen under Robolectric, and
 * checks SetRingtoneService. setUp makes every prepared track report a length of trackMillis and
 * logs each data source handed to the player in played. It also records the state, position and
 * ringtone broadcasts in received, then obtains the service. Helpers act as a user would:
 * openPodcast waits for the screen to give the service a three-track playlist, and select and
 * click deliver context-menu and button events straight to the screen. playing, states and the
 * asserts then read back what the service and its broadcasts report.
 */
package com.obvavik.mansoursalmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven by the Podcast and Episode screens, and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of every broadcast action and extra name the service and SetRingtoneService use; the
     * tests build full names by appending to it.
     */
    private static final String PREFIX = "com.example.podcastapp.";

    private Host host;
    private AudioService service;
    private Podcast_1594883695_c0797fb4d8 podcast;
    /**
     * Data sources in the order the media player was given them, so the last entry is what the
     * most recent prepare loaded.
     */
    private final List<DataSource> played = new ArrayList<>();
    private List<Intent> received;
    /**
     * Track length in milliseconds, read on every prepare by the provider set in setUp. A test
     * that lowers it before selecting a track makes that track and every later one end quickly.
     */
    private int trackMillis = 60000;

    @Before
    public void setUp() {
        host = new Host();
        // every track plays for trackMillis; the test sees what the player was given
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(trackMillis, 0);
        });
        // Registered before the service is obtained, so broadcasts sent while it starts also land
        // in the list.
        received = host.record(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.POSITION_CHANGED",
                PREFIX + "SetRingtoneService.RINGTONE_SET", PREFIX + "SetRingtoneService.ERROR");
        service = host.service(AudioService.class);
    }

    private Playlist openPodcast() {
        // host.open returns the created activity, which select and click need in order to deliver
        // their events.
        podcast = (Podcast_1594883695_c0797fb4d8) host.open(new Intent(host.app, Podcast_1594883695_c0797fb4d8.class));
        // the screen hands the player its playlist once the feed is read
        assertTrue(host.settleUntil(() -> service.getPlaylist() != null && service.getPlaylist().size() == 3, 10000));
        return service.getPlaylist();
    }

    /** A row's context-menu entry, as the user picks it. */
    private void select(int group, int position) {
        // The item id carries the row position and the group id picks the action; the tests use
        // group 14 for Stream, 15 for Play and 18 for Rewind.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        podcast.onContextItemSelected(item);
    }

    private void click(Activity activity, int id) {
        // The cast requires the activity itself to be its buttons' click listener; the event
        // carries just a view with the given id.
        View view = new View(activity);
        view.setId(id);
        ((View.OnClickListener) activity).onClick(view);
    }

    private boolean playing(int track) {
        // Waits up to ten seconds for the service to be playing with its current index equal to
        // track, and is false if that never happens.
        return host.settleUntil(() -> service.isPlaying() && service.currentTrackIndex == track, 10000);
    }

    private List<String> states() {
        // Collects the STATE extra of each state broadcast in arrival order, so a whole sequence
        // can be compared as one string such as [Preparing, Playing].
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void podcastScreenStreamsAnEpisodeAndItsControlsAct() {
        Playlist playlist = openPodcast();
        click(podcast, R.id.play);  // no track chosen yet: the first one plays
        assertTrue(playing(0));
        // Cleared so that states() and the last received intent reflect only the Stream request
        // that follows.
        received.clear();
        select(14, 0);  // Stream
        assertTrue(playing(0));
        assertEquals(DataSource.toDataSource(playlist.getItem(0).uri), played.get(played.size() - 1));
        assertTrue(service.isStreamingItem());
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        // The last broadcast is the Playing state, and its player-type and current-item extras
        // describe the streamed track.
        Intent state = received.get(received.size() - 1);
        assertEquals(2, state.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(0).isSameTrack((AudioItem) state.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")));

        click(podcast, R.id.pause);
        assertTrue(host.settleUntil(service::isPaused, 10000));
        click(podcast, R.id.play);  // resumes where it paused, without preparing the track again
        assertTrue(playing(0));
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
        select(18, 0);  // Rewind
        // Called with no condition and its result ignored, to give the rewind time to broadcast
        // before the list is scanned.
        host.settleUntil(null, 300);
        Intent rewound = null;
        // The loop keeps the last matching intent, so an earlier position update can't satisfy the
        // check; if none arrived, rewound stays null and the next line throws.
        for (Intent intent : received) {
            if ((PREFIX + "broadcast.POSITION_CHANGED").equals(intent.getAction())) {
                rewound = intent;
            }
        }
        assertEquals(0, rewound.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
        assertEquals(playlist.getItem(0).uri, rewound.getStringExtra(PREFIX + "extra.FILE"));
        // Next and previous move the current index one step each way: from 0 to 1, then back to 0.
        click(podcast, R.id.next);
        assertTrue(playing(1));
        click(podcast, R.id.prev);
        assertTrue(playing(0));
        click(podcast, R.id.stop);
        assertTrue(host.settleUntil(() -> service.getPlayerState() == AudioService.PlayerState.Stopped, 10000));
    }

    @Test
    public void episodeScreenOpenedDuringPlaybackShowsIt() {
        openPodcast();
        select(15, 0);  // Play
        assertTrue(playing(0));
        // Opens row 0's episode while it is playing; the new screen must start with pause shown
        // and play hidden.
        podcast.onListItemClicked(0);
        Activity episode = host.openStartedActivity();
        assertTrue(episode instanceof Podcast_1594883695_c0797fb4d8_Episode);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackEndAdvancesStopsAfterTheLastAndRepeatsAll() {
        openPodcast();
        // Set after openPodcast, so only tracks prepared from here on last 300 ms. With repeat
        // off, track 1 ends into track 2, and track 2 ends in Stopped with the index left at 2.
        trackMillis = 300;
        select(15, 1);
        assertTrue(playing(1));
        assertTrue(playing(2));  // track 1 ended
        assertTrue(host.settleUntil(() -> service.getPlayerState() == AudioService.PlayerState.Stopped, 10000));
        assertEquals(2, service.currentTrackIndex);
        // Repeat-all makes the end of the last track wrap to index 0 instead of stopping.
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        select(15, 2);
        assertTrue(playing(2));
        assertTrue(playing(0));  // wrapped around
    }

    @Test
    public void downloadedEpisodePlaysFromTheCacheFile() throws Exception {
        Playlist playlist = openPodcast();
        String uri = playlist.getItem(1).uri;
        // Marking the uri DOWNLOADED and creating an empty file at its local path is enough for
        // the service to prepare the file instead of the stream, as the asserts below check.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        cache.setState(uri, CacheItem.State.DOWNLOADED);
        File file = new File(cache.getLocalPath(uri));
        // The parent folders may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        select(15, 1);
        assertTrue(playing(1));
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
        assertTrue(service.isPlayingLocal());
    }

    @Test
    public void playIntentOfAnotherPlaylistLoadsItFirst() throws Exception {
        Playlist playlist = openPodcast();
        // With its playlist cleared, the service holds no playlist matching the play intent, so it
        // must load one before playing track 2.
        service.setPlaylist(null);
        // as the cache fires it after a download and play
        Podcast_1594883695_c0797fb4d8.createPlayPendingIntent(host.app, playlist, 2, "title", RequestCodeGenerator.next()).send();
        assertTrue(playing(2));
        // The loaded playlist is a new object, yet isSamePlaylist counts it as the same playlist.
        assertNotSame(playlist, service.getPlaylist());
        assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
    }

    /** The device's media store, as far as RingtoneManager needs it. */
    public static class MediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Each insert answers with id 7 appended to the given uri, which is why the ringtone test
         * expects the notification sound to end in /7.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Intent ringtoneRequest(String uri) {
        // The start intent carries the item to copy, as a FILE source titled Episode, and the
        // ringtone type, here the notification sound.
        return new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Episode", null, AudioItem.Source.FILE))
                .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void setRingtoneServiceSetsTheNotificationSoundOrReportsAnError() {
        // Registers the provider under the media authority before the service runs, so
        // RingtoneManager's media store calls reach it.
        Robolectric.buildContentProvider(MediaStore.class).create("media");
        host.app.startService(ringtoneRequest(Host.BASE + "/audio/episode1.mp3"));
        assertTrue(host.settleUntil(() -> !received.isEmpty(), 10000));
        assertEquals(PREFIX + "SetRingtoneService.RINGTONE_SET", received.get(0).getAction());
        // The audio is copied into the public notifications folder under its own file name and
        // must match the fixture file in length.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "episode1.mp3");
        assertEquals(new File("stubs/files/episode1.mp3").length(), copy.length());
        String sound = Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        assertTrue(sound, sound.startsWith("content://media/") && sound.endsWith("/7"));

        // A uri that can't be fetched must end in the error broadcast, the second one recorded.
        host.app.startService(ringtoneRequest(Host.BASE + "/audio/missing.mp3"));
        assertTrue(host.settleUntil(() -> received.size() == 2, 10000));
        assertEquals(PREFIX + "SetRingtoneService.ERROR", received.get(1).getAction());
    }
}
