/*
 * Exercises Audio305756 opened through AppServices.openFromHome against a stub HTTP server: the
 * playlist and playback, the track info dialog for a file and for a live stream, the saved
 * instance state after a lookup, and the clearing of a stale download mark when the screen
 * returns. Row actions go through a real context menu built from the row's view. Each item of the
 * wanted group is handed to onContextItemSelected, and then services.run() carries out the work it
 * starts. A test may stop the server and set the field to null, and tearDown allows for that.
 */
package com.mivorio.dev651113.app788390;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.StubServer;

/**
 * Audio305756 opened from the home screen, with AppServices and the stub server. Its playlist, once
 * expanded: Tone E, Tone G (assets), Second remote tone, Stub Radio (live), Episode 1, Episode 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio305756Test
{
    /**
     * URI of row 2, "Second remote tone".
     */
    private static final String REMOTE = "http://localhost:47810/files/remote2.wav";
    /**
     * URL of the live station, expected in screen.lastBadUrl after a failed status lookup.
     */
    private static final String STREAM = "http://localhost:47810/stream";

    private StubServer server;
    private AppServices services;
    private ActivityController<Audio305756> controller;
    private Audio305756 screen;

    @Before
    public void setUp() throws Exception
    {
        server = StubServer.start(StubServer.DEFAULT_PORT);
        services = new AppServices();
        controller = services.openFromHome(Audio305756.class);
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        services.close();
        // server stays null if the restart in the stream test throws, and tearDown must still
        // finish.
        if (server != null)
            server.stop();
    }

    private View row(int position)
    {
        // Returns null for a row the layout manager has not laid out.
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private void select(int group, int position) throws Exception
    {
        // createContextMenu fills the builder through the row's context-menu listener. Every item
        // whose group matches is then selected in menu order; if none matches, nothing is
        // selected.
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
                screen.onContextItemSelected(menu.getItem(i));
        }
        services.run();
    }

    private static String text(Dialog dialog, int id)
    {
        final TextView view = (TextView)dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The row menu's track info, once its dialog is up. */
    private Dialog trackInfo(int position) throws Exception
    {
        // Removes DIALOG_TRACK_INFO before the request, and the await then polls until dialog 2
        // exists again, created for this row.
        screen.removeDialog(Audio305756.DIALOG_TRACK_INFO);
        select(6, position);
        AppServices.await(() -> shadowOf(screen).getDialogById(2) != null);
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void playlistShowsAndATapPlaysThroughTheService() throws Exception
    {
        assertEquals(6, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone E", ((TextView)row(0).findViewById(R.id.row_title)).getText());

        // Clicking row 2 directly and running the services leaves the player playing REMOTE.
        row(2).performClick();
        services.run();
        assertEquals(AudioService.PlayerState.Playing, services.player.get().getState());
        assertEquals(REMOTE, services.player.get().getCurrentItem().uri);
        assertEquals("Second remote tone", ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndLocationAndEndsTheLookup() throws Exception
    {
        // Only artist and genre are set, so the album field must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        final Dialog info = trackInfo(2);
        assertEquals("Second remote tone", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        // The pieces fill the third tag slot with the genre, under its heading, and the last one with the location
        assertEquals("Genre", text(info, R.id.year_heading));
        assertEquals("Jazz", text(info, R.id.year_text));
        assertEquals(REMOTE, text(info, R.id.description_text));

        // Nothing is looked up any more, so a recreation does not start the lookup again
        final Bundle state = new Bundle();
        // Called on the live screen without a recreation, to read what a recreation would be
        // handed back.
        screen.onSaveInstanceState(state);
        assertFalse(state.containsKey("GettingTrackInfo"));
        assertTrue(state.getBoolean("ShowingTrackInfo"));
    }

    @Test
    public void streamShowsItsStationUntilItsStatusPageFailsAndIsThenNotProbedAgain() throws Exception
    {
        Dialog info = trackInfo(3);
        // With the server up, the station's title comes with its current song, and its status text
        // comes from the stub.
        assertEquals("Stub Radio\n\nStub Radio Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 64 kbit/s",
                text(info, R.id.shoutcast_text));

        // The next lookup fails and records STREAM in screen.lastBadUrl.
        server.stop();
        server = null;
        info = trackInfo(3);
        assertEquals("Stub Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(STREAM, screen.lastBadUrl);

        // Restarted on the same port; the status text stays hidden because the station's URL is no
        // longer probed.
        server = StubServer.start(StubServer.DEFAULT_PORT);
        info = trackInfo(3);
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void queuedDownloadWhoseFileIsGoneLosesItsMarkOnReturn() throws Exception
    {
        // The group-12 item on row 2 leaves REMOTE marked as downloaded, which the next assertion
        // checks.
        select(12, 2);
        final AudioCacheService cache = services.cache.get();
        assertTrue(cache.getCacheItem(REMOTE).downloaded);

        // Removes only the file on disk; the cache item keeps its downloaded mark.
        assertTrue(new File(cache.getCachedPath(cache.getCacheItem(REMOTE).fileName)).delete());
        // Leaves the screen and returns to it without recreating it; the await then polls until
        // the return has cleared the mark.
        controller.pause().stop().restart().resume();
        services.run();
        AppServices.await(() -> !cache.getCacheItem(REMOTE).downloaded);
    }
}
