/*
 * Runs the podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and turns user choices into intents for a playback service and an audio cache service. onStart
 * binds both services and registers four local-broadcast receivers; onStop saves, unbinds and
 * unregisters, so every field that holds a service or receiver is only meaningful between those
 * two calls. The playlist comes either straight from resource arrays or asynchronously from a
 * playlist manager service, whose broadcasts swap in the new playlist and sync it with the one the
 * playback service holds. When the playback service already plays an equal playlist, this screen
 * adopts that same object so both share one current index and player state. A background
 * CacheSyncTask reconciles download, pin and play states of the cache entries with the player and
 * the network, and repaints the list when anything changed.
 */
package com.obvavik.mansoursalmi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1594883695_c0797fb4d8 extends AndromoActivity implements
		View.OnClickListener, ListListeners.ItemClickListener, ListListeners.ContextMenuListener,
		PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.PlaylistAdapterEventListener {


    // constants ==============================================================

    private static boolean downloadEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone action that was waiting on that permission.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Dialog id for the finished track info dialog, built and filled by onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog id for the indeterminate progress dialog; preparing it is what starts the track info
     * fetch.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Menu group ids; each context menu item uses the track position as its item id, so the group
     * says what to do and the id says to which track. The three sound groups also serve as
     * permission request codes, which onRequestPermissionsResult switches on.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * Selecting this group only records the item and shows the progress dialog; the fetch itself
     * starts in onPrepareDialog.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Download groups act only on downloadable items that are not live streams;
     * onContextItemSelected checks this again before acting.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM_EXCLUSIVE = 14;
    /**
     * PLAY and STREAM_EXCLUSIVE are handled the same way, by playItem with the selected position.
     */
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_EXCLUSIVE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_EXCLUSIVE = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND_EXCLUSIVE = 18;
    /**
     * Delete is offered only for items the cache service reports as downloaded.
     */
    private static final int CONTEXT_MENU_GROUP_DELETE_EXCLUSIVE = 19;


    // members ================================================================

    String trackInfoTitle;
    /**
     * The track info strings are filled by showTrackInfo, read by onPrepareDialog, and saved and
     * restored under keys such as "TrackInfoTitle" so the dialog survives rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int infoScrollY;		// where to scroll to in track info dialog (if any)
    /**
     * The item whose info is being fetched; while non-null at save time it is stored under
     * "GettingTrackInfo", and onCreate then treats track info as being restored.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTaskRef;	// so we can cancel it if necessary
    /**
     * Compared with a stream's uri in isNotLastBadStreamUri(). Stream info is fetched only when
     * the two differ. Saved in instance state under "LastBad7Html".
     */
    volatile String lastBadStreamUri;

    /**
     * Set from Playlist.isExpandable; it decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;	// whether playlist needs to be expanded
    /**
     * When true, the next service connection or playlist refresh plays from index 0 and then
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;		// true while the activity object is retained across a configuration change

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only when the refresh action is kept in the menu; while null, startRefreshAnimation just
     * records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved as "StartProgressWhenActionReady" so a refresh animation requested before the menu
     * exists starts once onCreateOptionsMenu runs.
     */
    private boolean progressPending;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; saved so
     * the dialog can come back after rotation.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet read; onCreate fills it with the app's default source, whose name is the
     * share text fallback.
     */
    private int fallbackSourceId = -1;

    /**
     * May be replaced by the playback service's own playlist object when both hold the same
     * playlist, so mutations through either reference are visible to both.
     */
    private Playlist playlist_;
    private CacheController cacheController_;

    /**
     * Menu group and track index waiting on a permission answer; -1 in both means nothing is
     * pending, and every outcome path resets both to -1.
     */
    private int pendingPermissionRequest_ = -1;
    private int pendingPermissionTrackIndex_ = -1;

    private String statusText;		// need to save this across screen orientations

    /**
     * seekBar_ and titleView are dropped in onStop; titleView is looked up again lazily by
     * showStatusText.
     */
    private SeekBar seekBar_;
    private TextView timeCurrentView_;
    private TextView titleView;

    /**
     * Updated from onToolbarSwatchReady, skipping the -1 value.
     */
    private int toolbarColor;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType_ = PlayerType.STREAM;

    /**
     * One Toast reused by setRepeatMode and setShuffleMode, so a quick second press replaces the
     * message on screen instead of queueing another.
     */
    private Toast toast = null;

    private int unusedDefaultA = -536870913;
    private int unusedDefaultB = -536870913;

    /**
     * audioServiceStarted_ is set before bindService, so a second onStart before the connection
     * arrives does not bind twice; bound is set only in onServiceConnected.
     */
    private AudioService audioService_;
    private boolean audioServiceBound_ = false;
    private boolean audioServiceStarted_ = false;
    /**
     * When false, the matching context menu actions do nothing in onContextItemSelected.
     */
    private boolean ringtoneEnabled_ = false;
    private boolean notificationEnabled_ = false;
    private boolean alarmEnabled_ = false;
    /**
     * shareInContextMenu_ adds a Share item to every context menu; showShareMenuItem_ keeps the
     * Share action in the toolbar.
     */
    private boolean shareInContextMenu_ = true;
    private boolean showShareMenuItem_ = true;
    /**
     * Flipped by each blinkTimer_ run.
     */
    private boolean blinkVisible_ = false;

    /**
     * Same started/bound pattern as the playback service; cacheService_ is nulled in onStop.
     */
    private AudioCacheService cacheService_;
    private boolean cacheServiceBound_ = false;
    private boolean cacheServiceStarted_ = false;

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so task
     * callbacks use it to move dialog work back onto the UI thread.
     */
    private final Handler handler_ = new Handler();
    /**
     * Local broadcasts reach only receivers in this app process.
     */
    private LocalBroadcastManager broadcastManager_;
    /**
     * Each receiver is non-null only while registered; onStart registers the null ones and onStop
     * unregisters and nulls them.
     */
    private AudioServiceReceiver audioReceiver_;
    private AudioCacheServiceReceiver cacheReceiver_;
    private SetRingtoneReceiver ringtoneReceiver_;
    private PlaylistManagerReceiver playlistReceiver_;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation_ = -1;

    /**
     * Track to play once the service is available, from the launching intent's "AutoPlayTrack"
     * extra; -1 means none, and it is cleared after one use.
     */
    private int autoPlayIndex_ = -1;

    /**
     * At most one sync task is kept; every start cancels the previous task first, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask_;

    /**
     * Inflated with the track info dialog; onSaveInstanceState reads its scroll view position.
     */
    private View infoView;


    // objects & actions used by AudioService =================================

    private ServiceConnection audioServiceConnection_ = new ServiceConnection() {
        // The binder carries the service through serviceReference; the null check below guards
        // against a reference that yields null.
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService_ = (AudioService)binder.serviceReference.get();
            audioServiceBound_ = true;
            // do this block before the autoplay handling below
            if ( playlist_ != null && audioService_ != null ) {
            	// Three cases: the service holds a non-empty equal playlist (adopt its object),
            	// holds none or an empty one (hand it ours), or holds a different non-empty one
            	// (leave the service alone).
            	Playlist servicePlaylist = audioService_.getPlaylist();
            	if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					if ( playlist_.isSamePlaylist( servicePlaylist ) ) {
						// use the service's playlist object so both share the same state
						playlist_ = servicePlaylist;
						// Every hand-off in this activity sets playerType to 2 and enables
						// autoplay together with the playlist.
						audioService_.playerType = 2;
						audioService_.setAutoPlay( true );
		            	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		    			if ( adapter != null ) {
								adapter.setPlaylist( servicePlaylist ); } } }
				else {
            		audioService_.setPlaylist( playlist_ );
            		audioService_.playerType = 2;
            		audioService_.setAutoPlay( true ); }
				// The sync task is restarted now that the player's state is known, cancelling any
				// run that started before the connection.
				if ( cacheTask_ != null ) {
					cacheTask_.cancel( true ); }
				cacheTask_ = new CacheSyncTask();
				if ( cacheTask_ != null ) {
					cacheTask_.execute(); }
	            // An explicit autoplay index wins over the pending flag; both are cleared so a
	            // reconnect does not start playback again.
	            if ( autoPlayIndex_ >= 0 ) {
	            	playItem( autoPlayIndex_ );
	            	autoPlayIndex_ = -1;
	            	autoPlayPending = false; }
	            else if ( autoPlayPending ) {
	            	playItem( 0 );		// start from the beginning of the playlist
	            	autoPlayPending = false; } }
            // Rebuilding the menu lets onPrepareOptionsMenu recompute whether the current track
            // shortcut is visible.
            supportInvalidateOptionsMenu(); }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            // Only the flag is cleared; audioService_ keeps its last value until onDestroy.
            audioServiceBound_ = false; } };

	// objects & actions used by AudioCacheService ============================

    private ServiceConnection cacheServiceConnection_ = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService_ = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound_ = true;
            // load these so we're ready to download and play stuff
            cacheService_.selectFile( "audio_cache.dat" );
        	cacheService_.mergeCache( "Podcast_1594883695_c0797fb4d8_cache.dat" );
            // Autoplay is re-enabled only when the playback service already plays this screen's
            // playlist.
            if ( audioService_ != null && playlist_ != null && playlist_.isSamePlaylist( audioService_.getPlaylist() ) ) {
				audioService_.setAutoPlay( true ); }
			// Rows need the cache controller to show download and progress state; adapters created
			// before this connection received a null controller.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCacheController( cacheService_ ); }
			// also start the sync task
			if ( cacheTask_ != null ) {
				// A sync pass needs the cache service, so it is started again once the service is
				// available.
				cacheTask_.cancel( true ); }
			cacheTask_ = new CacheSyncTask();
			if ( cacheTask_ != null ) {
				cacheTask_.execute(); } }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            // cacheService_ itself is left as is here; onStop nulls it.
            cacheServiceBound_ = false;
            cacheController_ = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCacheController( null ); } } };

	// toggles the visibility of the current time view
	private DelayedRunnable blinkTimer_ = new DelayedRunnable( new Runnable() {
		// Each run shows or hides the current time view, so repeated runs make it blink.
		@Override public final void run() {
			if ( timeCurrentView_ != null ) {
				timeCurrentView_.setVisibility( blinkVisible_ ? View.VISIBLE : View.INVISIBLE );
				blinkVisible_ = ! blinkVisible_; } } } );

	// updates the seek bar and current time once a second while playing
	private Runnable seekBarUpdater_ = new Runnable() {
		// Reads the playback position from the service; -1 stands for no position and shows
		// "0:00". The runnable posts itself again one second later only while the service is
		// playing, so the loop ends by itself on pause or stop and must be posted again to
		// restart.
		@Override public final void run() {
			if ( audioService_ != null ) {
				if ( seekBar_ != null ) {
					int position = audioService_.getPosition();
					if ( position != -1 ) {
						seekBar_.setProgress( position );
						setCurrentTimeText( TimeFormatter.formatTime( position ) ); }
					else {
						seekBar_.setProgress( position );
						setCurrentTimeText( "0:00" ); }
					if ( audioService_.isPlaying() ) {
						seekBar_.postDelayed( Podcast_1594883695_c0797fb4d8.this.seekBarUpdater_, 1000L ); } } } } };


	/**
	 * Flags 0 means an existing PendingIntent that matches in action, component and request code
	 * is returned with its old extras, so callers pass a fresh request code per call to keep each
	 * track index.
	 */
	static PendingIntent createPlayPendingIntent( Context context, Playlist playlist, int trackIndex, String title, int requestCode ) {
		Intent playIntent = createPlayIntent( context, playlist, trackIndex, title );
		return PendingIntent.getService( context, requestCode, playIntent, 0 ); }

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a playlist is given, the manager's action prefix, and the title only when non-empty.
	 */
	private static Intent createPlayIntent( Context context, Playlist playlist, int trackIndex, String title ) {
		// 1st intent is for playing the file
		Intent playIntent = new Intent( "com.example.podcastapp.audio.action.PLAY", null, context, AudioService.class );
		playIntent.putExtra( "com.example.podcastapp.extra.TRACK_INDEX", trackIndex );
		playIntent.putExtra( "com.example.podcastapp.extra.PLAYER_TYPE", 2 );
		if ( playlist != null ) {
			playIntent.putExtra( "com.example.podcastapp.extra.PLAYLIST_ID", playlist.id ); }
		playIntent.putExtra( "com.example.podcastapp.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1594883695_c0797fb4d8_PlaylistManager.getActionPrefix() );
		if ( title != null && ! title.isEmpty() ) {
			playIntent.putExtra( "com.example.podcastapp.extra.TITLE", title ); }
		// 2nd intent (PendingIntent) loads the playlist
		Intent loadPlaylistIntent = Podcast_1594883695_c0797fb4d8_PlaylistManager.newLoadIntent( context, "Podcast_1594883695_c0797fb4d8_playlist.json" );
		// The load intent gets its own fresh request code for the same reason as the play intent.
		PendingIntent loadPlaylistPendingIntent = PendingIntent.getService( context, RequestCodeGenerator.next(), loadPlaylistIntent, 0 );
		// The load-playlist PendingIntent rides inside the play intent, so whoever fires the play
		// intent also carries a way to load the saved playlist file.
		playIntent.putExtra( "com.example.podcastapp.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent );
		return playIntent; }


	/**
	 * Builds the share sentence for one item, e.g. title "Ep 5", album "Show", artist "Host", no
	 * date gives "Ep 5 (Show, Host) " followed by the item uri. With an empty title the uri alone
	 * is used; with a null item or empty title and uri the listening_to string is formatted with
	 * an empty argument.
	 */
	private String buildShareText( AudioItem item ) {
		String listeningTo = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String albumName = item.album;
				String artistName = item.artist;
				String releaseDate = item.date;
				// Each part counts only when non-null and non-empty; an absent album moves the
				// artist first, and the date goes last.
				boolean haveAlbum = ( albumName != null && albumName.length() > 0 );
				boolean haveArtist = ( artistName != null && artistName.length() > 0 );
				boolean haveReleaseDate = ( releaseDate != null && releaseDate.length() > 0 );
				// build a string in the format "title (album, artist, release date)"
				if ( haveAlbum || haveArtist || haveReleaseDate ) {
					String context = "";
					if ( haveAlbum ) {
						context += albumName;
						if ( haveArtist ) {
							context += ", " + artistName; }
						if ( haveReleaseDate ) {
							// The date string is parsed by DateParser and formatted as a short,
							// abbreviated date in the device locale.
							Date releaseDateObj = DateParser.parse( releaseDate );
							context += ", " + DateUtils.formatDateTime( this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL ); }
					} else if ( haveArtist ) {
						context += artistName;
						if ( haveReleaseDate ) {
							Date releaseDateObj = DateParser.parse( releaseDate );
							context += ", " + DateUtils.formatDateTime( this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL ); }
					} else if ( haveReleaseDate ) {
						Date releaseDateObj = DateParser.parse( releaseDate );
						context += DateUtils.formatDateTime( this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL ); }
					title += " (" + context + ")"; }
				// The title is non-empty on this path, so a space always separates it from the
				// uri.
				if ( title.length() > 0 ) {
					title += " "; }
				listeningTo = title + item.uri;
			} else {
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 ) {
					listeningTo = item.uri; } } }
		return getString( R.string.listening_to, listeningTo ); }


    // permissions ============================================================

	private void setRingtoneWithPermission( int menuGroup, int trackIndex ) {
		// The group and index are stored before asking, because the answer arrives later in
		// onRequestPermissionsResult or a dialog callback; the group doubles as the request code.
		pendingPermissionRequest_ = menuGroup;
		pendingPermissionTrackIndex_ = trackIndex;
		// The ringtone sound is written through SetRingtoneService, which needs external storage
		// write access.
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			// When the platform says a rationale is due, the explanation dialog comes first; OK
			// then asks for the permission, while Cancel, another button or backing out clears the
			// pending request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showPermissionDialog( getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener() {
						@Override public void onClick( DialogInterface dialog, int whichButton ) {
							switch ( whichButton ) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read back from the field, which still holds
								// the menu group set above.
								ActivityCompat.requestPermissions( Podcast_1594883695_c0797fb4d8.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest_ );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest_ = -1;
								pendingPermissionTrackIndex_ = -1;
								break; } } },
					new DialogInterface.OnCancelListener() {
						@Override public void onCancel( DialogInterface dialog ) {
							pendingPermissionRequest_ = -1;
							pendingPermissionTrackIndex_ = -1; } } );
			} else {
				// the result arrives in onRequestPermissionsResult()
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, menuGroup ); }
		} else {
			// We already have permission, so go ahead and set the ringtone
			switch ( menuGroup ) {
			// Permission already held: dispatch by group; any other group value does nothing but
			// still clears the pending request.
			case CONTEXT_MENU_GROUP_SET_RINGTONE: {
				setAsRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
				} break;
			case CONTEXT_MENU_GROUP_SET_NOTIFICATION: {
				setAsRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				} break;
			case CONTEXT_MENU_GROUP_SET_ALARM: {
				setAsRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
				} break; }
			pendingPermissionRequest_ = -1;
			pendingPermissionTrackIndex_ = -1; } }


	/**
	 * Before API 23 there is no runtime check for system settings writes, so this reports true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			canWrite = Settings.System.canWrite( this ); }
		return canWrite; }


	/**
	 * Stores the pending request, then explains why; OK opens the system screen that grants
	 * write-settings to this package, and the outcome returns through onActivityResult with
	 * WRITE_SETTINGS_PERMISSION_REQUEST.
	 */
	private void requestWriteSettingsPermission( int menuGroup, int trackIndex ) {
		pendingPermissionRequest_ = menuGroup;
		pendingPermissionTrackIndex_ = trackIndex;
		showPermissionDialog( getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener() {
				@Override public void onClick( DialogInterface dialog, int whichButton ) {
					switch ( whichButton ) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						// A "package:" data uri scopes the system screen to this app.
						intent.setData( Uri.parse( "package:" + getPackageName() ) );
						startActivityForResult( intent, WRITE_SETTINGS_PERMISSION_REQUEST );
						} break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest_ = -1;
						pendingPermissionTrackIndex_ = -1;
						break; } } },
			new DialogInterface.OnCancelListener() {
				@Override public void onCancel( DialogInterface dialog ) {
					pendingPermissionRequest_ = -1;
					pendingPermissionTrackIndex_ = -1; } } );  }


	private void showPermissionDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener ) {
		// The same click listener serves both buttons and tells them apart by the button constant;
		// backing out goes to the cancel listener instead.
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( cancelListener ).create().show(); }



    // callback interfaces ====================================================

	// opens the episode screen for the clicked item
	@Override public void onListItemClicked( int position ) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if ( position < 0 ) {
			return; }
		Intent intent = new Intent( this, Podcast_1594883695_c0797fb4d8_Episode.class );
		// CLEAR_TOP reuses an episode screen already in the task and removes screens above it.
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtra( "TRACK_INDEX", position );
		// Only the index travels in the intent; the playlist itself is published through
		// setCurrentPlaylist before the launch.
		Podcast_1594883695_c0797fb4d8_PlaylistManager.setCurrentPlaylist( playlist_ );
		// The launch is handed to AdManager.showInterstitial wrapped in an
		// InterstitialActivityLauncher rather than started here.
		AdManager.showInterstitial( this, new InterstitialActivityLauncher( this, intent ) ); }


	/**
	 * Builds the menu for one row; with no cache service only the header and Share appear.
	 * Example: a remote downloadable item in state NONE, not the current track and with no stored
	 * progress, gets Download and play, Download, Stream and Share.
	 */
	@Override public void populateContextMenu( ContextMenu menu, int position ) {
		if ( playlist_ != null && playlist_.isValidIndex( position ) ) {
			AudioItem item = playlist_.getItem( position );
			if ( item != null ) {
				menu.setHeaderTitle( item.title ); }
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title ); }
			if ( cacheService_ != null ) {
				// First branch covers remote, downloadable items not yet downloaded; every other
				// item gets play controls and, when downloaded, Delete.
				if ( item != null && item.isDownloadable() && ! item.isLocal() && ! cacheService_.isDownloaded( item.uri ) ) {
					if ( downloadEnabled ) {
						boolean canDownload = false;
						if ( cacheService_ != null ) {
							CacheItem.State state = cacheService_.getState( item.uri );
							// Downloading is offered unless the item is already queued,
							// downloading, downloaded or playing; a STREAMING item still gets
							// Download but not Download and play.
							if ( state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING && state != CacheItem.State.DOWNLOADED && state != CacheItem.State.PLAYING ) {
								canDownload = true; } }
				 		if ( canDownload ) {
				 			if ( cacheService_.getState( item.uri ) != CacheItem.State.STREAMING ) {
						 		menu.add( CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play ); }
							menu.add( CONTEXT_MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download ); } }
					boolean isDownloading = ( cacheService_ != null && cacheService_.getState( item.uri ) == CacheItem.State.DOWNLOADING );
					if ( isDownloading ) {
						menu.add( CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download ); }
					// Streaming is offered only when the item is not already streaming,
					// downloading, downloaded or playing.
					boolean canStream = false;
					if ( cacheService_ != null ) {
						CacheItem.State state = cacheService_.getState( item.uri );
						if ( state != CacheItem.State.STREAMING && state != CacheItem.State.DOWNLOADING && state != CacheItem.State.DOWNLOADED && state != CacheItem.State.PLAYING ) {
							canStream = true; } }
					if ( canStream ) {
						menu.add( CONTEXT_MENU_GROUP_STREAM_EXCLUSIVE, position, Menu.NONE, R.string.audio_context_menu_stream ); }
					// Current means the service holds this same playlist and this position is its
					// current index.
					boolean isCurrentlyPlaying = ( audioService_ != null && playlist_.isSamePlaylist( audioService_.getPlaylist() ) && playlist_.isCurrent( position ) );
					if ( isCurrentlyPlaying && audioService_.isPlaying() ) {
						menu.add( CONTEXT_MENU_GROUP_PAUSE_EXCLUSIVE, position, Menu.NONE, R.string.audio_context_menu_pause ); }
					// Stop appears while playing or paused, Rewind only once the service position
					// is past 0; a row that is not current offers Rewind when the cache keeps
					// progress for it.
					if ( isCurrentlyPlaying && ( audioService_.isPlaying() || audioService_.isPaused() ) ) {
						menu.add( CONTEXT_MENU_GROUP_STOP_EXCLUSIVE, position, Menu.NONE, R.string.audio_context_menu_stop );
						if ( audioService_ != null && audioService_.getPosition() > 0 ) {
							menu.add( CONTEXT_MENU_GROUP_REWIND_EXCLUSIVE, position, Menu.NONE, R.string.audio_context_menu_rewind ); } }
					else if ( cacheService_.getProgress( item.uri ) > 0 ) {
						menu.add( CONTEXT_MENU_GROUP_REWIND_EXCLUSIVE, position, Menu.NONE, R.string.audio_context_menu_rewind ); } }
				else {
					boolean isCurrentlyPlaying = ( audioService_ != null && playlist_.isSamePlaylist( audioService_.getPlaylist() ) && playlist_.isCurrent( position ) );
					// This branch reads the player state stored on the playlist instead of
					// querying the service.
					AudioService.PlayerState playerState = playlist_.playerState;
					// Play is offered unless this row is current and already Playing; Pause while
					// Playing or Preparing; Stop in any state but Stopped.
					if ( ! isCurrentlyPlaying || playerState != AudioService.PlayerState.Playing ) {
						menu.add( CONTEXT_MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play ); }
					if ( isCurrentlyPlaying ) {
						if ( playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing ) {
							menu.add( CONTEXT_MENU_GROUP_PAUSE_EXCLUSIVE, position, Menu.NONE, R.string.audio_context_menu_pause ); }
						if ( playerState != AudioService.PlayerState.Stopped ) {
							menu.add( CONTEXT_MENU_GROUP_STOP_EXCLUSIVE, position, Menu.NONE, R.string.audio_context_menu_stop ); }
						// rewind is only offered when the position is > 0
						if ( audioService_ != null && audioService_.getPosition() > 0 ) {
							menu.add( CONTEXT_MENU_GROUP_REWIND_EXCLUSIVE, position, Menu.NONE, R.string.audio_context_menu_rewind ); } }
					else {	// not active file
						if ( cacheService_.getProgress( item.uri ) > 0 ) {
							menu.add( CONTEXT_MENU_GROUP_REWIND_EXCLUSIVE, position, Menu.NONE, R.string.audio_context_menu_rewind ); } }
					// delete
					if ( item != null && cacheService_.isDownloaded( item.uri ) ) {
						menu.add( CONTEXT_MENU_GROUP_DELETE_EXCLUSIVE, position, Menu.NONE, R.string.audio_context_menu_delete ); } } }
			// Share is added independently of the cache service and of the branch taken above.
			if ( shareInContextMenu_ ) {
				menu.add( CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share ); } } }


	/**
	 * Checks run in order: storage mounted, playlist present, valid item, not a live stream,
	 * device able to ring; each failure shows a Toast, and most name the sound type through
	 * getRingtoneTypeName.
	 */
	private void setAsRingtone( int trackIndex, int ringtoneType ) {
		if ( isExternalStorageMounted() ) {
			if ( playlist_ != null ) {
				// An out-of-range index yields null and the could-not-get-item Toast.
				AudioItem item = ( playlist_.isValidIndex( trackIndex ) ? playlist_.getItem( trackIndex ) : null );
				if ( item != null ) {
					if ( item.source.isStream() ) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show(); }
					else {
						// mayHavePhone() is true when the device reports a phone type other
						// than NONE, or has no telephony service. A ringtone is refused only when
						// the phone type is NONE; notification and alarm sounds are not limited
						// this way.
						boolean setRingtone = ( mayHavePhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE );
						if ( ! setRingtone ) {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show(); }
						else {
							// the service reports back through SetRingtoneReceiver
							Intent intent = new Intent( this, SetRingtoneService.class );
							// The item, the playlist folder and the requested sound type travel to
							// the service as extras.
							intent.putExtra( "com.example.podcastapp.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.example.podcastapp.SetRingtoneService.AUDIO_FOLDER", playlist_.folder );
							intent.putExtra( "com.example.podcastapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( intent ); } } }
				else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show(); } }
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show(); } }
		else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show(); } }

	private boolean mayHavePhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		return ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ); }

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeName( int ringtoneType ) {
		String name;
		switch ( ringtoneType ) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString( R.string.ringtone );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString( R.string.notification_sound );
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString( R.string.alarm_sound );
			break;
		default:
			throw new java.lang.IllegalArgumentException( "Invalid type: " + ringtoneType ); }
		return name; }


	// synchronizes cache states with the playlist and the player ============================

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs off the main thread and returns whether any cache entry changed; onPostExecute
		 * repaints the list only in that case. The loops check isCancelled on every item, so
		 * cancelling stops a pass early.
		 */
		@Override protected final Boolean doInBackground( Object[] params ) {
			boolean cacheModified = false;	// need this flag to trigger list update on UI thread
			Playlist localPlaylist = playlist_;
			// This local shadows the field, which onStop nulls on the main thread while this runs.
			AudioCacheService cacheService_ = Podcast_1594883695_c0797fb4d8.this.cacheService_;
			if ( localPlaylist != null && cacheService_ != null ) {
				// Network conditions are read once per pass and applied to every item.
				boolean isOnWiFi = ConnectionUtils.isWifiAvailable();
				boolean downloadAllowed = ConnectionUtils.isDownloadAllowed();
				if ( audioService_ != null ) {
					// When the service is on another playlist, a placeholder item stands in for
					// the current item.
					boolean isSamePlaylist = playlist_.isSamePlaylist( audioService_.getPlaylist() );
					AudioItem currentAudioItem = ( isSamePlaylist ? audioService_.getCurrentItem() : AudioItem.empty() );
					int count = playlist_.size();
					for ( int i = 0; i < count && ! isCancelled(); i++ ) {
						AudioItem item = playlist_.getItem( i );
						if ( item != null ) {
							String uri = item.uri;
							boolean isCurrentAudioItem = item.isSameTrack( currentAudioItem );
							// 0. check pinned/network state; update if necessary
							if ( cacheService_.isInCache( uri ) ) {
								CacheItem cacheItem = cacheService_.getCacheItem( uri );
								// A pinned entry stays pinned only while on Wi-Fi with a non-empty
								// local path whose file exists; otherwise it is unpinned.
								if ( cacheItem.pinned ) {
									if ( ! isOnWiFi || cacheService_ == null || cacheItem.localPath == null || cacheItem.localPath.length() == 0 || ! ( new File( cacheService_.getLocalPath( uri ) ) ).exists() ) {
										cacheService_.setPinned( uri, false );
										cacheModified = true; } }
								else if ( cacheItem.state == CacheItem.State.DOWNLOADED ) {
									if ( isOnWiFi && cacheService_ != null && cacheItem.localPath != null && cacheItem.localPath.length() > 0 && ( new File( cacheService_.getLocalPath( uri ) ) ).exists() ) {
										cacheService_.setPinned( uri, true ); }
									else {
										cacheService_.setState( uri, CacheItem.State.NONE ); }
									cacheModified = true; }
								CacheItem.State state = cacheItem.state;
								// Queued entries start downloading here when downloads are allowed
								// and the item is a downloadable non-stream.
								if ( downloadAllowed && state == CacheItem.State.QUEUED ) {
									if ( item.isDownloadable() && ! item.source.isStream() ) {
										cacheService_.download( item.uri, false ); } }
								else if ( ( state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING ) && ( ! isSamePlaylist || ! isCurrentAudioItem ) ) {
									cacheService_.setState( uri, CacheItem.State.STOPPED );
									cacheModified = true; } }
							// 1. make sure the current audio item has the right state
							if ( isSamePlaylist && isCurrentAudioItem ) {
								if ( audioService_.isPlaying() ) {
									cacheService_.setState( uri, audioService_.isStreamingItem() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING ); }
								else {
									if ( ! audioService_.isPaused() ) {
										continue; }
									cacheService_.setState( uri, CacheItem.State.PAUSED ); }
								cacheModified = true; } } } }
				else {
					// Without the playback service only the pin and downloaded states are
					// reconciled; queued downloads and play states are left alone.
					int count = playlist_.size();
					for ( int i = 0; i < count && ! isCancelled(); i++ ) {
						AudioItem item = playlist_.getItem( i );
						if ( item != null ) {
							String uri = item.uri;
							if ( cacheService_.isInCache( uri ) ) {
								CacheItem cacheItem = cacheService_.getCacheItem( uri );
								if ( cacheItem.pinned ) {
									if ( isOnWiFi && cacheService_ != null && cacheItem.localPath != null && cacheItem.localPath.length() > 0 && ( new File( cacheService_.getLocalPath( uri ) ) ).exists() ) {
										// A pin that is still valid is kept without counting as a
										// change.
										continue; }
									cacheService_.setPinned( uri, false ); }
								else {
									// Entries that are neither pinned nor downloaded are left
									// alone.
									if ( cacheItem.state != CacheItem.State.DOWNLOADED ) {
										continue; }
									if ( isOnWiFi && cacheService_ != null && cacheItem.localPath != null && cacheItem.localPath.length() > 0 && ( new File( cacheService_.getLocalPath( uri ) ) ).exists() ) {
										cacheService_.setPinned( uri, true ); }
									else {
										cacheService_.setState( uri, CacheItem.State.NONE ); } }
								cacheModified = true; } } } } }
			return cacheModified; }

		/**
		 * A cancelled task does not touch the list even if it finished its pass.
		 */
		@Override protected final void onPostExecute( Object result ) {
			Boolean cacheModified = (Boolean)result;
			if ( ! isCancelled() && cacheModified && recyclerView != null ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged(); } } }

		@Override protected final void onCancelled() {
		} }

    // objects & actions used by SetRingtoneService ============================

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( ! "com.example.podcastapp.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.example.podcastapp.SetRingtoneService.ERROR".equals( action ); } } }

	// objects & actions used by Podcast_1594883695_c0797fb4d8_PlaylistManager ============================

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Decided against the old playlist before it is replaced: true when the service
				// holds no playlist or the same one.
				boolean playlistIsPlaying = ( audioService_ != null && ( audioService_.getPlaylist() == null || audioService_.getPlaylist().isSamePlaylist( playlist_ ) ) );
				// Both modes are read before playlist_ is reassigned, since getShuffleMode reads
				// playlist_; the repeat mode comes from preferences, the shuffle mode from the
				// outgoing playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1594883695_c0797fb4d8_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist_ = newPlaylist ;
					playlist_.repeatMode = repeatMode;
					playlist_.shuffleMode = shuffleMode;
					// Consolidation copies the service's current track and player state before the
					// adapter sees the new playlist.
					consolidatePlaylists( playlist_ );
					refreshPlaylistView();
					savePlaylist();		// shuffle/repeat mode have changed, so save
					if ( playlistIsPlaying ) {
						audioService_.setPlaylist( playlist_ );
						audioService_.playerType = 2; }
					supportInvalidateOptionsMenu(); } }
			else if ( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No usable saved file, so the playlist is rebuilt from its sources.
				expandPlaylist(); }
			else if ( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// Same as the loaded case, minus the save, since expandPlaylist asks the manager
				// to save after expanding; the animation stops even when no playlist came back.
				boolean playlistIsPlaying = ( audioService_ != null && ( audioService_.getPlaylist() == null || audioService_.getPlaylist().isSamePlaylist( playlist_ ) ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1594883695_c0797fb4d8_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist_ = newPlaylist ;
					playlist_.repeatMode = repeatMode;
					playlist_.shuffleMode = shuffleMode;
					consolidatePlaylists( playlist_ );
					refreshPlaylistView();
					if ( playlistIsPlaying ) {
						audioService_.setPlaylist( playlist_ );
						audioService_.playerType = 2; }
					supportInvalidateOptionsMenu(); }
				stopRefreshAnimation(); }
			else if ( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
			}
			else if ( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// The status extra is a PlaylistStatus constant name; valueOf throws on any other
				// string.
				String status = intent.getStringExtra( "com.obvavik.mansoursalmi.PlaylistManager.extra.STATUS" );
				if ( status != null ) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus ) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break; } } } } }

	// objects & actions used by AudioCacheService ============================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged(); } }
			else if ( "com.example.audioapp.AudioCache.broadcast.DOWNLOADED".equals( action )
						|| "com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
				String from = intent.getStringExtra( "com.example.audioapp.extra.FROM_URI" );
				if ( from != null && from.length() > 0 ) {
					if ( playlist_ != null ) {
						playlist_.indexOfUri( from ); } } }
			else if ( "com.example.audioapp.AudioCache.broadcast.DELETED".equals( action ) ) {
				// A deletion is reported only when the deleted uri belongs to this screen's
				// playlist.
				String from = intent.getStringExtra( "com.example.audioapp.extra.FROM_URI" );
				if ( from != null && from.length() > 0 ) {
					if ( playlist_ != null ) {
						int index = playlist_.indexOfUri( from );
						if ( index != -1 ) {
							Toast.makeText( Podcast_1594883695_c0797fb4d8.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show(); } } } }
			else if ( "com.example.audioapp.AudioCache.broadcast.LOADED".equals( action ) ) {
				// Only the two cache files selected on connect trigger a resync and repaint.
				String cacheFilename = intent.getStringExtra( "com.example.audioapp.extra.FILENAME" );
				if ( cacheFilename != null && ( cacheFilename.equals( "audio_cache.dat" ) || cacheFilename.equals( "Podcast_1594883695_c0797fb4d8_cache.dat" ) ) ) {
					if ( cacheTask_ != null ) {
						cacheTask_.cancel( true ); }
					cacheTask_ = new CacheSyncTask();
					if ( cacheTask_ != null ) {
						cacheTask_.execute(); }
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged(); } } }
			else if ( "com.example.audioapp.AudioCache.broadcast.CANCELLED".equals( action ) ) {
			}
			else if ( "com.example.audioapp.AudioCache.broadcast.ERROR".equals( action ) ) {
				// Error text from the cache service is shown as is, skipping null or empty
				// messages.
				String errorMessage = intent.getStringExtra( "com.example.audioapp.extra.ERROR_MESSAGE" );
				if ( errorMessage != null && errorMessage.length() > 0 ) {
					Toast.makeText( Podcast_1594883695_c0797fb4d8.this, errorMessage, Toast.LENGTH_LONG ).show(); } } } }

	// objects & actions used by AudioService =================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
			// Reacts to playback broadcasts by repainting rows, moving the seek bar and showing
			// errors.
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this screen's playlist, so playback
			// from another screen does not move this seek bar.
			if ( ! isServiceOnPlaylist() ) {
				return; }
			if ( "com.example.podcastapp.broadcast.STATE_CHANGED".equals( action ) ) {
				// repaint the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged(); } }
			else if ( "com.example.podcastapp.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar_ != null ) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra( "com.example.podcastapp.extra.SEEK_POSITION", 0 );
					seekBar_.setProgress( position );
					setCurrentTimeText( TimeFormatter.formatTime( position ) ); } }
			else if ( "com.example.podcastapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
			}
			else if ( "com.example.podcastapp.broadcast.TRACK_CHANGED".equals( action ) ) {
			}
			else if ( "com.example.podcastapp.broadcast.ERROR".equals( action ) ) {
				// Errors go through showStatusText, which also keeps the text for saving across
				// rotation.
				String errorMessage = intent.getStringExtra( "com.example.podcastapp.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					showStatusText( errorMessage ); } } } }

	/**
	 * True only when both the service and the playlist exist and the service's playlist is the
	 * same as this one.
	 */
	private boolean isServiceOnPlaylist() {
		return ( audioService_ != null && playlist_ != null && playlist_.isSamePlaylist( audioService_.getPlaylist() ) ); }

    // overrides ==============================================================

	@Override protected void setContentView() {
		// The layout supplies the recycler, ad container, track title and current time views
		// looked up elsewhere in this class.
		setContentView( R.layout.audio_main );
	}

	/**
	 * Restores saved state first, then decides how to get the playlist: wait for the manager if it
	 * is busy, load the saved file for expandable playlists, or build it at once from resource
	 * arrays.
	 */
	@Override public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Obtained here so the receivers registered in onStart have a manager to use.
		broadcastManager_ = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Podcast_1594883695_c0797fb4d8_activity_title );

		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		// Fixed size lets the RecyclerView skip relayout when only item contents change.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( fallbackSourceId == -1 ) {
			fallbackSourceId = AppUtils.getDefaultSourceId( this ); }

		// True when the track info dialog was showing or a fetch was in flight when state was
		// saved.
		boolean restoringTrackInfo;
        if ( savedInstanceState != null ) {
        	restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
        	showingTrackInfo = restoringTrackInfo;
			lastBadStreamUri = savedInstanceState.getString( "LastBad7Html" );
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( trackInfoItem != null ) {
				restoringTrackInfo = true; }
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			infoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			// A restored error or status message is put back into the title view.
			if ( statusText != null ) {
				showStatusText( statusText ); }
			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" ); }
        else {
        	restoringTrackInfo = false; }
        Intent intent = getIntent();
        if ( intent != null ) {
			// initialize pending autoplay item
			autoPlayIndex_ = intent.getIntExtra( "AutoPlayTrack", -1 ); }
        autoPlayPending = false;
        // initialize playlist_
		if ( ! Podcast_1594883695_c0797fb4d8_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast_1594883695_c0797fb4d8_track_types, R.array.Podcast_1594883695_c0797fb4d8_track_files );
			if ( playlistExpandable ) {
				// a saved playlist younger than a day is used, unless track info is being shown or fetched
				needRefreshAction = true;
				// A max age of 0 is passed while track info is being restored.
				loadPlaylist( ! showingTrackInfo && ! restoringTrackInfo ? Podcast_1594883695_c0797fb4d8_PlaylistManager.PLAYLIST_FILE_MAX_AGE_MILLISECS : 0 ); }
			else {
				// Non-expandable playlists are built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Podcast_1594883695_c0797fb4d8/podcast_playlist_2";
				Playlist.PlaylistExpander resourceExpander = expander.withResources( this, R.array.Podcast_1594883695_c0797fb4d8_track_files, R.array.Podcast_1594883695_c0797fb4d8_track_titles, R.array.Podcast_1594883695_c0797fb4d8_track_descriptions, R.array.Podcast_1594883695_c0797fb4d8_track_types );
				resourceExpander.type = Playlist.PlaylistType.MANUAL;
				// playlist_ and audioService_ are still null on a fresh creation, so
				// getShuffleMode yields SEQUENTIAL here, while the repeat mode comes from
				// preferences.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityName = "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8_Episode";
				playlist_ = resourceExpander.build();
				refreshPlaylistView(); } }
		else {
			// A restored state already carries these flags, so they are recomputed only on a fresh
			// start.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Podcast_1594883695_c0797fb4d8_track_types, R.array.Podcast_1594883695_c0797fb4d8_track_files );
				needRefreshAction = playlistExpandable; }
			if ( Podcast_1594883695_c0797fb4d8_PlaylistManager.isExpanding( this ) ) {
				startRefreshAnimation(); } }

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdManager.showBanner( this, adLayout );
		Display display = ( (WindowManager)this.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) {
			displayRotation_ = display.getRotation(); } }

	/**
	 * Binds both services and registers the receivers; the flags keep repeated onStart calls from
	 * binding or registering twice.
	 */
	@Override public void onStart() {
		super.onStart();
		playerType_ = PodcastPreferences.getPlayerType( this );
        if ( ! audioServiceBound_ && ! audioServiceStarted_ ) {
        	audioServiceStarted_ = true;
			// The playback service is bound with a START action but not started, so its lifetime
			// here follows the binding.
			Intent audioServiceIntent = new Intent( "com.example.podcastapp.audio.action.START", null, this, AudioService.class );
			audioServiceIntent.putExtra( "com.example.podcastapp.extra.PLAYER_TYPE", 2 );
            bindService( audioServiceIntent, audioServiceConnection_, BIND_AUTO_CREATE ); }
		if ( ! cacheServiceBound_ && ! cacheServiceStarted_ ) {
        	cacheServiceStarted_ = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			Intent cacheServiceIntent = new Intent( "com.example.audioapp.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			startService( cacheServiceIntent );
            bindService( cacheServiceIntent, cacheServiceConnection_, BIND_AUTO_CREATE | BIND_IMPORTANT ); }
		else if ( cacheServiceBound_ && cacheService_ != null ) {
	        cacheService_.selectFile( "audio_cache.dat" );
            cacheService_.mergeCache( "Podcast_1594883695_c0797fb4d8_cache.dat" ); }
        // initialize broadcast filters
        if ( cacheReceiver_ == null ) {
			IntentFilter filter = new IntentFilter( "com.example.audioapp.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.example.audioapp.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.example.audioapp.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.example.audioapp.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.example.audioapp.AudioCache.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			cacheReceiver_ = new AudioCacheServiceReceiver();
			if ( cacheReceiver_ != null ) {
				broadcastManager_.registerReceiver( cacheReceiver_, filter ); } }
        if ( audioReceiver_ == null ) {
			IntentFilter filter = new IntentFilter( "com.example.podcastapp.broadcast.STATE_CHANGED" );
			filter.addAction( "com.example.podcastapp.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.example.podcastapp.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.example.podcastapp.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.example.podcastapp.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver_ = new AudioServiceReceiver();
			if ( audioReceiver_ != null ) {
				broadcastManager_.registerReceiver( audioReceiver_, filter ); } }
        if ( ringtoneReceiver_ == null ) {
			IntentFilter filter = new IntentFilter( "com.example.podcastapp.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.example.podcastapp.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver_ = new SetRingtoneReceiver();
			if ( ringtoneReceiver_ != null ) {
				broadcastManager_.registerReceiver( ringtoneReceiver_, filter ); } }
        if ( playlistReceiver_ == null ) {
			IntentFilter filter = new IntentFilter( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver_ = new PlaylistManagerReceiver();
			if ( playlistReceiver_ != null ) {
				broadcastManager_.registerReceiver( playlistReceiver_, filter ); } } }

	/**
	 * Order matters: save and cancel first, then detach the adapter from the cache service, then
	 * ask for a cache save while cacheService_ is still set, and only then unbind and null it.
	 */
	@Override public void onStop() {
		super.onStop();
		// A save is skipped while the manager is already saving or expanding.
		if ( playlistExpandable && ! Podcast_1594883695_c0797fb4d8_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist(); }
		if ( cacheTask_ != null ) {
			cacheTask_.cancel( true );
			cacheTask_ = null; }
		if ( audioServiceBound_ || audioServiceStarted_ ) {
			unbindService( audioServiceConnection_ );
			audioServiceBound_ = false;
			audioServiceStarted_ = false; }
		// discard our reference to the controller
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ( adapter != null ) {
			adapter.setCacheController( null ); }
		// Must run before the unbind below nulls cacheService_.
		AudioCacheService.requestSave( this, cacheService_ );
		if ( cacheServiceBound_ || cacheServiceStarted_ ) {
			unbindService( cacheServiceConnection_ );
			cacheServiceBound_ = false;
			cacheServiceStarted_ = false;
			cacheService_ = null; }
		if ( cacheReceiver_ != null ) {
			broadcastManager_.unregisterReceiver( cacheReceiver_ );
			cacheReceiver_ = null; }
		if ( audioReceiver_ != null ) {
			broadcastManager_.unregisterReceiver( audioReceiver_ );
			audioReceiver_ = null; }
		if ( ringtoneReceiver_ != null ) {
			broadcastManager_.unregisterReceiver( ringtoneReceiver_ );
			ringtoneReceiver_ = null; }
		if ( playlistReceiver_ != null ) {
			broadcastManager_.unregisterReceiver( playlistReceiver_ );
			playlistReceiver_ = null; }
		titleView = null;
		seekBar_ = null;
		stopRefreshAnimation(); }


	@Override public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// returning from the system's write settings screen
		if ( requestCode == WRITE_SETTINGS_PERMISSION_REQUEST ) {
			if ( canWriteSettings() ) {
				// With write-settings granted, the pending action resumes through
				// setRingtoneWithPermission, which next checks the storage permission; a denied
				// setting clears the pending request.
				if ( pendingPermissionRequest_ != -1 && pendingPermissionTrackIndex_ != -1 ) {
					setRingtoneWithPermission( pendingPermissionRequest_, pendingPermissionTrackIndex_ ); } }
			else {
				pendingPermissionRequest_ = -1;
				pendingPermissionTrackIndex_ = -1; } }
		super.onActivityResult( requestCode, resultCode, data ); }


	/**
	 * The request code is the menu group. Example: "set as alarm" on track 4 without storage
	 * permission asks with code 3, and a grant calls setAsRingtone(4, TYPE_ALARM). The pending
	 * request is cleared after every outcome, including codes passed to the superclass.
	 */
	@Override public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch ( requestCode ) {
		case CONTEXT_MENU_GROUP_SET_RINGTONE:
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
				setAsRingtone( pendingPermissionTrackIndex_, RingtoneManager.TYPE_RINGTONE ); }
			break;
		case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
				setAsRingtone( pendingPermissionTrackIndex_, RingtoneManager.TYPE_NOTIFICATION ); }
			break;
		case CONTEXT_MENU_GROUP_SET_ALARM:
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
				setAsRingtone( pendingPermissionTrackIndex_, RingtoneManager.TYPE_ALARM ); }
			break;
		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break; }
		pendingPermissionRequest_ = -1;
		pendingPermissionTrackIndex_ = -1; }


    /**
     * Handles the transport and mode buttons by id; views without a known id are ignored.
     */
    @Override public void onClick( View view ) {
    	if ( view != null ) {
    		int id = view.getId();
    		if ( id == R.id.play ) {
    			if ( audioService_ != null ) {
						// Play hands this playlist to the service first, then starts it at the
						// playlist's current index, or 0 with no playlist.
						audioService_.setPlaylist( playlist_ );
						audioService_.playerType = 2;
	                    Intent intent = new Intent( audioService_.getPlayAction(), null, this, audioService_.getClass() );
	                    int trackIndex = ( playlist_ != null ? playlist_.getCurrentIndex() : 0 );
	                    intent.putExtra( "com.example.podcastapp.extra.TRACK_INDEX", trackIndex );
	                    intent.putExtra( "com.example.podcastapp.extra.PLAYER_TYPE", 2 );
	                    startService( intent ); } }
    		else if ( id == R.id.pause ) {
    			if ( audioService_ != null ) {
	                Intent intent = new Intent( audioService_.getPauseAction(), null, this, audioService_.getClass() );
	                startService( intent ); } }
    		else if ( id == R.id.stop ) {
    			if ( audioService_ != null ) {
		    		Intent intent = new Intent( audioService_.getStopAction(), null, this, audioService_.getClass() );
		    		startService( intent ); } }
    		else if ( id == R.id.prev ) {
    			// Previous and Next go through the service when it plays this playlist; otherwise
    			// only the local cursor moves and the list repaints.
    			if ( isServiceOnPlaylist() ) {
    	    		Intent intent = new Intent( audioService_.getPrevAction(), null, this, audioService_.getClass() );
    	    		startService( intent ); }
    			else if ( playlist_ != null ) {
					playlist_.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged(); } }
    			else {
    				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show(); } }
    		else if ( id == R.id.next ) {
    			if ( isServiceOnPlaylist() ) {
    	    		Intent intent = new Intent( audioService_.getNextAction(), null, this, audioService_.getClass() );
    	    		startService( intent ); }
    			else if ( playlist_ != null ) {
					playlist_.advance( Playlist.PlaylistAction.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged(); } }
    			else {
    				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show(); } }
    		else if ( id == R.id.indicator_shuffle ) {
    			// Shuffle toggles between SEQUENTIAL and SHUFFLE.
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
    				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    				setShuffleMode( shuffleMode, getString( R.string.audio_shuffle_is_on ) ); }
    			else {
    				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    				setShuffleMode( shuffleMode, getString( R.string.audio_shuffle_is_off ) ); } }
    		else if ( id == R.id.indicator_repeat ) {
    			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; without a playlist the mode
    			// counts as OFF, so the first press sets ONE_TRACK.
    			Playlist.RepeatMode repeatMode = ( playlist_ != null ? playlist_.repeatMode : Playlist.RepeatMode.OFF );
			    switch ( repeatMode ) {
			    case OFF:
			    	setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
			    	break;
			    case ONE_TRACK:
			    	setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
			    	break;
			    case ALL_TRACKS:
			    	setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
			    	break;
			    default:
			    	break; } } } }


	@Override public boolean onContextItemSelected( MenuItem item ) {
		int itemId = item.getItemId();
		// Items with id -1 are not track items and go to the superclass.
		if ( itemId == -1 ) {
			return super.onContextItemSelected( item ); }
		int groupId = item.getGroupId();
		if ( groupId == CONTEXT_MENU_GROUP_TRACK_INFO ) {
			if ( playlist_ != null ) {
				AudioItem audioItem = playlist_.getItem( itemId );
				if ( audioItem != null ) {
					trackInfoItem = audioItem;
					showDialog( GETTING_TRACK_INFO_DIALOG ); } }
			return true; }
		switch ( groupId ) {
		// Sound actions first need write-settings access, then storage write access, before
		// setAsRingtone runs.
		case CONTEXT_MENU_GROUP_SET_RINGTONE:
			if ( ringtoneEnabled_ ) {
				if ( canWriteSettings() ) {
					setRingtoneWithPermission( CONTEXT_MENU_GROUP_SET_RINGTONE, itemId ); }
				else {
					requestWriteSettingsPermission( CONTEXT_MENU_GROUP_SET_RINGTONE, itemId ); } }
			break;
		case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
			if ( notificationEnabled_ ) {
				if ( canWriteSettings() ) {
					setRingtoneWithPermission( CONTEXT_MENU_GROUP_SET_NOTIFICATION, itemId ); }
				else {
					requestWriteSettingsPermission( CONTEXT_MENU_GROUP_SET_NOTIFICATION, itemId ); } }
			break;
		case CONTEXT_MENU_GROUP_SET_ALARM:
			if ( alarmEnabled_ ) {
				if ( canWriteSettings() ) {
					setRingtoneWithPermission( CONTEXT_MENU_GROUP_SET_ALARM, itemId ); }
				else {
					requestWriteSettingsPermission( CONTEXT_MENU_GROUP_SET_ALARM, itemId ); } }
			break;
		case CONTEXT_MENU_GROUP_SHARE:
			if ( shareInContextMenu_ ) {
				Intent shareIntent = null;
				if ( playlist_ != null ) {
					AudioItem audioItem = playlist_.getItem( itemId );
					if ( audioItem != null ) {
						String listeningTo = buildShareText( audioItem );
						// Falls back to naming the app's default source when the built text is
						// empty.
						if ( listeningTo.length() == 0 ) {
							listeningTo = getString( R.string.listening_to, AppUtils.getSourceName( this, fallbackSourceId ) ); }
						shareIntent = new Intent( Intent.ACTION_SEND );
						shareIntent.setType( "text/plain" );
						shareIntent.putExtra( Intent.EXTRA_TEXT, listeningTo ); }
					else {
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show(); } }
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show(); }
				if ( shareIntent != null ) {
					startActivity( shareIntent ); } }
			break;
		case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
			if ( playlist_ != null ) {
				AudioItem audioItem = playlist_.getItem( itemId );
				if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isStream() ) {
					// A fresh request code keeps this PendingIntent from reusing another track's
					// extras.
					int requestCode = RequestCodeGenerator.next();
					PendingIntent playIntent = createPlayPendingIntent( this, playlist_, itemId, audioItem.title, requestCode );
					if ( playIntent != null ) {
						// When bound, the cache service is called directly; otherwise a DOWNLOAD
						// intent with the autoplay PendingIntent starts it.
						if ( cacheService_ != null ) {
							cacheService_.downloadWithAutoplay( audioItem.uri, false, true, playIntent ); }
						else {
							Intent downloadIntent = new Intent( "com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "com.example.audioapp.extra.FROM_URI", audioItem.uri );
							downloadIntent.putExtra( "com.example.audioapp.extra.AUTOPLAY", true );
							downloadIntent.putExtra( "com.example.audioapp.extra.AUTOPLAY_INTENT", playIntent );
							startService( downloadIntent ); } }
					else {
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show(); } } }
			break;
		case CONTEXT_MENU_GROUP_DOWNLOAD:
			if ( playlist_ != null ) {
				AudioItem audioItem = playlist_.getItem( itemId );
				if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isStream() ) {
					// A plain download uses the same two routes, with autoplay off.
					if ( cacheService_ == null ) {
						Intent downloadIntent = new Intent( "com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						downloadIntent.putExtra( "com.example.audioapp.extra.FROM_URI", audioItem.uri );
						downloadIntent.putExtra( "com.example.audioapp.extra.AUTOPLAY", false );
						startService( downloadIntent ); }
					else {
						cacheService_.download( audioItem.uri, false ); } } }
			break;
		case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
			if ( playlist_ != null && cacheService_ != null ) {
				AudioItem audioItem = playlist_.getItem( itemId );
				if ( audioItem != null ) {
					cacheService_.cancelDownload( audioItem.uri ); } }
			break;
		case CONTEXT_MENU_GROUP_STREAM_EXCLUSIVE:
		case CONTEXT_MENU_GROUP_PLAY:
			playItem( itemId );
			break;
		case CONTEXT_MENU_GROUP_PAUSE_EXCLUSIVE:
			// Pause and Stop act only on the service's current track of this same playlist.
			if ( audioService_ != null && playlist_ != null && playlist_.isSamePlaylist( audioService_.getPlaylist() ) && playlist_.isCurrent( itemId ) ) {
				audioService_.playerType = 2;
				audioService_.setAutoPlay( true );
				startService( new Intent( audioService_.getPauseAction(), null, this, audioService_.getClass() ) ); }
			break;
		case CONTEXT_MENU_GROUP_STOP_EXCLUSIVE:
			if ( audioService_ != null && playlist_ != null && playlist_.isSamePlaylist( audioService_.getPlaylist() ) && playlist_.isCurrent( itemId ) ) {
				audioService_.playerType = 2;
				audioService_.setAutoPlay( true );
				startService( new Intent( audioService_.getStopAction(), null, this, audioService_.getClass() ) ); }
			break;
		// Rewinding the current track seeks the service to 0 and clears the stored progress; any
		// other track only has its stored progress cleared, which needs the cache service.
		case CONTEXT_MENU_GROUP_REWIND_EXCLUSIVE:
			if ( audioService_ != null && playlist_ != null ) {
				boolean rewound = false;
				if ( playlist_.isSamePlaylist( audioService_.getPlaylist() ) && playlist_.isCurrent( itemId ) ) {
					audioService_.playerType = 2;
					audioService_.setAutoPlay( true );
					audioService_.seekTo( 0 );
					if ( cacheService_ != null ) {
						cacheService_.setProgress( playlist_.getUri( itemId ), 0 ); }
					rewound = true; }
				else if ( cacheService_ != null ) {
					cacheService_.setProgress( playlist_.getUri( itemId ), 0 );
					rewound = true; }
				if ( rewound ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged(); } } }
			break;
		case CONTEXT_MENU_GROUP_DELETE_EXCLUSIVE:
			if ( playlist_ != null ) {
				AudioItem audioItem = playlist_.getItem( itemId );
				if ( audioItem != null ) {
					// Without a binding the DELETE request goes to the cache service as an intent.
					if ( cacheService_ == null ) {
						Intent deleteIntent = new Intent( "com.example.audioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
						deleteIntent.putExtra( "com.example.audioapp.extra.FROM_URI", audioItem.uri );
						startService( deleteIntent ); }
					else {
						cacheService_.deleteFile( audioItem.uri ); } } }
			break;
		default:
			return super.onContextItemSelected( item ); }
		// Handled groups report true even when a check inside did nothing.
		return true; }


	/**
	 * Applies the mode to the service and the playlist and stores its enum name under
	 * "REPEAT_MODE", where getRepeatMode reads it back; commit writes synchronously.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message ) {
    	if ( audioService_ != null ) {
			audioService_.setRepeatMode( repeatMode ); }
		if ( playlist_ != null ) {
			playlist_.repeatMode = repeatMode; }
        SharedPreferences preferences = getSharedPreferences( "com.obvavik.mansoursalmi.SoundBoardActivity", Context.MODE_PRIVATE );
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit(); } }
		// Callers from the options menu pass null, so only the button shows a Toast.
		if ( message != null && message.length() > 0 ) {
	    	if ( message != null && message.length() > 0 ) {
				if ( toast == null ) {
					toast = Toast.makeText( Podcast_1594883695_c0797fb4d8.this, "", Toast.LENGTH_SHORT ); }
				if ( toast != null ) {
					toast.setText( message );
					toast.show(); } } } }


	/**
	 * The shuffle mode goes to this screen's playlist, which the service shares while it plays it.
	 * The Toast is the one setRepeatMode uses.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message ) {
		// Only the playlist object changes here; nothing is written to preferences.
		if ( playlist_ != null ) {
			playlist_.shuffleMode = shuffleMode; }
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( Podcast_1594883695_c0797fb4d8.this, "", Toast.LENGTH_SHORT ); }
			toast.setText( message );
			toast.show(); } }


	/**
	 * Share is forced into the toolbar with its own icon; the refresh item is kept only when
	 * needRefreshAction, and a pending animation starts once the item exists.
	 */
	@Override public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.podcast_list_options_menu, menu );
		if ( showShareMenuItem_ ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp ); } } }
		else {
			menu.removeItem( R.id.share ); }
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressPending ) {
				startRefreshAnimation(); } }
		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh ); }
		return super.onCreateOptionsMenu( inflater, menu, true ); }


	/**
	 * The current track shortcut shows only while the service plays this same playlist and it has
	 * a current index.
	 */
	@Override public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem item = menu.findItem( R.id.goto_current_track );
		if ( item != null ) {
			boolean visible = false;
			if ( playlist_ != null && audioService_ != null ) {
				boolean isSamePlaylist = playlist_.isSamePlaylist( audioService_.getPlaylist() );
				int trackIndex = playlist_.getCurrentIndex();
				if ( isSamePlaylist && trackIndex != -1 ) {
					visible = true; } }
			item.setVisible( visible ); }
		return super.onPrepareOptionsMenu( menu ); }


	/**
	 * Goto, preferences, share, stop and refresh always count as handled; the repeat items only
	 * with a playlist; the shuffle items leave the superclass to run too.
	 */
	@Override public boolean onOptionsItemSelected( MenuItem item ) {
		boolean wasSelected = false;
		Intent intent;
		switch ( item.getItemId() ) {
		case R.id.goto_current_track:
			if ( playlist_ != null && audioService_ != null ) {
				boolean isSamePlaylist = playlist_.isSamePlaylist( audioService_.getPlaylist() );
				int trackIndex = playlist_.getCurrentIndex();
				if ( isSamePlaylist && trackIndex != -1 ) {
					intent = new Intent( this, Podcast_1594883695_c0797fb4d8_Episode.class );
					intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					intent.putExtra( "TRACK_INDEX", trackIndex );
					Podcast_1594883695_c0797fb4d8_PlaylistManager.setCurrentPlaylist( playlist_ );
					startActivity( intent );
					wasSelected = true; } }
			if ( ! wasSelected ) {
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				wasSelected = true; }
			break;
		case R.id.preferences:
			intent = new Intent( this, PodcastPreferences.class );
			startActivity( intent );
			wasSelected = true;
			break;
		case R.id.share: {
			String listeningTo = "";
			// The service's title and the current item's uri are preferred; a title equal to the
			// no_track string counts as none.
			if ( audioService_ != null && audioService_.hasTrack() ) {
				String track = audioService_.getTitle();
				if ( track != null && track.length() > 0 && ! track.equals( getString( R.string.no_track ) ) ) {
					listeningTo = getString( R.string.listening_to, track ); }
				AudioItem currentItem = audioService_.getCurrentItem();
				if ( currentItem != null ) {
					if ( listeningTo.length() > 0 ) {
						listeningTo += " "; }
					listeningTo += currentItem.uri; } }
			else if ( playlist_ != null && playlist_.getCurrentIndex() != -1 ) {
				listeningTo = buildShareText( playlist_.getCurrentItem() ); }
			if ( listeningTo.length() == 0 ) {
				listeningTo = getString( R.string.listening_to, AppUtils.getSourceName( this, fallbackSourceId ) ); }
			wasSelected = true;
			final Intent shareIntent = new Intent( Intent.ACTION_SEND );
			shareIntent.setType( "text/plain" );
			shareIntent.putExtra( Intent.EXTRA_TEXT, listeningTo );
			startActivity( shareIntent );
			} break;
		case R.id.stop:
			if ( audioService_ != null ) {
				startService( new Intent( audioService_.getStopAction(), null, this, audioService_.getClass() ) ); }
			wasSelected = true;
			break;
		case R.id.repeat_mode_off:
			if ( playlist_ != null ) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				wasSelected = true; }
			break;
		case R.id.repeat_mode_single:
			if ( playlist_ != null ) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				wasSelected = true; }
			break;
		case R.id.repeat_mode_all:
			if ( playlist_ != null ) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				wasSelected = true; }
			break;
		case R.id.shuffle_mode_off: {
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			} break;
		case R.id.shuffle_mode_on: {
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			} break;
		case R.id.refresh: {
			// The scroll position is saved first so the rebuilt list reopens at the same row.
			saveScrollPosition();
			expandPlaylist();
			wasSelected = true;
			} break;
		default:
			break; }
		return wasSelected || super.onOptionsItemSelected( item ); }


	/**
	 * Looks first at the playlist, then at the service, and falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if ( shuffleMode == null ) {
			if ( playlist_ != null ) {
				shuffleMode = playlist_.shuffleMode; }
			else if ( audioService_ != null ) {
				shuffleMode = audioService_.getShuffleMode(); }
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; } }
		return shuffleMode; }


	/**
	 * The repeat mode that setRepeatMode saved last, OFF before the first.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getSharedPreferences( "com.obvavik.mansoursalmi.SoundBoardActivity", Context.MODE_PRIVATE );
		// valueOf throws if the stored string is not a RepeatMode name.
		return Playlist.RepeatMode.valueOf( preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ); }


	private void restoreScrollPosition() {
		// getPreferences uses a file private to this activity, separate from the repeat mode file.
		SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
		if( preferences != null ) {
			int index = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( index ); } } }


	/**
	 * Stores the first fully visible row, e.g. row 7 is saved as listIndex 7 and scrolled to by
	 * refreshPlaylistView; the player state and current track are stored along with it.
	 */
	private void saveScrollPosition() {
		if ( layoutManager != null ) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// if nothing is visible, we'll assume the top is being displayed
			if ( firstIndex == RecyclerView.NO_POSITION ) {
				firstIndex = 0; }
			SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
			if ( preferences != null ) {
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", firstIndex );
					if ( playlist_ != null ) {
						editor.putString( "playerState", playlist_.playerState.name() );
						editor.putInt( "currentTrack", playlist_.getCurrentIndex() ); }
					editor.commit(); } } } }


	@Override public void onPause() {
		super.onPause();
		// Saving on every pause keeps the position even when the activity is killed afterwards.
		saveScrollPosition();
		retainingInstance = false; }


	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Set when the framework keeps the activity's state object across a configuration change;
		// onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance(); }


	@Override public void onDestroy() {
		// The fetch is cancelled and its item dropped before the activity goes away.
		if ( trackInfoTaskRef != null ) {
			trackInfoTaskRef.cancel( true );
			trackInfoTaskRef = null; }
		trackInfoItem = null;
		audioService_ = null;
		super.onDestroy(); }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
		// For expandable playlists, returning to the screen refreshes it: an EXPANDED status
		// expands again and a SAVED status reloads the file with the normal max age.
		if ( playlistExpandable ) {
			AdManager.reset();
			PlaylistStatus status = Podcast_1594883695_c0797fb4d8_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist(); }
			else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( Podcast_1594883695_c0797fb4d8_PlaylistManager.PLAYLIST_FILE_MAX_AGE_MILLISECS ); } } }

	@Override protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		// state is restored in onCreate()
		super.onRestoreInstanceState( savedInstanceState ); }

	@Override public void onResume() {
		super.onResume(); }

	@Override public void onSaveInstanceState( Bundle outState ) {
		// Keys mirror those read back in onCreate.
		super.onSaveInstanceState( outState );
		if ( trackInfoItem != null ) {
			outState.putParcelable( "GettingTrackInfo", trackInfoItem ); }
		outState.putString( "LastBad7Html", lastBadStreamUri );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The info dialog's scroll position is captured only while it is shown.
		if ( showingTrackInfo && infoView != null ) {
			View scrollView = infoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", infoScrollY ); } }
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", progressPending );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText ); }

	@Override protected void onUserLeaveHint() {
	}

	// AndromoActivity overrides
	@Override protected String getActivityTitleForAnalytics() {
		// The analytics title is the same string resource as the toolbar title.
		return getString( R.string.Podcast_1594883695_c0797fb4d8_activity_title ); }

	@Override protected String getActivityTypeForAnalytics() {
		return "Podcast"; }

	@Override protected boolean getHandleCustomWindowColor() {
		return false; }

	@Override protected boolean isDetailActivity() {
		return false; }

	@Override protected boolean isToolbarEnabled() {
		return true; }

	/**
	 * A color of -1 is skipped, keeping the previous value.
	 */
	@Override protected void onToolbarSwatchReady( int color, int oppositeColor ) {
		if ( color != -1 ) {
			toolbarColor = color; } }

	@Override protected boolean isParentReachable() {
		// Reachability is decided by the shared parentChecker.
		return parentChecker.isAvailable( this, "material" ); }

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes ); }

	/**
	 * The banner is shown again in the same container onCreate used.
	 */
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdManager.showBanner( this, adLayout ); }


    // menus and dialogs ======================================================

	@Override protected Dialog onCreateDialog( int id ) {
		// Builds the two managed dialogs; other ids go to the superclass.
		Dialog dialog;
		switch ( id ) {
		// Cancelling the progress dialog cancels a running fetch and removes the dialog, so the
		// next showDialog builds it anew.
		case GETTING_TRACK_INFO_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog( this );
			dialog = progressDialog;
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override public void onCancel( final DialogInterface dialog ) {
					if ( trackInfoTaskRef != null ) {
						trackInfoTaskRef.cancel( true );
						trackInfoTaskRef = null;
						trackInfoItem = null;
						removeDialog( GETTING_TRACK_INFO_DIALOG ); } } } );
			} break;
		// The info view is inflated once per built dialog; OK and cancel both clear
		// showingTrackInfo, and the dialog content is refilled each time it is prepared.
		case TRACK_INFO_DIALOG: {
			infoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			dialog = new AlertDialog.Builder( this ).setCancelable( true )
				.setView( infoView )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick( DialogInterface dialog, int which ) {
						showingTrackInfo = false; } } )
				.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override public void onCancel( DialogInterface dialog ) {
						showingTrackInfo = false; } } )
				.create();
			} break;
		default:
			dialog = super.onCreateDialog( id );
			break; }
		return dialog; }


	@SuppressWarnings("deprecation")
	@Override protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		switch ( id ) {
		case TRACK_INFO_DIALOG: {
			// Each section is shown only when its text is non-null and non-empty; the title falls
			// back to track_has_no_title.
			if ( showingTrackInfo && infoView != null ) {
				final ScrollView scroll;
				TextView tagTextView;
				tagTextView = (TextView)infoView.findViewById( R.id.title_text );
				if ( tagTextView != null ) {
					tagTextView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) ); }
				View artistHeadingView = infoView.findViewById( R.id.artist_heading );
				View artistLineView = infoView.findViewById( R.id.artist_line );
				tagTextView = (TextView)infoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeadingView != null ) {
						artistHeadingView.setVisibility( View.VISIBLE ); }
					if ( artistLineView != null ) {
						artistLineView.setVisibility( View.VISIBLE ); }
					if ( tagTextView != null ) {
						tagTextView.setText( trackInfoArtist );
						tagTextView.setVisibility( View.VISIBLE ); } }
				else {
					if ( artistHeadingView != null ) {
						artistHeadingView.setVisibility( View.GONE ); }
					if ( artistLineView != null ) {
						artistLineView.setVisibility( View.GONE ); }
					if ( tagTextView != null ) {
						tagTextView.setVisibility( View.GONE ); } }
				View albumHeadingView = infoView.findViewById( R.id.album_heading );
				View albumLineView = infoView.findViewById( R.id.album_line );
				tagTextView = (TextView)infoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumHeadingView != null ) {
						albumHeadingView.setVisibility( View.VISIBLE ); }
					if ( albumLineView != null ) {
						albumLineView.setVisibility( View.VISIBLE ); }
					if ( tagTextView != null ) {
						tagTextView.setText( trackInfoAlbum );
						tagTextView.setVisibility( View.VISIBLE ); } }
				else {
					if ( albumHeadingView != null ) {
						albumHeadingView.setVisibility( View.GONE ); }
					if ( albumLineView != null ) {
						albumLineView.setVisibility( View.GONE ); }
					if ( tagTextView != null ) {
						tagTextView.setVisibility( View.GONE ); } }
				View yearHeadingView = infoView.findViewById( R.id.year_heading );
				View yearLineView = infoView.findViewById( R.id.year_line );
				tagTextView = (TextView)infoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearHeadingView != null ) {
						yearHeadingView.setVisibility( View.VISIBLE ); }
					if ( yearLineView != null ) {
						yearLineView.setVisibility( View.VISIBLE ); }
					if ( tagTextView != null ) {
						tagTextView.setText( trackInfoYear );
						tagTextView.setVisibility( View.VISIBLE ); } }
				else {
					if ( yearHeadingView != null ) {
						yearHeadingView.setVisibility( View.GONE ); }
					if ( yearLineView != null ) {
						yearLineView.setVisibility( View.GONE ); }
					if ( tagTextView != null ) {
						tagTextView.setVisibility( View.GONE ); } }
				View shoutcastHeadingView = infoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLineView = infoView.findViewById( R.id.shoutcast_line );
				tagTextView = (TextView)infoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeadingView != null ) {
						shoutcastHeadingView.setVisibility( View.VISIBLE ); }
					if ( shoutcastLineView != null ) {
						shoutcastLineView.setVisibility( View.VISIBLE ); }
					if ( tagTextView != null ) {
						tagTextView.setText( trackInfoShoutcast );
						tagTextView.setVisibility( View.VISIBLE ); } }
				else {
					if ( shoutcastHeadingView != null ) {
						shoutcastHeadingView.setVisibility( View.GONE ); }
					if ( shoutcastLineView != null ) {
						shoutcastLineView.setVisibility( View.GONE ); }
					if ( tagTextView != null ) {
						tagTextView.setVisibility( View.GONE ); } }
				View descriptionHeadingView = infoView.findViewById( R.id.description_heading );
				View descriptionLineView = infoView.findViewById( R.id.description_line );
				tagTextView = (TextView)infoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeadingView != null ) {
						descriptionHeadingView.setVisibility( View.VISIBLE ); }
					if ( descriptionLineView != null ) {
						descriptionLineView.setVisibility( View.VISIBLE ); }
					if ( tagTextView != null ) {
						tagTextView.setText( trackInfoDescription );
						tagTextView.setVisibility( View.VISIBLE );
						scroll = (ScrollView)infoView.findViewById( R.id.scrollview );
						if ( scroll != null ) {
							// restore the saved scroll position once the view is laid out
							scroll.post(
								new Runnable() { public void run() {
									scroll.scrollTo( 0, infoScrollY ); } } ); } } }
				else {
					if ( descriptionHeadingView != null ) {
						descriptionHeadingView.setVisibility( View.GONE ); }
					if ( descriptionLineView != null ) {
						descriptionLineView.setVisibility( View.GONE ); }
					if ( tagTextView != null ) {
						tagTextView.setVisibility( View.GONE ); } } }
			} break;
		// Track info comes from one of three places: a stream (fetched only when its uri differs
		// from lastBadStreamUri), an asset file inside the playlist folder, or a remote URL. Whatever
		// the task returns ends in showTrackInfo().
		case GETTING_TRACK_INFO_DIALOG: {
			final AudioItem trackItem = trackInfoItem;
			// A null item means nothing to fetch, so the progress dialog is removed in a posted
			// runnable after preparation ends.
			if ( trackItem != null ) {
				if ( trackItem.source.isStream() ) {
					if ( isNotLastBadStreamUri( trackItem.uri ) ) {
						// store the AudioItem reference, then start the AsyncTask
						trackInfoItem = trackItem;
						TrackInfoTask.Callback taskCallback = new TrackInfoTask.Callback() {
							@Override public void onComplete( TrackInfo trackInfo ) {
								showTrackInfo( trackItem, trackInfo ); } };
						StreamTrackInfoTask task = new StreamTrackInfoTask( taskCallback );
						trackInfoTaskRef = task;
						task.execute( new String[] { trackItem.uri } ); }
					else {
						// A stream whose uri equals lastBadStreamUri gets empty info without a
						// fetch.
						showTrackInfo( trackItem, TrackInfo.empty() ); } }
				else {
					trackInfoItem = trackItem;
					TrackInfoTask.Callback taskCallback = new TrackInfoTask.Callback() {
						@Override public void onComplete( TrackInfo trackInfo ) {
							showTrackInfo( trackItem, trackInfo ); } };
					// local files come from the "assets" folder
					if ( trackItem.isAsset() ) {
						AssetTrackInfoTask task = new AssetTrackInfoTask( taskCallback );
						trackInfoTaskRef = task;
						try {
							String uri = trackItem.uri;
							String folder = playlist_.folder;
							// Builds the asset path, e.g. folder "pod" and uri "a.mp3" give
							// "pod/a.mp3"; a null or empty folder uses the uri alone.
							String path = ( folder != null && ! "".equals( folder ) ? folder + "/" + uri : uri );
							// openFd throws IOException when the asset is missing or stored
							// compressed.
							task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
						} catch ( IOException ioe ) {
							ioe.printStackTrace();
							trackInfoTaskRef = null;
							trackInfoItem = null;
							if ( handler_ != null ) {
								handler_.post(
									new Runnable() { public void run() {
										showTrackInfo( trackItem, TrackInfo.empty() ); } } ); } } }
					else {	// handle regular remote URLs
						UrlTrackInfoTask task = new UrlTrackInfoTask( taskCallback );
						trackInfoTaskRef = task;
						task.execute( new String[] { trackItem.uri } ); } } }
			else if ( handler_ != null ) {
				handler_.post(
					new Runnable() { public void run() {
						removeDialog( GETTING_TRACK_INFO_DIALOG ); } } ); }
			} break;
		default:
			break; } }


    // activity-specific methods ==============================================

	private void expandPlaylist() {
		// A template playlist is published through setCurrentPlaylist before the EXPAND intent is
		// sent; the resource array ids and the file name travel as extras, and the outcome comes
		// back as PLAYLIST_EXPANDED or ERROR.
		Intent expandPlaylistIntent = new Intent( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1594883695_c0797fb4d8_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Podcast_1594883695_c0797fb4d8/podcast_playlist_2";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		// Repeat is OFF in the template; the receiver applies the stored repeat mode once the
		// expanded playlist arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityName = "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8_Episode";
		Podcast_1594883695_c0797fb4d8_PlaylistManager.setCurrentPlaylist( expander.build() );
		expandPlaylistIntent.putExtra( "com.obvavik.mansoursalmi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1594883695_c0797fb4d8_track_files );
		expandPlaylistIntent.putExtra( "com.obvavik.mansoursalmi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1594883695_c0797fb4d8_track_titles );
		expandPlaylistIntent.putExtra( "com.obvavik.mansoursalmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1594883695_c0797fb4d8_track_descriptions );
		expandPlaylistIntent.putExtra( "com.obvavik.mansoursalmi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1594883695_c0797fb4d8_track_types );
		expandPlaylistIntent.putExtra( "com.obvavik.mansoursalmi.PlaylistManager.extra.FILENAME", "Podcast_1594883695_c0797fb4d8_playlist.json" );
		expandPlaylistIntent.putExtra( "com.obvavik.mansoursalmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( expandPlaylistIntent );
		startRefreshAnimation(); }


    /**
     * Asks the manager to load the saved file if younger than the given age in milliseconds;
     * onCreate passes 0 while restoring track info. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long fileExpirationMilliseconds ) {
		Intent loadPlaylistIntent = new Intent( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.action.LOAD",
			null, this, Podcast_1594883695_c0797fb4d8_PlaylistManager.class );
		loadPlaylistIntent.putExtra(
			"com.obvavik.mansoursalmi.PlaylistManager.extra.FILENAME",
			"Podcast_1594883695_c0797fb4d8_playlist.json" );
		loadPlaylistIntent.putExtra(
			"com.obvavik.mansoursalmi.PlaylistManager.extra.MAX_AGE_MILLISECS",
			fileExpirationMilliseconds );
		startService( loadPlaylistIntent ); }


	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent( "com.obvavik.mansoursalmi.Podcast_1594883695_c0797fb4d8.PlaylistManager.action.SAVE", null, this, Podcast_1594883695_c0797fb4d8_PlaylistManager.class );
		savePlaylistIntent.putExtra( "com.obvavik.mansoursalmi.PlaylistManager.extra.FILENAME", "Podcast_1594883695_c0797fb4d8_playlist.json" );
		// The manager saves the playlist published here, so it is set right before the SAVE
		// intent.
		Podcast_1594883695_c0797fb4d8_PlaylistManager.setCurrentPlaylist( playlist_ );
		startService( savePlaylistIntent ); }


    /**
     * Creates the adapter on first use and later only swaps its playlist and controller, then
     * restores the scroll position and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
    	if ( recyclerView == null ) {
    		return; }
		// if the adapter hasn't been created, do it now
		if ( recyclerView.getAdapter() == null ) {
        	recyclerView.setAdapter(
				new PlaylistAdapter( this, this, this, playlist_, cacheService_ ) ); }
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist_ );
				if ( cacheService_ != null ) {
					adapter.setCacheController( cacheService_ ); } } }
		restoreScrollPosition();
		// Autoplay runs only while the service is preparing or paused on another playlist, e.g.
		// AutoPlayTrack 3 with the service paused on a different show plays track 3; either way
		// the request is cleared.
		if ( playlist_ != null && audioService_ != null ) {
			if ( autoPlayIndex_ >= 0 ) {
    			boolean isSamePlaylist = playlist_.isSamePlaylist( audioService_.getPlaylist() );
				if ( audioService_.isPreparing() || ( audioService_.isPaused() && ! isSamePlaylist ) ) {
		        	playItem( autoPlayIndex_ ); }
	        	autoPlayIndex_ = -1;
	        	autoPlayPending = false; }
	        else if ( autoPlayPending ) {
    			boolean isSamePlaylist = playlist_.isSamePlaylist( audioService_.getPlaylist() );
				if ( audioService_.isPreparing() || ( audioService_.isPaused() && ! isSamePlaylist ) ) {
		        	playItem( 0 ); }
	        	autoPlayPending = false; } } }


	/**
	 * Sets the playlist's current index, looks the item up through the adapter, hands the playlist
	 * to the service and starts PLAY with the track index and any stored progress; without an
	 * adapter item nothing plays, though the index has moved.
	 */
	private void playItem( int position ) {
		if ( playlist_ != null ) {
			playlist_.setCurrentIndex( position ); }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = ( adapter != null ? adapter.getItem( position ) : null );
        if ( item != null ) {
        	if ( audioService_ != null ) {
    			audioService_.setPlaylist( playlist_ );
    			audioService_.playerType = 2;
    			audioService_.setAutoPlay( true );
                Intent intent = new Intent( audioService_.getPlayAction(), null, Podcast_1594883695_c0797fb4d8.this, audioService_.getClass() );
                intent.putExtra( "com.example.podcastapp.extra.TRACK_INDEX", position );
    			if ( cacheService_ != null ) {
    				int pos = cacheService_.getProgress( item.uri );
    				// Only non-negative stored progress is sent as the seek position.
    				if ( pos >= 0 ) {
	                    intent.putExtra( "com.example.podcastapp.extra.SEEK_TO", pos ); } }
            	startService( intent );
                // The title view is looked up again by the next showStatusText.
                titleView = null;
                // Starting also binds when not yet bound, marking the binding as started so
                // onStart does not repeat it.
                if ( ! audioServiceBound_ ) {
					audioServiceStarted_ = true;
                    bindService( intent, audioServiceConnection_, BIND_AUTO_CREATE ); } } } }


	private void consolidatePlaylists( Playlist newPlaylist ) {
		// keep the current track and player state in sync with the playlist held by AudioService
		if ( audioService_ != null && newPlaylist != null ) {
			Playlist enqueuedPlaylist = audioService_.getPlaylist();
			if ( enqueuedPlaylist != null ) {
				Playlist.ensureInitialized();
				// Callers set playlist_ to newPlaylist first; when the service already holds that
				// object, only the player state is copied.
				if ( ! enqueuedPlaylist.isSameAs( playlist_ ) ) {
					// A service busy with a different playlist returns here without being handed
					// newPlaylist.
					if ( ! enqueuedPlaylist.isSamePlaylist( newPlaylist ) ) {
						return; }
					int index = enqueuedPlaylist.getCurrentIndex();
					// The service's index is trusted only if its item matches the service's
					// current item; otherwise the current item is searched in newPlaylist, first
					// as an item and then by uri.
					if ( index == -1 || ! AudioItem.areSameTrack( enqueuedPlaylist.getItem( index ), audioService_.getCurrentItem() ) ) {
						AudioItem currentItem = audioService_.getCurrentItem();
						if ( currentItem != null ) {
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 ) {
								index = newPlaylist.indexOfUri( currentItem.uri ); } }
						else {
							index = -1; } }
					if ( newPlaylist.isValidIndex( index ) ) {
						newPlaylist.setCurrentIndex( index ); } }
				newPlaylist.playerState = audioService_.getPlayerState(); }
			audioService_.setPlaylist( newPlaylist );
			audioService_.playerType = 2; } }


    private void showTrackInfo( final AudioItem trackItem, final TrackInfo trackInfo ) {
    	// Task references are cleared at once; the dialog work is posted to the main thread, since
    	// task callbacks can arrive from other threads.
    	trackInfoTaskRef = null;
    	trackInfoItem = null;
		if ( handler_ != null ) {
			handler_.post(
				new Runnable() { public void run() {
					removeDialog( GETTING_TRACK_INFO_DIALOG );
					// 1. there is Shoutcast metadata to display
					if ( trackInfo != null && trackInfo != TrackInfo.empty() ) {
						String lineSeparator = System.getProperty( "line.separator" );
						if ( trackInfo.getTitle().length() > 0 ) {
							trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getTitle(); }
						else {
							trackInfoTitle = trackItem.title; }
						// Any non-zero onlineStatus reads as online.
						trackInfoShoutcast = getString( trackInfo.onlineStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline )
							+ lineSeparator
							+ getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners )
							+ lineSeparator
							+ getString( R.string.metadata_peak_listeners, trackInfo.peakListeners )
							+ lineSeparator
							+ getString( R.string.metadata_max_listeners, trackInfo.maxListeners )
							+ lineSeparator
							+ getString( R.string.metadata_bitrate, trackInfo.bitrate ); }
					// 2. there is no Shoutcast metadata to display
					else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = ""; }
					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog( TRACK_INFO_DIALOG ); } } ); } }


	/**
	 * True for any non-null uri that differs from lastBadStreamUri, including every non-null uri
	 * while lastBadStreamUri is null.
	 */
	private boolean isNotLastBadStreamUri( String streamUri ) {
		return ( streamUri != null && ! streamUri.equals( lastBadStreamUri ) ); }


	private void showStatusText( String text ) {
		// The text is stored even when no view exists yet, so it is saved and shown again later.
		statusText = text;
		if ( titleView == null ) {
			titleView = (TextView)findViewById( R.id.track_title ); }
		if ( titleView != null ) {
			titleView.setText( text ); } }


	private void setCurrentTimeText( String text ) {
		// The time view is looked up on first use and cached afterwards.
		if ( timeCurrentView_ == null ) {
			timeCurrentView_ = (TextView)findViewById( R.id.time_current ); }
		if ( timeCurrentView_ != null ) {
			timeCurrentView_.setText( text ); } }


	/**
	 * The animation is the refresh item's expanded action view.
	 */
	private void startRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			progressPending = false; }
		else {
			// started later, once the menu item exists
			progressPending = true; } }

	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem ); }
		// Clearing the flag keeps a later onCreateOptionsMenu from restarting the animation.
		progressPending = false; }


	private static boolean isExternalStorageMounted() {
		// Only the fully mounted state counts; a read-only mount reports a different state and
		// fails this check.
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ); }

}
