/*
 * Holds an ordered list of AudioItems plus a current index and the shuffle and repeat modes, which
 * next(), previous() and move() use to step through it. PlaylistExpander fills items from four
 * parallel arrays, and build() copies them into a fresh Playlist under the class lock.
 * PlaylistFile turns a Playlist into JSON in the app's private files and back, and it takes the
 * same lock while building. The shuffle order is cached in order and made only by shuffle(),
 * called either directly or on the first SHUFFLE step. An index of -1 means no current track, and
 * getItem and getUri return null for any index outside the items.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of AudioItems with its current track, play order and modes. Lists are built by a
 * PlaylistExpander and kept on disk by a PlaylistFile.
 */
public class Playlist {

	/**
	 * SEQUENTIAL steps by item index. SHUFFLE steps through the cached order list instead.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * OFF stops at either end of the play order and ALL_TRACKS wraps. ONE_TRACK also wraps in
	 * move(), and in addition next() keeps the track that has just ended.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * AUTOMATIC: built from the screen's resource arrays.
	 */
	public enum Type { AUTOMATIC }

	/**
	 * Why next() is called: MANUAL is the user's skip, TRACK_ENDED the end of the current track.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/**
	 * Same id, same list. The id is the list's asset folder, so a list rebuilt from (id, name)
	 * finds its bundled tracks again.
	 */
	public String id;
	public String name;
	/**
	 * The asset folder of the list. build() sets it from path, and TrackListActivity hands it to
	 * AudioItemResolver to open bundled tracks.
	 */
	public String folder;
	public Type type = Type.AUTOMATIC;
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Only PlaylistFile saves and restores this. A list from build() always starts Stopped.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;
	public String sourceUrl;
	public String sourceDir;
	public String sourceType;
	public String sourceExtra;
	public String description;
	public String artwork;
	public String author;
	public String category;

	/**
	 * Within this class only addTracks, build and fromJson add to it. The public methods only read
	 * it.
	 */
	final List<AudioItem> items = new ArrayList<>();
	/**
	 * setCurrentIndex stores any value without a check. getCurrentItem then returns null for an
	 * out-of-range index, and move() treats it as no current track.
	 */
	private int currentIndex = -1;
	/**
	 * The play order while shuffling (item indexes), made by shuffle(); null until then.
	 */
	private List<Integer> order;

	Playlist() {
	}

	/**
	 * Lists are built on a manager's worker thread and handed over through static fields. Building
	 * holds this class's lock, so a thread that calls sync() afterwards sees every built list whole.
	 */
	public static synchronized void sync() {
	}

