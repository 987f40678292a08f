/*
 * Checks Playlist's navigation, lookup and parcel rules, and the PlaylistManager services of all
 * three lists. Managers are reached by name. prefix builds a manager's action, broadcast and
 * preference names, and manager loads its class. call and setCurrent invoke its static methods by
 * reflection, so one body of test code covers all three manager classes. send starts a manager
 * with an action and typed extras and runs it through Host, while listen records the short names
 * of the broadcasts it sends into heard, in order. A manager's status can be read back or forced
 * by writing its STATUS preference directly.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import static com.dorvarel.dj_remix_dangdut.offline.Playlist.AdvanceReason.*;
import static com.dorvarel.dj_remix_dangdut.offline.Playlist.RepeatMode.*;
import static com.dorvarel.dj_remix_dangdut.offline.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Playlists: the model's rules, its saved file and the three PlaylistManagers, through the first list's screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String S80 = "Audioplayer_1590155280_11b42aaec4";
	private static final String FILE80 = S80 + "_playlist.json";

	private Application app;
	/**
	 * Short broadcast names, the part after "broadcast.", in arrival order; tests clear it between
	 * steps.
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.start();
	}

	// The start of the action, broadcast and preference names of a screen's manager
	private static String prefix(String screen) {
		// The first list's manager uses the com.example prefix and the others com.dorvarel; for
		// S80 this gives
		// "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.".
		return (screen.equals(S80) ? "com.example" : "com.dorvarel") + ".dj_remix_dangdut.offline." + screen + ".PlaylistManager.";
	}

	private static Class<?> manager(String screen) {
		return ReflectionHelpers.loadClass(PlaylistTest.class.getClassLoader(), PlaylistTest.class.getPackage().getName() + "." + screen + "_PlaylistManager");
	}

	private void listen(String screen) {
		IntentFilter filter = new IntentFilter();
		for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
			filter.addAction(prefix(screen) + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction().replaceAll(".*broadcast\\.", ""));
			}
		}, filter);
	}

	// Starts a manager with one action and extras given as name, value pairs, and runs it.
	private void send(String screen, String action, Object... pairs) {
		Intent intent = new Intent(prefix(screen) + "action." + action, null, app, manager(screen));
		for (int i = 0; i < pairs.length; i += 2) {
			// Extra names drop the screen part: the prefix becomes
			// "...dj_remix_dangdut.offline.PlaylistManager.extra." followed by the pair's name,
			// such as FILENAME.
			String key = prefix(screen).replaceAll("Audioplayer.*", "PlaylistManager.extra.") + pairs[i];
			Object value = pairs[i + 1];
			// The value's type picks the putExtra overload, so a long max age and an int resource
			// id arrive with the types the manager reads; any other type must be an Integer or the
			// cast throws.
			if (value instanceof String) intent.putExtra(key, (String) value);
			else if (value instanceof Long) intent.putExtra(key, (Long) value);
			else intent.putExtra(key, (Integer) value);
		}
		app.startService(intent);
		Host.run();
	}

	private <T> T call(String screen, String method) {
		// The managers' static methods are looked up with a ContextWrapper parameter, so that is
		// the declared type given.
		return ReflectionHelpers.callStaticMethod(manager(screen), method, ClassParameter.from(ContextWrapper.class, app));
	}

	private PlaylistStatus status(String screen) {
		return call(screen, "readStatus");
	}

	private void store(String screen, String status) {
		// The preference file's name is the prefix without its trailing dot.
		app.getSharedPreferences(prefix(screen).replaceAll("\\.$", ""), 0).edit().putString("STATUS", status).commit();
	}

	private static void setCurrent(String screen, Playlist playlist) {
		ReflectionHelpers.callStaticMethod(manager(screen), "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
	}

	private static Playlist list(String id, String... files) {
		String[] types = new String[files.length];
		Arrays.fill(types, "FILE");
		// The file names double as titles and descriptions, and every track is FILE.
		return new Playlist.PlaylistExpander(id, "List").addTracks(files, files, files, types).build();
	}

	// Starts the first list's screen and lets its manager load or expand and save its list.
	private ActivityController<Audioplayer_1590155280_11b42aaec4> startScreen() {
		ActivityController<Audioplayer_1590155280_11b42aaec4> controller = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class).setup();
		// SAVED comes only after the start-up load or expand and the save that follows it.
		Host.runUntil(() -> status(S80) == SAVED);
		return controller;
	}

	private File file(String name) {
		return new File(app.getFilesDir(), name);
	}

	private JSONObject json(String name) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file(name).toPath()), "UTF-8"));
	}

	private static Playlist shown(ActivityController<Audioplayer_1590155280_11b42aaec4> screen) {
		return ReflectionHelpers.getField(screen.get(), "playlist");
	}

	@Test
	public void screenExpandsItsArraysAtStartSavesThemAndShowsEveryTrack() throws Exception {
		listen(S80);
		var screen = startScreen();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1590155280_11b42aaec4_track_titles);
		AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
		assertEquals(titles.length, rows.getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], rows.getItem(i).title);
		}
		assertEquals(S80 + "/playlist_0", shown(screen).folder);
		assertEquals(titles.length, json(FILE80).getJSONArray("items").length());
		// the first list holds a live stream, so it went through the manager; the second's bundled tracks alone would not
		assertFalse(Playlist.isExpandable(app, R.array.Audioplayer_1590155282_52e6244886_track_types, R.array.Audioplayer_1590155282_52e6244886_track_files));
	}

	@Test
	public void loadAdoptsAFreshSavedListAndReportsEveryOtherOutcome() throws Exception {
		Playlist saved = list(S80 + "/playlist_0", "x.mp3", "y.mp3");
		saved.setCurrentIndex(1);
		new Playlist.PlaylistFile(saved).save(app, FILE80);
		listen(S80);
		var screen = startScreen();
		assertEquals("PLAYLIST_LOADED", heard.get(0));
		assertEquals(2, shown(screen).size());
		assertEquals("y.mp3", shown(screen).getCurrentItem().uri);
		screen.pause().stop();
		Host.run();

		// Moves the saved time back 25 hours, past the 86400000 ms (24 h) maximum age used below,
		// so the load reports STALE.
		String old = json(FILE80).put("timestamp", System.currentTimeMillis() - 25 * 3600000L).toString();
		Files.write(file(FILE80).toPath(), old.getBytes("UTF-8"));
		// JSON cut short so that parsing fails.
		Files.write(file("broken.json").toPath(), "{\"items\": [".getBytes("UTF-8"));
		// Each case gives a file name, the expected status and the broadcasts heard; only the
		// empty name broadcasts ERROR instead of PLAYLIST_NOT_LOADED.
		Object[][] cases = {{FILE80, STALE, "PLAYLIST_NOT_LOADED"}, {"none.json", NOT_FOUND, "PLAYLIST_NOT_LOADED"},
				{"broken.json", ERROR_LOADING, "PLAYLIST_NOT_LOADED"}, {"", ERROR_LOADING, "ERROR"}};
		for (Object[] c : cases) {
			heard.clear();
			send(S80, "LOAD", "FILENAME", c[0], "MAX_AGE_MILLISECS", 86400000L);
			assertEquals(c[1], status(S80));
			assertEquals(Arrays.asList(c[2]), heard);
		}
		// After CANCEL, the next load and the next expand do not go ahead, and the status records
		// which one was cancelled.
		send(S80, "CANCEL");
		send(S80, "LOAD", "FILENAME", FILE80, "MAX_AGE_MILLISECS", 0L);
		assertEquals(CANCELLED_LOADING, status(S80));
		heard.clear();
		send(S80, "EXPAND");
		assertEquals(CANCELLED_EXPANDING, status(S80));
		assertEquals(Arrays.asList("ERROR"), heard);
	}

	@Test
	public void refreshSpinsUntilExpandedOrFailedAndKeepsTheUsersModes() {
		var screen = startScreen();
		screen.get().findViewById(R.id.indicator_shuffle).performClick();
		// The modes are set before refresh to show that they survive it.
		shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);

		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		MenuItem refresh = ReflectionHelpers.getField(screen.get(), "refreshMenuItem");
		// Refresh shows its spinning action view until the manager finishes; Host.run lets it
		// finish.
		assertTrue(refresh.isActionViewExpanded());
		Host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(screen).shuffleMode);
		assertEquals(ALL_TRACKS, shown(screen).repeatMode);

		// with no list to expand from, the manager fails
		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		// Clearing the current list before the expand is delivered makes it fail with
		// ERROR_EXPANDING, which still stops the spinner.
		setCurrent(S80, null);
		Host.run();
		assertEquals(ERROR_EXPANDING, status(S80));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void stopSavesTheListUnlessASaveIsRunningAndSaveNeedsAList() throws Exception {
		var screen = startScreen();
		shown(screen).setCurrentIndex(2);
		screen.pause().stop();
		Host.run();
		// Stopping the screen saves the list together with its current index.
		assertEquals(2, json(FILE80).getInt("currentIndex"));

		// With SAVING stored, a further stop must start no SAVE.
		store(S80, "SAVING");
		screen.start().resume().pause().stop();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			assertNotEquals(prefix(S80) + "action.SAVE", started.getAction());
		}

		// A SAVE with no current list fails and broadcasts ERROR.
		setCurrent(S80, null);
		listen(S80);
		send(S80, "SAVE", "FILENAME", FILE80);
		assertEquals(ERROR_SAVING, status(S80));
		assertEquals(Arrays.asList("ERROR"), heard);
	}

	@Test
	public void managersOf82And84ExpandSaveLoadAndCancelWithTheirOwnStrings() {
		for (String screen : new String[] {"Audioplayer_1590155282_52e6244886", "Audioplayer_1590155284_8cf8b47c67"}) {
			heard.clear();
			listen(screen);
			setCurrent(screen, list(screen + "/playlist_0"));
			// Name and value pairs for EXPAND, filled in below. For example, TRACK_TYPES becomes
			// "types", which finds the array "<screen>_track_types", and the name becomes
			// TRACK_TYPES_RES_ID.
			Object[] arrays = {"FILES", 0, "TITLES", 0, "DESCRIPTIONS", 0, "TRACK_TYPES", 0};
			for (int i = 0; i < 8; i += 2) {
				String array = screen + "_track_" + ((String) arrays[i]).toLowerCase().replace("track_", "");
				arrays[i + 1] = app.getResources().getIdentifier(array, "array", app.getPackageName());
				arrays[i] += "_RES_ID";
			}
			send(screen, "EXPAND", arrays);
			assertEquals(EXPANDED, status(screen));
			Playlist expanded = ReflectionHelpers.callStaticMethod(manager(screen), "getCurrentPlaylist");
			assertEquals(screen + "/playlist_0", expanded.folder);
			send(screen, "SAVE", "FILENAME", "list.json");
			assertEquals(SAVED, status(screen));
			setCurrent(screen, null);
			send(screen, "LOAD", "FILENAME", "list.json");
			Playlist loaded = ReflectionHelpers.callStaticMethod(manager(screen), "getCurrentPlaylist");
			assertEquals(expanded.getItem(1).title, loaded.getItem(1).title);
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);

			// EXPANDING counts as both loading and saving, LOADING only as loading, SAVING only as
			// saving, and FRESH as none of them.
			for (String stored : new String[] {"EXPANDING", "LOADING", "SAVING", "FRESH"}) {
				store(screen, stored);
				assertEquals(stored, status(screen).name());
				assertEquals(stored.equals("EXPANDING"), call(screen, "isExpanding"));
				assertEquals(stored.matches("EXPANDING|LOADING"), call(screen, "isLoading"));
				assertEquals(stored.matches("EXPANDING|SAVING"), call(screen, "isSaving"));
			}
			send(screen, "CANCEL");
			send(screen, "LOAD", "FILENAME", "list.json");
			assertEquals(CANCELLED_LOADING, status(screen));
			heard.clear();
			send(screen, "EXPAND");
			assertEquals(CANCELLED_EXPANDING, status(screen));
			assertEquals(Arrays.asList("ERROR"), heard);
		}
		// the store that the second list's manager names is the one its status is kept in
		assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(Audioplayer_1590155282_52e6244886_PlaylistManager.getPreferencesName(), 0).getString("STATUS", null));
	}

	/**
	 * Checks both the flag the move returned and the index it left.
	 */
	private static void moved(boolean expected, int index, Playlist p, boolean moved) {
		assertEquals(expected, moved);
		assertEquals(index, p.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousFollowShuffleOrderAndRepeatModeAtBothEnds() {
		Playlist p = list("id", "a.mp3", "b.mp3", "c.mp3");
		// A new list starts before its first track, so the first next lands on 0; previous at 0
		// with repeat off does not move.
		moved(true, 0, p, p.next(MANUAL));
		moved(false, 0, p, p.previous());
		p.setCurrentIndex(2);
		moved(false, 2, p, p.next(TRACK_ENDED));
		p.repeatMode = ALL_TRACKS;
		// ALL_TRACKS wraps both ways: a track end at 2 goes to 0, and previous at 0 goes back to
		// 2.
		moved(true, 0, p, p.next(TRACK_ENDED));
		moved(true, 2, p, p.previous());
		p.repeatMode = ONE_TRACK;
		// Under ONE_TRACK a track end replays index 2, but a manual next still moves on, wrapping
		// from 2 to 0.
		moved(true, 2, p, p.next(TRACK_ENDED));
		moved(true, 0, p, p.next(MANUAL));

		// a shuffled order starts at the current track and reaches every other one once
		p.repeatMode = OFF;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(1);
		// Shuffled after setting index 1 so the order begins at that track.
		p.shuffle();
		Set<Integer> played = new HashSet<>(Arrays.asList(1));
		while (p.next(MANUAL)) {
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(3, played.size());
	}

	@Test
	public void listsAndItemsAreFoundByIdItemAndUriAndItemsSurviveAParcel() {
		Playlist p = list("id", "a.mp3", "http://host.example/b.mp3");
		// The same id is enough for isSameAs, whatever the items.
		assertTrue(p.isSameAs(list("id")));
		assertFalse(p.isSameAs(list("other", "a.mp3", "http://host.example/b.mp3")));
		assertFalse(p.isSameAs(null));
		AudioItem b = p.getItem(1);
		// indexOf matches on the title as well as the uri: the same uri with another title gives
		// -1.
		assertEquals(1, p.indexOf(new AudioItem(b.title, null, b.uri, AudioItem.Type.FILE)));
		assertEquals(-1, p.indexOf(new AudioItem("other title", null, b.uri, AudioItem.Type.FILE)));
		assertEquals(1, p.indexOfUri(b.uri));
		assertTrue(p.isValidIndex(1) && !p.isValidIndex(2) && !p.isValidIndex(-1));
		// An http uri is downloadable, while a bare file name is not and counts as an asset.
		assertTrue(b.isDownloadable() && !p.getItem(0).isDownloadable() && p.getItem(0).isAsset());

		b.album = "Album";
		b.year = "2020";
		Parcel parcel = Parcel.obtain();
		b.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameItem(b));
		// Artist was never set, so it comes back null from the parcel.
		assertEquals(Arrays.asList(b.description, "Album", null, "2020", AudioItem.Type.FILE), Arrays.asList(copy.description, copy.album, copy.artist, copy.year, copy.type));
	}
}
