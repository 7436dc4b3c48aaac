/*
 * Tests AudioCacheService's download cache by running each helper service it starts, in the test
 * thread, the way the program joins them. Each start request is taken from Robolectric's
 * started-services list and its class is checked. The service is then built and its intent is
 * handled, and the main looper is idled so results posted back take effect. bind() creates and
 * binds the cache service, picks the cache file and runs the loader; download() sends DOWNLOAD and
 * runs the FileDownloader that it starts. ERROR broadcasts are collected in errors through
 * LocalBroadcastManager. tearDown undoes the static state: it destroys the service, unregisters
 * the receiver and clears the cache entry.
 */
package com.mivorio.dev651113.app788390;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService with its downloader, loader and saver, joined as the program joins them: the
 * services it starts are taken from the started-services list and run.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the extras' keys, for both the requests sent and the answers read.
     */
    private static final String EXTRA = "com.mivorio.dev651113.app788390.extra.";
    private static final String REMOTE = "http://localhost:47810/files/remote1.wav";

    private final Application application = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cacheService;
    /**
     * Filled by errorReceiver: the HTML test expects exactly one entry, the cancel test none.
     */
    private final List<Intent> errors = new ArrayList<>();
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            errors.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        server = StubServer.start(StubServer.DEFAULT_PORT);
        cacheService = bind();
        IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.AudioCache.broadcast.ERROR");
        // An intent matches only if each of its categories is in the filter, so adding DEFAULT
        // lets broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(errorReceiver, filter);
    }

    @After
    public void tearDown()
    {
        server.stop();
        // The receivers (in the LocalBroadcastManager) and the maps are static, they would outlive the test
        controller.destroy();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(errorReceiver);
        // Clears the map held for this file name, so a later bind has to read the map back from
        // disk.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** Creates the service, binds it through its LocalBinder and selects the shared cache file, as the screens do. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind()
    {
        // The controller only creates the service, and onBind is called directly to get the
        // LocalBinder.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        IBinder binder = controller.get().onBind(new Intent(application, AudioCacheService.class));
        AudioCacheService service = ((LocalBinder<AudioCacheService>) binder).serviceRef.get();
        // Picking the file starts an AudioCacheLoader, which next() requires to be the next
        // started service.
        service.setCurrentFile("audio_cache.dat");
        Intent load = next(AudioCacheLoader.class);
        // The loader runs synchronously here; idling the main looper then applies the map it posts
        // back, before the service is returned.
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(getMainLooper()).idle();
        return service;
    }

    /** The next service started, which must be of class cls. */
    private Intent next(Class<?> cls)
    {
        // Each call takes one start request off the list, oldest first; it is null when none is
        // left, which fails the assertion.
        Intent intent = shadowOf(application).getNextStartedService();
        assertNotNull(cls.getSimpleName() + " started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void send(String action, String uri)
    {
        // Sends the command with flags 0 and start id 1 each time.
        controller.withIntent(new Intent("com.mivorio.dev651113.app788390.AudioCache.action." + action)
                .putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
    }

    /** Sends DOWNLOAD and runs the downloader it starts; returns the downloader's request. */
    private Intent download(String uri)
    {
        send("DOWNLOAD", uri);
        Intent request = next(FileDownloader.class);
        // A new downloader handles each request to its end before the main looper is idled.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        shadowOf(getMainLooper()).idle();
        return request;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls for up to 10 seconds, idling the main looper between checks so callbacks posted
        // from worker threads can run; fails with "timed out" otherwise.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadIsCachedSavedAndLoadedBack()
    {
        download(REMOTE);
        CacheItem item = cacheService.getCacheItem(REMOTE);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The cached file must have exactly the expected byte count, so a truncated or padded
        // write fails.
        assertEquals(8044, new File(cacheService.getCachedPath(item.fileName)).length());

        // The last download ended, so the changed map is saved
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        shadowOf(getMainLooper()).idle();

        // Drops the service and its static map before binding again, so the item can only come
        // back from the file the saver wrote.
        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        cacheService = bind();
        item = cacheService.getCacheItem(REMOTE);
        assertTrue(item.downloaded);
        assertTrue(new File(cacheService.getCachedPath(item.fileName)).exists());
    }

    @Test
    public void aChangeWhileTheSaveRunsIsSavedNextTime() throws Exception
    {
        download(REMOTE);
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The file is written; the change comes before the service hears of it
        Thread.sleep(5);
        // The change comes after the saver has written but before idling delivers its result. A
        // SAVE_CACHE with ONLY_IF_CHANGED must therefore still start another saver, and next()
        // requires it.
        cacheService.setItemStatus(REMOTE, CacheItem.CacheState.READY);
        shadowOf(getMainLooper()).idle();

        controller.withIntent(new Intent("com.mivorio.dev651113.app788390.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        next(AudioCacheSaver.class);
    }

    @Test
    public void downloadOfACachedFileLeavesTheCountAlone()
    {
        download(REMOTE);
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        shadowOf(getMainLooper()).idle();

        // Answered ALREADY_IN_CACHE: no notification, and the next download that ends saves the map
        send("DOWNLOAD", REMOTE);
        // The cached file's DOWNLOAD leaves the service out of the foreground and starts no
        // downloader, since download() below needs a FileDownloader to be the next started
        // service.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
        download("http://localhost:47810/files/remote2.wav");
        // A saver starts once remote2 ends, so the cached file's request did not count as a
        // running download.
        next(AudioCacheSaver.class);
    }

    @Test
    public void deleteRemovesFileAndMark() throws Exception
    {
        // The downloader's TO_PATH extra is the file it writes.
        final File file = new File(download(REMOTE).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(file.exists());

        send("DELETE", REMOTE);
        // DELETE is finished off the main thread, so the test polls until the mark is gone.
        await(() -> !cacheService.getCacheItem(REMOTE).downloaded);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cacheService.getCacheItem(REMOTE).state);
    }

    @Test
    public void htmlAnswerEndsInError()
    {
        String uri = "http://localhost:47810/7.html";
        String toPath = download(uri).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(1, errors.size());
        // The error's FILE extra names the content type the server answered with.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cacheService.getCacheItem(uri).state);
        assertFalse(new File(toPath).exists());
        // An HTML answer leaves neither the final file nor its .part file.
        assertFalse(new File(toPath + ".part").exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadOrSkipsAQueuedOneAndTheQueueGoesOn() throws Exception
    {
        final String stream = "http://localhost:47810/stream";
        final String episode = "http://localhost:47810/podcast/episode1.wav";
        final String remote2 = "http://localhost:47810/files/remote2.wav";
        // One downloader for all intents, as on a device: its worker takes the queued requests in
        // turn while its start command sees each CANCEL at once
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // Raised for each command sent to the downloader, as the system gives each start a new id.
        int startId = 0;
        for (String uri : new String[] {stream, REMOTE, episode, remote2})
        {
            send("DOWNLOAD", uri);
            downloader.withIntent(next(FileDownloader.class)).startCommand(0, ++startId);
        }
        // The stream never ends by itself; it runs once its first bytes are in
        final File streamPart = new File(cacheService.getCachedPath(stream) + ".part");
        // Waits until the stream is running before any cancel, so its cancel stops a running
        // download.
        await(() -> streamPart.length() > 0);
        for (String uri : new String[] {episode, stream})
        {
            // Cancels the queued episode first, then the running stream; each cancel starts a
            // downloader intent, which is handed to the same downloader.
            cacheService.cancelDownload(uri);
            downloader.withIntent(next(FileDownloader.class)).startCommand(0, ++startId);
        }

        // remote2 is last in the queue, so its finishing shows the queue went on after both
        // cancels.
        await(() -> cacheService.getCacheItem(remote2).state == CacheItem.CacheState.DOWNLOADED);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getCacheItem(REMOTE).state);
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getCacheItem(stream).state);
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getCacheItem(episode).state);
        // The cancelled episode leaves no file, and the stream's partial file is removed.
        assertFalse(new File(cacheService.getCachedPath(episode)).exists());
        assertFalse(streamPart.exists());
        assertTrue(errors.isEmpty());
        // Destroyed here because tearDown ends only the cache service's controller.
        downloader.destroy();
    }
}
