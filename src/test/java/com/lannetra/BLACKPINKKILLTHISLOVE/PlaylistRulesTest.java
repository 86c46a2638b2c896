/*
 * Checks the Playlist rules without any screen. tones() builds lists of bundled tones through
 * PlaylistExpander, and the tests drive next, previous and shuffle. They also run a save and load
 * round trip through PlaylistLoader, expand remote m3u and pls lists fetched from a StandInServer
 * on port 8766, and read the load status that Audio521643_PlaylistManager records. Tests share no
 * state: the remote test writes its list files into a fresh temporary folder, and the server
 * serves that folder.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * The playlist's rules: advancing by repeat and shuffle mode, the saved JSON, remote playlist
 * expansion and the manager's load status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	/**
	 * Short names for the two advance reasons; the repeat modes give them different results, as
	 * the first test shows.
	 */
	private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
	private static final Playlist.AdvanceReason COMPLETED = Playlist.AdvanceReason.COMPLETED;

	/**
	 * A new empty folder for each test; the remote playlist test writes its list files into it and
	 * serves its root.
	 */
	@Rule
	public TemporaryFolder www = new TemporaryFolder();

	/**
	 * Builds count bundled tones from four parallel arrays of equal length; for count 3 the items
	 * are tone0.wav to tone2.wav, titled Tone 0 to Tone 2, each with an empty description and the
	 * ASSET type.
	 */
	private static Playlist tones(int count) {
		String[] files = new String[count];
		String[] titles = new String[count];
		String[] descriptions = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "tone" + i + ".wav";
			titles[i] = "Tone " + i;
			descriptions[i] = "";
			types[i] = "ASSET";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("tones", "Tones");
		return expander.expand(files, titles, descriptions, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = tones(3);
		// In the default repeat mode, a fresh list's first manual next gives index 0, and a
		// completed last track gives -1 while the current index stays on that track.
		assertEquals(0, playlist.next(MANUAL));
		playlist.setCurrentIndex(2);
		assertEquals(-1, playlist.next(COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK replays index 2 on completion, but a manual next at the end still gives -1,
		// and previous steps back to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, playlist.next(COMPLETED));
		assertEquals(-1, playlist.next(MANUAL));
		assertEquals(1, playlist.previous());
		assertEquals(2, playlist.next(MANUAL));

		// ALL_TRACKS wraps both ways: completion at index 2 gives 0, and previous from 0 gives the
		// last index, 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, playlist.next(COMPLETED));
		assertEquals(2, playlist.previous());
	}

	@Test
	public void shufflePlaysEveryOtherTrackOnceAfterTheCurrentOne() {
		// Six tracks with the current one at 3: the shuffled order holds the other five, and
		// manual next ends with -1 instead of wrapping.
		Playlist playlist = tones(6);
		playlist.setCurrentIndex(3);
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		// Set.add returns false on a repeat, so an index played twice fails the assertion.
		for (int index = playlist.next(MANUAL); index != -1; index = playlist.next(MANUAL))
			assertTrue(played.add(index));
		assertEquals(5, played.size());
		assertFalse(played.contains(3));
		// The list the screen shows keeps its order.
		assertEquals("Tone 3", playlist.getItem(3).title);
		// Comparing with a newly built six-tone list shows that shuffling left the tracks
		// themselves unchanged.
		assertTrue(playlist.hasSameTracks(tones(6)));
	}

	@Test
	public void savedJsonGivesBackEveryField() throws Exception {
		// Sets every expander field so the round trip covers each one; category stays null and
		// comes back null, which prints as null in the joined string.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
		expander.path = "folder";
		expander.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.mediaType = "audio";
		expander.fileNamePrefix = "prefix";
		expander.sortOrder = "title";
		expander.description = "Description";
		expander.coverImage = "cover.png";
		expander.author = "Author";
		expander.category = null;
		// One bundled file and one live stream, so both track types pass through the JSON.
		Playlist playlist = expander.expand(new String[] {"a.wav", "http://localhost/s"}, new String[] {"A", "S"},
				new String[] {"First", "Radio"}, new String[] {"ASSET", "LIVE_STREAM"}).build();
		playlist.getItem(0).artist = "Artist";
		playlist.getItem(0).album = "Album";
		playlist.getItem(0).year = "2001";
		// The current index and player state are saved too; 1 and Paused are expected back.
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.State.Paused;
		new Playlist.PlaylistLoader(playlist).save(TestSupport.app(), "rules.json");

		// A separate loader reads the file, so nothing carries over in memory from the playlist
		// that was saved.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(TestSupport.app(), "rules.json");
		Playlist loaded = loader.build(TestSupport.app());
		assertTrue(loaded.isSameAs(playlist));
		// All playlist fields are compared as one joined string so that a failure shows every
		// field at once; the last value is the current index.
		assertEquals("Title|folder|SHUFFLE|ALL_TRACKS|Paused|audio|prefix|title|Description|cover.png|Author|null|1",
				loaded.title + "|" + loaded.folder + "|" + loaded.playlistMode + "|" + loaded.repeatMode + "|" + loaded.playerState
						+ "|" + loaded.mediaType + "|" + loaded.fileNamePrefix + "|" + loaded.sortOrder + "|" + loaded.description
						+ "|" + loaded.coverImage + "|" + loaded.author + "|" + loaded.category + "|" + loaded.getCurrentIndex());
		AudioItem first = loaded.getItem(0);
		assertEquals("a.wav|A|First|Artist|Album|2001|ASSET", first.uri + "|" + first.title + "|" + first.description + "|"
				+ first.artist + "|" + first.album + "|" + first.year + "|" + first.type);
		assertTrue(loaded.getItem(1).type.isLiveStream());
	}

	@Test
	public void remotePlaylistsAreReplacedByTheirEntries() throws Exception {
		// The m3u list has an EXTINF title for an absolute entry, a blank line and a comment line
		// that are skipped, and a relative path that is resolved against the list's folder and
		// titled by its file name.
		write("list.m3u", "#EXTM3U\n#EXTINF:12,Song One\nhttp://localhost:8766/files/one.mp3\n\n# note\nsub/two.mp3\n");
		// The pls list gives its entries out of order; the expected result orders them by number,
		// takes Title1 for File1, and titles File2 by the last part of its path.
		write("list.pls", "[playlist]\nNumberOfEntries=2\nFile2=http://radio.example/b\nTitle1=First\nFile1=a.mp3\nVersion=2\n");
		StandInServer server = new StandInServer(8766, www.getRoot());
		server.start();
		try {
			// Each REMOTE_PLAYLIST item is replaced in place by its entries, which become
			// REMOTE_FILE items carrying that item's description; the ASSET item before them stays
			// as it is.
			Playlist playlist = new Playlist.PlaylistExpander("id", "t").expand(
					new String[] {"x.wav", "http://localhost:8766/files/list.m3u", "http://localhost:8766/files/list.pls"},
					new String[] {"X", "M", "P"}, new String[] {"", "from m3u", "from pls"},
					new String[] {"ASSET", "REMOTE_PLAYLIST", "REMOTE_PLAYLIST"}).build();
			StringBuilder entries = new StringBuilder();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				entries.append(item.uri).append(' ').append(item.title).append(' ').append(item.type).append(' ')
						.append(item.description).append('\n');
			}
			assertEquals("x.wav X ASSET \n"
					+ "http://localhost:8766/files/one.mp3 Song One REMOTE_FILE from m3u\n"
					+ "http://localhost:8766/files/sub/two.mp3 two.mp3 REMOTE_FILE from m3u\n"
					+ "http://localhost:8766/files/a.mp3 First REMOTE_FILE from pls\n"
					+ "http://radio.example/b b REMOTE_FILE from pls\n", entries.toString());

			// A playlist that can't be fetched fails the whole expansion.
			assertNull(new Playlist.PlaylistExpander("id", "t").expand(new String[] {"http://localhost:8766/files/gone.m3u"},
					new String[] {"G"}, new String[] {""}, new String[] {"REMOTE_PLAYLIST"}).build());
		} finally {
			// Stopped in finally so that port 8766 is free again even when an assertion fails.
			server.stop();
		}
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(www.getRoot(), name).toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void loadReportsFreshStaleNotFoundOrBrokenFiles() throws Exception {
		// The manager is created through Robolectric and onHandleIntent is called directly, so
		// each load finishes before the status is read.
		Audio521643_PlaylistManager manager = Robolectric.buildService(Audio521643_PlaylistManager.class).create().get();
		Intent load = new Intent(Audio521643_PlaylistManager.ACTION_LOAD)
				.putExtra(Audio521643_PlaylistManager.EXTRA_PLAYLIST_FILENAME, "list.json");
		manager.onHandleIntent(load);
		assertEquals(PlaylistStatus.NOT_FOUND, Audio521643_PlaylistManager.readStatus(manager));

		// A list saved just now loads as FRESH with both tones.
		new Playlist.PlaylistLoader(tones(2)).save(manager, "list.json");
		manager.onHandleIntent(load);
		assertEquals(PlaylistStatus.FRESH, Audio521643_PlaylistManager.readStatus(manager));
		assertEquals(2, Audio521643_PlaylistManager.getLoadedPlaylist().size());

		// Saved two days ago: older than the default maximum age of one day.
		File file = new File(manager.getFilesDir(), "list.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// 2 * 86400000 ms is 172800000 ms, two days before now; the rest of the saved JSON is
		// kept, so only its age changes.
		json.put("lastModified", System.currentTimeMillis() - 2 * 86400000L);
		write(file, json.toString());
		manager.onHandleIntent(load);
		assertEquals(PlaylistStatus.STALE, Audio521643_PlaylistManager.readStatus(manager));

		// Truncated JSON that cannot be parsed reports ERROR_LOADING.
		write(file, "[1, 2");
		manager.onHandleIntent(load);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio521643_PlaylistManager.readStatus(manager));
	}

	/**
	 * Overwrites the whole file with the text as UTF-8.
	 */
	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
