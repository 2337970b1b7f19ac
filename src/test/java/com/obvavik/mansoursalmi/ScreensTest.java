/*
 * Drives the Podcast and Episode activities through a shared Host and checks what they show
 * against the feed the stub server serves. Three view classes are also tested on bare Activities.
 * The scenario tests all start with row(). On first use it creates the Host, makes every
 * MediaPlayer source 60 s long and fetches the AudioService and AudioCacheService. Each call then
 * launches a Podcast screen and waits for its rows, and openEpisode(), contextItem() and the menu
 * clicks depend on that. The last three tests never touch the Host, so tearDown skips them.
 */
package com.obvavik.mansoursalmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * The Podcast and Episode screens as the user works them, and the view classes on
 * their own.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * URL of the first episode's audio, the key the cache is asked about (isDownloaded,
     * getProgress, getLocalPath) and the tail of every shared text for track index 0.
     */
    private static final String EPISODE1 = Host.BASE + "/audio/episode1.mp3";

    /**
     * Null until row() first runs in a test; row() and tearDown both test it, so view-only tests
     * never build one.
     */
    private Host host;
    private AudioService player;
    private AudioCacheService cache;
    /**
     * The Podcast screen from the latest row() call; each call launches a new one and overwrites
     * this field.
     */
    private Podcast_1594883695_c0797fb4d8 podcast;

    @After
    public void tearDown() {
        // Only tests that went through row() built a Host, so the bare-Activity tests skip
        // Host.stub.
        if (host != null) {
            Host.stub("stop");
        }
    }

    /** The episode's row in a Podcast screen opened from the launcher. */
    private View row(int position) {
        // Host and services are built once per test; later row() calls reuse them and only
        // relaunch the Podcast screen.
        if (host == null) {
            host = new Host();
            // long enough that no track ends during a test
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // The provider is installed before the services are fetched, so every source reports
            // 60000 ms and no preparation delay, far beyond the 1500 ms seeks below.
            player = host.service(AudioService.class);
            cache = host.service(AudioCacheService.class);
        }
        podcast = (Podcast_1594883695_c0797fb4d8) host.launch(Podcast_1594883695_c0797fb4d8.class);
        // Episode 3 is the last of the feed's three titles, so its text means all rows are bound;
        // without this wait the RecyclerView may have no holder to return.
        assertTrue(host.settleUntil(() -> Host.screenText(podcast).contains("Episode 3"), 10000));
        RecyclerView recycler = (RecyclerView) podcast.findViewById(R.id.recycler);
        // Adapter position equals track index in feed order: position 1 is Episode 2.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the episode's row in the Podcast screen and opens what that starts. */
    private Podcast_1594883695_c0797fb4d8_Episode openEpisode(int position) {
        row(position).performClick();
        // peek leaves the intent on Robolectric's started-activity queue rather than removing it.
        Intent intent = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(Podcast_1594883695_c0797fb4d8_Episode.class.getName(), intent.getComponent().getClassName());
        // The tapped position travels as TRACK_INDEX; the default -1 makes a missing extra fail
        // for any real position.
        assertEquals(position, intent.getIntExtra("TRACK_INDEX", -1));
        return (Podcast_1594883695_c0797fb4d8_Episode) host.openStartedActivity();
    }

    /** The entry of the view's context menu with that title, as a long press shows it. */
    private static MenuItem contextItem(View view, int title) {
        // createContextMenu fills the builder as a long press would, calling the view's own
        // context-menu listener, so the screen's real entries are searched.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by localized title rather than id; the first match wins, and null comes back
            // when no entry carries that title.
            if (menu.getItem(i).getTitle().toString().equals(view.getContext().getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // getNext removes the intent, so two calls in one test read two separate shares in the
        // order they were started.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappedEpisodeOpensWithItsDetails() {
        Activity episode = openEpisode(1);
        assertEquals("Episode 2: Second Steps", text(episode, R.id.title_text));
        assertEquals("The stub host takes a second step.", text(episode, R.id.description_text));
        // From the feed: position 1 is the second of three episodes, giving "2 of 3", and its
        // itunes:duration 00:00:02 shows as 0:02, not the player's 60 s, since nothing plays yet.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("0:02", text(episode, R.id.time_total));
        // The pubDate's rendered form is not pinned, only that the date view shows something.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertFalse(text(episode, R.id.date_text).isEmpty());
    }

    @Test
    public void episodeButtonsSeekBarAndPlayerItemsAct() {
        Podcast_1594883695_c0797fb4d8_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        // The pause/play swap is checked only after the service reports track 0 playing.
        assertTrue(host.settleUntil(() -> player.isPlaying() && player.currentTrackIndex == 0, 10000));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the screen's listener directly with fromUser true, as a drag to 1500 ms would;
        // 1500 ms shows as 0:01 in whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertTrue(host.settleUntil(() -> player.getPosition() >= 1500, 10000));
        assertEquals("0:01", text(episode, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        assertTrue(host.settleUntil(() -> player.getPosition() < 1000, 10000));
        // Rewinding also stores the new position as EPISODE1's resume point in the cache, so both
        // fall under 1000 ms.
        assertTrue(cache.getProgress(EPISODE1) < 1000);

        // paused, the time blinks
        episode.findViewById(R.id.pause).performClick();
        assertTrue(host.settleUntil(player::isPaused, 10000));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        View time = episode.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        // Visibility captured at pause must flip on its own, which proves the blink timer runs.
        assertTrue(host.settleUntil(() -> time.getVisibility() != visibility, 10000));
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.settleUntil(player::isPlaying, 10000));
        // playing again, it stays shown past two more blinks (half a second each on the looper's clock)
        long blink = SystemClock.uptimeMillis() + 1100;
        // The wait ends early only if the time hides; otherwise it runs past the 1100 ms mark (two
        // 500 ms blinks plus 100 ms margin), and the view must still be VISIBLE.
        host.settleUntil(() -> time.getVisibility() != View.VISIBLE || SystemClock.uptimeMillis() > blink, 10000);
        assertEquals(View.VISIBLE, time.getVisibility());

        // go to the current track from another episode, then stop
        episode.onNewIntent(new Intent(episode, episode.getClass()).putExtra("TRACK_INDEX", 2));
        assertEquals("3 of 3", text(episode, R.id.track_text));
        // onNewIntent moved the open screen to index 2 without a new activity; goto_current_track
        // returns it to index 0, the one playing, shown as "1 of 3".
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("1 of 3", text(episode, R.id.track_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        assertTrue(host.settleUntil(() -> player.getPlayerState() == AudioService.PlayerState.Stopped, 10000));
    }

    @Test
    public void episodeMenuDownloadsSharesAndDeletes() {
        // the player is on another episode meanwhile
        View second = row(1);
        // A position above 0 proves Episode 2 is really playing before Episode 1's screen is
        // opened and downloaded.
        podcast.onContextItemSelected(contextItem(second, R.string.audio_context_menu_stream));
        assertTrue(host.settleUntil(() -> player.isPlaying() && player.getPosition() > 0, 10000));
        Podcast_1594883695_c0797fb4d8_Episode episode = openEpisode(0);
        Menu menu = shadowOf(episode).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand after each state change so the visibilities read
        // reflect the current download state.
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(host.settleUntil(() -> cache.isDownloaded(EPISODE1), 10000));
        // Settling after the download lets the status text and menu state catch up before they are
        // read.
        host.settle();
        episode.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        assertEquals(host.app.getString(R.string.status_downloaded), text(episode, R.id.status_text));
        // its position is no resume point of this episode
        assertTrue(cache.getProgress(EPISODE1) <= 0);

        // a new process: a screen opened before the cache file is read again offers Delete once it is
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // open, not launch: the Episode screen is started straight from an intent with TRACK_INDEX
        // 0, with no Podcast screen in this Host.
        episode = (Podcast_1594883695_c0797fb4d8_Episode) host.open(new Intent(host.app, episode.getClass()).putExtra("TRACK_INDEX", 0));
        menu = shadowOf(episode).getOptionsMenu();
        assertTrue(menu.findItem(R.id.delete).isVisible() && !menu.findItem(R.id.download).isVisible());

        shadowOf(episode).clickMenuItem(R.id.share);
        String shared = sharedText();
        // The share text opens with the episode title and ends with the audio URL; what the
        // parentheses hold is not pinned.
        assertTrue(shared, shared.startsWith("I'm listening to Episode 1: Welcome ("));
        assertTrue(shared, shared.endsWith(") " + EPISODE1));

        // The local path is read before Delete so the test can then watch that exact file
        // disappear.
        String path = cache.getLocalPath(EPISODE1);
        shadowOf(episode).clickMenuItem(R.id.delete);
        assertTrue(host.settleUntil(() -> !new File(path).exists(), 10000));
        assertFalse(cache.isDownloaded(EPISODE1));
        assertEquals(host.app.getString(R.string.status_deleted), text(episode, R.id.status_text));
    }

    @Test
    public void episodeControlsContextMenuStreamsAndStops() {
        Podcast_1594883695_c0797fb4d8_Episode episode = openEpisode(0);
        View play = episode.findViewById(R.id.play);
        // The play button's context menu offers streaming and the pause button's offers stop; both
        // go through the Episode screen's onContextItemSelected.
        episode.onContextItemSelected(contextItem(play, R.string.audio_context_menu_stream));
        assertTrue(host.settleUntil(() -> player.isPlaying() && player.currentTrackIndex == 0, 10000));
        assertTrue(player.isStreamingItem());
        episode.onContextItemSelected(contextItem(episode.findViewById(R.id.pause), R.string.audio_context_menu_stop));
        assertTrue(host.settleUntil(() -> player.getPlayerState() == AudioService.PlayerState.Stopped, 10000));
    }

    @Test
    public void podcastMenuGoesToTheCurrentTrackStopsAndOpensPreferences() {
        View second = row(1);
        // Before anything plays there is no current track, so the menu entry only shows a toast
        // and opens nothing.
        shadowOf(podcast).clickMenuItem(R.id.goto_current_track);
        assertEquals(podcast.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        podcast.onContextItemSelected(contextItem(second, R.string.audio_context_menu_stream));
        // currentTrackIndex 1 matches the streamed row; goto_current_track then starts the Episode
        // screen for it, titled Episode 2.
        assertTrue(host.settleUntil(() -> player.isPlaying() && player.currentTrackIndex == 1, 10000));
        shadowOf(podcast).clickMenuItem(R.id.goto_current_track);
        Activity episode = host.openStartedActivity();
        assertEquals("Episode 2: Second Steps", text(episode, R.id.title_text));

        shadowOf(podcast).clickMenuItem(R.id.stop);
        assertTrue(host.settleUntil(() -> player.getPlayerState() == AudioService.PlayerState.Stopped, 10000));
        shadowOf(podcast).clickMenuItem(R.id.preferences);
        assertTrue(host.openStartedActivity() instanceof PodcastPreferences);
    }

    @Test
    public void podcastSharesARowOrTheScreenName() {
        MenuItem share = contextItem(row(0), R.string.audio_context_menu_share);
        assertEquals(0, share.getItemId());
        // The row's share entry, which carries item id 0, yields a share of Episode 1 with its
        // URL.
        podcast.onContextItemSelected(share);
        String shared = sharedText();
        assertTrue(shared, shared.startsWith("I'm listening to Episode 1: Welcome ("));
        assertTrue(shared, shared.endsWith(") " + EPISODE1));

        // nothing played yet: the screen's own name
        shadowOf(podcast).clickMenuItem(R.id.share);
        // With no track played, the share text uses the screen's own name, Podcast, and carries no
        // URL.
        assertEquals("I'm listening to Podcast", sharedText());
    }

    @Test
    public void repeatAndShuffleIndicatorsGoRoundTheModes() {
        row(0);
        View indicator = podcast.findViewById(R.id.indicator_repeat);
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] messages = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Each of the three taps must both set the playlist's repeat mode and show the matching
        // toast, ending at OFF.
        for (int i = 0; i < 3; i++) {
            indicator.performClick();
            assertEquals(modes[i], player.getPlaylist().repeatMode);
            assertEquals(podcast.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        View shuffle = podcast.findViewById(R.id.indicator_shuffle);
        // Shuffle is a two-state toggle: SHUFFLE, then back to SEQUENTIAL.
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(podcast.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
    }

    @Test
    public void chosenPlayerTypeIsReadBackAndDownloadsFirst() {
        Podcast_1594883695_c0797fb4d8_Episode episode = openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.openStartedActivity();
        ListPreference playerType = (ListPreference) preferences.findPreference("player_type");
        // STREAM is the value found before any choice is made.
        assertEquals("STREAM", playerType.getValue());
        // ListPreference.setValue persists the value, so the next Episode screen built reads
        // DOWNLOAD.
        playerType.setValue("DOWNLOAD");

        // an episode screen started now downloads the episode on play, and plays the file next time
        View play = openEpisode(0).findViewById(R.id.play);
        play.performClick();
        assertTrue(host.settleUntil(() -> cache.isDownloaded(EPISODE1), 10000));
        // The first tap only fetches the file; playback starts with the second tap, from the
        // cached copy.
        assertFalse(player.isPlaying());
        play.performClick();
        assertTrue(host.settleUntil(player::isPlaying, 10000));
        assertFalse(player.isStreamingItem());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void columnGridFitsColumnsToTheScreenWidth() {
        // A bare Activity: the layout manager is tested without the Host or the app's screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        // At mdpi, 1200dp is 1200 px, so the target column is 1200 / 3 = 400 px and a 1600 px list
        // gets 1600 / 400 = 4 columns.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        // 1600 px wide on a 1200 px screen: 4 columns come closest to 1200 / 3
        activity.setContentView(recycler, new FrameLayout.LayoutParams(1600, 400));
        // idleFor runs the main looper's pending layout pass so getSpanCount reflects the measured
        // width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(4, manager.getSpanCount());
        // taken off the screen and put back, it fits them again from the 3 asked for
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        activity.setContentView(recycler, new FrameLayout.LayoutParams(1600, 400));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Still 4 after reattaching, so the fit starts again from 3 rather than from the previous
        // result.
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimIsDrawnOverTheInsetsOnly() {
        // NATIVE graphics mode makes Bitmap pixels real, so the drawn colors can be read back.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // insetForeground comes through an attribute set, as it would from XML, here opaque blue.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000ff").build());
        layout.layout(0, 0, 100, 200);
        // Insets of 20 px top and 10 px bottom make rows 0 to 19 and 190 to 199 the scrim bands of
        // this 200 px tall layout.
        layout.fitSystemWindows(new Rect(0, 20, 0, 10));
        // Receiving insets must switch drawing on, or draw() would skip the scrim entirely.
        assertFalse(layout.willNotDraw());
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // y 5 lies in the top band, y 195 in the bottom one and y 100 between them, where no scrim
        // may be painted.
        assertEquals(Color.BLUE, bitmap.getPixel(50, 5));
        assertEquals(Color.BLUE, bitmap.getPixel(50, 195));
        assertNotEquals(Color.BLUE, bitmap.getPixel(50, 100));
    }

    @Test
    public void scrollingTitleKeepsItsMarqueeWithoutFocus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflated from audio_main so the attributes that layout gives the title apply, then
        // detached from that parent to become the content view.
        ScrollingTextView title = (ScrollingTextView) activity.getLayoutInflater().inflate(R.layout.audio_main, null).findViewById(R.id.track_title);
        ((ViewGroup) title.getParent()).removeView(title);
        // 300 'a' characters, far wider than the 100 px the view gets, so the text must scroll.
        title.setText(new String(new char[300]).replace('\0', 'a'));
        activity.setContentView(title, new FrameLayout.LayoutParams(100, FrameLayout.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        // the window shows (Robolectric keeps it hidden) and takes focus: the marquee starts
        title.onVisibilityAggregated(true);
        title.onWindowFocusChanged(true);
        // the view and then its window lose focus, as when a dialog opens
        title.onFocusChanged(false, View.FOCUS_DOWN, null);
        title.onWindowFocusChanged(false);
        // mMarquee is TextView's private marquee object, read by reflection; it must exist and
        // still be running after both focus losses.
        Object marquee = ReflectionHelpers.getField(title, "mMarquee");
        assertTrue(marquee != null && !(Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
    }
}
