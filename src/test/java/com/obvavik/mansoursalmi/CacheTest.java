/*
 * Drives AudioCacheService and AudioCacheMap under Robolectric against the stub server that Host
 * starts. The screen test picks context-menu entries and waits for broadcasts and screen text, the
 * service tests call the service directly, and the map tests use AudioCacheMap with no service at
 * all. Each test gets a new Host, which resets the broadcast manager and the registered cache
 * maps, and tearDown stops the stub server, so tests share no state. Every wait polls through
 * settleUntil with a ten-second limit.
 */
package com.obvavik.mansoursalmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The download cache: the Podcast screen's download, download-and-play and delete
 * through AudioCacheService and FileDownloader, cancelling, the cache file saved and loaded across
 * a restart of the service, download errors, and the cache map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String EPISODE1 = Host.BASE + "/audio/episode1.mp3";
	private static final String EPISODE2 = Host.BASE + "/audio/episode2.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every SAVED, LOADED and ERROR broadcast since setUp, in arrival order; it is filled on the
	 * main looper while Host settles.
	 */
	private List<Intent> received;
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
		received = host.record("com.example.audioapp.AudioCache.broadcast.SAVED",
				"com.example.audioapp.AudioCache.broadcast.LOADED", "com.example.audioapp.AudioCache.broadcast.ERROR");
	}

	@After
	public void tearDown() {
		// Stops the stub server that each new Host starts, so the next test can start it again on
		// the same port.
		Host.stub("stop");
	}

	private Intent last(String name) {
		// Walks backwards so the latest broadcast of that action wins.
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getAction().equals("com.example.audioapp.AudioCache.broadcast." + name)) {
				return received.get(i);
			}
		}
		return null;
	}

	/** Picks an entry of a row's context menu, as the user would. */
	private static void choose(Podcast_1594883695_c0797fb4d8 podcast, int position, int title) {
		// The menu is filled by the screen's own populateContextMenu for that row, so the test
		// sees the entries the screen itself offers.
		ContextMenuBuilder menu = new ContextMenuBuilder(podcast);
		podcast.populateContextMenu(menu, position);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Entries are matched by their shown title; the test fails if the row offers no entry
			// with that title.
			if (item.getTitle().toString().equals(podcast.getString(title))) {
				podcast.onContextItemSelected(item);
				return;
			}
		}
		fail("no \"" + podcast.getString(title) + "\" for row " + position);
	}

	@Test
	public void podcastScreenDownloadsPlaysAndDeletesEpisodes() {
		// on Wi-Fi, where the screens keep downloaded files pinned
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final Podcast_1594883695_c0797fb4d8 podcast = (Podcast_1594883695_c0797fb4d8) host.launch(Podcast_1594883695_c0797fb4d8.class);
		final AudioCacheService cache = host.service(AudioCacheService.class);
		// The steps below assume row 0 holds EPISODE1 and row 1 holds EPISODE2.
		assertTrue(host.settleUntil(() -> Host.screenText(podcast).contains("Episode 1"), 10000));

		choose(podcast, 0, R.string.audio_context_menu_download);
		assertTrue(host.settleUntil(() -> Host.screenText(podcast).contains(app.getString(R.string.status_downloaded)), 10000));
		String path = cache.getLocalPath(EPISODE1);
		assertTrue(path.startsWith(app.getCacheDir().getPath()));
		// The length is compared with the stub's file on disk, so the whole body must have been
		// copied.
		assertEquals(new File("stubs/files/episode1.mp3").length(), new File(path).length());
		assertFalse(new File(cache.getTempPath(EPISODE1)).exists());
		// the service saves the cache once the download is done; loading it again makes the screen
		// sync its rows, and on Wi-Fi the downloaded file stays pinned and shown
		assertTrue(host.settleUntil(() -> last("SAVED") != null, 10000));
		app.startService(new Intent("com.example.audioapp.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
		assertTrue(host.settleUntil(() -> last("LOADED") != null, 10000));
		// One more settle lets the screen handle LOADED and redraw before its text is read.
		host.settle();
		assertTrue(cache.getCacheItem(EPISODE1).pinned);
		assertTrue(Host.screenText(podcast).contains(app.getString(R.string.status_downloaded)));

		final AudioService player = host.service(AudioService.class);
		choose(podcast, 1, R.string.audio_context_menu_download_and_play);
		// The wait needs both the download and playback, since either may be reached first.
		assertTrue(host.settleUntil(() -> cache.isDownloaded(EPISODE2) && player.isPlaying(), 10000));
		assertEquals(EPISODE2, player.getCurrentItem().uri);

		choose(podcast, 0, R.string.audio_context_menu_delete);
		// Deleting is asynchronous, so the wait covers both the file's removal and the toast that
		// confirms it.
		assertTrue(host.settleUntil(() -> !new File(path).exists()
				&& app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(cache.isDownloaded(EPISODE1));
		// Deleting one episode must leave the other one downloaded.
		assertTrue(cache.isDownloaded(EPISODE2));
	}

	@Test
	public void cancelStopsARunningDownload() {
		final AudioCacheService cache = host.service(AudioCacheService.class);
		final String stream = Host.BASE + "/stream";
		assertTrue(cache.download(stream, false));
		// Cancelling only after DOWNLOADING is seen makes the test cover a transfer in progress
		// rather than a queued one.
		assertTrue(host.settleUntil(() -> cache.getState(stream) == CacheItem.State.DOWNLOADING, 10000));
		cache.cancelDownload(stream);
		assertTrue(host.settleUntil(() -> cache.getState(stream) == CacheItem.State.CANCELLED, 10000));
		assertFalse(new File(cache.getTempPath(stream)).exists());
		assertFalse(cache.isDownloaded(stream));
	}

	@Test
	public void cacheFileSurvivesARestartOfTheService() {
		final AudioCacheService cache = host.service(AudioCacheService.class);
		// The cache file is named before the download, so that SAVED carries this name in its
		// FILENAME extra.
		cache.selectFile("audio_cache.dat");
		host.settle();
		assertTrue(cache.download(EPISODE1, false));
		// the service saves its cache once its last download is done
		assertTrue(host.settleUntil(() -> last("SAVED") != null, 10000));
		assertEquals("audio_cache.dat", last("SAVED").getStringExtra("com.example.audioapp.extra.FILENAME"));

		// the process ends: the service and the maps it registered go
		cache.onDestroy();
		// Clearing the registered map forces the new instance to read the file instead of reusing
		// the map kept in memory.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		final AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		// Before selectFile the new service knows nothing of the episode, so DOWNLOADED below can
		// only come from the file.
		assertEquals(CacheItem.State.NONE, restarted.getState(EPISODE1));
		restarted.selectFile("audio_cache.dat");
		assertTrue(host.settleUntil(() -> last("LOADED") != null, 10000));
		assertEquals(CacheItem.State.DOWNLOADED, restarted.getState(EPISODE1));
		// The pinned flag also survives the round trip through the file.
		assertTrue(restarted.getCacheItem(EPISODE1).pinned);
		assertTrue(restarted.isDownloaded(EPISODE1));
	}

	@Test
	public void requestsThatStartNoDownloadLetTheNotificationGoAndOfflineDeleteWorks() {
		final AudioCacheService cache = host.service(AudioCacheService.class);
		assertTrue(cache.download(EPISODE1, false));
		// isForegroundStopped shows that the service gave up its foreground notification once the
		// download finished.
		assertTrue(host.settleUntil(() -> cache.isDownloaded(EPISODE1) && shadowOf(cache).isForegroundStopped(), 10000));
		// a file already in the cache, then any file while offline
		assertTrue(cache.download(EPISODE1, false));
		// The repeated request returned true without starting a download, and the foreground must
		// stay stopped.
		assertTrue(shadowOf(cache).isForegroundStopped());
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection at all.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(cache.download(EPISODE2, false));
		assertTrue(shadowOf(cache).isForegroundStopped());

		final String path = cache.getLocalPath(EPISODE1);
		// Deletion still works with no network, since it only touches the local file.
		assertTrue(cache.deleteFile(EPISODE1));
		assertTrue(host.settleUntil(() -> !new File(path).exists(), 10000));
		assertFalse(cache.isDownloaded(EPISODE1));
	}

	@Test
	public void unreachableHostAndHtmlAnswerEndInAnErrorMessage() {
		final AudioCacheService cache = host.service(AudioCacheService.class);
		for (final String uri : Arrays.asList("http://localhost:1/episode.mp3", Host.BASE + "/page.html")) {
			// Cleared for each URI, so last("ERROR") can only find this URI's error.
			received.clear();
			assertTrue(cache.download(uri, false));
			assertTrue(host.settleUntil(() -> last("ERROR") != null, 10000));
			assertEquals(CacheItem.State.ERROR, cache.getState(uri));
			String message = last("ERROR").getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
			// Port 1 on localhost is expected to refuse the connection, giving a message that
			// contains Connect; the page's error must name text/html.
			assertTrue(message, message.contains(uri.endsWith(".html") ? "text/html" : "Connect"));
			assertFalse(cache.isDownloaded(uri));
			assertFalse(new File(cache.getTempPath(uri)).exists());
		}
	}

	@Test
	public void mapEvictsTheLeastRecentlyUsedUnpinnedItem() throws Exception {
		final List<String> deleted = new ArrayList<>();
		final List<String> changes = new ArrayList<>();
		// The delete listener records each evicted URI with its result, and the status listener
		// each state change it reports.
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, result) -> deleted.add(fromUri + " " + result));
		map.statusListener = (fromUri, state) -> changes.add(fromUri + " " + state);
		// The directory and the files must really exist, so eviction has files to delete.
		new File(map.getCacheDirectory()).mkdirs();
		map.setState("http://h/a.mp3", CacheItem.State.DOWNLOADED);
		assertTrue(new File(map.getLocalPath("http://h/a.mp3")).createNewFile());
		map.setState("http://h/b.mp3", CacheItem.State.DOWNLOADED);
		File b = new File(map.getLocalPath("http://h/b.mp3"));
		assertTrue(b.createNewFile());
		map.setPinned("http://h/a.mp3", true);
		// b is used after a, but a is pinned
		map.getState("http://h/b.mp3");
		// Adding c makes a third item; with a pinned, b is the least recently used unpinned item
		// and is evicted despite its recent read.
		map.setState("http://h/c.mp3", CacheItem.State.QUEUED);
		// Setting the same state again must neither evict more nor report a second change, as the
		// lists below show.
		map.setState("http://h/c.mp3", CacheItem.State.QUEUED);

		assertEquals(Arrays.asList("http://h/b.mp3 true"), deleted);
		assertFalse(b.exists());
		assertFalse(map.isInCache("http://h/b.mp3"));
		assertTrue(map.isDownloaded("http://h/a.mp3"));
		assertTrue(map.isInCache("http://h/c.mp3"));
		// Only new states appear: pinning, the read, evicting b and repeating c's state add no
		// entry.
		assertEquals(Arrays.asList("http://h/a.mp3 DOWNLOADED", "http://h/b.mp3 DOWNLOADED", "http://h/c.mp3 QUEUED"), changes);
	}

	@Test
	public void mergeKeepsTheLoadedItemsAndTakesTheRecordedOnes() {
		AudioCacheMap loaded = new AudioCacheMap(10, null);
		loaded.setProgressAndState("http://h/x.mp3", 5000, CacheItem.State.DOWNLOADED);
		loaded.setState("http://h/y.mp3", CacheItem.State.DOWNLOADED);
		AudioCacheMap recorded = new AudioCacheMap(10, null);
		recorded.setState("http://h/y.mp3", CacheItem.State.QUEUED);
		recorded.setState("http://h/z.mp3", CacheItem.State.QUEUED);
		// The recorded map overrides y's DOWNLOADED with QUEUED and adds z, while x, absent from
		// it, keeps both its state and its progress.
		loaded.mergeFrom(recorded);

		assertEquals(CacheItem.State.DOWNLOADED, loaded.getState("http://h/x.mp3"));
		assertEquals(5000, loaded.getProgress("http://h/x.mp3"));
		assertEquals(CacheItem.State.QUEUED, loaded.getState("http://h/y.mp3"));
		assertEquals(CacheItem.State.QUEUED, loaded.getState("http://h/z.mp3"));
	}
}
