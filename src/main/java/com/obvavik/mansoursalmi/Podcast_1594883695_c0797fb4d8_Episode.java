/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline copy
 * through two bound services: an audio service that plays and a cache service that downloads,
 * stores files and remembers progress and state per URI. onCreate builds the controls and menus,
 * onStart loads the episode at trackIndex, binds both services and registers three local broadcast
 * receivers, and onStop saves the cache, unbinds and unregisters. loadEpisode fills the text views
 * from the playlist item and then brings the seek bar, status text and menu items in line with the
 * services. User actions go out as service calls, or as intents when a service is not bound yet,
 * and broadcasts coming back update the screen only when they concern the episode at trackIndex.
 * The playlist, trackIndex and the two service references are the shared state that nearly every
 * handler checks for null or for a match before it acts.
 */
package com.obvavik.mansoursalmi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The Episode Activity
 */
public class Podcast_1594883695_c0797fb4d8_Episode extends AndromoActivity {
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Gates the download, cancel and delete options menu items and the download context menu
     * items; nothing in this class assigns it again, so those items depend only on the cache
     * service state.
     */
    private static boolean downloadEnabled = true;

    // Index of this podcast's activity in the activity class list
    int fallbackSourceId = -1;

    /**
     * Index into the playlist of the episode on screen, or -1 before any episode has loaded.
     * loadEpisode sets it only when the playlist has an item at the index, and it is compared with
     * the audio service's currentTrackIndex to decide whether playback concerns this screen.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean shareEnabled = true;
    /**
     * Set from the palette's vibrant colour in onToolbarSwatchReady and used as the background of
     * the controls bar and the episode header.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and colour for the text views; applyIconColor overwrites
     * it, but keeps it when no overlay colour and no toolbar theme are available.
     */
    private int iconColor = 0xdfffffff;

    /**
     * Either the playlist manager's current playlist or the one adopted from the audio service.
     * While it is null no episode can load and most handlers return without doing anything.
     */
    private Playlist playlist = null;
    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the options
     * menu exists, so every use checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem = null;
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;
    /**
     * Looked up lazily by hideDownloadProgress and setDownloadProgress the first time either is
     * called.
     */
    private ProgressBar downloadProgress = null;
    /**
     * Cached seek bar view; updateSeekBar always looks it up again, getSeekBar only when null, and
     * onStop clears it so the next use finds the current view.
     */
    private SeekBar seekBar = null;
    /**
     * Filled lazily by setCurrentTime; the blinker toggles its visibility while playback is
     * paused, so stopBlinking can only restore it after this lookup has happened.
     */
    private TextView timeCurrentView = null;
    private TextView timeTotalView = null;
    private TextView statusTextView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Container of the play and pause buttons; updateControls points its click listener at pause
     * while playing and at play otherwise, so a tap anywhere on it does the matching action.
     */
    private View buttonsView = null;