	/**
	 * True when an entry of the arrays is not a bundled asset (a remote file or a live stream):
	 * such a list is kept in a saved file and refreshed from its arrays.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// files and types are parallel. types needs at least as many entries as files, and each
		// entry must be the exact name of an AudioItem.Type constant or valueOf throws
		// IllegalArgumentException. Each item is built only to ask its type and isAsset(). An
		// empty files array returns false.
		for (int i = 0; i < files.length; i++) {
			AudioItem item = new AudioItem(null, null, files[i], AudioItem.Type.valueOf(types[i]));
			if (item.type.isLiveStream() || !item.isAsset()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Matches by AudioItem.isSameItem, not equals. The first match wins, so a duplicated item
	 * always reports its earlier index.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Objects.equals also matches null, so a null uri finds the first item whose uri is null.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (Objects.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track of the play order. Repeat ONE_TRACK keeps the track when it ended, a
	 * manual skip moves on. At the end the list wraps unless repeat is OFF.
	 *
	 * @return false when there is no next track (the current one stays)
	 */
	public boolean next(AdvanceReason reason) {
		// Only an ended track (any reason other than MANUAL) with a valid current index stays put.
		// With no current track, ONE_TRACK falls through to move() and starts the play order.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return true;
		}
		return move(1);
	}

	/**
	 * Moves to the previous track of the play order; at the start it wraps unless repeat is OFF.
	 *
	 * @return false when there is no previous track (the current one stays)
	 */
	public boolean previous() {
		return move(-1);
	}

	// With no current track, either direction starts at the first track of the play order.
	private boolean move(int step) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		List<Integer> playOrder = getPlayOrder();
		// This is the position of the current item within the play order, not its item index; the
		// two differ while shuffling.
		int position = playOrder.indexOf(currentIndex);
		if (position == -1) {
			currentIndex = playOrder.get(0);
			return true;
		}
		position += step;
		// Example with three items, order [0, 1, 2] and current 2: step 1 gives position 3. With
		// ALL_TRACKS, (3 + 3) % 3 = 0, so item 0 plays. With OFF the method returns false and
		// currentIndex stays 2. Stepping back from position 0 gives (-1 + 3) % 3 = 2; adding size
		// first is needed because Java's % keeps the sign of -1.
		if (position < 0 || position >= size) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = (position + size) % size;
		}
		currentIndex = playOrder.get(position);
		return true;
	}

	private List<Integer> getPlayOrder() {
		// The shuffled order is made once and kept until shuffle() runs again, so repeated steps
		// follow the same order. The sequential order is rebuilt on every call.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order == null) {
				shuffle();
			}
			return order;
		}
		List<Integer> sequential = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			sequential.add(i);
		}
		return sequential;
	}

	/**
	 * Makes a new random play order. The current track leads it, so every other track plays once
	 * before the order wraps.
	 */
	public void shuffle() {
		List<Integer> newOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			newOrder.add(i);
		}
		// Uses Collections.shuffle's default random source, so each call gives a new order.
		Collections.shuffle(newOrder);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf selects remove(Object), which removes the value currentIndex rather
			// than the element at that position. Example with four items and current 2: [3, 0, 2,
			// 1] becomes [3, 0, 1] and then [2, 3, 0, 1].
			newOrder.remove(Integer.valueOf(currentIndex));
			newOrder.add(0, currentIndex);
		}
		order = newOrder;
	}

	public boolean hasSameOrder(Playlist other) {
		// Two lists that have never shuffled both have a null order and count as having the same
		// order.
		return other != null && Objects.equals(order, other.order);
	}

	public boolean isSameAs(Playlist other) {
		// Only the id is compared. Items, modes and the current index may all differ.
		return other != null && Objects.equals(id, other.id);
	}

	/**
	 * True for the same list with the same tracks in the same places and the same current track.
	 */
	public boolean isIdentical(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) o;
		// Modes, shuffle order and the remaining fields are not compared.
		if (!isSameAs(other) || currentIndex != other.currentIndex || size() != other.size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameItem(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a Playlist. Screens make one from a Context and give it their asset folder as path;
	 * the managers make one from the (id, name) of the list they rebuild. Either way the tracks come
	 * from the four arrays (files, titles, descriptions, track types), one item per entry.
	 */
	public static class PlaylistExpander extends Playlist {
		public String path;
		/**
		 * addTracks moves this from PENDING to RUNNING to DONE. cancel(), called from another
		 * thread, sets CANCELLED, which addTracks never overwrites. It is volatile so the building
		 * thread sees the cancel.
		 */
		private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

		public PlaylistExpander(Context context) {
			// id stays null here, so build() uses path as both id and folder.
			name = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
			// path equals id, so the built list's folder is its id as well.
			this.path = id;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!isCancelled()) {
				state = PlaylistFile.LoadState.RUNNING;
			}
			// Checks for a cancel before every entry, and items added before the cancel stay.
			// titles, descriptions and types must each be at least as long as files.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.valueOf(types[i])));
			}
			// A second call moves a DONE expander back to RUNNING and then to DONE again, and it
			// appends after the first call's items.
			if (!isCancelled()) {
				state = PlaylistFile.LoadState.DONE;
			}
			return this;
		}

		public Playlist build() {
			// Holding the Playlist class lock pairs with sync(): a thread that calls sync() after
			// build() returns sees the new list's fields.
			synchronized (Playlist.class) {
				Playlist playlist = new Playlist();
				playlist.id = id != null ? id : path;
				playlist.name = name;
				playlist.folder = path;
				playlist.type = type;
				playlist.ownerClassName = ownerClassName;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.sourceUrl = sourceUrl;
				playlist.sourceDir = sourceDir;
				playlist.sourceType = sourceType;
				playlist.sourceExtra = sourceExtra;
				playlist.description = description;
				playlist.artwork = artwork;
				playlist.author = author;
				playlist.category = category;
				// The same AudioItem objects are shared, not copied. currentIndex, playerState and
				// order are not carried over, so the built list starts with no current track and
				// Stopped.
				playlist.items.addAll(items);
				return playlist;
			}
		}

		public void cancel() {
			// Works from PENDING as well; addTracks then adds nothing and never reports RUNNING.
			state = PlaylistFile.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistFile.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.LoadState.RUNNING;
		}
	}

	/**
	 * A Playlist saved as plain JSON in the app's private files: every field and item, the modes,
	 * the current index and the time it was saved. Made empty to open a file, or with the list to
	 * save.
	 */
	public static class PlaylistFile {
		public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		/**
		 * A manager sets CANCELLED from the main thread while the file is read on its worker.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * When the opened file was saved, in System.currentTimeMillis() terms.
		 */
		public long timestamp;
		/**
		 * Null in a file made with the no-argument constructor until open() succeeds.
		 */
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or is not a saved playlist
		 */
		public void open(Context context, String filename) throws IOException {
			// Any earlier state, including CANCELLED, is replaced on entry. A cancel arriving
			// during the read survives, because DONE is set only while the state is still RUNNING.
			state = LoadState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads the whole file before decoding, so a multi-byte UTF-8 character is never
				// split across buffers.
				for (int n; (n = in.read(buffer)) != -1; ) {
					text.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				// A file without timestamp fails here and is reported as not a saved playlist.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
			}
			catch (IOException | JSONException e) {
				state = LoadState.ERROR;
				throw e instanceof IOException ? (IOException) e : new IOException(filename + " is not a saved playlist", e);
			}
			if (state == LoadState.RUNNING) {
				state = LoadState.DONE;
			}
		}

		public Playlist readPlaylist(Context context) {
			// Returns the list from the last successful open(), or the one given to the
			// constructor. context is not used.
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// toJson stamps the current time, so the stored timestamp always records when save
				// ran.
				out.write(toJson(playlist).toString().getBytes("UTF-8"));
			}
			catch (IOException | JSONException e) {
				state = LoadState.ERROR;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (state == LoadState.RUNNING) {
				state = LoadState.DONE;
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoadState.ERROR;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
						.put("album", item.album).put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
			}
			// Enum fields are stored by name() and currentIndex as a number. The items array keeps
			// list order, which the saved currentIndex depends on.
			return new JSONObject().put("timestamp", System.currentTimeMillis())
					.put("id", p.id).put("name", p.name).put("folder", p.folder).put("type", p.type.name())
					.put("ownerClassName", p.ownerClassName).put("shuffleMode", p.shuffleMode.name())
					.put("repeatMode", p.repeatMode.name()).put("playerState", p.playerState.name())
					.put("currentIndex", p.currentIndex).put("sourceUrl", p.sourceUrl).put("sourceDir", p.sourceDir)
					.put("sourceType", p.sourceType).put("sourceExtra", p.sourceExtra).put("description", p.description)
					.put("artwork", p.artwork).put("author", p.author).put("category", p.category).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// Takes the same class lock as build() and sync(), so a reader that calls sync() sees
			// the loaded list whole.
			synchronized (Playlist.class) {
				Playlist p = new Playlist();
				p.id = string(json, "id");
				p.name = string(json, "name");
				p.folder = string(json, "folder");
				// type, both modes, playerState, currentIndex and items are required. A missing
				// key throws JSONException, which open() reports as not a saved playlist. Enum
				// values must be exact constant names.
				p.type = Type.valueOf(json.getString("type"));
				p.ownerClassName = string(json, "ownerClassName");
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.playerState = AudioService.State.valueOf(json.getString("playerState"));
				p.currentIndex = json.getInt("currentIndex");
				p.sourceUrl = string(json, "sourceUrl");
				p.sourceDir = string(json, "sourceDir");
				p.sourceType = string(json, "sourceType");
				p.sourceExtra = string(json, "sourceExtra");
				p.description = string(json, "description");
				p.artwork = string(json, "artwork");
				p.author = string(json, "author");
				p.category = string(json, "category");
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(string(o, "title"), string(o, "description"), string(o, "uri"), AudioItem.Type.valueOf(o.getString("type")));
					item.album = string(o, "album");
					item.artist = string(o, "artist");
					item.year = string(o, "year");
					p.items.add(item);
				}
				return p;
			}
		}

		// put(key, null) leaves the key out, so a missing key reads back as null.
		private static String string(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
