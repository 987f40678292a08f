/*
 * Exercises AudioCacheService end to end. Each test runs a local HttpServer that serves a fixed
 * 40000-byte pattern, and collects the service's local broadcasts into a list. It drives the
 * service through direct calls or through startService intents whose names carry the package
 * prefix. Host.run and Host.runUntil move the work forward between steps, so most assertions come
 * after waiting on a status or a broadcast.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.dj_remix_dangdut.offline.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** The download cache, against an HTTP server on 127.0.0.1 that each test starts. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String P = "com.dorvarel.dj_remix_dangdut.offline.";
	private static final String SCREEN = "Audioplayer_1590155280_11b42aaec4";
	private static final byte[] TRACK = new byte[40000];
	static {
		// Byte i holds i mod 256 as a signed byte, so a file with a shifted, truncated or repeated
		// block fails the byte comparison.
		for (int i = 0; i < TRACK.length; i++) {
			TRACK[i] = (byte) i;
		}
	}
	/**
	 * Filled in arrival order by the receiver registered in setUp, and searched by got.
	 */
	private final List<Intent> received = new ArrayList<>();
	/** /slow.mp3 sends its first kilobyte, then waits for this. */
	private final CountDownLatch gate = new CountDownLatch(1);
	private HttpServer server;
	private Application app;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a /slow.mp3 handler block on the gate while other requests are still
		// served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/gone.mp3")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Every other path declares the full length, then writes and flushes the first 1000
			// bytes before the rest, so the client sees data before the transfer ends. /page.mp3
			// differs only in its HTML content type.
			exchange.sendResponseHeaders(200, TRACK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(TRACK, 0, 1000);
				out.flush();
				if (path.equals("/slow.mp3")) {
					gate.await(10, TimeUnit.SECONDS);
				}
				out.write(TRACK, 1000, TRACK.length - 1000);
			}
			catch (Exception e) {
				// the client went away
			}
		});
		server.start();

		// The cache registry is static: start clean.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("other_cache.dat", null);
		app = RuntimeEnvironment.getApplication();
		Host.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The service comes from Host and is made current on audio_cache.dat before any test runs;
		// Host.run lets that selection finish.
		cache = Host.service(AudioCacheService.class);
		cache.setCurrentFile("audio_cache.dat");
		Host.run();
	}

	@After
	public void tearDown() {
		// Opening the gate first lets a handler still held on /slow.mp3 finish, rather than wait
		// out its 10 seconds while the server stops.
		gate.countDown();
		server.stop(0);
	}

	// 1
	@Test
	public void downloadLandsInCacheDirectoryAndIsSaved() throws Exception {
		String uri = url("/track.mp3");
		assertTrue(cache.download(uri));
		assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
		Host.runUntil(() -> got("SAVED", null));
		CacheItem item = cache.getItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		File file = new File(cache.getItemPath(uri));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertTrue(got("DOWNLOADED", uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Reading the file back through AudioCacheLoader shows the download was written to disk,
		// not only held in memory.
		assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isDownloaded(uri));

		// A second request through an intent for a file already cached broadcasts ALREADY_IN_CACHE
		// and leaves the item READY rather than DOWNLOADED.
		send("DOWNLOAD", uri);
		Host.run();
		assertTrue(got("ALREADY_IN_CACHE", uri));
		assertEquals(CacheStatus.READY, cache.getItem(uri).status);
		// nothing to download: no notification is left behind
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	// 2
	@Test
	public void refusedFailedOrCancelledDownloadsLeaveNoFile() throws Exception {
		String page = url("/page.mp3"), gone = url("/gone.mp3"), slow = url("/slow.mp3");
		cache.download(page);
		cache.download(gone);
		// The HTML content type and the 404 both end as ERROR, and no file is kept for either.
		Host.runUntil(() -> cache.getItem(page).status == CacheStatus.ERROR && cache.getItem(gone).status == CacheStatus.ERROR);
		String errors = "";
		// Each broadcast's error message is joined with a bar. A broadcast without one adds the
		// text null, and the joined string serves as the failure message.
		for (Intent intent : received) {
			errors += intent.getStringExtra(P + "extra.ERROR_MESSAGE") + "|";
		}
		assertTrue(errors, errors.contains("text/html") && errors.contains("404"));

		cache.download(slow);
		// DOWNLOADING is reached while the server holds back the rest of /slow.mp3, so the cancel
		// lands mid-transfer; the gate opens only after the cancel has been handled.
		Host.runUntil(() -> cache.getItem(slow).status == CacheStatus.DOWNLOADING);
		cache.cancelDownload(slow);
		Host.run();
		gate.countDown();
		Host.runUntil(() -> cache.getItem(slow).status == CacheStatus.CANCELLED);
		assertFalse(cache.isDownloaded(slow));
		for (String uri : new String[] {page, gone, slow}) {
			assertFalse(new File(cache.getItemPath(uri)).exists());
		}

		// With no active network, a new download is refused and download returns false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.download(url("/track.mp3")));
	}

	// 3
	@Test
	public void deleteRemovesFileAndResetsFlags() throws Exception {
		String a = download("/a.mp3"), b = download("/b.mp3");
		File fileA = new File(cache.getItemPath(a));
		// deleting a cached file needs no network
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send("DELETE", a);
		Host.runUntil(() -> got("DELETED", a));
		assertFalse(fileA.exists());
		assertFalse(cache.isDownloaded(a));
		assertEquals(CacheStatus.READY, cache.getItem(a).status);

		// When the file is already gone, deleteCacheItem still returns true and clears the flag,
		// but no DELETED broadcast is sent.
		assertTrue(new File(cache.getItemPath(b)).delete());
		assertTrue(cache.deleteCacheItem(b));
		assertFalse(cache.isDownloaded(b));
		Host.run();
		assertFalse(got("DELETED", b));
	}

	// 4
	@Test
	public void savedCacheSurvivesRestartAndSavesOnlyIfChanged() throws Exception {
		String uri = download("/track.mp3");
		Host.runUntil(() -> got("SAVED", null));
		received.clear();
		Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.ONLY_IF_CHANGED", true);
		app.startService(save);
		Host.run();
		// Nothing has changed since the last save, so an ONLY_IF_CHANGED request saves nothing.
		assertFalse(got("SAVED", null));
		Thread.sleep(5);
		// Progress 1234 and PAUSED are the changed state; both must be saved and must come back
		// after the reload.
		cache.setItemProgressStatus(uri, 1234, CacheStatus.PAUSED);
		app.startService(save);
		Host.runUntil(() -> got("SAVED", null));

		// Destroying, emptying the registry and recreating leave the service with no items, so the
		// values checked afterwards can only come from LOAD_CACHE reading the file.
		cache.onDestroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		cache.onCreate();
		assertFalse(cache.hasItem(uri));
		app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
		Host.runUntil(() -> got("LOADED", null));
		CacheItem item = cache.getItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheStatus.PAUSED, item.status);
		assertEquals(1234, item.progress);

		// A new service keeps what it holds when it first selects a file that is not loaded yet
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setItemFlag(uri, true);
		fresh.setCurrentFile("other_cache.dat");
		Host.run();
		assertTrue(fresh.isDownloaded(uri));
	}

	// 5
	@Test
	public void screenCacheFileIsMergedOnceAndDeleted() throws Exception {
		String name = SCREEN + "_cache.dat";
		String uri = url("/old.mp3");
		// The old file sits directly in the cache directory under its own name, and the screen's
		// cache map points at it.
		File old = new File(cache.getCacheDirectory(), "old.mp3");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), TRACK);
		AudioCacheMap screenCache = new AudioCacheMap(10, null);
		screenCache.setDownloaded(uri, true);
		screenCache.setFilePath(uri, old.getPath());
		AudioCacheSaver.write(app, name, screenCache);

		cache.mergeAndDeleteCache(name);
		// Merging must both mark the uri downloaded in the current cache and delete the screen's
		// cache file.
		Host.runUntil(() -> cache.isDownloaded(uri) && !app.getFileStreamPath(name).exists());
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.ONLY_IF_CHANGED", true));
		Host.runUntil(() -> got("SAVED", null));
		assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isDownloaded(uri));

		// A missing file merges without error. After that, repeated merges of a missing file or an
		// already merged file must leave no started service behind.
		cache.mergeAndDeleteCache("missing_cache.dat");
		Host.run();
		cache.mergeAndDeleteCache("missing_cache.dat");
		cache.mergeAndDeleteCache(name);
		assertNull(shadowOf(app).getNextStartedService());
	}

	// 6
	@Test
	public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
		String uri = url("/slow.mp3");
		// The download starts while other_cache.dat is current, and audio_cache.dat is made
		// current again before the gate lets it finish.
		cache.setCurrentFile("other_cache.dat");
		Host.run();
		cache.download(uri);
		Host.runUntil(() -> cache.getItem(uri).status == CacheStatus.DOWNLOADING);
		cache.setCurrentFile("audio_cache.dat");
		gate.countDown();
		Host.runUntil(() -> got("DOWNLOADED", uri));
		// The finished item belongs to the file that was current when it began: audio_cache.dat
		// has no entry for it, and other_cache.dat records it as downloaded.
		assertFalse(cache.hasItem(uri));
		assertTrue(AudioCacheLoader.read(app, "other_cache.dat").isDownloaded(uri));
	}

	// 7
	@Test
	public void screenRowsReachTheCacheAndThePlayer() throws Exception {
		// Every data source reports a 60000 ms duration with no preparation delay, so the player
		// has something to play.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioService player = Host.service(AudioService.class);
		String track = download("/track.mp3"), slow = url("/slow.mp3");
		// The saved playlist, stored under the screen's name, holds one downloaded track and one
		// that is not, both typed FILE.
		Playlist saved = new Playlist.PlaylistExpander(SCREEN + "/playlist_0", "List").addTracks(new String[] {track, slow},
				new String[] {"Track", "Slow"}, new String[] {"", ""}, new String[] {"FILE", "FILE"}).build();
		new Playlist.PlaylistFile(saved).save(app, SCREEN + "_playlist.json");
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is given the internet capability, so work that checks for it can go
		// ahead.
		NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
		shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
		// Left from an earlier run: flagged downloaded without a file, and playing
		cache.setItemFlag(slow, true);
		cache.setItemStatus(slow, CacheStatus.PLAYING);

		ActivityController<Audioplayer_1590155280_11b42aaec4> controller = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class).setup();
		Audioplayer_1590155280_11b42aaec4 screen = controller.get();
		Host.runUntil(() -> ReflectionHelpers.getField(screen, "playlist") != null);
		// Bound again, now with the list loaded: CacheSyncTask runs
		controller.pause().stop().start().resume();
		// The stale slow entry is stopped and unflagged, while the real download keeps its flag.
		Host.runUntil(() -> cache.getItem(slow).status == CacheStatus.STOPPED);
		assertFalse(cache.isDownloaded(slow));
		assertTrue(cache.isDownloaded(track));

		File file = new File(cache.getItemPath(track));
		// On row 0, group 19 must delete the track's file and clear its flag.
		row(screen, 19, 0);
		Host.runUntil(() -> !file.exists() && !cache.isDownloaded(track));

		// Group 11 must start the player on the downloaded track without streaming it.
		row(screen, 11, 0);
		Host.runUntil(player::isPlaying);
		assertTrue(cache.isDownloaded(track));
		assertFalse(player.isStreaming());
		// Groups 16, 18, 17 and 14 must in turn pause, reset the saved progress from 5000 to 0,
		// stop, and play again.
		row(screen, 16, 0);
		assertTrue(player.isPaused());
		cache.setItemProgress(track, 5000);
		row(screen, 18, 0);
		assertEquals(0, cache.getItem(track).progress);
		row(screen, 17, 0);
		assertTrue(player.isStopped());
		row(screen, 14, 0);
		Host.runUntil(player::isPlaying);

		// On row 1, group 12 starts downloading /slow.mp3, and group 13 cancels it while the
		// server still holds back the rest.
		row(screen, 12, 1);
		Host.runUntil(() -> cache.getItem(slow).status == CacheStatus.DOWNLOADING);
		row(screen, 13, 1);
		gate.countDown();
		Host.runUntil(() -> cache.getItem(slow).status == CacheStatus.CANCELLED);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Fails at once if the service refuses, then waits until the uri is flagged as downloaded.
	 */
	private String download(String path) {
		String uri = url(path);
		assertTrue(cache.download(uri));
		Host.runUntil(() -> cache.isDownloaded(uri));
		return uri;
	}

	private static void row(Audioplayer_1590155280_11b42aaec4 screen, int group, int position) {
		// The row position becomes the item id, and the group id picks the context action handed
		// to the screen.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		Host.run();
	}

	private void send(String action, String uri) {
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri));
	}

	/**
	 * True once any received broadcast has this action and, unless uri is null, the same FROM_URI
	 * extra.
	 */
	private boolean got(String action, String uri) {
		for (Intent intent : received) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
					&& (uri == null || uri.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
				return true;
			}
		}
		return false;
	}
}
