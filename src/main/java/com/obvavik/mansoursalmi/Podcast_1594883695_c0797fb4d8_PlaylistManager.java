package com.obvavik.mansoursalmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current playlist in the background.
 */
public class Podcast_1594883695_c0797fb4d8_PlaylistManager extends IntentService {

    /**
     * Used both as the preferences file name for the saved status and as the root of every action
     * and broadcast name, so changing it moves the stored status and renames all intents other
     * components send or listen for.
     */
    public static final String BASE_NAME
            =  "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager";
    /**
     * The trailing dot makes the suffixes below form dotted names, e.g. BASE_NAME +
     * ".action.LOAD".
     */
    public static final String ACTION_PREFIX
            = BASE_NAME + ".";

    /**
     * action received to load the playlist from a file
     */
    public static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";
    /**
     * action received to save the playlist to a file
     */
    public static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";
    /**
     * action received to expand the playlist with episode information from resources
     */
    public static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";
    /**
     * action received to cancel loading, saving or expanding
     */
    public static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";
    /**
     * broadcast when the playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * broadcast when the playlist could not be loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * broadcast when the playlist has been saved to a file
     */
    public static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * broadcast when the playlist has been expanded with episode information
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * broadcast when loading, saving or expanding failed or was cancelled
     */
    public static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Contains the filename associated with this intent.
     */
    public static final String EXTRA_FILENAME
        = "com.obvavik.mansoursalmi.PlaylistManager.extra.FILENAME";

    /**
     * If this extra is passed in when loading a saved playlist file, we will not use any file
     * more than MAX_AGE_MILLISECS old. Zero or less means any age is accepted.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.obvavik.mansoursalmi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Contains the files resource id associated with this intent.
     */
    public static final String EXTRA_FILES_RES_ID
        = "com.obvavik.mansoursalmi.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Contains the titles resource id associated with this intent.
     */
    public static final String EXTRA_TITLES_RES_ID
            = "com.obvavik.mansoursalmi.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Contains the descriptions resource id associated with this intent.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.obvavik.mansoursalmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Contains the track type resource id associated with this intent.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.obvavik.mansoursalmi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Contains the playlist id associated with this intent.
     */
    public static final String EXTRA_PLAYLIST_ID
            = "com.obvavik.mansoursalmi.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Contains the textual status of the playlist manager
     */
    public static final String EXTRA_STATUS
            = "com.obvavik.mansoursalmi.PlaylistManager.extra.STATUS";
    /**
     * Whether the expanded playlist should be saved to the file given in EXTRA_FILENAME
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.obvavik.mansoursalmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Default max age of a saved playlist file when loading it
     */
    public static final long PLAYLIST_FILE_MAX_AGE_MILLISECS =
            24 * 60 * 60 * 1000;
    /*
     * Loads and saves playlist files
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /*
     * Playlist expander
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /*
     * The current playlist, shared between requests
     */
    private static Playlist currentPlaylist = null;

    /**
     * our local broadcaster
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /*
     * Return a new loadIntent
     */
    static Intent newLoadIntent(Context context, String filename) {
        // Explicit intent, so only this service receives it.
        Intent intent = new Intent(Podcast_1594883695_c0797fb4d8_PlaylistManager.ACTION_LOAD, null,
                context, Podcast_1594883695_c0797fb4d8_PlaylistManager.class);
        intent.putExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero turns the age check off in loadPlaylist, so a file of any age is used; leaving the
        // extra out would apply the 24-hour default instead.
        intent.putExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false, so after one cancel every later load or expand
     * on this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Constructor
     */
    public Podcast_1594883695_c0797fb4d8_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1594883695_c0797fb4d8_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a write begun by savePlaylist
        // is not marked cancelled; a running or pending load and the expander are.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles cancel requests at once, before queued requests are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a load or expand that is still running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stop the service
                stopSelf();
            }
        }

        // Every intent, a cancel included, is still queued for onHandleIntent, which does nothing
        // for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     *
     * @param intent intent which holds parameters for this request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // load the playlist from a file unless it is older than the max age
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_FILENAME);
                // Without the extra the default of one day applies.
                long maxAge = intent.getLongExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Podcast_1594883695_c0797fb4d8_PlaylistManager.PLAYLIST_FILE_MAX_AGE_MILLISECS);
                // A null or empty filename ends with ERROR_LOADING and an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns and before the result, so a playlist read
                    // just before a cancel is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Podcast_1594883695_c0797fb4d8_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a load that succeeded and was
                            // not cancelled.
                            Podcast_1594883695_c0797fb4d8_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // No playlist and no cancel: EXTRA_STATUS carries the status loadPlaylist
                        // left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(Podcast_1594883695_c0797fb4d8_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // One reference is taken so the whole expansion works from the same source, even
                // if setCurrentPlaylist replaces the shared one meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                Resources resources = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for id 0, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends here, and no new expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if ((resources = getResources()) != null) {
                        // expand the playlist
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata, defaults, options and properties come from the source
                            // playlist; only the episode lists come from resources.
                            expander.metadata = sourcePlaylist.metadata;
                            expander.defaults = sourcePlaylist.defaults;
                            expander.options = sourcePlaylist.options;
                            expander.properties = sourcePlaylist.properties;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked before the result, so an expansion cancelled midway is dropped and
                    // currentPlaylist keeps the unexpanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify the audio service
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Podcast_1594883695_c0797fb4d8_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast_1594883695_c0797fb4d8_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded playlist has become current.
                        // savePlaylist sends its own SAVED or ERROR broadcast, so a caller can get
                        // both EXPANDED and ERROR for one request.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when nothing has been loaded or set yet; the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when the queued request runs, not the one
                // current when it was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel is handled in the onStartCommand
            }

        }
    }

    /**
     * Load the playlist from a saved file.
     * @param filename the filename of the file
     * @param maxAgeMillisecs the max age of the file to use.
     *                        Zero or less accepts a file of any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // load the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from the start of the request and
                // a slow read does not add to it.
                long now = System.currentTimeMillis();

                loader.readFile(this, filename);
                // A cancelled read returns null and leaves the status at LOADING.
                if (loader.isCancelled()) {
                    // do nothing, loading was cancelled
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long playlistAgeMillisecs = now - loader.lastModified;
                    // Example: with maxAge 86,400,000 a file modified 25 hours ago is STALE. A
                    // negative age, from a modification time ahead of now, is also rejected unless
                    // maxAge is zero or less.
                    if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the playlist
     * @param playlist to save
     * @param filename specified filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and no file is
        // written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the writer, so onDestroy and a cancel see this object
            // rather than the earlier reader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after writeFile returned without an exception.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set the status of loading a playlist.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory value feeds broadcastError; the stored copy lets the static getStatus and
        // the busy checks read it from other components.
        this.status = status;
        // semi persist it
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current before the next
                // step runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored value, which outlives the service and the process; UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant, so renaming a constant breaks reading older stored values.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Podcast_1594883695_c0797fb4d8_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Podcast_1594883695_c0797fb4d8_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, which tells listeners which step failed or
        // was cancelled.
        broadcast.putExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Podcast_1594883695_c0797fb4d8_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by all requests and outlives a single service instance.
        return Podcast_1594883695_c0797fb4d8_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist with no check; a later ACTION_SAVE or ACTION_EXPAND uses
        // whatever was set here.
        Podcast_1594883695_c0797fb4d8_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Get the prefix shared by all actions and broadcasts of this service
     */
    public static String getActionPrefix() {
        return Podcast_1594883695_c0797fb4d8_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Check whether or not the playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it works even when the service is not running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether or not the playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as busy for both loading and saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether or not the playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
