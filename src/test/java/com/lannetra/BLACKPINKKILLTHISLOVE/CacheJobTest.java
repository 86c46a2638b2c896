/*
 * Drives the download cache end to end through each of the two screens, with one test instance per
 * screen class from screens(). Each test starts with mounted external storage, a running
 * StandInServer and a screen built by startScreen. It then picks context-menu entries for one
 * track with choose and runs the services those entries start. stopScreen followed by startScreen
 * acts as a restart, so on the next start only the index written on the way down can say what was
 * cached.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/** The download cache through both screens: download and play, download, cancel, delete; the index saved and loaded. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheJobTest {
    /**
     * The track every test acts on; choose needs it to be present in the current screen's list.
     */
    private static final String REMOTE = "http://localhost:8765/files/remote1.wav";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // One run per screen class, and the name pattern labels each run with that class.
        return Arrays.asList(new Object[][] {{Audio521639.class}, {Audio521643.class}});
    }

    private final Class<? extends Activity> screenClass;
    private StandInServer server;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public CacheJobTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // Set before any screen starts, so every storage check the cache makes sees mounted
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestSupport.startServer();
        startScreen();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // the screen and the cache service end as in a restart
    private void stopScreen() throws Exception {
        // The lifecycle calls follow the platform's order; the cache service is then ended by hand
        // as well, and its onDestroy queues the work run next.
        controller.pause().stop().destroy();
        cache().onDestroy();
        TestSupport.runStartedServices(); // its last save
    }

    // a fresh start: no cache map in memory (the registry is static)
    private void startScreen() throws Exception {
        // Clearing this entry makes the coming start read the index from disk instead of reusing a
        // map left in memory by an earlier screen or test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        TestSupport.bindRealServices();
        // setup() drives create, start and resume, so the screen is bound and shown before the
        // queued services run.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        TestSupport.runStartedServices();
    }

    private AudioCacheService cache() {
        return TestSupport.service(AudioCacheService.class);
    }

    // picks the context menu entry of the group for the remote track, as a long press would offer it
    private void choose(int group) {
        TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        int index = 0;
        // Searched by uri, so the test does not depend on where the track sits in either screen's
        // list.
        while (!REMOTE.equals(adapter.getItem(index).uri))
            index++;
        // The menu is built here and filled by the screen's own callback, which gives the entries
        // a long press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((TrackListAdapter.TrackContextMenuListener) screen).onCreateTrackContextMenu(menu, index);
        MenuItem entry = null;
        // When several entries share the group the last one wins; the assert fails the test when
        // none matches.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                entry = menu.getItem(i);
        assertNotNull("menu entry of group " + group, entry);
        screen.onContextItemSelected(entry);
    }

    @Test
    public void downloadAndPlayThenSavedLoadedAndDeleted() throws Exception {
        // After the group 11 entry, the asserts below expect the track to be downloaded and then
        // played from its cached copy.
        choose(11);
        String path = cache().getPath(REMOTE);
        // The cache path is known only once the entry has created the item, so the player's media
        // info for that file is registered here, before the queued work opens it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestSupport.runStartedServices(); // downloader, then the autoplay PLAY and the saver
        assertTrue(new File(path).exists());
        AudioService audio = TestSupport.service(AudioService.class);
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying() && !audio.isStreaming()); // the cached copy, not the URL
        // The index file appearing in the files dir shows the saver ran after the download.
        assertTrue(new File(screen.getFilesDir(), "audio_cache.dat").exists());

        stopScreen();
        startScreen(); // the loader reads the saved index
        // This can hold only because of the index saved by stopScreen, since startScreen emptied
        // the in-memory map.
        assertTrue(cache().isDownloaded(REMOTE));
        choose(19);
        // Polled rather than asserted at once, because the file and the index entry may be removed
        // off the main thread; the wait is bounded by 3000.
        TestSupport.idleUntil(() -> !new File(path).exists() && !cache().isDownloaded(REMOTE), 3000);
    }

    @Test
    public void downloadAndPlayTakesOverFromTheOtherScreensList() throws Exception {
        // A provider answers for every source, so both the other screen's track and the later
        // cached copy prepare without registering their paths.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // this screen is left; the other one plays its first track
        controller.pause().stop();
        // The screen of the pair that this run is not.
        Class<? extends Activity> otherClass = screenClass == Audio521639.class ? Audio521643.class : Audio521639.class;
        ActivityController<? extends Activity> other = Robolectric.buildActivity(otherClass).setup();
        TestSupport.runStartedServices();
        ((RecyclerView) other.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.runStartedServices();
        AudioService audio = TestSupport.service(AudioService.class);
        assertTrue(audio.isPlaying());
        // The service is left playing the other screen's list when this screen comes back.
        other.pause().stop().destroy();
        controller.restart().resume();
        TestSupport.runStartedServices();
        // with no saved list (Audio521639 never saves its plain one) the manager expands it anew
        new File(screen.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").delete();

        choose(11);
        TestSupport.runStartedServices(); // downloader, PLAY, the list's load or expansion, the saver
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying() && !audio.isStreaming());
        // The service must have taken over this screen's list, so its size equals this screen's
        // adapter count.
        assertEquals(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(), audio.getPlaylist().size());
    }

    @Test
    public void cancelDuringDownloadLeavesNoFile() throws Exception {
        // Each of the two picks queues a start of the downloader, and the queue order is the order
        // in which they are handed over below.
        choose(12);
        choose(13);
        // as the system does: the download goes to the worker thread, CANCEL to onStartCommand meanwhile
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // startIds 1 and 2 follow the queue order: the first intent begins the download, and the
        // second arrives while it runs.
        downloader.onStartCommand(shadowOf(TestSupport.app()).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(TestSupport.app()).getNextStartedService(), 0, 2);
        // The wait is on the CANCELLED state, not on a fixed time, and then no partial file may
        // remain.
        TestSupport.idleUntil(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.CANCELLED, 3000);
        assertFalse(new File(cache().getPath(REMOTE)).exists());
    }
}
