/*
 * A single MediaPlayer moves through these states: play() sets Preparing, onPrepared sets Playing
 * or Paused, and stop, an error or the end of the playlist set Stopped. Commands arrive as intents
 * in onStartCommand, while bound screens call the package-level getters and setters directly. A
 * PLAY for a playlist the service does not hold waits in the pending fields until a playlist
 * manager calls onPlaylistLoaded or onPlaylistExpanded. That call reaches the service through the
 * static instance and a post to the main thread. Every state change is copied into the playlist's
 * playerState and broadcast.
 */
package com.obvavik.mansoursalmi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of one Playlist with a MediaPlayer. Screens bind it to hand over their playlist
 * and read its state, and start it with PLAY, PAUSE, STOP, NEXT and PREV intents. Each change is
 * sent as a local broadcast under the com.example.podcastapp names the screens listen for.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The names travel in the STATE extra and are read back with valueOf.
	 */
	public enum PlayerState {
		Playing,
		Paused,
		Preparing,
		Stopped
	}

	/**
	 * onStartCommand matches on these actions; screens get them from the get...Action methods.
	 */
	static final String ACTION_PLAY = "com.example.podcastapp.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.example.podcastapp.audio.action.PAUSE";
	static final String ACTION_STOP = "com.example.podcastapp.audio.action.STOP";
	static final String ACTION_NEXT = "com.example.podcastapp.audio.action.NEXT";
	static final String ACTION_PREV = "com.example.podcastapp.audio.action.PREV";
	/**
	 * Read by onPlay and sent back in each TRACK_CHANGED broadcast.
	 */
	static final String EXTRA_TRACK_INDEX = "com.example.podcastapp.extra.TRACK_INDEX";
	/**
	 * Milliseconds, passed to MediaPlayer.seekTo once the track is prepared.
	 */
	static final String EXTRA_SEEK_TO = "com.example.podcastapp.extra.SEEK_TO";
	static final String EXTRA_PLAYER_TYPE = "com.example.podcastapp.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.example.podcastapp.extra.PLAYLIST_ID";
	/**
	 * A PendingIntent that makes a playlist manager load the requested playlist.
	 */
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.podcastapp.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * The running instance, for the playlist managers' static hooks; null while none runs.
	 */
	private static AudioService instance;

	/**
	 * The screens write 2; it is sent back in every STATE_CHANGED broadcast.
	 */
	int playerType;
	/**
	 * Index of the track the player holds; -1 before the first one.
	 */
	int currentTrackIndex = -1;

	/**
	 * null until a screen or offerPlaylist sets it. The NEXT, PREV and PLAY paths check for null
	 * before using it.
	 */
	private Playlist playlist;
	/**
	 * null until the first play. stop() does not clear it, so later broadcasts still name the last
	 * track.
	 */
	private AudioItem currentItem;
	/**
	 * null whenever the player has been released. Position and duration are read only in Playing
	 * or Paused, when a prepared player exists.
	 */
	private MediaPlayer player;
	private PlayerState playerState = PlayerState.Stopped;
	/**
	 * true unless a screen turns it off; when false, onPrepared leaves the track Paused.
	 */
	private boolean autoPlay = true;
	/**
	 * Set in play(); true when the cache file is the data source.
	 */
	private boolean playingLocal;
	/**
	 * Milliseconds to seek to once prepared; 0 means from the start.
	 */
	private int seekOnPrepared;

	/**
	 * A PLAY for a playlist this service does not hold waits here until a manager offers it.
	 */
	private String pendingPlaylistId;
	/**
	 * The index and seek position of the waiting PLAY, used when its playlist is offered.
	 */
	private int pendingTrackIndex;
	private int pendingSeek;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onCreate. broadcast() needs it, so nothing can be broadcast before then.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called by the playlist managers from their worker threads once a playlist is read.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		offerPlaylist(playlist);
	}

	/**
	 * Called by the playlist managers from their worker threads once a playlist is expanded.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		// Loaded and expanded playlists are offered alike; offerPlaylist decides whether one is
		// wanted.
		offerPlaylist(playlist);
	}

	/**
	 * A playlist that a waiting PLAY asked for is taken on the main thread and its track played;
	 * any other is ignored.
	 */
	private static void offerPlaylist(final Playlist offered) {
		// Posted because the managers call from worker threads, while the service's fields and
		// player are used on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				// Read inside the runnable, because the service may have been destroyed or created
				// again since the post.
				AudioService service = instance;
				if (service != null && offered != null && service.pendingPlaylistId != null
						&& service.pendingPlaylistId.equals(offered.id) && offered.isValidIndex(service.pendingTrackIndex)) {
					// The offered playlist replaces the one held, then play() clears the waiting
					// request.
					service.setPlaylist(offered);
					service.play(service.pendingTrackIndex, service.pendingSeek);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static hooks reach the service through this; it is set before any command can
		// arrive.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		// Releasing the player stops any sound before the service goes away.
		releasePlayer();
		// Cleared only if it still points here, so a newer instance is not unset.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);
		if (intent != null) {
			// playerType keeps its earlier value when the extra is absent.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			onPlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// When advance or moveToPrevious returns false, nothing changes and the current track
			// keeps playing.
			if (playlist != null && playlist.advance(Playlist.PlaylistAction.MANUAL)) {
				play(playlist.getCurrentIndex(), 0);
			}
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				play(playlist.getCurrentIndex(), 0);
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service just
		// to deliver a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Without TRACK_INDEX the current track is played; -1 (no current track) plays the first. A
	 * paused track asked for again resumes where it is. A PLAYLIST_ID this service does not hold
	 * fires PLAYLIST_LOAD_INTENT and the track is played once the manager offers that playlist.
	 */
	private void onPlay(Intent intent) {
		// The default index is the playlist's current index, or -1 without a playlist.
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : -1));
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Example: a request for playlist B while A is held goes down the load path. A request for
		// A, or with no id, uses the playlist already held.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Without a load intent the request is dropped.
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				pendingSeek = seekTo;
				try {
					// The pending fields are filled before send(), so offerPlaylist can compare
					// the playlist it is offered against them.
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					sendError(e.toString());
				}
			}
		} else if (playlist != null && trackIndex == -1 && playlist.isValidIndex(0)) {
			play(0, seekTo);
		} else if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// A paused track resumes from where it stopped: the prepared player is started again
			// instead of being prepared anew, and SEEK_TO is ignored.
			if (playerState == PlayerState.Paused && currentItem.isSameTrack(playlist.getItem(trackIndex))) {
				player.start();
				setPlayerState(PlayerState.Playing);
			} else {
				play(trackIndex, seekTo);
			}
		}
	}

	/**
	 * Prepares the item at trackIndex and starts it once prepared (when autoplay is on): the cache
	 * file when AudioCacheService has the item downloaded, an asset from the playlist's folder, else
	 * the item's uri.
	 */
	private void play(int trackIndex, int seekTo) {
		pendingPlaylistId = null;		// a play asked for later wins over one still waiting
		// The old player is released before a new one is made, so two tracks never play at once.
		releasePlayer();
		// The playlist's own index is kept in step, so NEXT and PREV move on from this track.
		playlist.setCurrentIndex(trackIndex);
		currentTrackIndex = trackIndex;
		currentItem = playlist.getItem(trackIndex);
		seekOnPrepared = seekTo;
		// TRACK_CHANGED goes out before the data source is set, so screens update even when
		// setting it then fails.
		broadcast(new Intent("com.example.podcastapp.broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, trackIndex));
		broadcast(new Intent("com.example.podcastapp.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.example.podcastapp.extra.TITLE", currentItem.title));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// the screens make audio_cache.dat the cache's current file, where downloads are kept
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
			// Downloaded means the cache file exists, so an entry still downloading is played from
			// its uri.
			playingLocal = (cacheMap != null && cacheMap.isDownloaded(currentItem.uri));
			if (playingLocal) {
				player.setDataSource(cacheMap.getLocalPath(currentItem.uri));
			} else if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// With folder "pl1" and uri "a.mp3" the asset opened is "pl1/a.mp3". With a null
				// or empty folder it is "a.mp3".
				AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				// MediaPlayer allows the descriptor to be closed once setDataSource has returned.
				asset.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Preparing is broadcast before prepareAsync. The result then arrives in onPrepared or
			// onError.
			setPlayerState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (Exception e) {
			releasePlayer();
			setPlayerState(PlayerState.Stopped);
			sendError(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A seek of 0 is skipped, so the track starts from its beginning.
		if (seekOnPrepared > 0) {
			mp.seekTo(seekOnPrepared);
		}
		if (autoPlay) {
			mp.start();
			setPlayerState(PlayerState.Playing);
		} else {
			setPlayerState(PlayerState.Paused);
		}
	}

	/**
	 * The next track follows the playlist's repeat and shuffle modes; at the end the player stops.
	 * The ended track's position goes back to 0, so it is not resumed near its end.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The position is sent while currentItem is still the ended track, because play() for the
		// next track replaces it.
		sendPosition(0);
		if (playlist != null && playlist.advance(Playlist.PlaylistAction.AUTOMATIC)) {
			play(playlist.getCurrentIndex(), 0);
		} else {
			// When the playlist has no next track, playback stops.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		setPlayerState(PlayerState.Stopped);
		sendError("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void pause() {
		// Only a playing track pauses; PAUSE in any other state does nothing.
		if (playerState == PlayerState.Playing) {
			player.pause();
			setPlayerState(PlayerState.Paused);
			// The paused position is broadcast so that screens learn where playback stopped.
			sendPosition(player.getCurrentPosition());
		}
	}

	private void stop() {
		// A waiting PLAY is dropped too, so a playlist offered later does not start playback after
		// STOP.
		pendingPlaylistId = null;
		releasePlayer();
		setPlayerState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			// Copied into the playlist, so code that reads the playlist sees the same state.
			playlist.playerState = state;
		}
		Intent intent = new Intent("com.example.podcastapp.broadcast.STATE_CHANGED");
		intent.putExtra("com.example.podcastapp.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// The item is null in the extra before the first track.
		intent.putExtra("com.example.podcastapp.extra.CURRENT_ITEM", currentItem);
		broadcast(intent);
	}

	private void sendPosition(int position) {
		Intent intent = new Intent("com.example.podcastapp.broadcast.POSITION_CHANGED");
		// Uses currentItem.uri. Every caller runs only after a track has been played, so the item
		// is set.
		intent.putExtra("com.example.podcastapp.extra.FILE", currentItem.uri);
		intent.putExtra("com.example.podcastapp.extra.SEEK_POSITION", position);
		broadcast(intent);
	}

	private void sendError(String message) {
		broadcast(new Intent("com.example.podcastapp.broadcast.ERROR").putExtra("com.example.podcastapp.extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	// what the bound screens call =============================================

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The player keeps playing what it holds; the next PLAY indexes the new playlist.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Whether a prepared track starts at once or waits paused.
	 */
	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL when no playlist is held.
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Ignored when no playlist is held.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	boolean isPreparing() {
		return playerState == PlayerState.Preparing;
	}

	/**
	 * Whether the track is played from its uri or asset rather than from the cache file.
	 */
	boolean isStreamingItem() {
		// Also true before any track, since playingLocal starts false.
		return !playingLocal;
	}

	boolean isPlayingLocal() {
		return playingLocal;
	}

	boolean hasTrack() {
		return currentItem != null;
	}

	/**
	 * The no_track text while there is no track.
	 */
	String getTitle() {
		return (currentItem != null ? currentItem.title : getString(R.string.no_track));
	}

	/**
	 * An empty item, never null, while there is no track.
	 */
	AudioItem getCurrentItem() {
		return (currentItem != null ? currentItem : AudioItem.empty());
	}

	/**
	 * Whether the player is prepared, so that position and duration can be read.
	 */
	boolean hasDuration() {
		// Preparing and Stopped have no prepared player, so position and duration are not read
		// then.
		return (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
	}

	/**
	 * In milliseconds; -1 while no track is prepared.
	 */
	int getPosition() {
		return (hasDuration() ? player.getCurrentPosition() : -1);
	}

	int getDuration() {
		// 0 ms while nothing is prepared, unlike the -1 that getPosition returns.
		return (hasDuration() ? player.getDuration() : 0);
	}

	void seekTo(int position) {
		if (hasDuration()) {
			// Milliseconds. The position is broadcast at once, without waiting for the seek to
			// finish.
			player.seekTo(position);
			sendPosition(position);
		}
	}

	String getPlayAction() {
		// The action getters let screens build command intents without knowing the action strings.
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPrevAction() {
		return ACTION_PREV;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}
}
