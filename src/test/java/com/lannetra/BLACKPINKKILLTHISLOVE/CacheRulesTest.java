/*
 * Checks single branches of AudioCacheService through the real bound services, each test running
 * against the StandInServer. Every index name used is first cleared from the static map registry,
 * so only files on disk carry earlier results. Most tests call the service directly and run the
 * work it queues. Two tests hand the queued intents to the downloader or saver by hand, which
 * controls when their replies arrive. Results are read from the service or straight from an index
 * file with AudioCacheMap.read.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

/**
 * Branches of the cache: refused content, the merge on load, a download finishing for another cache
 * file, a download that cannot start, a change made while the index is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    private static final String REMOTE = "http://localhost:8765/files/remote1.wav";

    private StandInServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // All three names are cleared because a map left in memory for any of them would hide what
        // the file holds.
        for (String file : new String[] {"audio_cache.dat", "a.dat", "b.dat"})
            AudioCacheService.putCacheMap(file, null);
        server = TestSupport.startServer();
        TestSupport.bindRealServices();
        cache = TestSupport.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void htmlPageIsAnErrorAndLeavesNoFile() throws Exception {
        String page = "http://localhost:8765/7.html";
        // The page is accepted here; the refusal shows only after the downloader has run.
        assertTrue(cache.download(page));
        TestSupport.runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getPath(page)).exists());
    }

    @Test
    public void loadKeepsTheSavedDownloadOfATrackMarkedMeanwhile() throws Exception {
        FileWriter saved = new FileWriter(new File(TestSupport.app().getFilesDir(), "audio_cache.dat"));
        // An index written by hand, whose localPath no real download would produce, so the getPath
        // check proves the value came from this file.
        saved.write("{\"" + REMOTE + "\":{\"downloaded\":true,\"state\":\"DOWNLOADED\",\"localPath\":\"/x/remote1.wav\",\"progress\":0}}");
        saved.close();
        cache.switchFile("audio_cache.dat");
        cache.setState(REMOTE, CacheItem.CacheState.PLAYING); // before the loader has run
        TestSupport.runStartedServices();
        // After the load, the saved download and path are kept, while the state set in memory wins
        // over the saved DOWNLOADED.
        assertTrue(cache.isDownloaded(REMOTE));
        assertEquals("/x/remote1.wav", cache.getPath(REMOTE));
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(REMOTE).state);
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        // The download starts while a.dat is current and ends after b.dat is. The finished track
        // must then be missing from b.dat's map but recorded in a.dat on disk.
        cache.switchFile("a.dat");
        cache.download(REMOTE);
        cache.switchFile("b.dat");
        TestSupport.runStartedServices(); // saver and loaders, the downloader, then the updater for a.dat
        assertFalse(cache.hasItem(REMOTE));
        assertTrue(AudioCacheMap.read(new File(TestSupport.app().getFilesDir(), "a.dat")).isDownloaded(REMOTE));
    }

    @Test
    public void downloadWithoutNetworkLeavesNoOngoingNotification() throws Exception {
        ConnectivityManager network = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false at once and no foreground notification is
        // left.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(cache.download(REMOTE));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void changeMadeWhileTheIndexIsSavedIsSavedLater() throws Exception {
        cache.switchFile("audio_cache.dat");
        TestSupport.runStartedServices(); // the loader finds no index
        cache.download(REMOTE);
        // The downloader is run by hand so the saver request its end queues can be taken off the
        // queue and run before anything answers it.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(TestSupport.app()).getNextStartedService(), 0, 1);
        TestSupport.idleUntil(() -> cache.isDownloaded(REMOTE), 3000); // its end starts the saver
        Intent save = shadowOf(TestSupport.app()).getNextStartedService();
        // The saver runs directly on the queued request, so its reply is still pending when the
        // state changes below.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        Thread.sleep(5); // the change comes a few milliseconds after the save was asked for
        cache.setState(REMOTE, CacheItem.CacheState.PLAYING); // before the saver's reply arrives
        TestSupport.idle();
        cache.onDestroy(); // saves what changed since the last save
        TestSupport.runStartedServices();
        AudioCacheMap saved = AudioCacheMap.read(new File(TestSupport.app().getFilesDir(), "audio_cache.dat"));
        // PLAYING reaches the file only if the reply to the earlier save did not mark the later
        // change as already saved.
        assertEquals(CacheItem.CacheState.PLAYING, saved.getState(REMOTE));
    }
}
