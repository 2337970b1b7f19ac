/*
 * Runs as an Android service that tracks cached audio downloads in an AudioCacheMap per cache
 * file. It hands downloading, loading, saving and background updates to separate services and
 * reports their outcomes as local broadcasts. Requests arrive as start intents in onStartCommand
 * or as direct calls on a bound instance. They change the current map, whose status listener
 * stamps lastChangeTime and broadcasts each state change. While downloads run, foregroundCount and
 * pendingDownloads keep the service in the foreground, and the last finished request saves a
 * changed map before leaving it. onCreate must run before any request, since it sets up the
 * broadcast manager and the receivers that turn helper replies into state changes.
 */
package com.obvavik.mansoursalmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
	/**
	 * Registry of cache maps keyed by cache filename, static so it outlives any one service
	 * instance. It is created on the first registerCacheMap as a ConcurrentHashMap, which rejects
	 * null keys and values, hence the guards there. Until then getCacheMap returns null for every
	 * name.
	 */
	private static Map<String, AudioCacheMap> sCacheMaps;

	/**
	 * Turns AudioCacheMap delete results into broadcasts: success becomes DELETED with the URI and
	 * path, failure an ERROR whose message names the path. It must stay declared above cacheMap,
	 * because field initializers run in textual order and cacheMap's initializer passes this
	 * field.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String fromUri, String toPath, boolean result) {
			if (result) {
				sendDeleted(fromUri, toPath);
			} else {
				sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * Starts as an unnamed map so calls made before any selectFile still have somewhere to record
	 * items. The first selectFile calls setCurrentFile with merging on, which folds these entries
	 * into the selected file's map when one is already registered. Its statusListener is attached
	 * in onCreate, since statusListener is declared further down and is still null here.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
	/**
	 * Name of the cache file whose map is current; empty until the first selectFile. It is stamped
	 * on download and cancel requests so the downloader's replies can be matched back to it.
	 */
	private String currentFile = "";
	/**
	 * Wall-clock times of the last map change and of the last confirmed save; hasPendingChanges
	 * compares them, so both at zero means nothing to save.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Set in onCreate; every send method uses it, so none of them may run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Filename to load once the save in flight ends; the saver receiver loads it on SAVED,
	 * CANCELLED or ERROR, and loadFile clears it when it starts that load itself.
	 */
	private String pendingLoadFile = "";
	/**
	 * URIs whose downloads this service is waiting on; created lazily and set back to null when
	 * emptied, so readers check for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Optional in-process listener, called after the broadcast in statusListener when it is set.
	 */
	private CacheStatusListener listener;

	/**
	 * Attached to the current map as its status listener. Each change stamps lastChangeTime, which
	 * is what later makes saveIfChanged start a save, then broadcasts STATUS_CHANGE with the
	 * state's enum name and the URI.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.State state) {
			lastChangeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.example.audioapp.extra.STATUS", state.name());
			statusIntent.putExtra("com.example.audioapp.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(statusIntent);
			if (listener != null) {
				listener.onStatusChanged(fromUri, state);
			}
		}
	};

	/**
	 * Count of outstanding foreground requests; it is clamped at zero wherever it is lowered, so
	 * extra completions cannot drive it negative.
	 */
	private int foregroundCount;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Filename of the save in flight, or empty; startSaver refuses a second save of the same name
	 * while it is set.
	 */
	private String currentSaveFile;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Filename of the load in flight, or empty; loadFile refuses a second load of the same name
	 * while it is set.
	 */
	private String currentLoadFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Capacity passed to every AudioCacheMap created here, so all maps made by this service share
	 * it.
	 */
	static int getCacheCapacity() {
		return 1024;
	}

	/**
	 * Every call raises foregroundCount, and every finished, cancelled or failed download lowers
	 * it, as does stopForegroundNotification. Only the last one stops the foreground state. The
	 * same notification id is reused, so repeated calls replace one notification rather than
	 * adding more.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Lowers foregroundCount for a request that started no download.
	 */
	private void stopForegroundNotification() {
		foregroundCount--;
		// Reaching zero saves any pending change before leaving the foreground, so the last
		// finished request also persists the map; stopForeground(true) also removes the
		// notification.
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * With a live instance it calls saveIfChanged directly. Otherwise it sends SAVE_CACHE with
	 * ONLY_IF_CHANGED and no FILENAME, so onStartCommand falls back to currentFile and skips the
	 * save when nothing changed. If that start creates a fresh instance, currentFile is empty and
	 * startSaver ignores the missing name.
	 */
	static void requestSave(Context c, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			Intent intent = new Intent("com.example.audioapp.AudioCache.action.SAVE_CACHE", null, c.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", true);
			c.startService(intent);
		}
	}

	/**
	 * Null or empty names are ignored; a null map removes the entry instead of storing it, since
	 * the ConcurrentHashMap holds no null values.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (sCacheMaps == null) {
				sCacheMaps = new ConcurrentHashMap<>();
			}
			if (sCacheMaps != null) {
				if (map != null) {
					sCacheMaps.put(filename, map);
				} else {
					sCacheMaps.remove(filename);
				}
			}
		}
	}

	// Remembers that a cache file is gone so it is not merged again.
	private static void markNotFound(Context c, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Starts AudioCacheSaver for filename unless a save of that same name is still in flight. The
	 * map is registered under filename first, so it can be found by that name through getCacheMap
	 * before the saver, which is given only the name, starts. currentSaveFile is cleared again by
	 * AudioCacheSaverReceiver.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (!filename.equals(currentSaveFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(filename, cacheMap);
				intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
				currentSaveFile = filename;
				// ContextCompat uses startForegroundService on Android O and later and
				// startService before that.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Makes filename's map current. A name with no registered map gets a new empty map, registered
	 * at once, with a load started to fill it. A registered map gets this service's listeners
	 * reattached, and when mergeCache is set and it differs from the current map, the current
	 * map's entries are merged into it.
	 */
	private void setCurrentFile(String filename, boolean mergeCache) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			map = new AudioCacheMap(getCacheCapacity(), deleteListener);
			cacheMap = map;
			cacheMap.statusListener = statusListener;
			registerCacheMap(filename, map);
			loadFile(filename);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if (mergeCache && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = filename;
	}

	/**
	 * Null for null or empty names and before anything is registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return (filename != null && filename.length() > 0 && sCacheMaps != null) ? sCacheMaps.get(filename) : null;
	}

	/**
	 * Saves under currentFile; while currentFile is empty, startSaver ignores the request.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSaver(currentFile, cacheMap);
		}
	}

	private void sendAlreadyInCache(String fromUri, String toPath) {
		Intent alreadyIntent = new Intent();
		alreadyIntent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alreadyIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		alreadyIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(alreadyIntent);
	}

	/**
	 * Example: a change at 1000 and a save at 1200 gives false; a later change at 1300 makes it
	 * true until the next SAVED broadcast moves lastSaveTime.
	 */
	private boolean hasPendingChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once on the "audio_cache" channel created in onCreate, then reused. Callers set
	 * content text and progress on this shared builder before each build, so a value set by one
	 * call carries into the next unless it is overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * ArraySet keeps one copy of each URI, so adding it again from the DOWNLOADING broadcast
	 * changes nothing.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	@Override
	public final int getProgress(String fromUri) {
		return cacheMap != null ? cacheMap.getProgress(fromUri) : -1;
	}

	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	public final void setProgressAndState(String fromUri, int progress, CacheItem.State state) {
		if (cacheMap != null) {
			cacheMap.setProgressAndState(fromUri, progress, state);
		}
	}

	public final void setState(String fromUri, CacheItem.State state) {
		if (cacheMap != null) {
			cacheMap.setState(fromUri, state);
		}
	}

	final void sendDownloaded(String fromUri, String toPath) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(downloadedIntent);
	}

	/**
	 * Plain download: no overwrite and no autoplay intent.
	 */
	public final boolean download(String fromUri, boolean autoplay) {
		return downloadWithAutoplay(fromUri, false, autoplay, null);
	}

	/**
	 * A URI already pending returns true without starting anything. The foreground notification is
	 * started before the other checks, with empty text that progress updates later fill in, and is
	 * released again when no download starts.
	 */
	public final boolean downloadWithAutoplay(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// The check comes before startForegroundNotification, so repeated requests for the same
		// URI do not raise foregroundCount again.
		if (isPendingDownload(fromUri)) {
			return true;
		}
		Notification notification = getNotificationBuilder().setContentText("").build();
		startForegroundNotification(notification);
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// A downloaded entry whose file still exists is set READY and reported as
			// ALREADY_IN_CACHE. If the file is gone, control falls through and the URI is
			// downloaded again.
			if (!overwrite && cacheMap.isDownloaded(fromUri)) {
				String path = cacheMap.getLocalPath(fromUri);
				File file = new File(path);
				if (file.exists()) {
					cacheMap.setState(fromUri, CacheItem.State.READY);
					sendAlreadyInCache(fromUri, path);
					stopForegroundNotification();
					return true;
				}
			}
			// Without a connection, or with no map or an empty URI, control reaches the end, gives
			// back the foreground slot and returns false.
			if (ConnectionUtils.isConnected()) {
				cacheMap.setState(fromUri, CacheItem.State.QUEUED);
				File dir = new File(cacheMap.getCacheDirectory());
				dir.mkdirs();
				// The temp path is recorded in the map, while the downloader is given the final
				// local path as TO_PATH.
				String tempPath = cacheMap.createTempPath(fromUri);
				cacheMap.setTempPath(fromUri, tempPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
				intent.putExtra("com.example.audioapp.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
				intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
				// The current cache filename travels with the request and comes back on the
				// downloader's broadcasts, where FileDownloaderReceiver compares it with
				// currentFile.
				intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.example.audioapp.extra.OVERWRITE", overwrite);
				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", list);
				startService(intent);
				// The foreground slot taken above stays held until a DOWNLOADED, CANCELLED or
				// ERROR broadcast for this URI gives it back.
				addPendingDownload(fromUri);
				return true;
			}
		}
		stopForegroundNotification();
		return false;
	}

	@Override
	public final CacheItem.State getState(String fromUri) {
		// Returns NONE when no map is attached.
		return cacheMap != null ? cacheMap.getState(fromUri) : CacheItem.State.NONE;
	}

	public final String getCacheDirectory() {
		// Returns an empty string when no map is attached.
		return cacheMap != null ? cacheMap.getCacheDirectory() : "";
	}

	final void sendDeleted(String fromUri, String toPath) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		deletedIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(deletedIntent);
	}

	public final void setPinned(String fromUri, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(fromUri, pinned);
		}
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when no message text is at hand.
	 */
	final void sendError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.audioapp.extra.FILE", "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Starts AudioCacheLoader for filename unless that same name is already loading; null and
	 * empty names are ignored. currentLoadFile is cleared by AudioCacheLoaderReceiver when the
	 * load ends.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(currentLoadFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
			currentLoadFile = filename;
			startService(intent);
			if (filename.equals(pendingLoadFile)) {
				pendingLoadFile = "";
			}
		}
	}

	final void sendErrorMessage(String filename, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.example.audioapp.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Starts a merge load of another cache file with MERGE_AND_DELETE set, and
	 * AudioCacheLoaderReceiver folds the result into the current map. Names marked not found in
	 * the "AudioCacheService" preferences are skipped, as is the current file. currentLoadFile is
	 * not set here, so merge loads never block loadFile.
	 */
	public final void mergeCache(String filename) {
		if (filename.length() > 0) {
			SharedPreferences prefs;
			boolean notFound = false;
			if (filename.length() > 0) {
				prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
				intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Switches the current cache file; an empty name or the current name does nothing. Example:
	 * with currentFile empty, selecting "a" merges the unnamed map into "a"'s map when one is
	 * registered. With currentFile "a", selecting "b" registers and saves "a"'s map first, then
	 * switches to "b" without merging.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				registerCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			}
			// Also reached when no map is attached, such as after onDestroy.
			setCurrentFile(filename, false);
		}
	}

	/**
	 * False for null URIs and whenever the set has been emptied back to null.
	 */
	final boolean isPendingDownload(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The state is not changed here but when the
	 * downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.State itemState = cacheMap.getState(fromUri);
			if (itemState == CacheItem.State.QUEUED || itemState == CacheItem.State.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, getApplicationContext(),
						FileDownloader.class);
				cancelIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true whenever the map reports the URI downloaded, even when the path is empty or the
	 * file is already gone. The deletion itself runs in FileDeleteTask, and its outcome arrives
	 * later as DELETED or ERROR. A missing file is only unpinned and set READY, with no broadcast.
	 */
	public final boolean deleteFile(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (cacheMap.isDownloaded(fromUri)) {
				final String toPath = cacheMap.getLocalPath(fromUri);
				if (toPath != null && toPath.length() > 0) {
					File file = new File(toPath);
					if (file.exists()) {
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public final void onComplete(boolean successful) {
								if (successful) {
									cacheMap.setPinned(fromUri, false);
									cacheMap.setState(fromUri, CacheItem.State.READY);
									sendDeleted(fromUri, toPath);
								} else {
									sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
								}
							}
						});
						deleteTask.execute(toPath);
					} else {
						cacheMap.setPinned(fromUri, false);
						cacheMap.setState(fromUri, CacheItem.State.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final CacheItem getCacheItem(String fromUri) {
		// Returns CacheItem.empty() when no map is attached.
		return cacheMap != null ? cacheMap.getCacheItem(fromUri) : CacheItem.empty();
	}

	public final boolean isInCache(String fromUri) {
		return cacheMap != null ? cacheMap.isInCache(fromUri) : false;
	}

	public final boolean isDownloaded(String fromUri) {
		return cacheMap != null ? cacheMap.isDownloaded(fromUri) : false;
	}

	public final String getLocalPath(String fromUri) {
		return cacheMap != null ? cacheMap.getLocalPath(fromUri) : "";
	}

	public final String getTempPath(String fromUri) {
		return cacheMap != null ? cacheMap.getTempPath(fromUri) : "";
	}

	final void sendLoaded(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(loadedIntent);
	}

	final void sendCancelled(String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(cancelledIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind creates a new ServiceBinder around this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, because every send method and the receiver registrations below use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The "audio_cache" channel must be created before startForeground uses that id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// cacheMap already holds the field-initialized map here; this only replaces a null or the
		// shared AudioCacheMap.EMPTY instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
		}
		cacheMap.statusListener = statusListener;
		// Each receiver is registered at most once, and only with LocalBroadcastManager, so only
		// broadcasts sent within this process reach it. Registering here, before any request is
		// handled, keeps helper replies from being missed.
		if (downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, receiverFilter);
				currentSaveFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			receiverFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, receiverFilter);
				currentLoadFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			receiverFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			receiverFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, receiverFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering first means broadcasts that arrive during or after destruction no longer
		// touch this instance's state.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			currentSaveFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			currentLoadFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs before cacheMap is nulled, because startSaver needs the map; startSaver also
		// registers the map in the static registry, which outlives this instance.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// From here the accessors return their defaults (-1, NONE, empty string) and the mutators
		// do nothing.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM need no work here
		if (!action.equals("com.example.audioapp.AudioCache.action.START")) {
			if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// A missing or empty FILENAME falls back to currentFile. If both are empty,
				// saveCache passes the empty or null name on, and startSaver ignores it.
				if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
				boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED, as sent by requestSave, the save is skipped unless
				// hasPendingChanges; without it the save always starts.
				if (!onlyIfChanged || hasPendingChanges()) {
					saveCache(filename);
				}
			} else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
				// loadFile ignores a name that is already loading.
				loadFile(filename);
			} else if (!action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
					String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
					boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
					boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
					// May be null, and downloadWithAutoplay then puts no autoplay intent on the
					// request.
					PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
					downloadWithAutoplay(fromUri, overwrite, autoplay, autoPlayIntent);
				} else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
					deleteFile(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"));
				}
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless new start requests are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	/**
	 * Applies FileDownloader broadcasts to the current map. An event counts when its cache
	 * filename equals currentFile or when its URI is in the current map, so a download started
	 * under an earlier file still updates an entry the current map holds.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			// A null filename never counts as current.
			boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isInCache(fromUri))) {
					String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
					addPendingDownload(fromUri);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isInCache(fromUri))) {
					String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					// A finished download is pinned and marked DOWNLOADED; deleteFile later undoes
					// the pin.
					cacheMap.setPinned(fromUri, true);
					cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A PendingIntent cancelled by its creator throws
								// CanceledException, which is ignored here.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Computed before the URI is removed from pendingDownloads, because
					// isPendingDownload would return false afterwards.
					boolean isForeground = isCurrentFile || isPendingDownload(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					sendDownloaded(fromUri, toPath);
					// Gives back the slot taken by downloadWithAutoplay; at zero it saves any
					// pending change and leaves the foreground.
					if (isForeground) {
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A download for another cache file is recorded by the updater service
				if (!isCurrentFile) {
					String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty()
							&& toPath != null && !toPath.isEmpty()) {
						// Copies every extra from the downloader broadcast, so AUTOPLAY and
						// AUTOPLAY_INTENT travel along. It then adds the cache filename, KEY set
						// to the URI and PATH set to the downloaded file. This runs for any
						// DOWNLOADED event not tagged with currentFile, including ones also
						// applied to the current map above.
						Intent updaterIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updaterIntent.putExtra("com.example.audioapp.extra.KEY", fromUri);
						updaterIntent.putExtra("com.example.audioapp.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
				return;
			}
			// Progress only updates the notification, not the map.
			if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isInCache(fromUri))) {
					long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					// Example: TO_PATH "/music/cache/track.mp3" shows "track.mp3". A path with
					// only backslashes is split at the last one, and a path with neither separator
					// is shown whole.
					String fileName = "";
					if (toPath != null) {
						int lastSlash = toPath.lastIndexOf('/');
						if (lastSlash < 0) {
							lastSlash = toPath.lastIndexOf('\\');
						}
						if (lastSlash >= 0) {
							fileName = toPath.substring(lastSlash + 1);
						} else {
							fileName = toPath;
						}
					}
					// Uses the same notification id as startForeground, so this replaces the
					// foreground notification's text and bar. The long byte counts are narrowed to
					// int for setProgress, so values above Integer.MAX_VALUE do not keep their
					// value.
					Notification notification = getNotificationBuilder().setContentText(fileName)
							.setProgress((int) totalBytes, (int) progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isInCache(fromUri))) {
					cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
					// Only events for the current file or a pending URI give back a foreground
					// slot.
					if (isCurrentFile || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isInCache(fromUri))) {
					cacheMap.setState(fromUri, CacheItem.State.ERROR);
					String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
					// A message from the downloader is forwarded together with the URI; otherwise
					// the generic sendError broadcast goes out.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
						localBroadcastManager.sendBroadcast(errorIntent);

					} else {
						sendError();
					}
					// Same release as for CANCELLED: the URI leaves the pending set and its
					// foreground slot is given back.
					if (isCurrentFile || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Finishes the save started by startSaver. A broadcast whose filename differs from
	 * currentSaveFile is ignored, so a stale or unrelated save cannot clear the in-flight marker.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename == null || !filename.equals(currentSaveFile)) {
					return;
				}
				// Only a confirmed SAVED moves lastSaveTime. Cancelled or failed saves leave the
				// changes pending, so the next saveIfChanged tries again.
				lastSaveTime = System.currentTimeMillis();
				sendSaved(filename);
				// Clearing the marker lets the next startSaver for this name go ahead. Each
				// outcome then starts any load that was waiting for the save.
				currentSaveFile = "";
				if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
					loadFile(pendingLoadFile);
					pendingLoadFile = "";
				}
			} else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename == null || !filename.equals(currentSaveFile)) {
					return;
				}
				sendCancelled(filename);
				currentSaveFile = "";
				if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
					loadFile(pendingLoadFile);
					pendingLoadFile = "";
				}
			} else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename == null || !filename.equals(currentSaveFile)) {
					return;
				}
				sendError();
				currentSaveFile = "";
				if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
					loadFile(pendingLoadFile);
					pendingLoadFile = "";
				}
			}
		}

		final void sendSaved(String filename) {
			Intent savedIntent = new Intent();
			savedIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(savedIntent);
		}
	}

	/**
	 * Handles AudioCacheLoader results. Merge loads from mergeCache fold another file's entries
	 * into the current map and delete that file. Normal loads from loadFile apply only while their
	 * file is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Merge the loaded cache into the current one, then delete its file
						boolean merged = false;
						// The loaded map is looked up by filename in the static registry; if none
						// is registered under that name, nothing is merged and no LOADED broadcast
						// is sent.
						if (!filename.equals(currentFile)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								if (map != cacheMap && cacheMap != null) {
									// mergeFrom is called on the loaded map with the current map
									// as its argument, and the loaded map then becomes current. It
									// is registered under currentFile; while currentFile is empty,
									// registerCacheMap ignores it.
									map.mergeFrom(cacheMap);
								}
								cacheMap = map;
								registerCacheMap(currentFile, cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the delete result is ignored.
								File oldFile = getFileStreamPath(filename);
								final String oldPath = oldFile.getAbsolutePath();
								if (oldFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onComplete(boolean successful) {
										}
									});
									deleteTask.execute(oldPath);
								}
								// Marking the name not found keeps mergeCache from loading this
								// file again, and removing it from the registry drops the map's
								// old name.
								markNotFound(AudioCacheService.this, filename);
								if (sCacheMaps != null) {
									sCacheMaps.remove(filename);
								}
								merged = true;
							}
						}
						if (merged) {
							// A merge counts as a change, so the next saveIfChanged writes the
							// combined map.
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
						}
					} else {
						// A load for a file the user has since switched away from is ignored.
						if (filename.equals(currentFile)) {
							// setCurrentFile takes whatever map is now registered under filename
							// and merges the previous current map into it when they differ.
							// currentLoadFile is cleared only afterwards, so for a load started by
							// loadFile with no map registered, the loadFile call inside
							// setCurrentFile sees the same name and starts no second load.
							setCurrentFile(filename, true);
							if (filename.equals(pendingLoadFile)) {
								pendingLoadFile = "";
							}
							// Marks the map changed, so the loaded state is saved later.
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
							currentLoadFile = "";
						}
					}
				}
				return;
			}
			if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// Only the load in flight is reported as cancelled.
				if (filename != null && filename.equals(currentLoadFile)) {
					sendCancelled(filename);
					currentLoadFile = "";
				}
				return;
			}
			if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				// A missing file in a merge load is remembered, so mergeCache skips it from now
				// on. A missing file in a normal load gets the generic error, but only when it is
				// the load in flight.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(currentLoadFile)) {
						sendError();
						currentLoadFile = "";
					}
				}
				return;
			}
			if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without a broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(currentLoadFile)) {
					sendError();
					currentLoadFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded, keyed
	 * in KEY by the source URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}

				String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				// A still-pending URI gives back its foreground slot, as a DOWNLOADED event for
				// the current file does. Either way a DOWNLOADED broadcast goes out with KEY and
				// PATH.
				boolean isForeground = isPendingDownload(key);
				if (isForeground) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					sendDownloaded(key, path);
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					sendDownloaded(key, path);
				}
				return;
			}
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				// Cancelled or failed updates send no broadcast; they only give back the
				// foreground slot of a pending URI.
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
