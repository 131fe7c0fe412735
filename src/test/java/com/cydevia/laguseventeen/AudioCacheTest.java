/*
 * Tests the audio cache service against a local HTTP server. Requests go in as intents passed
 * straight to onStartCommand, Host routes whatever the service starts onward, and a local
 * broadcast receiver records the short name of each result broadcast in arrival order. Each served
 * response writes 1000 bytes, signals firstChunk, may wait for cancelSent, and then writes the
 * rest, so a test can cancel in the middle of a download. Static state is cleared in setUp so that
 * tests share no maps: the broadcast manager singleton and the registered map of every cache file
 * name used here.
 */
package com.cydevia.laguseventeen;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.cydevia.laguseventeen.CacheItem.CacheState.CANCELLED;
import static com.cydevia.laguseventeen.CacheItem.CacheState.DOWNLOADED;
import static com.cydevia.laguseventeen.CacheItem.CacheState.ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every extra key the cache service reads, e.g. X + "FROM_URI".
     */
    private static final String X = "com.cydevia.laguseventeen.extra.";
    /**
     * Cache file name of the Audio498496 screen, merged into the shared file by the binding test.
     */
    private static final String OWN = "Audio498496_cache.dat";

    /**
     * Released by any response once its first 1000 bytes are flushed.
     */
    private final CountDownLatch firstChunk = new CountDownLatch(1);
    /**
     * Released only by the cancel test; non-slow responses wait zero seconds on it.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    /**
     * Suffixes of the received broadcast actions, in order, e.g. "DOWNLOADED".
     */
    private final List<String> got = new ArrayList<>();
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No context serves /missing.wav, so requests for it get the server's 404.
        server.createContext("/a.wav", ex -> reply(ex, "audio/wav", false));
        server.createContext("/page.html", ex -> reply(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.wav", ex -> reply(ex, "audio/wav", true));
        server.start();
        // The singleton outlives the test's application, and the receivers of its services with it
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Registers null under every cache file name the tests use, so a map left by an earlier
        // test is not found.
        for (String name : new String[] {"t.dat", "old.dat", "other.dat", "cur.dat", "audio_cache.dat", OWN}) {
            AudioCacheService.registerCache(name, null);
        }
        host = new Host();
        // Taken from Host so that the intents Host routes reach this same instance.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction("com.cydevia.laguseventeen.AudioCache.broadcast." + a);
        }
        // The filter lists the default category so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g. "...broadcast.ERROR" gives "ERROR".
                got.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void reply(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The declared length of 20000 equals the 1000 + 19000 bytes written below; the download
        // test checks the file length against it.
        ex.sendResponseHeaders(200, 20000);
        OutputStream out = ex.getResponseBody();
        out.write(new byte[1000]);
        out.flush();
        try {
            firstChunk.countDown();
            // Only /slow.wav waits, for up to 10 s, giving the cancel test time to send its
            // cancel.
            cancelSent.await(slow ? 10 : 0, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        out.write(new byte[19000]);
        out.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        return new Intent("com.cydevia.laguseventeen.AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    private Intent download(String path) {
        return action("DOWNLOAD").putExtra(X + "FROM_URI", url(path));
    }

    private void start(Intent intent) {
        // Direct call, then run so the downloads and saves the command started are executed.
        cache.onStartCommand(intent, 0, 1);
        host.run();
    }

    private Intent nextStarted(Class<?> type) {
        Intent next;
        // Skips started intents of other services; a matching intent must exist, or next turns
        // null and the loop throws.
        do {
            next = shadowOf(host.app).getNextStartedService();
        } while (!next.getComponent().getClassName().equals(type.getName()));
        return next;
    }

    @Test
    public void downloadLandsInTheCacheFolderSendsAutoplayAndIsThenAlreadyInCache() {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(download("/a.wav").putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // Checked before run: the service enters the foreground as soon as the download command
        // arrives.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        host.run();

        File file = new File(cache.getFilePath(url("/a.wav")));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(20000, file.length());
        assertEquals(DOWNLOADED, cache.getItem(url("/a.wav")).state);
        // The autoplay PendingIntent is sent as the app's broadcast once the download completes.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request for the same URI answers ALREADY_IN_CACHE instead of downloading again,
        // and the foreground still ends.
        start(download("/a.wav"));
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), got);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeOrFailingUrlEndsInError() {
        // The text/html content type is refused and the unmapped path fails, each ending in ERROR.
        start(download("/page.html"));
        start(download("/missing.wav"));
        assertEquals(Arrays.asList("ERROR", "ERROR"), got);
        assertEquals(ERROR, cache.getItem(url("/page.html")).state);
        assertEquals(ERROR, cache.getItem(url("/missing.wav")).state);
        // A refused download leaves no partial file behind.
        assertFalse(new File(cache.getFilePath(url("/page.html"))).exists());
    }

    @Test
    public void cancelOfARunningDownloadEndsInCancelled() throws Exception {
        // Not start(): the FileDownloader intent stays queued so it can run on its own thread
        // below, leaving this thread free to send the cancel.
        cache.onStartCommand(download("/slow.wav"), 0, 1);
        final Intent request = nextStarted(FileDownloader.class);
        final FileDownloader downloader = host.service(FileDownloader.class);
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the server has sent its first chunk, so the cancel lands mid-download.
        assertTrue(firstChunk.await(10, TimeUnit.SECONDS));
        // The cancel comes in through onStartCommand while onHandleIntent is still reading on the
        // worker.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url("/slow.wav")), 0, 2);
        // Lets the blocked response finish, so the worker's read returns and it can notice the
        // cancel.
        cancelSent.countDown();
        worker.join(10000);
        // Runs what the worker posted to the loopers, such as the state change and the foreground
        // stop.
        Host.idle();

        assertEquals(CANCELLED, cache.getItem(url("/slow.wav")).state);
        // The partly written file is removed on cancel.
        assertFalse(new File(cache.getFilePath(url("/slow.wav"))).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        start(download("/a.wav"));
        String path = cache.getFilePath(url("/a.wav"));
        start(action("DELETE").putExtra(X + "FROM_URI", url("/a.wav")));
        assertFalse(new File(path).exists());
        assertFalse(cache.isFileCached(url("/a.wav")));
        // DELETE also drops the cache entry and broadcasts DELETED after the earlier DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADED", "DELETED"), got);
    }

    @Test
    public void savedCacheLoadsBackInANewService() {
        start(download("/a.wav"));
        // The saved map lands in the app's files directory under the given name.
        start(action("SAVE_CACHE").putExtra(X + "FILENAME", "t.dat"));
        assertTrue(new File(host.app.getFilesDir(), "t.dat").exists());
        // Clearing the registered map forces LOAD_CACHE to read t.dat from disk.
        AudioCacheService.registerCache("t.dat", null);

        // Built outside Host, so nothing else routes to it; currentFilename must be set before
        // LOAD_CACHE.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.currentFilename = "t.dat";
        fresh.onStartCommand(action("LOAD_CACHE"), 0, 1);
        host.run();
        assertTrue(fresh.isFileCached(url("/a.wav")));
        assertEquals(cache.getFilePath(url("/a.wav")), fresh.getFilePath(url("/a.wav")));
        // Both services broadcast through the same local broadcast manager, so one list sees all
        // three results.
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED", "LOADED"), got);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The download is requested while other.dat is current, and the switch to cur.dat happens
        // before the download runs.
        cache.currentFilename = "other.dat";
        cache.onStartCommand(download("/a.wav").putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
        cache.switchCache("cur.dat", false);
        host.run();

        // Read back from disk: the finished download is recorded in the file current at request
        // time.
        AudioCacheMap other = AudioCacheLoader.read(host.app, "other.dat");
        assertTrue(other.hasFile(url("/a.wav")));
        assertEquals(DOWNLOADED, other.getState(url("/a.wav")));
        assertEquals(20000, new File(cache.getCacheDirectory(), other.getFileName(url("/a.wav"))).length());
        // The map now current, cur.dat, does not hold the track.
        assertFalse(cache.isReady(url("/a.wav")));
        assertTrue(got.contains("DOWNLOADED"));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void bindingScreenSwitchesToSharedFileAndMergesItsOwnFileOnce() throws Exception {
        // Capacity 10 and no removal listener; the entry is written straight to the screen's own
        // file.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setStatus("http://h/own.wav", CacheItem.CacheState.READY);
        AudioCacheSaver.write(host.app, OWN, own);
        // setup binds the screen to the cache service, which switches to the shared file and
        // merges OWN into it.
        ActivityController<Audio498496> screen = Robolectric.buildActivity(Audio498496.class).setup();
        host.run();
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isReady("http://h/own.wav"));
        assertSame(cache.cacheMap, AudioCacheService.getCache("audio_cache.dat"));
        // The own file is deleted once merged.
        assertFalse(new File(host.app.getFilesDir(), OWN).exists());

        // A new entry written to OWN after the first merge.
        own.setStatus("http://h/again.wav", CacheItem.CacheState.READY);
        AudioCacheSaver.write(host.app, OWN, own);
        // Restarting the same screen does not merge again, so the new entry stays out and the file
        // stays.
        screen.stop().start();
        host.run();
        assertFalse(cache.isReady("http://h/again.wav"));
        assertTrue(new File(host.app.getFilesDir(), OWN).exists());
    }

    @Test
    public void screenSyncOnTheLoadedListUnflagsAGoneFileAndKeepsAPresentOne() throws Exception {
        // External storage is marked mounted before any screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first launch builds the list and saves it when the screen is left.
        ActivityController<Audio498496> first = Robolectric.buildActivity(Audio498496.class).setup();
        host.run();
        first.pause().stop().destroy();
        host.run();
        String[] files = host.app.getResources().getStringArray(R.array.Audio498496_track_files);
        AudioCacheMap shared = cache.cacheMap;
        File present = new File(shared.getDirectory(), "present.wav");
        present.getParentFile().mkdirs();
        assertTrue(present.createNewFile());
        // files[0] points to a file that exists and files[1] to one never created; both are
        // flagged as cached.
        shared.setPath(files[0], present.getPath());
        shared.setPath(files[1], new File(shared.getDirectory(), "gone.wav").getPath());
        shared.setFlag(files[0], true);
        shared.setFlag(files[1], true);

        // A second launch syncs the loaded list with the disk: the flag of files[1] is cleared
        // because its file is absent.
        Robolectric.buildActivity(Audio498496.class).setup();
        host.run();
        assertTrue(cache.isFileCached(files[0]));
        assertFalse(cache.isFileCached(files[1]));
    }

    @Test
    public void overCapacityTheOldestEntrysFileIsDeleted() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records the key and the delete result of each evicted entry.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(map.getDirectory(), i + ".mp3");
            files[i].getParentFile().mkdirs();
            files[i].createNewFile();
            map.setPath("http://h/" + i, files[i].getPath());
            map.setFlag("http://h/" + i, true);
        }
        // The third insert pushes out the oldest key, 0, whose file deletion returned true.
        assertEquals(Arrays.asList("http://h/0 true"), deleted);
        assertFalse(map.contains("http://h/0") || files[0].exists());
        assertTrue(files[1].exists() && files[2].exists());
    }

    @Test
    public void fileNamesFromUrisAreSafeKeepTheExtensionAndDifferPerUri() {
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, e.g.
        // "My Song (1).mp3" gives "My_Song__1_.mp3".
        String a = cache.cacheMap.createFilename("http://h/x/My Song (1).mp3?id=7");
        assertTrue(a, a.matches("[A-Za-z0-9._-]+") && a.endsWith("My_Song__1_.mp3"));
        // The same file name under another path must give a different cache file name, while the
        // same URI gives the same one each time.
        assertNotEquals(a, cache.cacheMap.createFilename("http://h/y/My Song (1).mp3?id=7"));
        assertEquals(a, cache.cacheMap.createFilename("http://h/x/My Song (1).mp3?id=7"));
    }

    @Test
    public void loadOfAMissingFileEndsInErrorAndCanBeRetried() {
        cache.currentFilename = "t.dat";
        // t.dat was never written here, so each load fails, and a failed load does not block the
        // next attempt.
        start(action("LOAD_CACHE"));
        start(action("LOAD_CACHE"));
        assertEquals(Arrays.asList("ERROR", "ERROR"), got);
    }

    @Test
    public void unloadWhileItsSaveIsPendingKeepsTheMapForTheSaver() throws Exception {
        cache.currentFilename = "old.dat";
        cache.setItemStatus("http://h/old.wav", CacheItem.CacheState.READY);
        // Two saves of one file queue a single saver start, as the null check below confirms.
        cache.saveCache("old.dat");
        cache.saveCache("old.dat");
        // Unloading removes the map from the service right away, while the pending saver still
        // holds it.
        cache.unloadCache("old.dat");
        assertFalse(cache.isReady("http://h/old.wav"));
        Intent save = nextStarted(AudioCacheSaver.class);
        assertNull(shadowOf(host.app).getNextStartedService());

        // The saver writes the map it kept, and afterwards no map is registered for old.dat.
        host.service(AudioCacheSaver.class).onHandleIntent(save);
        Host.idle();
        assertTrue(AudioCacheLoader.read(host.app, "old.dat").contains("http://h/old.wav"));
        assertNull(AudioCacheService.getCache("old.dat"));
    }
}
