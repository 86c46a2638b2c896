/*
 * Holds an ordered list of AudioItem tracks, a current index, and the modes that steer next and
 * previous. In SHUFFLE mode next and previous walk playOrder, a permutation of item indexes;
 * otherwise they walk the identity order. currentIndex always names a list-order index or -1, so
 * switching modes keeps the current track. PlaylistExpander builds a playlist from resource
 * arrays, fetching remote M3U or PLS text and splicing in its entries. PlaylistLoader saves a
 * playlist as JSON in the files directory and reads it back in two steps, load then build.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index. The list order is what the track list shows; in SHUFFLE
 * mode previous and next follow a separate play order made by shuffle.
 */
public class Playlist {

	public enum PlaylistMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * Why next is called. MANUAL is the user's next button; COMPLETED is the end of a track;
	 * ERROR is a track that could not be played, which moves on even when repeating one track.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETED, ERROR
	}

	public String id;
	public String title;
	/** Asset folder that the ASSET tracks' uris are relative to. */
	public String folder;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Saved and restored by PlaylistLoader by its enum name.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * These metadata fields are copied from PlaylistExpander by its build and round-tripped by
	 * PlaylistLoader, with null stored as JSON null.
	 */
	public String mediaType;
	public String fileNamePrefix;
	public String sortOrder;
	public String description;
	public String coverImage;
	public String author;
	public String category;

	/**
	 * A private copy made in the constructor and never changed afterwards, so every index stays
	 * valid for the playlist's life.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; it only ever holds -1 or an index into items.
	 */
	private int currentIndex = -1;
	/** Indexes into items in shuffled play order; null until shuffle runs. */
	private int[] playOrder;

	Playlist(List<AudioItem> items) {
		this.items = new ArrayList<AudioItem>(items);
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index outside the list is ignored. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Matches by AudioItem.isSameAs rather than equals and returns the first match, so duplicates
	 * resolve to the lowest index.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item)) return i;
		return -1;
	}

	/**
	 * Compares uri strings exactly; a null uri finds nothing, even if some track's uri is null.
	 */
	public int indexOfUri(String uri) {
		if (uri == null) return -1;
		for (int i = 0; i < items.size(); i++)
			if (uri.equals(items.get(i).uri)) return i;
		return -1;
	}

	/**
	 * Makes a new random play order that starts with the current track. The list order, and so
	 * every index, stays as it is.
	 */
	public void shuffle() {
		// Example: with five tracks and currentIndex 2, the others {0,1,3,4} are shuffled, say to
		// {4,0,3,1}, and 2 is put in front, giving {2,4,0,3,1}. With no current track all indexes
		// are shuffled and none is forced first.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex) order.add(i);
		Collections.shuffle(order);
		// The current index was left out of the shuffle, so adding it in front keeps it from
		// appearing twice.
		if (isValidIndex(currentIndex)) order.add(0, currentIndex);
		playOrder = new int[order.size()];
		for (int i = 0; i < playOrder.length; i++)
			playOrder[i] = order.get(i);
	}

	/**
	 * In SHUFFLE mode the order is made on first use, so a playlist switched to SHUFFLE gets an
	 * order that begins at its current track. Otherwise a fresh identity order 0 to size-1 is
	 * built on each call.
	 */
	private int[] order() {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			if (playOrder == null || playOrder.length != items.size()) shuffle();
			return playOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		return order;
	}

	/**
	 * Gives -1 for an index not in the order, such as currentIndex -1; next then starts at
	 * position 0 and previous computes -2.
	 */
	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++)
			if (order[i] == index) return i;
		return -1;
	}

	/**
	 * Moves to the next track and returns its index, or returns -1 (index unchanged) when playback
	 * should stop: the list is empty, or the end of the play order is reached and repeatMode is not
	 * ALL_TRACKS (which wraps to the start). With ONE_TRACK a COMPLETED track is played again;
	 * MANUAL and ERROR move on. Without a current track the first one in play order is chosen.
	 */
	public int next(AdvanceReason reason) {
		if (items.isEmpty()) return -1;
		// A valid current track is needed; without one, even ONE_TRACK falls through to choosing
		// the first track in play order.
		if (isValidIndex(currentIndex) && repeatMode == RepeatMode.ONE_TRACK
				&& reason == AdvanceReason.COMPLETED)
			return currentIndex;
		int[] order = order();
		// Example, SEQUENTIAL with 3 tracks: from index 1 the position becomes 2 and index 2 is
		// chosen. From index 2, position 3 passes the end, giving -1 with OFF or ONE_TRACK, or
		// index 0 with ALL_TRACKS.
		int position = positionOf(order, currentIndex) + 1;
		if (position >= order.length) {
			// currentIndex stays on the last track, so previous still works from there.
			if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
			position = 0;
		}
		currentIndex = order[position];
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order and returns its index. At the first track it wraps
	 * to the last with ALL_TRACKS and otherwise stays on the first; -1 for an empty list.
	 */
	public int previous() {
		if (items.isEmpty()) return -1;
		int[] order = order();
		// From no current track, -1 minus 1 gives -2, and the fallback below picks position 0
		// whatever the repeat mode.
		int position = positionOf(order, currentIndex) - 1;
		if (position < 0)
			position = (isValidIndex(currentIndex) && repeatMode == RepeatMode.ALL_TRACKS) ? order.length - 1 : 0;
		currentIndex = order[position];
		return currentIndex;
	}

	/** Same id and the same tracks in the same list order. */
	public boolean isSameAs(Playlist other) {
		if (other == null) return false;
		// Null-safe id comparison: two null ids count as equal.
		if (id == null ? other.id != null : !id.equals(other.id)) return false;
		return hasSameTracks(other);
	}

	public boolean hasSameTracks(Playlist other) {
		// Compares tracks pairwise in list order with AudioItem.isSameAs; play order, modes and
		// currentIndex are ignored.
		if (other == null || other.items.size() != items.size()) return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(other.items.get(i))) return false;
		return true;
	}

	/**
	 * Comparisons of playlists need nothing set up beforehand; the screens call this right before
	 * matches, and it is kept for them.
	 */
	public static void prepareComparison() {
	}

	/**
	 * True when the other object is this very playlist, so that an index change on one side is
	 * seen on the other.
	 */
	public boolean matches(Object other) {
		return other == this;
	}

	/** True when any entry of the track-type array is a REMOTE_PLAYLIST with a file. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Types and files are paired by position up to the shorter array, and the type must equal
		// the enum name exactly.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.TrackType.REMOTE_PLAYLIST.name().equals(types[i]) && files[i].length() > 0)
				return true;
		return false;
	}

	/**
	 * Builds a Playlist: the tracks from resource arrays as they are (addTracks), or with remote
	 * M3U and PLS playlists fetched and replaced by their entries (expand).
	 */
	public static class PlaylistExpander {

		/**
		 * These fields are copied into the Playlist by build, so they must be set before it is
		 * called.
		 */
		public String id;
		public String title;
		/** The asset folder; it becomes the playlist's folder. */
		public String path;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String mediaType;
		public String fileNamePrefix;
		public String sortOrder;
		public String description;
		public String coverImage;
		public String author;
		public String category;

		/**
		 * Both addTracks and expand append here, so calling both concatenates their tracks in call
		 * order.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * cancelled, running and finished are volatile so cancel and the status queries can be
		 * used from a thread other than the one running expand.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean finished;
		private boolean failed;
		/**
		 * The fetch in progress, published so cancel can disconnect it from another thread; null
		 * between fetches.
		 */
		private volatile HttpURLConnection connection;

		/** The playlist takes the screen's title when the context is an activity. */
		public PlaylistExpander(Context context) {
			if (context instanceof Activity && ((Activity) context).getTitle() != null)
				title = ((Activity) context).getTitle().toString();
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks of the four resource arrays as they are. */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			// The four arrays are paired by position, so each must be at least as long as files. A
			// type that is not a TrackType name makes valueOf throw IllegalArgumentException.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			return this;
		}

		/**
		 * Adds the tracks and replaces each REMOTE_PLAYLIST by the entries it lists, as REMOTE_FILE
		 * tracks. A playlist that cannot be fetched fails the expansion: build then returns null.
		 * Runs on the caller's thread; cancel stops it.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// running is cleared and finished set in the finally block, so they hold even if
			// valueOf throws out of the loop.
			running = true;
			try {
				// The loop stops before the next track once a fetch fails or cancel is seen.
				// Tracks gathered so far stay in items, but build then returns null.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
					if (type != AudioItem.TrackType.REMOTE_PLAYLIST) {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
						continue;
					}
					try {
						// Entries resolve against the playlist's own address and take this track's
						// description; the REMOTE_PLAYLIST track's title is not used.
						String text = fetch(files[i]);
						items.addAll(parse(files[i], text, descriptions[i]));
					} catch (IOException e) {
						// cancel sets the flag before cutting the connection, so a failure it
						// causes is not printed; it still marks the expansion failed.
						if (!cancelled) e.printStackTrace();
						failed = true;
					}
				}
			} finally {
				running = false;
				finished = true;
			}
			return this;
		}

		private String fetch(String address) throws IOException {
			HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
			// Published before the request, so cancel can interrupt the connect, the status read
			// or the body read.
			connection = http;
			try {
				// Connecting and reading each give up after 15 seconds with an IOException, which
				// fails the expansion.
				http.setConnectTimeout(15000);
				http.setReadTimeout(15000);
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + http.getResponseCode() + " for " + address);
				InputStream in = http.getInputStream();
				try {
					// The body is decoded as UTF-8 whatever charset the server declares.
					return new String(readAll(in), "UTF-8");
				} finally {
					in.close();
				}
			} finally {
				// Cleared on every exit, so a later cancel has nothing to disconnect.
				connection = null;
				http.disconnect();
			}
		}

		/** M3U: #EXTINF:length,title before each entry line. PLS: FileN= and TitleN= keys. */
		static List<AudioItem> parse(String address, String text, String description) throws IOException {
			// The format is chosen by the first non-blank line: "[playlist]" in any case means
			// PLS, and anything else is read as M3U. Lines are trimmed and blank ones skipped.
			List<AudioItem> entries = new ArrayList<AudioItem>();
			URL base = new URL(address);
			BufferedReader reader = new BufferedReader(new StringReader(text));
			String line;
			String firstLine = null;
			String pendingTitle = null;
			List<String> plsFiles = new ArrayList<String>();
			List<String> plsTitles = new ArrayList<String>();
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) continue;
				if (firstLine == null) firstLine = line;
				// In PLS mode lines without '=', such as the header, are skipped. Keys are
				// lowercased, so File1 and file1 match. Keys like NumberOfEntries or Version match
				// neither prefix and are ignored.
				if (firstLine.equalsIgnoreCase("[playlist]")) {
					int eq = line.indexOf('=');
					if (eq < 0) continue;
					String key = line.substring(0, eq).trim().toLowerCase(java.util.Locale.US);
					String value = line.substring(eq + 1).trim();
					if (key.startsWith("file")) put(plsFiles, key.substring(4), value);
					else if (key.startsWith("title")) put(plsTitles, key.substring(5), value);
				} else if (line.startsWith("#")) {
					// Only #EXTINF lines carry data; other '#' lines, such as an #EXTM3U header,
					// are skipped. The title is everything after the first comma: "#EXTINF:123,A,
					// B" gives "A, B".
					if (line.toUpperCase(java.util.Locale.US).startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						pendingTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					}
				} else {
					// The pending title applies only to the next entry and is then cleared. An
					// entry with no #EXTINF before it gets its name from the uri.
					entries.add(entry(base, line, pendingTitle, description));
					pendingTitle = null;
				}
			}
			// PLS entries are added after the loop in number order. Skipped numbers leave null
			// slots, which are passed over, and a title with no matching file is dropped.
			for (int i = 0; i < plsFiles.size(); i++)
				if (plsFiles.get(i) != null)
					entries.add(entry(base, plsFiles.get(i), i < plsTitles.size() ? plsTitles.get(i) : null, description));
			return entries;
		}

		/** Puts value at the 1-based PLS number (File3 at index 2); a key that is no number is skipped. */
		private static void put(List<String> list, String number, String value) {
			int index;
			try {
				index = Integer.parseInt(number) - 1;
			} catch (NumberFormatException e) {
				return;
			}
			// File0 gives index -1 and is ignored, as are negative numbers.
			if (index < 0) return;
			// The list grows with null slots up to the index, so File3 read before File1 still
			// lands at index 2. A repeated number overwrites the earlier value.
			while (list.size() <= index)
				list.add(null);
			list.set(index, value);
		}

		/** An entry without a title takes the file name of its uri. */
		private static AudioItem entry(URL base, String location, String title, String description) throws IOException {
			// A relative location resolves against the playlist address, replacing its last path
			// segment. For example, "song.mp3" in a playlist whose path ends "/lists/a.m3u" ends
			// "/lists/song.mp3". An absolute location stays as it is. A location that cannot be
			// parsed throws MalformedURLException, an IOException that fails the expansion.
			String uri = new URL(base, location).toString();
			if (title == null || title.length() == 0) {
				// The name is the text after the last '/'. A uri ending in '/' gives an empty
				// name, so the whole uri is used.
				String name = uri.substring(uri.lastIndexOf('/') + 1);
				title = name.length() > 0 ? name : uri;
			}
			return new AudioItem(uri, title, description, AudioItem.TrackType.REMOTE_FILE);
		}

		/** The playlist, or null when the expansion failed or was cancelled. */
		public Playlist build() {
			// Tracks gathered before a failure or cancel are discarded rather than returned.
			if (failed || cancelled) return null;
			// Each call makes a new Playlist from a copy of items, with no current track.
			Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.title = title;
			playlist.folder = path;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			playlist.mediaType = mediaType;
			playlist.fileNamePrefix = fileNamePrefix;
			playlist.sortOrder = sortOrder;
			playlist.description = description;
			playlist.coverImage = coverImage;
			playlist.author = author;
			playlist.category = category;
			return playlist;
		}

		/** Stops a running expansion, including a fetch in progress. May be called from any thread. */
		public void cancel() {
			// Setting the flag before disconnecting lets expand's catch see it when the fetch
			// throws. A cancel before expand starts makes expand add nothing.
			cancelled = true;
			HttpURLConnection http = connection;
			if (http != null) http.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isFinished() {
			return finished;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files directory. load reads the file
	 * and its header (lastModified); build then makes the Playlist.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long lastModified;

		/**
		 * The playlist that save writes; only the second constructor sets it, so save needs that
		 * constructor.
		 */
		private Playlist playlist;
		/**
		 * The parsed file kept by load for build; null until a load gets past parsing, so build
		 * before that throws.
		 */
		private JSONObject document;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its header. Throws FileNotFoundException when there is no such file
		 * and IOException when it cannot be read or is not a playlist. Returns early, leaving the
		 * state CANCELLED, when cancelled.
		 */
		public void load(Context context, String filename) throws IOException {
			// Another thread may set CANCELLED at any point after this; the checks below look at
			// state after the read and again before LOADED.
			state = LoaderState.LOADING;
			// filename is relative to the app's private files directory.
			File file = new File(context.getFilesDir(), filename);
			try {
				InputStream in = new FileInputStream(file);
				String text;
				try {
					text = new String(readAll(in), "UTF-8");
				} finally {
					in.close();
				}
				// Cancelled during the read: the text is dropped, and document and lastModified
				// keep their previous values.
				if (state == LoaderState.CANCELLED) return;
				JSONObject json = new JSONObject(text);
				// A file whose top level lacks lastModified fails here with a JSONException, so it
				// is reported as not a playlist.
				lastModified = json.getLong("lastModified");
				document = json;
				// Moves to LOADED only if no cancel arrived meanwhile; a cancel after parsing
				// leaves state CANCELLED but document set.
				if (state == LoaderState.LOADING) state = LoaderState.LOADED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			} catch (IOException e) {
				// A missing file arrives here as FileNotFoundException; an IOException that comes
				// while cancelled keeps the CANCELLED state.
				if (state != LoaderState.CANCELLED) state = LoaderState.FAILED;
				throw e;
			}
		}

		/** Makes the Playlist from the file read by load. */
		public Playlist build(Context context) throws IOException {
			if (document == null) throw new IOException("Nothing loaded");
			try {
				JSONArray tracks = document.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
							string(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = string(track, "artist");
					item.album = string(track, "album");
					item.year = string(track, "year");
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = string(document, "id");
				loaded.title = string(document, "title");
				loaded.folder = string(document, "folder");
				// A missing or unknown mode or state name fails the whole build.
				loaded.playlistMode = PlaylistMode.valueOf(document.getString("playlistMode"));
				loaded.repeatMode = RepeatMode.valueOf(document.getString("repeatMode"));
				loaded.playerState = AudioService.State.valueOf(document.getString("playerState"));
				loaded.mediaType = string(document, "mediaType");
				loaded.fileNamePrefix = string(document, "fileNamePrefix");
				loaded.sortOrder = string(document, "sortOrder");
				loaded.description = string(document, "description");
				loaded.coverImage = string(document, "coverImage");
				loaded.author = string(document, "author");
				loaded.category = string(document, "category");
				// Applied through setCurrentIndex, so a saved index outside the track list leaves
				// the playlist with no current track.
				loaded.setCurrentIndex(document.getInt("currentIndex"));
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Broken playlist file", e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			try {
				JSONObject json = new JSONObject();
				// Stamped at save time; load reads it back into lastModified.
				json.put("lastModified", System.currentTimeMillis());
				json.put("id", value(playlist.id));
				json.put("title", value(playlist.title));
				json.put("folder", value(playlist.folder));
				json.put("playlistMode", playlist.playlistMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("playerState", playlist.playerState.name());
				json.put("mediaType", value(playlist.mediaType));
				json.put("fileNamePrefix", value(playlist.fileNamePrefix));
				json.put("sortOrder", value(playlist.sortOrder));
				json.put("description", value(playlist.description));
				json.put("coverImage", value(playlist.coverImage));
				json.put("author", value(playlist.author));
				json.put("category", value(playlist.category));
				// The raw field is saved, so -1 for no current track round-trips back to -1
				// through setCurrentIndex's range check.
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("title", value(item.title));
					track.put("description", value(item.description));
					track.put("artist", value(item.artist));
					track.put("album", value(item.album));
					track.put("year", value(item.year));
					track.put("uri", value(item.uri));
					track.put("type", item.type.name());
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// The JSON is built fully in memory before the file is opened, so a JSON error
				// never touches an existing file.
				OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// SAVED is set only after the bytes are written and the stream closed.
				state = LoaderState.SAVED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist", e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		private static Object value(String s) {
			return s == null ? JSONObject.NULL : s;
		}

		/**
		 * The inverse of value: a JSON null reads back as null rather than the text "null", so
		 * null fields round-trip exactly.
		 */
		private static String string(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}

		public boolean isStopped() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}

	/**
	 * Reads a stream to its end into memory in 8192-byte chunks; the caller closes the stream.
	 * Used for both fetched playlist text and saved files.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
