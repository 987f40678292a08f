package com.dorvarel.dj_remix_dangdut.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

/** Playlists: the model's rules, its saved file and the three PlaylistManagers, through 80's screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String SCREEN = "Audioplayer_1590155280_11b42aaec4";
	private static final String M80 = "com.example.dj_remix_dangdut.offline." + SCREEN + ".PlaylistManager.";
	private static final String X80 = "com.example.dj_remix_dangdut.offline.PlaylistManager.extra.";
	private static final String FILE80 = SCREEN + "_playlist.json";
	private static final Class<?> MANAGER80 = Audioplayer_1590155280_11b42aaec4_PlaylistManager.class;

	private Application app;
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.start();
		// Host registers each binder as Robolectric's one default: the screen's audio bind needs its own
		Intent bind = new Intent("com.example.dj_remix_dangdut.offline.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), Host.service(AudioService.class).onBind(bind));
	}

	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
			}
		}, filter);
	}

	// Starts a manager with one action and extras given as name, value pairs, and runs it.
	private void send(Class<?> manager, String prefix, String extras, String action, Object... pairs) {
		Intent intent = new Intent(prefix + "action." + action, null, app, manager);
		for (int i = 0; i < pairs.length; i += 2) {
			String key = extras + pairs[i];
			Object value = pairs[i + 1];
			if (value instanceof String) intent.putExtra(key, (String) value);
			else if (value instanceof Long) intent.putExtra(key, (Long) value);
			else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
			else intent.putExtra(key, (Boolean) value);
		}
		app.startService(intent);
		Host.run();
	}

	private <T> T call(Class<?> manager, String method, Class<?> type, Object arg) {
		return ReflectionHelpers.callStaticMethod(manager, method, ClassParameter.from(type, arg));
	}

	private PlaylistStatus status(Class<?> manager) {
		return call(manager, "readStatus", ContextWrapper.class, app);
	}

	private static Playlist list(String id, String... files) {
		String[] types = new String[files.length];
		Arrays.fill(types, "FILE");
		return new Playlist.PlaylistExpander(id, "List").addTracks(files, files, files, types).build();
	}

	private Playlist shown(Audioplayer_1590155280_11b42aaec4 screen) {
		return ReflectionHelpers.getField(screen, "playlist");
	}

	@Test
	public void screenExpandsItsArraysAtStartSavesThemAndShowsEveryTrack() throws Exception {
		listen(M80);
		Audioplayer_1590155280_11b42aaec4 screen = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class).setup().get();
		Host.runUntil(() -> status(MANAGER80) == PlaylistStatus.SAVED);

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1590155280_11b42aaec4_track_titles);
		AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		assertEquals(titles.length, rows.getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], rows.getItem(i).title);
		}
		assertEquals(SCREEN + "/playlist_0", shown(screen).folder);
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE80).toPath()), "UTF-8"));
		assertEquals(titles.length, saved.getJSONArray("items").length());
		// 80 holds a live stream, so it is expandable; 82's bundled tracks alone are not
		assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1590155280_11b42aaec4_track_types, R.array.Audioplayer_1590155280_11b42aaec4_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audioplayer_1590155282_52e6244886_track_types, R.array.Audioplayer_1590155282_52e6244886_track_files));
	}

	@Test
	public void loadAdoptsAFreshSavedListAndReportsEveryOtherOutcome() throws Exception {
		Playlist saved = list(SCREEN + "/playlist_0", "x.mp3", "y.mp3");
		saved.setCurrentIndex(1);
		new Playlist.PlaylistFile(saved).save(app, FILE80);
		listen(M80);
		ActivityController<Audioplayer_1590155280_11b42aaec4> controller = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class).setup();
		Host.runUntil(() -> status(MANAGER80) == PlaylistStatus.SAVED);
		assertEquals("PLAYLIST_LOADED", heard.get(0));
		assertEquals(2, shown(controller.get()).size());
		assertEquals("y.mp3", shown(controller.get()).getCurrentItem().uri);
		controller.pause().stop();
		Host.run();

		File file = new File(app.getFilesDir(), FILE80);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 25 * 3600000L).toString().getBytes("UTF-8"));
		Object[][] cases = {{FILE80, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED"}, {"none.json", PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED"},
				{"broken.json", PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED"}, {"", PlaylistStatus.ERROR_LOADING, "ERROR"}};
		Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "{\"items\": [".getBytes("UTF-8"));
		for (Object[] c : cases) {
			heard.clear();
			send(MANAGER80, M80, X80, "LOAD", "FILENAME", c[0], "MAX_AGE_MILLISECS", 86400000L);
			System.err.println("DBG " + heard + " " + status(MANAGER80) + " " + shadowOf(app).peekNextStartedService());
			assertEquals(c[1], status(MANAGER80));
			assertEquals(Arrays.asList(c[2]), heard);
		}
		send(MANAGER80, M80, X80, "CANCEL");
		send(MANAGER80, M80, X80, "LOAD", "FILENAME", FILE80, "MAX_AGE_MILLISECS", 0L);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status(MANAGER80));
	}

	@Test
	public void refreshSpinsUntilExpandedOrFailedAndKeepsTheUsersModes() {
		ActivityController<Audioplayer_1590155280_11b42aaec4> controller = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class).setup();
		Audioplayer_1590155280_11b42aaec4 screen = controller.get();
		Host.runUntil(() -> status(MANAGER80) == PlaylistStatus.SAVED);
		screen.findViewById(R.id.indicator_shuffle).performClick();
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		Playlist before = shown(screen);

		shadowOf(screen).clickMenuItem(R.id.refresh);
		MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
		assertTrue(refresh.isActionViewExpanded());
		Host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertNotSame(before, shown(screen));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(screen).shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(screen).repeatMode);

		shadowOf(screen).clickMenuItem(R.id.refresh);
		Audioplayer_1590155280_11b42aaec4_PlaylistManager.setCurrentPlaylist(null);
		Host.run();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status(MANAGER80));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void stopSavesTheListUnlessASaveIsRunningAndSaveNeedsAList() throws Exception {
		ActivityController<Audioplayer_1590155280_11b42aaec4> controller = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class).setup();
		Host.runUntil(() -> status(MANAGER80) == PlaylistStatus.SAVED);
		shown(controller.get()).setCurrentIndex(2);
		controller.pause().stop();
		Host.run();
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.open(app, FILE80);
		assertEquals(2, file.readPlaylist(app).getCurrentIndex());

		app.getSharedPreferences(M80.substring(0, M80.length() - 1), 0).edit().putString("STATUS", "SAVING").commit();
		controller.start().resume().pause().stop();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			assertNotEquals(M80 + "action.SAVE", started.getAction());
		}

		Audioplayer_1590155280_11b42aaec4_PlaylistManager.setCurrentPlaylist(null);
		listen(M80);
		send(MANAGER80, M80, X80, "SAVE", "FILENAME", FILE80);
		assertEquals(PlaylistStatus.ERROR_SAVING, status(MANAGER80));
		assertEquals(Arrays.asList("ERROR"), heard);
	}

	@Test
	public void managersOf82And84ExpandSaveLoadAndCancelWithTheirOwnStrings() throws Exception {
		for (String screen : new String[] {"Audioplayer_1590155282_52e6244886", "Audioplayer_1590155284_8cf8b47c67"}) {
			Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
			String prefix = "com.dorvarel.dj_remix_dangdut.offline." + screen + ".PlaylistManager.";
			String extras = "com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.";
			heard.clear();
			listen(prefix);
			call(manager, "setCurrentPlaylist", Playlist.class, list(screen + "/playlist_0"));
			Object[] arrays = new Object[8];
			String[] kinds = {"FILES", "files", "TITLES", "titles", "DESCRIPTIONS", "descriptions", "TRACK_TYPES", "types"};
			for (int i = 0; i < 8; i += 2) {
				arrays[i] = kinds[i] + "_RES_ID";
				arrays[i + 1] = app.getResources().getIdentifier(screen + "_track_" + kinds[i + 1], "array", app.getPackageName());
			}
			send(manager, prefix, extras, "EXPAND", arrays);
			assertEquals(PlaylistStatus.EXPANDED, status(manager));
			Playlist expanded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
			assertEquals(screen + "/playlist_0", expanded.folder);
			send(manager, prefix, extras, "SAVE", "FILENAME", "list.json");
			assertEquals(PlaylistStatus.SAVED, status(manager));
			call(manager, "setCurrentPlaylist", Playlist.class, null);
			send(manager, prefix, extras, "LOAD", "FILENAME", "list.json");
			Playlist loaded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
			assertEquals(expanded.getItem(1).title, loaded.getItem(1).title);
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);

			for (String stored : new String[] {"EXPANDING", "LOADING", "SAVING", "FRESH"}) {
				app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", stored).commit();
				assertEquals(stored, status(manager).name());
				assertEquals(stored.equals("EXPANDING"), (boolean) call(manager, "isExpanding", ContextWrapper.class, app));
				assertEquals(stored.matches("EXPANDING|LOADING"), (boolean) call(manager, "isLoading", ContextWrapper.class, app));
				assertEquals(stored.matches("EXPANDING|SAVING"), (boolean) call(manager, "isSaving", ContextWrapper.class, app));
			}
			send(manager, prefix, extras, "CANCEL");
			send(manager, prefix, extras, "LOAD", "FILENAME", "list.json");
			assertEquals(PlaylistStatus.CANCELLED_LOADING, status(manager));
		}
	}

	@Test
	public void nextAndPreviousFollowShuffleOrderAndRepeatModeAtBothEnds() {
		Playlist p = list("id", "a.mp3", "b.mp3", "c.mp3");
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertFalse(p.previous());
		p.setCurrentIndex(2);
		assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		// a shuffled order starts at the current track and reaches every other one once
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(1);
		p.shuffle();
		Set<Integer> played = new HashSet<>(Arrays.asList(1));
		while (p.next(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(3, played.size());
	}

	@Test
	public void listsAndItemsAreFoundByIdItemAndUriAndItemsSurviveAParcel() {
		Playlist p = list("id", "a.mp3", "http://host.example/b.mp3");
		assertTrue(p.isSameAs(list("id")));
		assertFalse(p.isSameAs(list("other", "a.mp3", "http://host.example/b.mp3")));
		assertFalse(p.isSameAs(null));
		AudioItem b = p.getItem(1);
		assertEquals(1, p.indexOf(new AudioItem(b.title, null, b.uri, AudioItem.Type.FILE)));
		assertEquals(-1, p.indexOf(new AudioItem("other title", null, b.uri, AudioItem.Type.FILE)));
		assertEquals(1, p.indexOfUri(b.uri));
		assertTrue(p.isValidIndex(1));
		assertFalse(p.isValidIndex(2));
		assertFalse(p.isValidIndex(-1));
		assertTrue(b.isDownloadable() && !p.getItem(0).isDownloadable() && p.getItem(0).isAsset());

		b.album = "Album";
		b.year = "2020";
		Parcel parcel = Parcel.obtain();
		b.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameItem(b));
		assertEquals(Arrays.asList(b.description, "Album", null, "2020", AudioItem.Type.FILE), Arrays.asList(copy.description, copy.album, copy.artist, copy.year, copy.type));
	}
}