    /**
     * The bound flags turn true in onServiceConnected. The started flags are set just before
     * bindService is called, so a second onStart during the wait for the connection does not bind
     * again; onStop clears both pairs.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound = false;
    private boolean audioServiceStarted = false;
    private boolean cacheServiceStarted = false;
    /**
     * Obtained in onCreate; onStart registers the receivers with it and onStop unregisters them,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Playback preference read from PodcastPreferences at each onStart; the play button and the
     * play context item pass it to playEpisode, while the stream context item always uses STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Live reference to the bound audio service, set on connection and cleared on disconnect and
     * in onStop; null means every playback query on this screen falls back to the idle path.
     */
    private AudioService audioService = null;
    private AudioCacheService cacheService = null;
    /**
     * Posts the delayed status reset after a file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Each listener instance is shared by its button and by the buttons container, which
     * updateControls switches between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    //----------------------------------------------------------------------------------------------
    // Private classes
    //----------------------------------------------------------------------------------------------

    final class PlayClickListener implements View.OnClickListener {
        /**
         * Starts the shown episode with the player type the preferences chose; playEpisode decides
         * between playing a stored file, streaming or downloading first.
         */
        @Override
        public final void onClick(View v) {
            playEpisode(playerType);
        }
    }

    /**
     * Pausing goes through pausePlayback, which does nothing unless the audio service is on this
     * playlist and on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Connection to the audio playback service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * This handler is called when a connection is established
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Get the streaming service implementation and perform setup tasks
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            // The binder hands the service out through a reference that can yield null; in that
            // case the connection is ignored and the activity stays marked as unbound.
            if (audioService == null) { return; }

            // The service is bound to the Activity and ready to start streaming
            audioServiceBound = true;

            // The service can now report duration and position, so the seek bar, time labels and
            // play/pause buttons are refreshed straight away.
            updateSeekBar();

            if (playlist != null) {
                // Get any existing playlist from the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // With a non-empty service playlist there are three cases: an equal playlist is
                // adopted so both sides share one instance and its current index; a different
                // playlist that is preparing, playing or paused is left alone so other playback is
                // not interrupted; any other state lets this episode's playlist replace it with
                // player type 2.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Compare the playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The existing playlist matches the one in use by this song
                        playlist = servicePlaylist;
                    }
                    else if ((servicePlaylist.playerState == AudioService.PlayerState.Preparing) || (servicePlaylist.playerState == AudioService.PlayerState.Playing) ||
                            (servicePlaylist.playerState == AudioService.PlayerState.Paused)) {
                        // The service is using a different playlist
                    } else {
                        // Start the service with the episode's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else { // (servicePlaylist == null) || (servicePlaylist.size() == 0)
                    // Start the service with the episode's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Whether the go-to-current-track item shows depends on the service's playlist,
                // which may have just changed, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // After a reconnect the blinking of the current time is resumed only when the
                // service is paused on exactly this track; the isSameTrack check guards against
                // the playlist index matching while the service holds a different item.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                    (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isSameTrack(audioService.getCurrentItem()))) {
                        startBlinking();
                    }
                }
            } else { // (playlist == null)
                // Without a playlist of its own, for example after a start with no TRACK_INDEX,
                // the activity takes the service's playlist only when it is non-empty, uses player
                // type 2 and was made by this podcast.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
                    (audioService.playerType == 2)) {
                    // Accept the service's playlist if it is for this episode
                    String activityClassName = Podcast_1594883695_c0797fb4d8_Episode.this.getClass().getName();
                    // A source matches when its class name equals this activity's class name or
                    // when this class name contains its sourceId; the episode at the service's
                    // current index is then loaded.
                    if ((activityClassName.equals(servicePlaylist.sourceClassName)) || (activityClassName.contains(servicePlaylist.sourceId))) {
                        playlist = servicePlaylist;
                        loadEpisode(playlist.getCurrentIndex());
                    }
                }
            }
        }

        /**
         * This handler will be called when the service crashes and the connection
         *   is dropped. It may not always be called.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the reference and the bound flag are cleared; audioServiceStarted stays true,
            // so onStart does not bind again until onStop has unbound and reset both flags.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connection the cache service is pointed at its files and the status, saved position and
     * menu items for the shown episode are refreshed from it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * This handler is called when a connection is established
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                // The shared cache file is selected first and the podcast-specific file merged
                // into it; onStart repeats the same pair when the service is already bound, so
                // both paths leave the service in the same state.
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeCache("Podcast_1594883695_c0797fb4d8_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Shows the cached state of the episode, such as downloaded or queued, as
                        // soon as the cache can answer.
                        updateCacheStatus(audioItem.uri);

                        // When the audio service is on this track its position broadcasts drive
                        // the seek bar, so the saved position is restored only when it is not;
                        // this keeps an older saved value from overwriting the live position.
                        boolean isThisTrack =
                            ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (audioService.currentTrackIndex == trackIndex));

                        if (!isThisTrack) {
                            restoreSavedPosition(audioItem.uri);
                        }
                    }

                    // The download, cancel and delete items depend on isDownloaded and the cache
                    // state, which could not be answered before the cache service connected.
                    updateDownloadItems();
                }
            }
        }

        /**
         * This handler will be called when the service crashes and the connection
         *   is dropped. It may not always be called.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Cleared so that every cache-dependent check falls back to its unbound result, such
            // as NONE for the state and false for downloadability.
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    // Blinks the current time while playback is paused
    private DelayedRunnable timeBlinker = new DelayedRunnable(new Runnable() {
        // Each run applies the pending visibility and flips it; because timeBlinkVisible starts
        // false, the first run hides the time and the next shows it again.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Visibility to apply on the next blink; stopBlinking makes the view visible without resetting
     * this flag, so a later blink cycle may start by showing rather than hiding.
     */
    private boolean timeBlinkVisible = false;

    private Runnable progressUpdater = new Runnable() {
        // Polls the audio service while it plays: after updating the bar it reposts itself on the
        // seek bar one second later, and the chain ends once the service is no longer playing or
        // the seek bar is gone.
        @Override
        public final void run() {
            if (seekBar != null) {
                if ((audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isThisTrack = ((playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (audioService.currentTrackIndex == trackIndex));

                    // The bar and time move only when the service is on this episode, yet the loop
                    // keeps rescheduling while another track plays, so it resumes updating if the
                    // service returns to this track.
                    if (isThisTrack) {
                        int position = audioService.getPosition();
                        // A position of 0 or less is shown as an empty bar and 0:00.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Listens for broadcasts from the audio service.
     *
     * PositionChanged: Provides playlist URI and the seek position so
     *   the cache service can update it's playback position in the
     *   playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the audio service's state, position, track and error broadcasts; every update
         * is filtered so only this episode's playback changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.podcastapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.example.podcastapp.extra.STATE");
                int playerType = intent.getIntExtra("com.example.podcastapp.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.example.podcastapp.extra.CURRENT_ITEM");

                // The state applies only when it comes from player type 2, the playlist's current
                // index is the shown track and the broadcast item is the same track as the
                // playlist's current item; otherwise the bar is reset, the play button shown and
                // blinking stopped.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) &&
                    (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameTrack(playlist.getCurrentItem()))) {
                    // Enum valueOf needs the exact constant name and throws on an unknown or null
                    // name, so the extra must carry one of the PlayerState names.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    updateControls(state == AudioService.PlayerState.Playing);

                    // Playing and Stopped show the cache state when it is known, falling back to
                    // PLAYING or STOPPED; Paused always shows PAUSED. Preparing and any other
                    // state return before the status line is written.
                    CacheItem.State status = CacheItem.State.NONE;

                    if (state == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopBlinking();

                        // For example, playing a stored file whose cache state is DOWNLOADED shows
                        // DOWNLOADED; with no cache entry or no cache service it shows PLAYING.
                        status = resolveCacheState(getCurrentUri(), CacheItem.State.PLAYING);
                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlinking();

                        status = CacheItem.State.PAUSED;
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlinking();

                        status = resolveCacheState(getCurrentUri(), CacheItem.State.STOPPED);
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && ((cacheService == null) || (!cacheService.isDownloaded(audioItem.uri)))) {
                                    // Buffering is shown only for a downloadable item that is not
                                    // stored yet, since a stored file needs no network buffering.
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        // Returning here keeps the buffering message from being overwritten by the
                        // status text below.
                        return;
                    } else {
                        return;
                    }

                    setStatusText(status);

                    // The go-to-current-track item is refreshed only when playback starts, which
                    // is when the playlist's current index may have moved.
                    if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing)
                        updateGotoItem();
                } else {
                    resetSeekBar();
                    updateControls(false);
                    stopBlinking();
                }
            } else if ("com.example.podcastapp.broadcast.POSITION_CHANGED".equals(action)) {
                String currentUri = intent.getStringExtra("com.example.podcastapp.extra.FILE");
                // Only a position for the shown episode's URI is applied; an empty or null URI
                // never matches.
                if (isCurrentUri(currentUri)) {
                    int seekPosition = intent.getIntExtra("com.example.podcastapp.extra.SEEK_POSITION", 0);

                    // getSeekBar looks the view up again if onStop cleared it, so the reference
                    // after it is non-null inside this branch.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (cacheService != null) {
                        // Storing each reported position in the cache gives the resume point used
                        // by restoreSavedPosition and by the seek bar when the service is
                        // elsewhere.
                        cacheService.setProgress(currentUri, seekPosition);
                    }
                }
            } else if ("com.example.podcastapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.example.podcastapp.broadcast.TRACK_CHANGED".equals(action)) {
                // The episode reloads only when the service has moved to another track.
                int newTrackIndex = intent.getIntExtra("com.example.podcastapp.extra.TRACK_INDEX", -1);
                // loadEpisode only switches when the playlist has an item at the new index, so an
                // index it cannot resolve leaves the current episode on screen.
                if (newTrackIndex != trackIndex) {
                    loadEpisode(newTrackIndex);
                }
            } else if ("com.example.podcastapp.broadcast.ERROR".equals(action)) {
                // An audio error is shown only while the service is bound; the broadcast carries
                // no URI, so no per-episode filter is applied here.
                if (audioService != null)
                    setStatusText(CacheItem.State.ERROR);
            }
        }
    }

    /**
     * Listens for broadcasts from the file download service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Shows the downloader's progress, cancellation and errors, but only for broadcasts whose
         * source URI equals the shown episode's URI; empty or missing URIs are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((sourceUri != null) && (sourceUri.length() > 0) &&
                    (sourceUri.equals(getCurrentUri()))) {
                    long bytesCopied = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);

                    // With a known total the text reads as copied of total and the bar moves; with
                    // a total of 0 only the copied amount is shown and the bar is left as it is.
                    if (bytesTotal > 0) {
                        String progress = TimeFormatter.formatProgress(context, bytesCopied, bytesTotal,
                            context.getString(R.string.downloading_x_of_y_bytesize));

                        setStatusMessage(progress);

                        // The bar takes int values, so copied and total bytes pass through the
                        // same conversion before being used as progress and maximum.
                        int progressUnits = TimeFormatter.toProgressUnits(bytesCopied);
                        int maxUnits = TimeFormatter.toProgressUnits(bytesTotal);
                        setDownloadProgress(progressUnits, maxUnits);
                    } else {
                        String progress = TimeFormatter.formatProgress(context, bytesCopied,
                            context.getString(R.string.downloading_x_bytesize));

                        setStatusMessage(progress);
                    }

                    // Menu items are refreshed on every progress tick, but updateDownloadItems
                    // rebuilds the menu only when a visibility actually changes.
                    updateDownloadItems();
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((sourceUri != null) && (sourceUri.length() > 0) &&
                    (sourceUri.equals(getCurrentUri()))) {
                    setStatusText(CacheItem.State.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadItems();
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((sourceUri != null) && (sourceUri.length() > 0) &&
                    (sourceUri.equals(getCurrentUri()))) {
                    // A non-empty error text is shown inside the error_message template; otherwise
                    // the generic ERROR label is used.
                    String error = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        String message = context.getString(R.string.error_message, error);
                        setStatusMessage(message);
                    } else {
                        setStatusText(CacheItem.State.ERROR);
                    }

                    // A failed or cancelled download leaves no progress bar behind, and the menu
                    // again offers downloading.
                    hideDownloadProgress();
                    updateDownloadItems();
                }
            }
        }
    }

    /**
     * Listens for updates from the audio cache service and provides
     *   finer, service-specific detail.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Keeps the status line and download menu items in step with the cache service; most
         * actions are filtered by the shown episode's URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Only the two cache files this activity selects and merges are of interest; a
                // load of any other file is ignored.
                if ((cacheFileName != null) && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast_1594883695_c0797fb4d8_cache.dat"))) {
                    updateDownloadItems();
                }
            } else if ("com.example.audioapp.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Entering the downloading state only changes which menu items apply; progress
                // itself comes from the downloader receiver.
                String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    String currentUri = getCurrentUri();
                    if (uri.equals(currentUri)) {
                        updateDownloadItems();
                    }
                }
            } else if ("com.example.audioapp.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already stored are handled the same way:
                // progress hidden, menus refreshed and DOWNLOADED shown.
                String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    String currentUri = getCurrentUri();
                    if (uri.equals(currentUri)) {
                        hideDownloadProgress();
                        updateDownloadItems();

                        setStatusText(CacheItem.State.DOWNLOADED);

                        // Store the downloaded state, with the player position when there is one
                        if ((cacheService != null) && (playlist != null)) {
                            // Stays -1 unless the audio service is on this track, and then only the
                            // DOWNLOADED state is stored. Any other value is stored together with
                            // the state as the resume point.
                            int playerPosition = -1;

                            // isServiceOnThisTrack also ensures audioService is non-null, so
                            // getPosition below cannot be called on a missing service.
                            if (isServiceOnThisTrack())
                                playerPosition = audioService.getPosition();

                            // A position of 0 is still stored with the state, so a track playing
                            // from its start keeps 0 as its resume point; only the -1 case stores
                            // the state alone.
                            if (playerPosition != -1) {
                                cacheService.setProgressAndState(uri, playerPosition, CacheItem.State.DOWNLOADED);
                            } else {
                                cacheService.setState(uri, CacheItem.State.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.example.audioapp.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    String currentUri = getCurrentUri();
                    if (uri.equals(currentUri)) {
                        // The deleted message is shown briefly and replaced after 4.5 seconds by
                        // the real playback or cache state.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // Revert the status text to the actual playback status
                        // after a delay.
                        if (handler != null) {
                            // The state is read when the runnable runs rather than when it is
                            // posted, because playback may have started or stopped meanwhile; the
                            // runnable is not removed in onStop, so each service is checked for
                            // null before use.
                            Runnable resetStatus = new Runnable() {
                                public void run() {
                                    // Playing and paused take priority over the cache state; when
                                    // neither is true, or the audio service is unbound, the cache
                                    // state for the current URI is shown.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.State.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.State.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getState(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentUri()));
                                    }

                                    updateDownloadItems();
                                }
                            };

                            handler.postDelayed(resetStatus, 4500);
                        }
                        // The toast accompanies the status text, so the user sees the deletion
                        // even if the status line is out of view.
                        Toast.makeText(Podcast_1594883695_c0797fb4d8_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.example.audioapp.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    String currentUri = getCurrentUri();
                    if (uri.equals(currentUri)) {
                        // A cancelled cache download shows CANCELLED and lets the menu offer
                        // downloading again.
                        setStatusText(CacheItem.State.CANCELLED);
                        updateDownloadItems();
                    }
                }
            } else if ("com.example.audioapp.AudioCache.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((sourceUri != null) && (sourceUri.length() > 0)) {
                    String currentUri = getCurrentUri();
                    if (sourceUri.equals(currentUri)) {
                        // Mirrors the downloader's error handling: the service's message when it
                        // has one, otherwise the generic ERROR label.
                        String error = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            String message = context.getString(R.string.error_message, error);
                            setStatusMessage(message);
                        } else {
                            setStatusText(CacheItem.State.ERROR);
                        }
                        updateDownloadItems();
                    }
                }
            } else if ("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The URI comes from the FILE extra rather than FROM_URI here; the status name
                // must be an exact CacheItem.State constant or valueOf throws.
                String uri = intent.getStringExtra("com.example.audioapp.extra.FILE");
                if ((uri != null) && (uri.length() > 0)) {
                    String currentUri = getCurrentUri();
                    if (uri.equals(currentUri)) {
                        String stateStr = intent.getStringExtra("com.example.audioapp.extra.STATUS");
                        if (stateStr != null) {
                            CacheItem.State state = CacheItem.State.valueOf(stateStr);
                            setStatusText(state);
                            updateDownloadItems();
                        }
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Public methods overridden from superclass
    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed each time the menu is prepared; updateGotoItem and updateDownloadItems call
        // supportInvalidateOptionsMenu to trigger this.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Visible only when the service is on this playlist and its current index is set
                // and differs from the shown one; for example showing track 2 while track 5 plays
                // shows the item, showing track 5 hides it.
                gotoCurrentTrackItem.setVisible(isThisPlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // An item needs downloading when it is downloadable and not stored yet; download is
            // then also hidden while queued, downloading or playing, cancel shows only while
            // queued or downloading, and delete shows whenever the file is stored.
            boolean needsDownload = ((audioItem != null) && (audioItem.isDownloadable()) && (!cacheService.isDownloaded(uri)));

            if (downloadItem != null) {
                downloadItem.setVisible(needsDownload && isDownloadable(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(needsDownload && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            // With downloads disabled, no cache service or no playlist, all three download-related
            // items are hidden.
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are kept so later visibility changes can be applied without looking
        // them up again.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is forced into the action bar with its icon when sharing is enabled and
        // removed from the menu otherwise.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            // Jumps to the playlist's current index; without a playlist or with no current index a
            // toast explains why nothing happened.
            case R.id.goto_current_track: {
                int errorMessage;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadEpisode(index);
                        return true;
                    } else {
                        errorMessage = R.string.no_current_track;
                    }
                } else {
                    errorMessage = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return true;
            }
            // Uses the bound cache service when possible; otherwise a DOWNLOAD intent with the URI
            // and autoplay off starts the service, so the action works before binding completes.
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Cancelling has no intent fallback, so it does nothing until the cache service is
            // bound.
            case R.id.cancel_download: {
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;
            }
            // Like download, deletion falls back to a DELETE intent when the cache service is not
            // bound yet.
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.example.audioapp.AudioCache.action.DELETE", null,
                        this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            // Builds the share text as title, optional details in parentheses and the URI; for
            // example artist A, album B and a parseable date give Title (A, B, date) uri, and
            // without any details it is Title uri.
            case R.id.share: {
                Intent intent = null;

                String track = "";
                // Without a playlist the activity's title is shared instead of episode details.
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        track = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasDate = ((date != null) && (date.length() > 0));

                        if (hasArtist || hasAlbum || hasDate) {
                            track += " (";
                            if (hasArtist) {
                                track += artist;
                                if (hasAlbum) {
                                    track += ", " + album;
                                }
                                if (hasDate) {
                                    // Dates are formatted as an abbreviated date without time; a
                                    // date DateParser cannot read is left out of the text.
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        String formatted = DateUtils.formatDateTime(this, parsed.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        track += ", " + formatted;
                                    }
                                }
                            } else if (hasAlbum) {
                                track += album;
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        String formatted = DateUtils.formatDateTime(this, parsed.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        track += ", " + formatted;
                                    }
                                }
                            } else if (hasDate) {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                    String formatted = DateUtils.formatDateTime(this, parsed.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    track += formatted;
                                }
                            }
                            track += ")";
                        }
                        track += " ";
                        track += audioItem.uri;
                    }
                    shareText = track;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text is wrapped in the localized listening_to template before
                // being sent as plain text to any app that accepts ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, shareText));

                startActivity(intent);

                return true;
            }
            case R.id.stop: {
                // Stop is sent only when the service is on this playlist, so this screen cannot
                // stop playback that another podcast started.
                if (isPlaylistActive()) {
                    startService(new Intent("com.example.podcastapp.audio.action.STOP", null, this.getApplicationContext(),
                        AudioService.class));
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // The service and the saved progress of the playlist's current item are set to
                    // 0, which is the track actually playing and may differ from the shown one.
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress(audioItem.uri, 0);
                    }
                    // The bar and time are reset only when the service is on the shown track;
                    // otherwise they keep showing this episode's own saved position.
                    if ((getSeekBar() != null) && (isServiceOnThisTrack())) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the episode, binds the services and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // A restart from the background reloads the shown episode so its text and state are fresh;
        // a first start takes the index from the TRACK_INDEX intent extra.
        super.onStart();

        // Set up the playlist if it does not exist
        if (playlist == null)
            playlist = Podcast_1594883695_c0797fb4d8_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            if (trackIndex != -1) {
                loadEpisode(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadEpisode(index);
                    }
                }
            }
        }

        // Reading the preference at each start picks up a change made in the preferences screen
        // when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, with player type 2 in the START intent; it is
        // started as well only when playback is requested, through startAudioService.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;

            // Bind the audio service to the activity
            Intent intent = new Intent("com.example.podcastapp.audio.action.START", null, this.getApplicationContext(),
                AudioService.class);
            intent.putExtra("com.example.podcastapp.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds,
        // and BIND_IMPORTANT raises its priority while this activity is bound.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.example.audioapp.AudioCache.action.START", null, this.getApplicationContext(),
                AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeCache("Podcast_1594883695_c0797fb4d8_cache.dat");
            }
        }

        // Each receiver is registered only when absent, so calling onStart again without onStop
        // cannot register it twice.
        if (audioReceiver == null) {
            // Set up a filter to receive broadcasts from the audio service
            IntentFilter filter = new IntentFilter("com.example.podcastapp.broadcast.STATE_CHANGED");
            filter.addAction("com.example.podcastapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.podcastapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.podcastapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.podcastapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            // Set up a filter to receive broadcasts from the file download service
            IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            // Set up a filter to receive broadcasts from the audio cache service
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.AudioCache.broadcast.LOADED");
            filter.addAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.example.audioapp.AudioCache.broadcast.DELETED");
            filter.addAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Brings the seek bar in line with the service or the saved progress as soon as the views
        // are visible.
        updateSeekBar();
    }

    /**
     * This event fires as soon as the activity starts running in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * This event fires before the current activity goes to the background and the new one
     *   starts running.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Save UI state here
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The shown track index is saved under Track; onCreate reads it back and onStart then
        // loads that episode.
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing beyond the base class happens here; the track index is restored in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // The cache is saved first, while cacheService may still be set, and only afterwards is
        // the reference cleared.
        super.onStop();

        // Save the cache state
        AudioCacheService.requestSave(this, cacheService);

        // Unbinding also happens when only the started flag is set, which covers a bind that was
        // requested but has not yet connected.
        if (audioServiceBound || audioServiceStarted) {
            // Clean up the connection by releasing any references to the
            //   bound service, then unbind
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceStarted) {
            // Clean up the connection by releasing any references to the
            //   bound service, then unbind
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        // Receivers are unregistered so that broadcasts arriving while stopped cannot touch views;
        // onStart registers new instances.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Views are looked up again when next needed
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1594883695_c0797fb4d8_activity_title);

        // Replace the generic controls with the episode controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The generic controls stub is inflated with the episode controls layout; NO_ID keeps the
        // id declared in that layout instead of assigning a new one, and a failed inflation hides
        // the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up the play button
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        // Registering the buttons for context menus means a long press opens the download, stream
        // and playback choices built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // Set up the pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Find the index of this podcast's activity in the activity class list
        if (fallbackSourceId == -1) {
            // The lookup runs once per instance; each entry of the class array is a simple name,
            // so the package name and a dot are prepended before comparing with the podcast class
            // name. For example, a match at position 3 sets fallbackSourceId to 3.
            int[] classNameArrayIds = { R.array.activity_000_classes};

            boolean found = false;
            for (int index = 0; index <= 0; index++) {
                int arrayId = classNameArrayIds[index];
                String[] classNameArray = getResources().getStringArray(arrayId);
                String packageName = this.getPackageName() + ".";

                for (int i = 0, len = classNameArray.length; i < len; i++) {
                    String className = packageName + classNameArray[i];
                    if ("com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8".equals(className)) {
                        fallbackSourceId = i;
                        found = true;
                        break;
                    }
                }

                if (found)
                    break;
            }
        }

        // The saved track index is kept even when nothing can be loaded yet, because onStart loads
        // any index other than -1 once the playlist is set.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadEpisode(trackIndex);
            }
        }

        // A fresh launch takes the latest playlist and loads the intent's TRACK_INDEX without
        // starting playback.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                // Use the latest playlist
                playlist = Podcast_1594883695_c0797fb4d8_PlaylistManager.getCurrentPlaylist();

                // Load the episode without starting playback
                loadEpisode(index);
            }
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call when ads
        // become ready later.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys control the music stream while this screen has focus, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyIconColor to take the colour from the toolbar theme until the palette
        // supplies one.
        applyIconColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int overlayColor) {
        // A vibrant colour of -1 means the palette found none, so the backgrounds keep their
        // current colour while the icon colour is still applied.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        applyIconColor(overlayColor);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // The menu is rebuilt on each long press, so it always reflects the current cache and
        // playback state.
        super.onCreateContextMenu(menu, view, info);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or playlist only the header is shown. The ids 11 to 19 are
        // declared again in onContextItemSelected and both sets must stay equal.
        if ((cacheService != null) && (playlist != null)) {
            final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
            final int CONTEXT_DOWNLOAD = 12;
            final int CONTEXT_CANCEL_DOWNLOAD = 13;
            final int CONTEXT_STREAM = 14;
            final int CONTEXT_PLAY = 15;
            final int CONTEXT_PAUSE = 16;
            final int CONTEXT_STOP = 17;
            final int CONTEXT_REWIND = 18;
            final int CONTEXT_DELETE = 19;

            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean needsDownload = ((audioItem != null) && (audioItem.isDownloadable()) && (!cacheService.isDownloaded(getCurrentUri())));

            // An episode that still needs downloading can be downloaded, downloaded then played,
            // cancelled while queued or downloading, streamed when its state allows, and paused or
            // stopped while the service plays it.
            if (needsDownload) { // Download
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                String uri = getCurrentUri();

                if (cacheService != null) {
                    CacheItem.State state = cacheService.getState(uri);
                    // Streaming is offered only while nothing is already streaming, downloading,
                    // stored, playing or paused for this URI.
                    canStream = (state != CacheItem.State.STREAMING) && (state != CacheItem.State.DOWNLOADING) &&
                        (state != CacheItem.State.DOWNLOADED) && (state != CacheItem.State.PLAYING) &&
                        (state != CacheItem.State.PAUSED);
                }

                if (canStream) {
                    addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
                }

                // isServiceOnThisTrack returns false when audioService is null, so the isPlaying
                // call after it is reached only with a bound service.
                if (isServiceOnThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            } else { // Stream-only
                // With no audio service isServiceOnThisTrack is false, so the condition stops
                // before touching audioService and Play is always offered.
                if (audioService == null) {
                    if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // A stored or stream-only episode offers Play unless the service is already
                    // playing this track, and Pause and Stop only while it is.
                    if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isServiceOnThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered whenever the bar is past 0, even when idle; the handler then acts
            // only if the service is on this playlist.
            boolean canRewind = (seekBar != null) && (seekBar.getProgress() > 0);
            if (canRewind)
                addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);

            // Delete is offered for any stored file, whichever branch above was taken.
            if (cacheService.isDownloaded(getCurrentUri())) {
                addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
        final int CONTEXT_DOWNLOAD = 12;
        final int CONTEXT_CANCEL_DOWNLOAD = 13;
        final int CONTEXT_STREAM = 14;
        final int CONTEXT_PLAY = 15;
        final int CONTEXT_PAUSE = 16;
        final int CONTEXT_STOP = 17;
        final int CONTEXT_REWIND = 18;
        final int CONTEXT_DELETE = 19;
        Intent intent = null;

        switch (item.getItemId()) {
            case CONTEXT_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps each autoplay PendingIntent distinct from
                        // earlier ones; it carries the playlist, track and title and goes to the
                        // cache service directly or in the AUTOPLAY_INTENT extra.
                        int sourceRequestCode = RequestCodeGenerator.next();
                        PendingIntent autoPlayPendingIntent =
                            Podcast_1594883695_c0797fb4d8.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, sourceRequestCode);
                        if (cacheService != null) {
                            cacheService.downloadWithAutoplay(getCurrentUri(), false, true, autoPlayPendingIntent);
                        } else {
                            intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.example.audioapp.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
                            intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case CONTEXT_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                        AudioCacheService.class);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_REWIND: {
                if (isPlaylistActive()) {
                    // Same rewind as the options menu: service and saved progress of the playing
                    // item go to 0, and the bar resets only when the service is on the shown
                    // track.
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress(audioItem.uri, 0);
                    }
                    if ((getSeekBar() != null) && (isServiceOnThisTrack())) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case CONTEXT_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent("com.example.audioapp.AudioCache.action.DELETE", null, this.getApplicationContext(),
                        AudioCacheService.class);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_CANCEL_DOWNLOAD: {
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;
            }
            case CONTEXT_PLAY: {
                playEpisode(playerType);

                return true;
            }
            case CONTEXT_PAUSE: {
                // pausePlayback repeats this track check, so the pause is skipped when the service
                // moved on after the menu was built.
                if (isServiceOnThisTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case CONTEXT_STREAM: {
                // Streaming bypasses the player type preference so the episode plays without being
                // downloaded first.
                playEpisode(PlayerType.STREAM);

                return true;
            }
            case CONTEXT_STOP: {
                // Stopping goes through a STOP intent to the service and is skipped when the
                // service holds another playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.example.podcastapp.audio.action.STOP", null, this.getApplicationContext(),
                        AudioService.class);
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Loads the track given by a new intent, using the current playlist.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Storing the new intent lets a later onStart read its TRACK_INDEX instead of the old
            // one.
            setIntent(intent);

            Playlist latestPlaylist = Podcast_1594883695_c0797fb4d8_PlaylistManager.getCurrentPlaylist();
            // The latest playlist replaces the current one only when the manager has one, so an
            // empty manager does not blank the screen.
            if (latestPlaylist != null)
                playlist = latestPlaylist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadEpisode(index);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Shows the banner again once ads finish loading after the screen was created.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //----------------------------------------------------------------------------------------------
    // Protected methods
    //----------------------------------------------------------------------------------------------

    @Override
    protected void setContentView() { setContentView(R.layout.audio_episode_main); }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides from this activity and the material argument whether the
        // parent screen exists.
        return parentChecker.isAvailable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the same class array that onCreate searches for fallbackSourceId.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1594883695_c0797fb4d8_activity_title);
    }

    //----------------------------------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------------------------------

    private void applyIconColor(int overlayColor) {
        // -1 is the sentinel for no overlay colour: the colour is then taken from the toolbar
        // theme's foreground, and when no toolbar theme is set iconColor keeps its previous value.
        if (overlayColor == -1) {
            // Take the color from the toolbar theme when one is set
            int toolbarThemeId = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                overlayColor = DisplayUtils.getForegroundColor(DisplayUtils.createThemedContext(this, toolbarThemeId));
                iconColor = overlayColor;
            }
        } else
            iconColor = overlayColor;

        // These local lookups shadow the button fields and leave them untouched; SRC_IN keeps each
        // icon's shape and replaces its colour with iconColor.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        // The five text views on the controls bar and header take the same colour so text and
        // icons match.
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(iconColor);

        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(iconColor);

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(iconColor);

        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(iconColor);

        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(iconColor);
    }

    /**
     * True when the bound service holds a playlist equal to this one, whichever track it is on;
     * used to guard stop, rewind and the go-to item.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Compares only the playlist's own current index with the shown track and does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * A download may start unless the file is queued, downloading, stored or playing; for example
     * a STREAMING or NONE state allows it, and an unbound cache service never does.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService == null)
            return false;

        CacheItem.State state = cacheService.getState(uri);
        return ((state != CacheItem.State.QUEUED) && (state != CacheItem.State.DOWNLOADING) &&
            (state != CacheItem.State.DOWNLOADED) && (state != CacheItem.State.PLAYING));
    }

    /**
     * True only while queued or downloading; decides whether a cancel option is offered.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null)
            return false;

        CacheItem.State state = cacheService.getState(uri);
        return ((state == CacheItem.State.QUEUED) || (state == CacheItem.State.DOWNLOADING));
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued file returns false.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null)
            return false;

        CacheItem.State state = cacheService.getState(uri);
        return (state == CacheItem.State.DOWNLOADING);
    }

    /**
     * Rejecting null and empty URIs means the empty string returned by getCurrentUri when nothing
     * is loaded never matches a broadcast.
     */
    private boolean isCurrentUri(String uri) {
        return ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())));
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track index, not just
     * on the same playlist.
     */
    private boolean isServiceOnThisTrack() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
            (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Looks the view up only when the cached reference was cleared, for example by onStop.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Does nothing unless the playlist has an item at trackIndex. The playlist goes to the service
     * with autoplay on first, so any PLAY intent sent below plays this episode.
     */
    private void playEpisode(PlayerType playerType) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local or completed items play directly; a remote item that is restricted or not
                // downloadable falls through every branch and nothing happens.
                if (!audioItem.isLocal() && !audioItem.isCompleted()) {
                    if (!audioItem.isRestricted() && audioItem.isDownloadable()) {
                        if (cacheService != null) {
                            // A stored file plays at once with the seek bar's position, which is
                            // also saved to the cache; for example a bar at 90000 sends SEEK_TO
                            // 90000.
                            if (cacheService.isDownloaded(audioItem.uri)) {
                                // The file is downloaded, play it
                                Intent intent = new Intent("com.example.podcastapp.audio.action.PLAY", null,
                                    this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.example.podcastapp.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.example.podcastapp.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                intent.putExtra("com.example.podcastapp.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(audioItem.uri, seekPosition);

                                CacheItem.State state = CacheItem.State.PLAYING;
                                if ((audioService != null) && isCurrentUri(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingLocal()) {
                                    state = CacheItem.State.STREAMING;
                                }

                                // The status is set before the service is asked to play so it
                                // changes at once; state broadcasts from the service replace it
                                // later.
                                setStatusText(state);

                                startAudioService(intent);
                            } else if (playerType == PlayerType.STREAM) {
                                // Start the audio service streaming the episode
                                Intent intent = new Intent("com.example.podcastapp.audio.action.PLAY", null,
                                    this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.example.podcastapp.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.example.podcastapp.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                intent.putExtra("com.example.podcastapp.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(audioItem.uri, seekPosition);

                                CacheItem.State state = CacheItem.State.STREAMING;
                                if ((audioService != null) && isCurrentUri(audioService.getCurrentItem().uri) &&
                                    audioService.isStreamingItem()) {
                                    state = CacheItem.State.PLAYING;
                                }

                                setStatusText(state);

                                startAudioService(intent);
                            } else if (isDownloadable(audioItem.uri)) {
                                // Download the episode before playing it
                                String uri = audioItem.uri;
                                if ((uri != null) && (uri.length() > 0)) {
                                    // The download-first path needs external storage; otherwise,
                                    // or when the download cannot start, a toast reports it. The
                                    // current bar position is saved first so playback can resume
                                    // from it.
                                    if (ConnectionUtils.isExternalStorageMounted()) {
                                        cacheService.setProgress(audioItem.uri, getSeekProgress());
                                        boolean success = cacheService.download(uri, true);
                                        if (!success) {
                                            Toast.makeText(Podcast_1594883695_c0797fb4d8_Episode.this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast_1594883695_c0797fb4d8_Episode.this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Any non-local path needs the cache service to know whether the file
                            // is stored, so without it only a toast is shown.
                            Toast.makeText(Podcast_1594883695_c0797fb4d8_Episode.this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Play the local or completed file
                    Intent intent = new Intent("com.example.podcastapp.audio.action.PLAY", null,
                        this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.example.podcastapp.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.podcastapp.extra.PLAYER_TYPE", 2);
                    // Local or completed items also resume from the bar position, saving it when
                    // the cache is available.
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.example.podcastapp.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, seekPosition);
                    }

                    setStatusText(CacheItem.State.PLAYING);

                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * The parameter shadows the field; the field changes only when the playlist has an item at the
     * index, so an unknown index leaves the previous episode on screen.
     */
    private void loadEpisode(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String text = item.description;

                String date = "";
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date parsed = DateParser.parse(item.date);
                    Date now = new Date();
                    if (parsed != null) {
                        // The date is shown as a relative span with minute resolution, such as two
                        // hours ago. A date the parser rejects is shown as the raw string.
                        CharSequence formatted = DateUtils.getRelativeTimeSpanString(parsed.getTime(),
                            now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                        date = formatted.toString();
                    } else {
                        date = item.date;
                    }
                }

                // Update the title
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                // Update the track number
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The track label uses the 1-based number and the playlist size, so index 0 in
                    // a 12-item playlist shows 1 and 12 in the x_of_y template.
                    String trackSubtitle = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackSubtitle);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                // Update the date
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                // An empty date, from a missing or empty item date, hides the date view.
                if ((date != null) && (date.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }                    
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                // Update the description
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description text; an empty description is
                    // shown as it is.
                    if (text == null) {
                        text = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(text);
                }

                // Update the artist
                String artist = (item.artist != null ? item.artist : "");
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);

                boolean hasArtist = (artist.length() > 0);
                if (hasArtist) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }              

                // The cached state is shown first; the progress bar stays visible only while this
                // episode downloads, so a bar from the previous episode is not left behind.
                updateCacheStatus(item.uri);

                CacheItem.State itemState = getCacheState(item.uri);
                boolean isDownloading = (itemState == CacheItem.State.DOWNLOADING);
                if (!isDownloading) {
                    hideDownloadProgress();
                }

                // The saved resume point is shown before playback state is synced, so an idle
                // episode opens at the place it was left.
                restoreSavedPosition(item.uri);

                // Duration is multiplied by 1000 for the bar's maximum, so 1800 gives 1800000;
                // items without a positive duration keep the previous maximum and total time text.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                updateGotoItem();
                updateDownloadItems();

                // Runs last so the controls reflect the service after the text and menus have been
                // updated.
                syncPlaybackState();
            }
        }
    }

    /**
     * Applies the audio service's current state to the controls directly, with the same
     * state-to-status mapping as the state broadcast; does nothing while unbound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updateControls(audioService.isPlaying());

            AudioService.PlayerState playerState = audioService.getPlayerState();
            CacheItem.State state = CacheItem.State.NONE;

            if (playerState == AudioService.PlayerState.Playing) {
                updateSeekBar();
                stopBlinking();

                state = resolveCacheState(getCurrentUri(), CacheItem.State.PLAYING);
            } else if (playerState == AudioService.PlayerState.Paused) {
                startBlinking();

                state = CacheItem.State.PAUSED;
            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopBlinking();

                state = resolveCacheState(getCurrentUri(), CacheItem.State.STOPPED);
            } else if (playerState == AudioService.PlayerState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && ((cacheService == null) || (!cacheService.isDownloaded(audioItem.uri)))) {
                            // Buffering is shown only while a not-yet-stored downloadable item
                            // prepares, and the early return keeps it from being overwritten.
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            } else {
                return;
            }

            setStatusText(state);
        }
    }

    private void updateSeekBar()
    {
        // The view is always looked up again here, replacing any cached reference.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isThisTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentTrackIndex == trackIndex));
            // When the service is on this track and knows the duration, the bar uses the service's
            // duration and position and polling starts if it plays; otherwise the bar shows the
            // cache's saved progress for the item.
            if (audioService.hasDuration() && isThisTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();

                String totalTime = "0:00";
                if (duration > 0) {
                    totalTime = TimeFormatter.formatTime(duration);
                }
                setTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if ((cacheService != null) && (audioItem != null)) {
                    int progress = cacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or item only the bar is reset; the current time text
                    // keeps whatever it showed.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call. Only drags by the user act: they seek the
            // service when it is on this track and always update the time and the saved progress,
            // but only while the audio service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isThisTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (audioService.currentTrackIndex == trackIndex));
                            if (isThisTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }
                }
            });

            // The pause button shows only when the service plays this very track.
            boolean isPlaying = audioService.isPlaying() && isThisTrack;
            updateControls(isPlaying);
        }
    }

    /**
     * Resets the bar when it can be found, but always resets the time label to 0:00.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Acts only when the service is on this playlist and track; the cache state is marked PAUSED
     * before the PAUSE intent is sent as a start command.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean isThisTrack = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex));
            if (isThisTrack) {
                if (cacheService != null) {
                    cacheService.setState(getCurrentUri(), CacheItem.State.PAUSED);
                }
    
                Intent intent = new Intent("com.example.podcastapp.audio.action.PAUSE", null, this.getApplicationContext(),
                    AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Starts the repeating toggle of the current time's visibility that marks a paused episode.
     */
    private void startBlinking() {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    /**
     * Requires that the time view was found, because the view must be made visible again in case
     * the blinker left it hidden.
     */
    private void stopBlinking() {
        if ((timeBlinker != null) && (timeCurrentView != null)) {
            timeBlinker.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the empty string, not null, when no playlist is set or it has no item at trackIndex,
     * so callers can compare without a null check.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                uri = item.uri;
        }        
        return uri;
    }

    /**
     * NONE when the cache service is not bound, the same value resolveCacheState treats as
     * unknown.
     */
    private CacheItem.State getCacheState(String uri) {
        CacheItem.State state = CacheItem.State.NONE;
        if (cacheService != null) {
            state = cacheService.getState(uri);
        }
        return state;
    }

    /**
     * 0 when no seek bar can be found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null)
            progress = seekBar.getProgress();
        return progress;
    }

    /**
     * Without a cache service the status line keeps its current text.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.State state = cacheService.getState(uri);
            setStatusText(state);
        }
    }

    /**
     * Skipping ids already in the menu keeps repeated calls for the same menu from adding
     * duplicates.
     */
    private static void addMenuItem(ContextMenu menu, final int itemId, final int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * Only a positive saved position is applied; 0 or less leaves the bar and time as they were.
     */
    private void restoreSavedPosition(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * The bar hides once progress reaches the maximum; for example 50 of 100 shows it and 100 of
     * 100 hides it.
     */
    private void setDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress >= max ? View.GONE : View.VISIBLE);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void setStatusText(CacheItem.State state) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            String message = null;
            if ((state == CacheItem.State.STOPPED) || (state == CacheItem.State.READY)) {
                message = "";
            } else {
                message = state.getLabel(this);
            }
            statusTextView.setText(message);
        }
    }

    /**
     * Free text such as buffering, download progress and error messages, as opposed to the
     * per-state labels of setStatusText.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the container's tap action matches the visible
     * button.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
        if (pauseButton != null)
            pauseButton.setVisibility((!isPlaying ? View.GONE : View.VISIBLE));
    }

    /**
     * Only visibility that actually changes is written, and the menu is rebuilt only then, so
     * frequent progress broadcasts do not rebuild it each time.
     */
    private void updateDownloadItems() {
        boolean changed = false;

        if ((cacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(this.trackIndex);
            // Check playlist, but use isDownloadable to check item, too
            boolean needsDownload = ((audioItem != null) && (audioItem.isDownloadable()) && (!cacheService.isDownloaded(uri)));

            if (downloadItem != null) {
                boolean nowVisible = (needsDownload && isDownloadable(uri));
                boolean previouslyVisible = downloadItem.isVisible();
                if (previouslyVisible != nowVisible) {
                    changed = true;
                    downloadItem.setVisible(nowVisible);
                }
            }
            if (cancelDownloadItem != null) {
                // Here the cancel item follows the DOWNLOADING state alone.
                boolean nowVisible = (needsDownload && isDownloading(uri));
                boolean previouslyVisible = cancelDownloadItem.isVisible();
                if (previouslyVisible != nowVisible) {
                    changed = true;
                    cancelDownloadItem.setVisible(nowVisible);
                }
            }
            if (deleteItem != null) {
                boolean nowVisible = (cacheService.isDownloaded(getCurrentUri()));
                boolean previouslyVisible = deleteItem.isVisible();
                if (previouslyVisible != nowVisible) {
                    changed = true;
                    deleteItem.setVisible(nowVisible);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The cache state wins whenever it is known; for example with DOWNLOADED stored and PLAYING
     * given, DOWNLOADED is returned, while NONE or an unbound cache returns the given state.
     */
    private CacheItem.State resolveCacheState(String currentUri, CacheItem.State state) {
        CacheItem.State resolved = state;
        CacheItem.State cacheState = CacheItem.State.NONE;
        if (cacheService != null)
            cacheState = cacheService.getState(currentUri);
        if (cacheState != CacheItem.State.NONE)
            resolved = cacheState;
        return resolved;
    }

    /**
     * The service is started before binding so it keeps playing after onStop unbinds; an already
     * bound service only needs the seek bar refreshed, and otherwise the started flag is set
     * before bindService.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioServiceBound) {
            audioServiceStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Visible while the bound service is on this playlist, a track is shown and the playlist's
     * current index is not the shown one; the menu is rebuilt only when this changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visibleBeforeUpdate = gotoCurrentTrackItem.isVisible();
            boolean makeVisible = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && (!isCurrentTrack()));
            if (visibleBeforeUpdate != makeVisible) {
                gotoCurrentTrackItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
}
