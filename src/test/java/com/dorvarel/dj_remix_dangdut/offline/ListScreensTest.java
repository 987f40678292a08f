/*
 * Exercises the second and third track-list screens as reached from the home screen's list. Each
 * screen opens with its own tracks, a tap starts the shared AudioService, and Track info shows
 * tags, descriptions or the recorded error. A local HTTP server that always answers with one plain
 * page acts as a stream's status page. Before a screen opens, saveList writes a list file for it
 * that mixes tagged, untagged, missing and streamed entries, so the screen's manager loads that
 * file. Host.start binds the services before each test, and Host.runUntil drives managers and
 * services to the awaited state.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The second and third audio lists, opened from the home screen, and their Track info; a tap on
 * their rows plays.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
	/**
	 * Tag keys written into the first saved track, matched in order to the values passed with them
	 * to TrackInfoTest.tag.
	 */
	private static final int[] TAGS = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
			MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE};
	/**
	 * Returned for every request; its text turns up as the screens' recorded error.
	 */
	private static final String BAD_PAGE = "<html><body>Shoutcast server</body></html>";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = TrackInfoTest.serve(() -> BAD_PAGE, () -> new CountDownLatch(0));
		Host.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Clicks the given home row, builds whichever TrackListActivity subclass the started intent
	 * names with that intent, and waits until the screen's playlist is set.
	 */
	private TrackListActivity open(int homeRow) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(homeRow);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The class is taken from the intent, so a home row that opens the wrong screen fails the
		// casts and row checks that follow.
		TrackListActivity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(TrackListActivity.class), intent).setup().get();
		Host.runUntil(() -> screen.playlist != null);
		return screen;
	}

	private static String row(TrackListActivity screen, int position) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// Idling lets pending layout bind the holder; without it findViewHolderForAdapterPosition
		// can return null.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title_text)).getText().toString();
	}

	// Saves the screen's list with a track that is not bundled and a stream on the local server
	private void saveList(String name, String track) throws Exception {
		// Rows 0 and 1 name tracks under the screen's playlist_0 folder, row 2 names a file that
		// is not there, and row 3 points at the local server as a live stream.
		Playlist saved = new Playlist.PlaylistExpander(name + "/playlist_0", "List").addTracks(
				new String[] {track + "_1.mp3", track + "_2.mp3", "missing.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/"},
				new String[] {"Tagged", "Untagged", "Missing", "Radio"}, new String[] {"One", "Two", "Three", "Live"},
				new String[] {"FILE", "FILE", "FILE", "LIVE_STREAM"}).build();
		new Playlist.PlaylistFile(saved).save(app, name + "_playlist.json");
		// Only the first track is tagged, so the second shows empty tag fields.
		TrackInfoTest.tag(name + "/playlist_0/" + track + "_1.mp3", TAGS, "Band", "Album", "2020", "Koplo");
	}

	private static Dialog trackInfo(TrackListActivity screen, int row) {
		TrackInfoTest.chooseTrackInfo(screen.findViewById(R.id.recycler), row);
		return TrackInfoTest.details();
	}

	// The wait dialog is gone (Robolectric's removeDialog only forgets it) and the failure is toasted
	private static void assertFails(TrackListActivity screen, int row) {
		TrackInfoTest.chooseTrackInfo(screen.findViewById(R.id.recycler), row);
		// Waits on the toast text rather than a fixed delay because the failure arrives through
		// work the host runs.
		Host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void eachListShowsItsOwnTracksFromHome() throws Exception {
		// Home row 1 opens the second list and row 2 opens the third.
		TrackListActivity second = open(1);
		assertEquals("Koplo Tone 2", row(second, 1));
		TrackListActivity third = open(2);
		assertEquals("Pantura Tone 1", row(third, 0));
		// The third list's bundled arrays give two tracks.
		assertEquals(2, third.playlist.size());
		// Expanded lists are saved, so the next start loads them
		Host.runUntil(() -> Audioplayer_1590155282_52e6244886_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
		// Opening again reads the saved file.
		assertEquals("Koplo Tone 1", row(open(1), 0));
		// After that load the status reads FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1590155282_52e6244886_PlaylistManager.readStatus(app));
	}

	// A tap on a row plays it, through the manager's LOAD the first time
	@Test
	public void tappedRowPlaysFromHome() throws Exception {
		// Every data source reports a 65000 ms duration, so preparing succeeds and the service can
		// reach Playing.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		AudioService service = Host.service(AudioService.class);
		for (int home = 1; home <= 2; home++) {
			TrackListActivity screen = open(home);
			// position = 2 - home, so row 1 is tapped on the second list and row 0 on the third.
			int position = 2 - home;
			RecyclerView recycler = screen.findViewById(R.id.recycler);
			recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
			// Waits for the service to hold the screen's own playlist object, not merely an equal
			// one.
			Host.runUntil(() -> service.getPlaylist() == screen.playlist && service.getState() == AudioService.State.Playing);
			assertEquals(home == 1 ? "Koplo Tone 2" : "Pantura Tone 1", service.getCurrentItem().title);
			assertEquals(position, screen.playlist.getCurrentIndex());
			// The playing row gets a background colour that is not transparent.
			assertNotEquals(Color.TRANSPARENT, ((ColorDrawable) recycler.findViewHolderForAdapterPosition(position).itemView.getBackground()).getColor());
		}
	}

	@Test
	public void secondListTrackInfo() throws Exception {
		// Written before the screen opens so its manager loads this list instead of the bundled
		// one.
		saveList("Audioplayer_1590155282_52e6244886", "koplo");
		Audioplayer_1590155282_52e6244886 screen = (Audioplayer_1590155282_52e6244886) open(1);
		Dialog dialog = trackInfo(screen, 0);
		assertEquals("Tagged", TrackInfoTest.text(dialog, R.id.title_text));
		assertEquals("Band", TrackInfoTest.text(dialog, R.id.artist_text));
		assertEquals("Album", TrackInfoTest.text(dialog, R.id.album_text));
		assertEquals("2020", TrackInfoTest.text(dialog, R.id.year_text));
		assertEquals("One", TrackInfoTest.text(dialog, R.id.description_text));
		dialog.dismiss();

		dialog = trackInfo(screen, 1);
		assertEquals("Untagged", TrackInfoTest.text(dialog, R.id.title_text));
		// A tag that is absent shows as null text.
		assertNull(TrackInfoTest.text(dialog, R.id.artist_text));
		assertEquals("Two", TrackInfoTest.text(dialog, R.id.description_text));
		// lastHtml stays null while lookups succeed.
		assertNull(screen.lastHtml);

		assertFails(screen, 2);
		// The missing file's failure is kept as the exception's text.
		assertTrue(screen.lastHtml.startsWith("java.io.FileNotFoundException"));

		// A bad status page: its text is kept and the stream shows its title and description
		dialog = trackInfo(screen, 3);
		assertEquals(BAD_PAGE, screen.lastHtml);
		assertEquals("Radio", TrackInfoTest.text(dialog, R.id.title_text));
		assertEquals("Live", TrackInfoTest.text(dialog, R.id.description_text));
		// A later error with another message leaves the page already kept in place.
		new TrackInfoResultListener(screen, screen.playlist.getItem(3)).onError("other", -2);
		assertEquals(BAD_PAGE, screen.lastHtml);
	}

	@Test
	public void thirdListTrackInfo() throws Exception {
		saveList("Audioplayer_1590155284_8cf8b47c67", "pantura");
		Audioplayer_1590155284_8cf8b47c67 screen = (Audioplayer_1590155284_8cf8b47c67) open(2);
		Dialog dialog = trackInfo(screen, 0);
		assertEquals("Band", TrackInfoTest.text(dialog, R.id.artist_text));
		// The third screen shows the genre under the year heading, so the Koplo genre tag appears
		// in year_text.
		assertEquals("Genre", TrackInfoTest.text(dialog, R.id.year_heading));
		assertEquals("Koplo", TrackInfoTest.text(dialog, R.id.year_text));
		assertEquals("One", TrackInfoTest.text(dialog, R.id.description_text));

		assertFails(screen, 2);
		// The third screen keeps failures in errorMessage rather than lastHtml.
		assertTrue(screen.errorMessage.startsWith("java.io.FileNotFoundException"));
		trackInfo(screen, 3);
		assertEquals(BAD_PAGE, screen.errorMessage);
		// Uses the third screen's nested listener class, not the top-level
		// TrackInfoResultListener.
		new Audioplayer_1590155284_8cf8b47c67.TrackInfoResultListener(screen, screen.playlist.getItem(3)).onError("other", 0);
		assertEquals(BAD_PAGE, screen.errorMessage);
	}
}
