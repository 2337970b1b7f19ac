/*
 * Loads this screen's track list through the playlist manager service and shows it in a
 * RecyclerView. The manager answers by broadcast: a loaded or expanded playlist is read back from
 * the manager's static state, and a not-loaded answer makes the screen expand the resource arrays.
 * AudioService is bound from onStart to onStop, and a tap hands it the playlist and the tapped
 * index. Track info comes from one of three tasks, held one at a time in trackInfoTask. Their
 * callbacks fill the shared info fields and set trackInfoReady before showing the info dialog,
 * which onPrepareDialog fills from those fields.
 */
package com.obvavik.mansoursalmi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The audio player screen. Its tracks come from its resource arrays through its playlist manager:
 * a saved playlist is loaded, else the arrays are expanded into one, which the manager saves. A
 * tapped track plays through AudioService. A row's context menu shows the track's info: a stream's
 * status page, or a file's album, artist and genre.
 */
public class Audioplayer_1594883694_5bb7e0c888 extends AndromoActivity implements
        PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.PlaylistAdapterEventListener {

    /**
     * These ids go to showDialog and removeDialog; onCreateDialog builds a dialog by id, and
     * onPrepareDialog refills only TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Marks this screen's context menu items; onContextItemSelected passes items of any other
     * group to the superclass.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * The same name is used for the load in onCreate and for the save after expanding, so the next
     * load finds the expanded playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1594883694_5bb7e0c888_playlist.json";

    // Set by the track-info callbacks StreamInfoCallback, AlbumInfoCallback and TitleOnlyInfo and
    // shown in the track info dialog.
    String streamErrorMessage;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoStreamStatus;
    String infoLocation;
    /**
     * Set false when a request starts and true only after the fields are filled; onPrepareDialog
     * leaves the dialog untouched while it is false.
     */
    boolean trackInfoReady;

    /**
     * Null until the manager's first broadcast arrives, so taps and context menus do nothing
     * before then.
     */
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Null while unbound or before onServiceConnected runs; onListItemClicked ignores taps then.
     */
    private AudioService audioService;
    /**
     * Holds bindService's result, so onStop unbinds only a bind that succeeded and onStart does
     * not bind twice.
     */
    private boolean audioServiceBound;
    // The running track-info task, so that cancelling the progress dialog can stop it.
    private TrackInfoTask trackInfoTask;
    /**
     * Set when the info dialog is first built; onPrepareDialog and scrollTrackInfoToTop skip it
     * while it is null.
     */
    private View infoView;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the bound service to return a ServiceBinder; the service is
            // reached through the reference that binder holds.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection to the service is lost; taps are ignored until it
            // reconnects.
            audioService = null;
        }
    };

    /**
     * Takes the playlist that the manager loaded or expanded; a playlist that was not loaded is
     * expanded from the resource arrays.
     */
    final class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is matched on its full prefixed name; PLAYLIST_LOADED and
            // PLAYLIST_EXPANDED both take the else branch.
            if ((Audioplayer_1594883694_5bb7e0c888_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else {
                // The playlist is read from the manager's static state, not from the intent, and
                // then handed to the adapter.
                playlist = Audioplayer_1594883694_5bb7e0c888_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audioplayer_main); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1594883694_5bb7e0c888_activity_title);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed both as the context and as the two listener interfaces it
        // implements.
        adapter = new PlaylistAdapter(this, this, this, null, null);
        recyclerView.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        String prefix = Audioplayer_1594883694_5bb7e0c888_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // An intent that carries the default category still matches, because every category on an
        // intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // The load starts only after the receiver is registered, so a reply broadcast cannot
        // arrive before anything is listening.
        startService(Audioplayer_1594883694_5bb7e0c888_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        // Volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bind is made in onStart and released in onStop, so the service is held only while
        // the screen is visible.
        if (!audioServiceBound) {
            Intent intent = new Intent("com.example.podcastapp.audio.action.START", null, this, AudioService.class);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            audioServiceBound = bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            // Cleared here because onServiceDisconnected is not called for an unbind the activity
            // makes itself.
            audioService = null;
        }
        super.onStop();
    }

    /**
     * The running track-info task is cancelled so that its result does not reach a destroyed
     * screen.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Pairs with the registration in onCreate; the manager's broadcasts stop reaching this
        // screen after this.
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    // plays the tapped track
    @Override
    public void onListItemClicked(int position) {
        if (playlist == null || audioService == null || !playlist.isValidIndex(position)) {
            return;
        }
        // The index is set on the playlist before the playlist is handed over, so the service
        // starts from the tapped track; the same index also goes in the intent's TRACK_INDEX
        // extra.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.example.podcastapp.extra.TRACK_INDEX", position);
        startService(intent);
        // Redraws every row after the current index has changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // A null item, as happens before the playlist arrives, leaves the menu without its track
        // info entry.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The item id is the playlist position put there by populateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != CONTEXT_MENU_GROUP_TRACK_INFO) {
            return super.onContextItemSelected(menuItem);
        }
        // The item id is passed to getItem as it is; a null item is ignored, but the selection is
        // still reported as handled.
        AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
        if (item != null) {
            getTrackInfo(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG: {
                // showDialog builds this once and reuses it until removeDialog drops it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds a
                // fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            clearTrackInfoTask();
                        }
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
                return progressDialog;
            }
            case TRACK_INFO_DIALOG: {
                // The view is kept so that onPrepareDialog can refill it each time the dialog is
                // shown.
                infoView = LayoutInflater.from(this).inflate(R.layout.audioplayer_track_info, null);
                // The OK button has no listener, so it only dismisses; the dialog is kept, and
                // later requests refill the same view.
                return new AlertDialog.Builder(this).setView(infoView)
                        .setPositiveButton(android.R.string.ok, null).create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the track info dialog from the info fields each time it is shown. An empty field is
     * hidden with its heading; the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // infoView is null until onCreateDialog has built the info dialog.
        if (id == TRACK_INFO_DIALOG && trackInfoReady && infoView != null) {
            ((TextView) infoView.findViewById(R.id.title_text)).setText(
                    infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            showInfoField(R.id.album_heading, R.id.album_text, infoAlbum);
            showInfoField(R.id.artist_heading, R.id.artist_text, infoArtist);
            showInfoField(R.id.genre_heading, R.id.genre_text, infoGenre);
            showInfoField(R.id.shoutcast_heading, R.id.shoutcast_text, infoStreamStatus);
            showInfoField(R.id.location_heading, R.id.location_text, infoLocation);
        }
    }

    private void showInfoField(int headingId, int textId, String text) {
        // Example: a null or empty album hides both album_heading and album_text, while a
        // non-empty one shows both.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        infoView.findViewById(headingId).setVisibility(visibility);
        TextView textView = (TextView) infoView.findViewById(textId);
        // The text is set even when the row is hidden, so a value left from an earlier track is
        // always replaced.
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Shows the progress dialog and starts the task for the item: a stream's status page ends in
     * showStreamInfo() through StreamInfoCallback, a file's or an asset's tags in AlbumInfoCallback,
     * an asset that can't be opened in TitleOnlyInfo.
     */
    private void getTrackInfo(AudioItem item) {
        // Cleared first so that the dialog, if prepared while this request runs, does not show the
        // previous track's fields.
        trackInfoReady = false;
        // The progress dialog is shown before any task starts, so a result that comes back at once
        // can still remove it.
        showDialog(GETTING_TRACK_INFO_DIALOG);
        if (item.source.isStream()) {
            StreamTrackInfoTask task = new StreamTrackInfoTask(new StreamInfoCallback(this, item));
            // The task is stored so that the progress dialog's cancel and onDestroy can stop it;
            // it replaces any earlier reference.
            trackInfoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(new AlbumInfoCallback(this, item));
            trackInfoTask = task;
            try {
                // the expanded playlist has no folder, so an asset's uri is its path in the assets
                task.execute(getAssets().openFd(item.uri));
            } catch (IOException e) {
                e.printStackTrace();
                // Called directly, on this thread: the title and location are shown without tags,
                // the progress dialog just shown is removed, and trackInfoTask is cleared.
                new TitleOnlyInfo(this, item).run();
            }
        } else {
            // An item that is neither a stream nor an asset is read by its URI.
            UrlTrackInfoTask task = new UrlTrackInfoTask(new AlbumInfoCallback(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * The stream's status, or the failure toast when its status page could not be read. Example
     * title: the track's title, a blank line, then the stream's own title.
     */
    void showStreamInfo(AudioItem item, TrackInfo trackInfo) {
        clearTrackInfoTask();
        // Failure is the shared empty instance, compared by reference.
        if (trackInfo == TrackInfo.empty()) {
            // StreamInfoCallback has recorded why the status page could not be read
            Log.w("Audioplayer", streamErrorMessage);
            // Cleared after logging so that the next request starts with no message.
            clearStreamError();
            // Removes the progress dialog and shows the toast; the info dialog is not shown, and
            // trackInfoReady stays false.
            new TrackInfoFailure(this).run();
            return;
        }
        // Removed rather than dismissed, so the next request builds a fresh progress dialog with
        // its cancel listener.
        removeDialog(GETTING_TRACK_INFO_DIALOG);
        String lineSeparator = System.getProperty("line.separator");
        // Example: an item titled Radio with stream title Song gives Radio, two line separators,
        // then Song; an empty stream title gives just Radio.
        infoTitle = (trackInfo.getTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + trackInfo.getTitle() : item.title;
        // Emptied so that the album, artist and genre rows are hidden for a stream.
        infoAlbum = "";
        infoArtist = "";
        infoGenre = "";
        // Five lines: online when onlineStatus is nonzero and offline when it is 0, then current
        // and unique listeners, then peak, max and bitrate, each formatted by its string resource.
        infoStreamStatus = getString(trackInfo.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        infoLocation = item.uri;
        scrollTrackInfoToTop();
        // Set before showDialog, because onPrepareDialog runs inside it and skips filling while
        // this is false.
        trackInfoReady = true;
        showDialog(TRACK_INFO_DIALOG);
    }

    // the task has finished: nothing is left to cancel
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    // the info dialog is kept between requests; a new track's info starts at its top
    void scrollTrackInfoToTop() {
        if (infoView != null) {
            infoView.scrollTo(0, 0);
        }
    }

    // a file's info has no stream error
    void clearStreamError() {
        streamErrorMessage = null;
    }

    /**
     * Has the manager expand the resource arrays into the playlist and save it. The manager
     * expands the playlist it holds, so an empty one is handed to it first.
     */
    private void expandPlaylist() {
        Audioplayer_1594883694_5bb7e0c888_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(this).build());
        Intent intent = new Intent(Audioplayer_1594883694_5bb7e0c888_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1594883694_5bb7e0c888_PlaylistManager.class);
        // The array resource ids are passed, not the arrays, along with the file name to save to.
        intent.putExtra("com.example.audiobook.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1594883694_5bb7e0c888_track_files);
        intent.putExtra("com.example.audiobook.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1594883694_5bb7e0c888_track_titles);
        intent.putExtra("com.example.audiobook.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1594883694_5bb7e0c888_track_descriptions);
        intent.putExtra("com.example.audiobook.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1594883694_5bb7e0c888_track_types);
        intent.putExtra("com.example.audiobook.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving under PLAYLIST_FILENAME lets the next onCreate load this playlist instead of
        // expanding it again.
        intent.putExtra("com.example.audiobook.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Track-info callback for one AudioItem. It forwards results to the player together with that
     * item.
     */
    static final class StreamInfoCallback
            implements StreamTrackInfoTask.Callback {
        final Audioplayer_1594883694_5bb7e0c888 player;
        final AudioItem item;

        StreamInfoCallback(Audioplayer_1594883694_5bb7e0c888 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Every result, empty or not, goes to showStreamInfo, which tells a failure from a
            // success.
            this.player.showStreamInfo(this.item, trackInfo);
        }

        @Override
        public final void onError(String message, int errorCode) {
            // Only error codes -3 and -1 record a message for the player. All other codes are ignored.
            if ((errorCode == -3) || (errorCode == -1)) {
                // showStreamInfo logs this message on its empty-result path and then clears it.
                this.player.streamErrorMessage = message;
            }
        }
    }

    /**
     * Album-info callback for one item. It fills the player's info fields and then shows the track info dialog.
     */
    static final class AlbumInfoCallback
            implements AlbumInfoListener {
        final Audioplayer_1594883694_5bb7e0c888 player;
        final AudioItem item;

        AlbumInfoCallback(Audioplayer_1594883694_5bb7e0c888 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onAlbumInfo(AlbumInfo albumInfo) {
            // The progress dialog is removed first so the info dialog takes its place.
            this.player.removeDialog(GETTING_TRACK_INFO_DIALOG);
            this.player.clearTrackInfoTask();
            this.player.infoTitle = this.item.title;
            // A null albumInfo leaves album, artist and genre as empty strings rather than null.
            if (albumInfo != null) {
                // Tags are copied as given; a null or empty tag hides its row in onPrepareDialog.
                this.player.infoAlbum = albumInfo.album;
                this.player.infoArtist = albumInfo.artist;
                this.player.infoGenre = albumInfo.genre;
            } else {
                this.player.infoAlbum = "";
                this.player.infoArtist = "";
                this.player.infoGenre = "";
            }
            // An empty stream status hides the stream rows for a file.
            this.player.infoStreamStatus = "";
            this.player.infoLocation = this.item.uri;
            this.player.scrollTrackInfoToTop();
            // trackInfoReady is true before the dialog is shown: onPrepareDialog reads it.
            this.player.trackInfoReady = true;
            // Drops any message a stream request may have left behind.
            this.player.clearStreamError();
            this.player.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Fallback used when no album information is available. It shows the track info dialog with only the
     * title and location filled in.
     */
    static final class TitleOnlyInfo
            implements Runnable {
        final Audioplayer_1594883694_5bb7e0c888 player;
        final AudioItem item;

        TitleOnlyInfo(Audioplayer_1594883694_5bb7e0c888 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Removes the progress dialog that getTrackInfo showed just before calling run().
            this.player.removeDialog(GETTING_TRACK_INFO_DIALOG);
            this.player.clearTrackInfoTask();
            this.player.clearStreamError();
            this.player.infoTitle = this.item.title;
            this.player.infoAlbum = "";
            this.player.infoArtist = "";
            this.player.infoGenre = "";
            this.player.infoStreamStatus = "";
            this.player.infoLocation = this.item.uri;
            this.player.scrollTrackInfoToTop();
            // trackInfoReady is true before the dialog is shown: onPrepareDialog reads it.
            this.player.trackInfoReady = true;
            this.player.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Failure path. It removes the progress dialog and shows a message instead of the info dialog.
     */
    static final class TrackInfoFailure
            implements Runnable {
        final Audioplayer_1594883694_5bb7e0c888 player;

        TrackInfoFailure(Audioplayer_1594883694_5bb7e0c888 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // trackInfoTask is not cleared here, since showStreamInfo has already cleared it
            // before running this.
            this.player.removeDialog(GETTING_TRACK_INFO_DIALOG);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
