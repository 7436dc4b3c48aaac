/*
 * Checks Playlist through its nested PlaylistExpander and PlaylistLoader under Robolectric. Tracks
 * are built by the expander, and then either saved to app storage as JSON and read back by the
 * loader, or played through next, previous and shuffle. Podcast entries point at StubServer on its
 * default port, so the tests that use them start the server first, and the After method stops it.
 * The loader and expander tests also check which state each one ends in: failed, cancelled,
 * running or pending.
 */
package com.mivorio.dev651113.app788390;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @After
    public void stopServer()
    {
        // Only the podcast tests start a server; stopping it frees port 47810 for the next test
        // that binds it.
        if (server != null)
            server.stop();
    }

    /**
     * Builds an expander with one track per type. For ("asset", "podcast") it adds "t0.wav" titled
     * "Track 0" and the stub feed URL titled "Track 1". The titles array fills both text arguments
     * of addTracks.
     */
    private static Playlist.PlaylistExpander expander(String... types)
    {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++)
        {
            files[i] = types[i].equals("podcast") ? "http://localhost:47810/podcast/feed.xml" : "t" + i + ".wav";
            titles[i] = "Track " + i;
        }
        // The title holds a folder part, and the round-trip test expects title "Folder/list" and
        // folder "Folder" back.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.example.Owner", "Folder/list");
        return expander.addTracks(files, titles, titles, types);
    }

    @Test
    public void saveAndLoadRoundTrip() throws IOException
    {
        Playlist.PlaylistExpander expander = expander("asset", "remote", "stream");
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.author = "Someone";
        Playlist saved = expander.build();
        saved.getItem(1).artist = "Band";
        // Taken before saving, so the stored timestamp must fall between this value and the time
        // after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = loader.toPlaylist(context);

        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertFalse(loader.isFailed() || loader.isPending() || loader.isRunning());
        assertTrue(loaded.sameAs(saved));
        assertEquals("Folder/list", loaded.title);
        assertEquals("Folder", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Someone", loaded.author);
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals("Band", loaded.getItem(1).artist);
        assertTrue(loaded.getItem(2).type.isLiveStream());
    }

    @Test
    public void missingFileIsNotFound()
    {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        assertThrows(FileNotFoundException.class, () -> loader.load(context, "missing.json"));
        assertTrue(loader.isFailed());
    }

    @Test
    public void unreadableFileIsAnIOException() throws IOException
    {
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE))
        {
            // The content is cut off inside the items array, so reading fails with a general
            // IOException, unlike the missing file above.
            out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        IOException e = assertThrows(IOException.class, () -> loader.load(context, "broken.json"));
        assertFalse(e instanceof FileNotFoundException);
        assertTrue(loader.isFailed());
    }

    @Test
    public void cancelledLoadStopsWithoutResult() throws IOException
    {
        new Playlist.PlaylistLoader(expander("asset").build()).save(context, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Set before load, so the loader ends cancelled and toPlaylist gives null even though the
        // file exists.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "list.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.toPlaylist(context));
    }

    @Test
    public void podcastFeedExpandsIntoEpisodes() throws IOException
    {
        // The feed URL in expander() names port 47810, so the server must run there; it serves
        // stubs/www/podcast/feed.xml by path.
        server = StubServer.start(StubServer.DEFAULT_PORT);
        Playlist playlist = expander("asset", "podcast").build();

        // One asset plus two episodes: index 0 is the asset, so the second episode lands at index
        // 2.
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        AudioItem episode = playlist.getItem(2);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second stub episode: one and a half seconds of tone.", episode.description);
        assertEquals("http://localhost:47810/podcast/episode2.wav", episode.uri);
        assertTrue(episode.isDownloadable() && episode.isRemote());
    }

    @Test
    public void failedFeedBuildsNoPlaylist() throws IOException
    {
        server = StubServer.start(StubServer.DEFAULT_PORT);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // StubServer has no such file and answers 404, so build returns null and the expander is
        // left neither running nor cancelled.
        String[] feed = {"http://localhost:47810/podcast/none.xml"};
        assertNull(expander.addTracks(feed, feed, feed, new String[] {"podcast"}).build());
        assertFalse(expander.isRunning() || expander.isCancelled());
    }

    @Test
    public void cancelledExpanderSkipsTheTracks()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // Cancelled before any tracks are added, so build still gives a playlist, but an empty
        // one.
        expander.cancel();
        String[] files = {"a.wav"};
        assertEquals(0, expander.addTracks(files, files, files, new String[] {"asset"}).build().size());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist playlist = expander("asset", "asset", "asset").build();
        // OFF: the end of the list ends playing; the first track does not wrap back.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        // At index 0 with repeat off, previous stays on 0 rather than wrapping to 2.
        assertEquals(0, playlist.previous());
        playlist.setCurrentIndex(2);
        // From the last index, next returns -1 and also sets the current index to -1.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK replays index 1 when it completes, yet a MANUAL advance still moves on to 2.
        assertEquals(1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: from 2, next gives 0, and from 0, previous gives 2.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.previous());
        assertTrue(playlist.isCurrentIndex(2));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndEachRoundPlaysAll()
    {
        Playlist playlist = expander("asset", "asset", "asset", "asset", "asset").build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());

        // From the last position, five COMPLETED advances under ALL_TRACKS must visit t0.wav to
        // t4.wav once each; a repeat would leave the set with fewer than 5 URIs.
        playlist.setCurrentIndex(playlist.size() - 1);
        java.util.Set<String> round = new java.util.HashSet<>();
        for (int i = 0; i < playlist.size(); i++)
            round.add(playlist.getItem(playlist.next(Playlist.AdvanceReason.COMPLETED)).uri);
        assertEquals(playlist.size(), round.size());
    }
}
