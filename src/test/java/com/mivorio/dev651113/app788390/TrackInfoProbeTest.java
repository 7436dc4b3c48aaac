/*
 * Checks the two track lookups. StreamProbeTask reads a radio stream's status page and reports to
 * a DownloadListener, while FileProbeTask reads tags through Robolectric's
 * ShadowMediaMetadataRetriever and reports a TrackInfo. Both listeners append to one list, so each
 * test asserts the count and order of the callbacks. The run helper starts the task, waits for its
 * background work and then drains the main looper, so the callbacks arrive before the asserts.
 */
package com.mivorio.dev651113.app788390;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoProbeTest
{
    private StubServer server;
    /**
     * Holds every callback in arrival order: DownloadResult objects, "url code" strings from
     * onError, and TrackInfo values or null.
     */
    private final List<Object> heard = new ArrayList<>();

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop();
        }
    }

    /**
     * Binding port 0 lets the system pick an unused port. The socket is closed before returning,
     * so the port is free to bind or to find empty.
     */
    private static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private final StreamProbeTask.DownloadListener streamListener = new StreamProbeTask.DownloadListener()
    {
        @Override
        public void onResult(DownloadResult result)
        {
            heard.add(result);
        }

        @Override
        public void onError(String url, int code)
        {
            heard.add(url + " " + code);
        }
    };

    private final TrackInfoCallback tagCallback = new TrackInfoCallback()
    {
        @Override
        public void onTrackInfo(TrackInfo trackInfo)
        {
            heard.add(trackInfo);
        }
    };

    /** Runs the lookup the way the screens do, through the raw field, and its callbacks on the main looper. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void run(TrackInfoTask task, Object source) throws Exception
    {
        task.execute(source);
        // Waits at most ten seconds, so a stuck lookup fails the test with a timeout instead of
        // hanging.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void streamProbeReadsTheStatusLineWhileSomeoneListens() throws Exception
    {
        int port = freePort();
        server = StubServer.start(port);
        // StubServer raises its listener counts before sending the stream's headers, so once
        // getInputStream returns, the status page already shows this one listener.
        HttpURLConnection listener = (HttpURLConnection)new URL("http://localhost:" + port + "/stream").openConnection();
        listener.getInputStream();
        try
        {
            run(new StreamProbeTask(streamListener), "http://localhost:" + port + "/stream");
        }
        finally
        {
            // Closing the connection makes the server's next write fail, which ends its stream
            // loop and lowers the current count.
            listener.disconnect();
        }

        assertEquals(1, heard.size());
        DownloadResult result = (DownloadResult)heard.get(0);
        // The status body is "1,1,1,32,1,64,Stub Radio Song": current, stream status, peak, max,
        // unique, bitrate and song. So online reads the status field, and uniqueListeners counts
        // the one client address.
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(1, result.uniqueListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Stub Radio Song", result.getNowPlaying());
    }

    @Test
    public void streamWithoutStatusPageReportsItsUrlThenTheEmptyResult() throws Exception
    {
        String url = "http://localhost:" + freePort() + "/stream";
        run(new StreamProbeTask(streamListener), url);

        assertEquals(2, heard.size());
        // The failure comes first, as the URL with code -1, then the shared empty result, which is
        // checked by identity.
        assertEquals(url + " -1", heard.get(0));
        assertSame(DownloadResult.empty(), heard.get(1));
    }

    @Test
    public void fileTagsReachTheCallback() throws Exception
    {
        String uri = "http://localhost:47810/files/remote1.wav";
        // The shadow returns these values for this exact URI, so no server is started.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        run(new FileProbeTask(tagCallback), uri);

        TrackInfo trackInfo = (TrackInfo)heard.get(0);
        assertEquals("Artist", trackInfo.artist);
        assertEquals("Album", trackInfo.album);
        assertEquals("2001", trackInfo.year);
        assertEquals("Jazz", trackInfo.genre);
    }

    @Test
    public void fileWithoutTagsGivesNull() throws Exception
    {
        // No metadata is registered for this URI, so the callback receives null rather than an
        // empty TrackInfo.
        run(new FileProbeTask(tagCallback), "http://localhost:47810/files/remote2.wav");

        assertEquals(1, heard.size());
        assertNull(heard.get(0));
    }
}
