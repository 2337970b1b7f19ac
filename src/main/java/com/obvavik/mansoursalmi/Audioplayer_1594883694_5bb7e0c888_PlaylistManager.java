package com.obvavik.mansoursalmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link android.app.IntentService} subclass for loading, saving and expanding playlists in a
 * background thread.
 *
 * After a playlist undergoes some operation (load, save, expand), a local broadcast is sent whose
 * action names the outcome and whose extras carry the file name, playlist ID and/or status.
 */

public class Audioplayer_1594883694_5bb7e0c888_PlaylistManager extends IntentService {

    // Current status of the last operation performed by this service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loading and saving operations are handled by an instance of this class.
    private volatile Playlist.PlaylistLoader loader;

    // Expanding operations are handled by an instance of this class.
    private volatile Playlist.PlaylistExpander expander;

    // This field indicates whether current or scheduled operations should be cancelled or not.
    private volatile boolean cancelled;

    // This reference broadcasts status messages to other components.
    private LocalBroadcastManager broadcaster;

    // The playlist that was last loaded, expanded or handed in by a client.
    private static Playlist currentPlaylist;

    /**
     * Call this to get an {@link Intent} that starts this service to load a playlist file. The
     * intent asks for no age check of the file.
     * @param ctx the current context from which to start this {@link IntentService}.
     * @param filename the filename of the playlist file to load.
     * @return the {@link Intent} for starting this service.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent("com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager.action.LOAD",
                null, ctx, Audioplayer_1594883694_5bb7e0c888_PlaylistManager.class);
        intent.putExtra("com.example.audiobook.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra("com.example.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * @return the playlist that was last loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Helper for reading the current playlist status from a SharedPrefs file without having to set
     * up a service connection.
     * @param ctx the context to use.
     * @return the playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String key = "STATUS";
        // The file name must match the one putStatus writes to. Otherwise this always reads
        // UNKNOWN.
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(key)) {
                // valueOf throws IllegalArgumentException for a string that names no constant.
                // Renaming a PlaylistStatus constant therefore breaks reading a value that is
                // already stored.
                result = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * @param ctx the context to use.
     * @return true if a playlist is being expanded with more tracks.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // This reads the last stored status, which stays in the prefs file after the service has
        // stopped.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param ctx the context to use.
     * @return true if a playlist is being loaded or expanded with more tracks.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * @param ctx the context to use.
     * @return true if a playlist is being saved or expanded with more tracks.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * @return the prefix shared by the actions and preferences of this service.
     */
    public static String getActionPrefix() { return "com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager."; }

    /**
     * For clients to hand the manager the playlist that later expand and save requests work on.
     * @param playlist the playlist to use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1594883694_5bb7e0c888_PlaylistManager() {
        super("Audioplayer_1594883694_5bb7e0c888_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a save is left running. Only loads are marked cancelled when
        // the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued. onHandleIntent takes intents one
     * at a time, so a CANCEL handled only there would wait until the running operation ends.
     * Handling it here reaches the loader and expander while they work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing in this class sets this back, so it stays true for the rest of this
                // instance's life.
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy then cancels any loader or expander that is still pending or running.
                stopSelf();
            }
        }
        // The super call queues CANCEL as well, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Processes the load, expand and save requests sent to this service.
     * @param intent the incoming request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true from the start.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.example.audiobook.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.example.audiobook.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty file name records ERROR_LOADING and skips the read.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // This check runs after the read, so a cancel that arrives during loading wins
                    // over any loaded playlist. A cancelled expander also aborts the load.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    // On null, the broadcast carries whatever status loadPlaylist left. That is
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is set before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist see this playlist.
                            currentPlaylist = playlist; // Make sure to keep this up to date.
                            broadcastIntent.putExtra("com.example.audiobook.PlaylistManager.extra.FILENAME", fileName);
                            broadcastIntent.putExtra("com.example.audiobook.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.audiobook.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.example.audiobook.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from the last load, expand or setCurrentPlaylist.
                // If there is none, ERROR_EXPANDING is broadcast with no ID.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four IDs must name existing string-array resources. getStringArray
                    // throws Resources.NotFoundException otherwise, and that includes the default
                    // 0.
                    int filesResId = intent.getIntExtra("com.example.audiobook.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.audiobook.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.example.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.example.audiobook.PlaylistManager.extra.FILENAME");
                    // A save follows only when SAVE_AFTER_EXPANDING is true. A null file name
                    // passes this test, but savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra
                            ("com.example.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Check for cancellation.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null)  {
                                // The expander is kept in a field so that CANCEL or onDestroy can
                                // cancel it while addTracks and build run.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the metadata of the one it
                                    // extends.
                                    expander.author = playlist.author;
                                    expander.artist = playlist.artist;
                                    expander.album = playlist.album;
                                    expander.artwork = playlist.artwork;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // Second check for cancelation in case it occurred while performing the expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is set before the broadcast, for the same reason as after a
                            // load.
                            currentPlaylist = expandedPlaylist; // Make sure to keep this up to date.
                            broadcastIntent.putExtra("com.example.audiobook.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // A save moves the stored status on to SAVED or ERROR_SAVING, so
                            // EXPANDED is not the final status here.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // EXPAND
            else if ("com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save works on the current playlist. A null playlist or file name ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.example.audiobook.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager.action.CANCEL".equals(action)) {

            }
        } // intent != null
    }

    /**
     * Workhorse method for calling into loader and performing the actual loading.
     * @param filename the filename from which to load the playlist.
     * @param maxAge the maximum age the file is allowed to be for it to be loaded; 0 or less means
     *               no limit.
     * @return a {@link Playlist} or <code>null</code> if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // The loader is stored in a field so that CANCEL and onDestroy can mark it cancelled
        // during the read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long now = 0L;
            try {
                // The time is taken before reading, so age is measured from when the request
                // started.
                now = System.currentTimeMillis();
                loader.readFile(this, filename);
                // A cancelled read sets no status here, and the caller's cancel check handles it. A
                // file that is no playlist is ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    result = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long age = now - loader.lastModified;
                    // A negative age means the file timestamp lies in the future, and that counts
                    // as stale. For example, with maxAge 86400000, a file written 25 hours ago has
                    // an age of 90000000, which is stale. A maxAge of 0 or less skips this test.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Workhorse method for storing a playlist to persistent storage on the file system. This method
     * should always be called on a background thread as it could block for some time.
     * @param playlist The playlist to save.
     * @param filename Name of the file to save the playlist as. If it or the playlist is
     *                 {@code null} or empty, an error status is recorded and broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later CANCEL marks this save loader. onDestroy
            // skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached both for null or empty input and after a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Put the status in a shared prefs variable so that clients can use it without having to bind
     * with me to retrieve it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is written first, and broadcastError reads it to report the failed step.
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    /**
     * Shortcut way to put the loading status in a shared prefs.
     * @param key the preference key to store the status under.
     * @param newStatus New status to put in shared prefs.
     */
    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(
                "com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Announces that the playlist was saved.
     * @param filename filename of the file saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.audiobook.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Publishes the generic error, together with the current status, so that clients listening
     * without knowing what was going on before can tell what failed.
     * @param filename the filename that was being loaded when the error occured, could be null.
     * @param playlistId the playlist ID that was being expanded when the error occurred, could be
     *                   null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audiobook.Audioplayer_1594883694_5bb7e0c888.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use this status to tell which operation failed and why.
        broadcastIntent.putExtra("com.example.audiobook.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.example.audiobook.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.example.audiobook.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
