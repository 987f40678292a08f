/*
 * Checks the Track info dialog of the first list, using a playlist saved before the activity
 * starts. The playlist has three rows: a bundled file, a file that cannot be opened, and a live
 * stream pointing at a local HttpServer. serve answers /7.html through two suppliers, so a test
 * can swap the page or the gate latch between requests. Tags for bundled assets come from the
 * MediaMetadataRetriever shadow through tag. The static helpers long-press a row, pick Track info,
 * wait for the support-library details dialog and read its sections.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The first list's Track info, on a saved list whose radio stream is a 127.0.0.1 server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * In the stream test, 12 becomes Listeners, 9 the unique count, 40 Peak, 100 Max and 128 the
	 * kbps bitrate, while Band - Song joins the title.
	 */
	static final String STATUS = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";
	private static final String FOLDER = "Audioplayer_1590155280_11b42aaec4/playlist_0";
	private HttpServer server;
	/** The 7.html body; null answers 404. */
	private volatile String page = STATUS;
	/**
	 * A count of 0 means replies go out at once. A test holds replies by swapping in a latch of
	 * count 1.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private ActivityController<Audioplayer_1590155280_11b42aaec4> controller;

	@Before
	public void setUp() throws Exception {
		// Suppliers rather than values, so changes to page or gate made later in a test reach the
		// next request.
		server = serve(() -> page, () -> gate);
		Host.start();
		// The arrays run in parallel, so index i across all four describes one item. The stream
		// URL uses the server's randomly chosen port.
		Playlist saved = new Playlist.PlaylistExpander(FOLDER, "DJ Remix Dangdut").addTracks(
				new String[] {"dangdut_1.mp3", "missing.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
				new String[] {"Dangdut Tone 1", "Missing Tone", "Dangdut Radio"},
				new String[] {"A short test tone (A4)", "Not bundled", "Live radio stream"},
				new String[] {"FILE", "FILE", "LIVE_STREAM"}).build();
		new Playlist.PlaylistFile(saved).save(RuntimeEnvironment.getApplication(), "Audioplayer_1590155280_11b42aaec4_playlist.json");
		controller = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class).setup();
		Host.runUntil(() -> controller.get().recyclerView.getAdapter().getItemCount() == 3);
	}

	@After
	public void tearDown() {
		// Opens the gate first, so a handler thread still waiting can finish before the server
		// stops.
		gate.countDown();
		server.stop(0);
	}

	/** A 127.0.0.1 server whose /7.html answers the page, once the gate is open. */
	static HttpServer serve(java.util.function.Supplier<String> page, java.util.function.Supplier<CountDownLatch> gate) throws Exception {
		// Port 0 lets the system pick a free port; setUp reads it back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool of threads, so one held request does not block another.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/7.html", exchange -> {
			try {
				// The await result is ignored: after 10 seconds the page is sent even if the gate
				// is still shut.
				gate.get().await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				// An interrupted wait sends no response.
				return;
			}
			byte[] body = page.get() != null ? page.get().getBytes("UTF-8") : null;
			// HttpServer reads a length of -1 as no body, so a null page becomes an empty 404.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** Gives the asset these tags in the MediaMetadataRetriever shadow. */
	static void tag(String path, int[] keys, String... values) throws Exception {
		// Keys every file descriptor by its offset, so the source built here matches the one the
		// app opens for the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
			DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			for (int i = 0; i < keys.length; i++) {
				ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
			}
		}
	}

	/** Long-presses the row and picks Track info, the first entry of its menu. */
	static void chooseTrackInfo(RecyclerView recycler, int row) {
		recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Track info is entry 0. The three rows all fit on screen, so no scrolling is needed
		// before the lookup.
		shadowOf(menu).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The details dialog, once it shows. */
	static Dialog details() {
		// Waits for a support-library dialog, because the row menu is a framework AlertDialog and
		// would otherwise match.
		Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** The section's text, or null when it is hidden. */
	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private Dialog trackInfo(int row) {
		// Robolectric prepares a managed dialog only when it creates it, Android on every show
		controller.get().removeDialog(2);
		chooseTrackInfo(controller.get().recyclerView, row);
		return details();
	}

	@Test
	public void bundledTrackShowsItsTextsAndTags() throws Exception {
		// A bitrate of 64000 shows as 64 kbps, and the artist and title tags are joined as
		// Generator - Tone A under the item name.
		tag(FOLDER + "/dangdut_1.mp3", new int[] {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_BITRATE}, "Tone A", "Generator", "64000");
		Dialog dialog = trackInfo(0);
		assertEquals("Dangdut Tone 1\n\nGenerator - Tone A", text(dialog, R.id.title_text));
		assertEquals("A short test tone (A4)", text(dialog, R.id.description_text));
		assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
	}

	@Test
	public void liveStreamShowsItsShoutcastStatus() {
		Dialog dialog = trackInfo(2);
		assertEquals("Dangdut Radio\n\nBand - Song", text(dialog, R.id.title_text));
		assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals("Live radio stream", text(dialog, R.id.description_text));
	}

	// An unreadable status page (404, then a page of another kind) and an asset that cannot be opened
	@Test
	public void unreadableSourcesStillShowTheItem() {
		// missing.mp3 is not bundled, so the tag section stays hidden while the item's own texts
		// still show.
		Dialog dialog = trackInfo(1);
		assertEquals("Missing Tone", text(dialog, R.id.title_text));
		assertEquals("Not bundled", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		// null makes the server answer 404. The second page has no comma fields to read.
		for (String unreadable : new String[] {null, "<html><body>Shoutcast server</body></html>"}) {
			page = unreadable;
			dialog.dismiss();
			dialog = trackInfo(2);
			assertEquals("Dangdut Radio", text(dialog, R.id.title_text));
			assertEquals("Live radio stream", text(dialog, R.id.description_text));
			assertNull(text(dialog, R.id.shoutcast_text));
		}
	}

	@Test
	public void cancellingStopsTheTaskAndRotationKeepsTheDetails() {
		// Holds the status reply, so the task is still running when the dialog is cancelled.
		gate = new CountDownLatch(1);
		chooseTrackInfo(controller.get().recyclerView, 2);
		// The task is captured before cancelling, since pendingTrackInfoItem is cleared by the
		// cancel.
		MetadataTask task = controller.get().trackInfoTask;
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(controller.get().pendingTrackInfoItem);
		gate.countDown();
		Host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		// Once the held reply finally arrives, the cancelled task must not bring up the details
		// dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

		trackInfo(2);
		// The details fetched before recreation must come back without a new reply.
		controller.recreate();
		// Android shows the saved dialog again; Robolectric leaves that to the test
		controller.get().showDialog(2);
		Dialog dialog = details();
		assertEquals("Dangdut Radio\n\nBand - Song", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online\nListeners: 12"));
	}
}
