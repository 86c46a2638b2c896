/*
 * Describes one playlist track: its uri, its texts and a TrackType. The type, together with the
 * uri's scheme, decides whether the track is a bundled asset, downloadable or streamed.
 * Comparisons between items use only the uri, type and title. Items pass between screens and
 * AudioService as Parcelables, with the fields written in a fixed order that the private Parcel
 * constructor reads back.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track. The track-type resource arrays hold these constant names.
	 */
	public enum TrackType {
		/** A bundled file; the uri is a file name relative to the playlist folder under assets. */
		ASSET,
		/** A file on a web server; it can be downloaded. */
		REMOTE_FILE,
		/** An M3U or PLS file on a web server; expanding the playlist turns it into its entries. */
		REMOTE_PLAYLIST,
		/** A live stream on a web server. */
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	private AudioItem(Parcel in) {
		// Must read in the exact order writeToParcel writes: title, description, artist, album,
		// year, uri, then the type name.
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		uri = in.readString();
		String typeName = in.readString();
		// The type travels as its constant name, or as null when unset, so valueOf restores it.
		type = typeName == null ? null : TrackType.valueOf(typeName);
	}

	/**
	 * The one shared item that stands for "no track": its uri is empty, so it is the same as no
	 * real track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when the uri is an http or https address. */
	public boolean isRemote() {
		if (uri == null) return false;
		String lower = uri.toLowerCase(java.util.Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file that is not a live stream (nor a playlist) can be downloaded. */
	public boolean isDownloadable() {
		// A REMOTE_PLAYLIST or LIVE_STREAM uri is remote too, but only REMOTE_FILE qualifies.
		return isRemote() && type == TrackType.REMOTE_FILE;
	}

	/** The same track: same uri, type and title. */
	public boolean isSameAs(AudioItem other) {
		// Description, artist, album and year are ignored, so tags read later do not make a track
		// look different.
		return other != null && same(uri, other.uri) && type == other.type && same(title, other.title);
	}

	/** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null) return b == null;
		return a.isSameAs(b);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(uri);
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
