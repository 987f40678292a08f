/*
 * Drives the first list's screen, Audioplayer_1590155280_11b42aaec4, against the real AudioService
 * held by Host. Taps, buttons, menu items and seek bar changes go through the screen, and Host.run
 * then delivers the service intents they cause. The assertions read both the service's state and
 * the screen's views. Unless a test writes its own list file first, the screen opens on the list
 * its manager builds: three tracks followed by a stream at row 3. The media info provider gives
 * every source a duration, so idling the main looper for a time moves playback on and ends tracks.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The first list's player controls, driving the real AudioService through the host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * ShadowMediaPlayer is told to fail on this URL; the share text checked later shows it is the
	 * stream row's address.
	 */
	private static final String STREAM = "http://radio.example/stream";
	/**
	 * File the first list's manager saves to and loads from.
	 */
	private static final String LIST_FILE = "Audioplayer_1590155280_11b42aaec4_playlist.json";

	private Application app;
	private AudioService service;
	private Audioplayer_1590155280_11b42aaec4 screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A 65000 ms duration shows as "1:05" and is shorter than the 66000 ms idles below, so
		// those idles end a track.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		Host.start();
		service = Host.service(AudioService.class);
	}

	// Starts the screen and lets its manager expand the list (three tracks and the stream)
	private void open(Intent intent) {
		screen = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class, intent).setup().get();
		// Four adapter rows mean the manager has finished: three tracks and the stream.
		Host.runUntil(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() == 4);
	}

	private RecyclerView layOut() {
		RecyclerView list = screen.recyclerView;
		// An explicit 720 by 1280 measure and layout binds holders for the rows that fit, so
		// findViewHolderForAdapterPosition can find them; rows outside that height stay null.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		return list;
	}

	private void tapRow(int position) {
		layOut().findViewHolderForAdapterPosition(position).itemView.performClick();
		// Each action is followed by Host.run so that intents sent to the services are delivered
		// before the asserts.
		Host.run();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		Host.run();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		Host.run();
	}

	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private Playlist screenList() {
		return ReflectionHelpers.getField(screen, "playlist");
	}

	@Test
	public void tappedRowPlaysAndShows() {
		open(null);
		tapRow(1);

		assertEquals(AudioService.State.Playing, service.getState());
		assertSame(screenList(), service.getPlaylist());
		assertEquals(1, screenList().getCurrentIndex());
		assertEquals("Dangdut Tone 2", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The seek bar's maximum is the duration in milliseconds.
		assertEquals(65000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("1:05", text(R.id.time_total));
		// 2500 ms of playback shows as "0:02", so the display drops part seconds.
		idleFor(2500);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void playPauseResumeNextPreviousStop() {
		open(null);
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Dangdut Tone 1", text(R.id.track_title));
		// Plays for 3000 ms so the resume check below can see the position was kept.
		idleFor(3000);

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current-time text blinks: invisible now, visible after 500 ms,
		// invisible again after another 500 ms.
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		// play resumes the paused track where it was
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(View.VISIBLE, time.getVisibility());
		// Resumes at the 3000 ms mark, allowing less than 500 ms of further progress.
		assertTrue(service.getCurrentPosition() >= 3000 && service.getCurrentPosition() < 3500);

		click(R.id.next);
		assertEquals("Dangdut Tone 2", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Dangdut Tone 1", text(R.id.track_title));
		assertEquals(AudioService.State.Playing, service.getState());

		// the options menu's stop
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("0:00", text(R.id.time_current));
		// Stopping resets the time to "0:00" and clears the title.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void previousAndNextWithoutThePlayingList() {
		screen = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class).setup().get();
		screen.findViewById(R.id.next).performClick();
		// Next pressed before the list is ready only toasts the no-playlist error.
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

		Host.runUntil(() -> screenList() != null);
		Playlist other = new Playlist.PlaylistExpander("other", "Other")
				.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"}).build();
		// The service now plays a list other than the one the screen shows.
		service.setPlaylist(other);
		screenList().setCurrentIndex(0);
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		// With the service on another list, next, next and prev move only the screen's index: 0 to
		// 1 to 2 to 1. The service keeps its list and stays stopped.
		assertEquals(1, screenList().getCurrentIndex());
		assertSame(other, service.getPlaylist());
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		// 7200000 ms is two hours, shown as "2:00:00".
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(7200000, 0));
		open(null);
		tapRow(0);
		assertEquals("2:00:00", text(R.id.time_total));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// fromUser is true, so the change is handled as a drag and seeks; 3723000 ms is 1 h 2 min
		// 3 s, shown as "1:02:03".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3723000, true);
		Host.run();
		assertEquals(3723000, service.getCurrentPosition());
		assertEquals(3723000, seekBar.getProgress());
		assertEquals("1:02:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModes() {
		open(null);
		// The screen stores its modes under REPEAT_MODE and PLAYLIST_MODE in this preference file.
		SharedPreferences prefs = screen.getSharedPreferences("com.example.dj_remix_dangdut.offline.AudioActivity", Context.MODE_PRIVATE);
		tapRow(0);

		// From the starting mode, the first click of the repeat indicator gives ONE_TRACK.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// 66 s outlasts the 65 s track, so it ends; under ONE_TRACK the same index 0 starts again
		// and is near its start.
		idleFor(66000);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.getCurrentPosition() < 5000);

		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screenList().repeatMode);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		// Row 3 is the stream; when it ends under ALL_TRACKS, playback wraps to index 0 and keeps
		// playing.
		tapRow(3);
		assertTrue(service.isStreaming());
		idleFor(66000);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.State.Playing, service.getState());

		// The next click turns repeat off, so when the last row ends the index stays at 3 and
		// playback stops.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		tapRow(3);
		idleFor(66000);
		assertEquals(3, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.State.Stopped, service.getState());

		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screenList().shuffleMode);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void shareFromMenuAndRow() {
		open(null);
		tapRow(0);
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(app.getString(R.string.listening_to, "Dangdut Tone 1"), sent.getStringExtra(Intent.EXTRA_TEXT));

		// onContextItemSelected is called directly with item id 3 in group 4; the expected text
		// carries the stream row's title and URL, not the track that is playing.
		RoboMenuItem share = new RoboMenuItem(3);
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(app.getString(R.string.listening_to, "Dangdut Radio " + STREAM), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackScrollsItIntoView() throws Exception {
		// Forty rows, so row 39 lies outside the 1280-high layout while row 0 is in view.
		String[] files = new String[40], titles = new String[40], descriptions = new String[40], types = new String[40];
		for (int i = 0; i < 40; i++) {
			files[i] = "dangdut_1.mp3";
			titles[i] = "Row " + i;
			descriptions[i] = "";
			types[i] = "FILE";
		}
		Playlist saved = new Playlist.PlaylistExpander("Audioplayer_1590155280_11b42aaec4/playlist_0", "List")
				.addTracks(files, titles, descriptions, types).build();
		// Written before the screen starts so its manager loads these forty rows instead of
		// expanding the bundled arrays.
		new Playlist.PlaylistFile(saved).save(app, LIST_FILE);
		screen = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class).setup().get();
		Host.runUntil(() -> screenList() != null && screenList().size() == 40);
		menu(R.id.goto_current_track);
		// Before anything plays, goto only toasts that there is no current track.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// Reset so the final count proves that goto after a play shows no toast.
		ShadowToast.reset();
		layOut().scrollToPosition(39);
		tapRow(39);
		assertEquals("Row 39", service.getNowPlayingText());
		layOut().scrollToPosition(0);
		// With the list back at the top, row 39 has no holder, so the next assert shows that the
		// menu scrolled to it.
		assertNull(layOut().findViewHolderForAdapterPosition(39));
		menu(R.id.goto_current_track);
		assertNotNull(layOut().findViewHolderForAdapterPosition(39));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		open(new Intent(app, Audioplayer_1590155280_11b42aaec4.class).putExtra("AutoPlayTrack", 2));
		// The AutoPlayTrack extra asks for track 2 once the list is ready; this extra run delivers
		// that play.
		Host.run();
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(2, screenList().getCurrentIndex());
		assertEquals("Dangdut Tone 3", text(R.id.track_title));
	}

	@Test
	public void unplayableTrackShowsTheError() {
		// Any attempt to prepare the stream's URL throws, so tapping the stream row fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("no network"));
		open(null);
		tapRow(3);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(app.getString(R.string.unable_to_play_track, "Dangdut Radio"), text(R.id.track_title));
	}

	@Test
	public void playIntentForAnotherListPlaysOnceLoaded() throws Exception {
		open(null);
		// Waits for the saved file so that the load intent below has a file to read.
		Host.runUntil(() -> app.getFileStreamPath(LIST_FILE).exists());
		String listId = screenList().id;
		// An empty list on the service makes the play intent name a list that is not current.
		Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
		service.setPlaylist(other);

		// as addToQueueAndPlay sends it once a download is done
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, listId);
		Intent load = Audioplayer_1590155280_11b42aaec4_PlaylistManager.createLoadIntent(app, LIST_FILE);
		// The play intent carries a pending load intent, so the service can load the named list
		// before playing index 1.
		play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, RequestCodes.next(), load, 0));
		PendingIntent.getService(app, RequestCodes.next(), play, 0).send();
		Host.run();
		assertEquals(listId, service.getPlaylist().id);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Dangdut Tone 2", service.getNowPlayingText());

		// a list rebuilt instead of loaded drops the waiting play
		service.setPlaylist(other);
		play.removeExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT);
		// Stops first so that the final state reflects only the play that was dropped.
		menu(R.id.stop);
		app.startService(play);
		Host.run();
		// The list is reported as expanded before it is reported as loaded.
		AudioService.onPlaylistExpanded(screenList());
		AudioService.onPlaylistLoaded(screenList());
		Host.run();
		assertSame(other, service.getPlaylist());
		assertEquals(AudioService.State.Stopped, service.getState());
	}
}
