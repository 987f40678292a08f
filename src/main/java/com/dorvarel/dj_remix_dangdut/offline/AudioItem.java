/*
 * Value type for a track that passes between components as a Parcelable. The uri's scheme decides
 * how the track is handled: no scheme means a bundled asset, and http or https means a remote item
 * that can be shared and, unless it is a live stream, downloaded. For playback, two items are the
 * same when their uri and title match (isSameItem/areSame); object equality is not used.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. The uri is either a file name in the list's asset folder (no scheme) or
 * a remote http(s) uri; the type tells a live stream from a file.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track type strings of the screens' track_types arrays are these names.
	 */
	public enum Type {
		FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * A single shared instance, so a caller that changes its public fields changes them for every
	 * caller of empty().
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/**
	 * The item that stands for "no item"; it is the same item as no track of any list.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		// A bare name such as track1.mp3 has no scheme and is an asset; a uri with any scheme is
		// not an asset and, unless the scheme is http or https, is not remote either.
		return Uri.parse(uri).getScheme() == null;
	}

	private boolean isRemote() {
		String scheme = Uri.parse(uri).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	// A remote file can be downloaded into the cache; a live stream never ends, so it cannot.
	public boolean isDownloadable() {
		return isRemote() && !type.isLiveStream();
	}

	public boolean hasShareableUri() {
		return isRemote();
	}

	public boolean isSameItem(AudioItem other) {
		// TextUtils.equals counts two nulls as equal; description, album, artist, year and type
		// play no part.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; a null first argument with a non-null second gives false.
		return a == b || (a != null && a.isSameItem(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match createFromParcel exactly; the type travels by name, so a null type
		// throws NullPointerException here.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String description = in.readString();
			String uri = in.readString();
			String album = in.readString();
			String artist = in.readString();
			String year = in.readString();
			// album, artist and year are read in parcel order but set after construction, because
			// the constructor does not take them.
			AudioItem item = new AudioItem(title, description, uri, Type.valueOf(in.readString()));
			item.album = album;
			item.artist = artist;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
