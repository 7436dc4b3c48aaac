/*
 * Robolectric tests that open Audio305743 from the home screen with the AppServices harness and a
 * stub HTTP server, then check the playlist, a tap that plays through AudioService, and the
 * track-info dialog for a live stream and for a tagged remote file. setUp must run in its order:
 * the server first, then the services, then the screen. tearDown undoes them in the reverse order.
 * The info tests reach the dialog through the row's context menu and find it by its dialog id.
 */
package com.mivorio.dev651113.app788390;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;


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
 * Audio305743 as the home screen opens it, with the app's services (AppServices) and the stub
 * server. Its playlist, once expanded: Tone F, Low tone A (assets), Second remote tone, Stub Radio
 * (live), Episode 1, Episode 2 (from the feed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio305743Test
{
    private StubServer server;
    private AppServices services;
    private ActivityController<Audio305743> controller;
    private Audio305743 screen;

    @Before
    public void setUp() throws Exception
    {
        // Started before the screen opens, so the work that openFromHome runs for the screen can
        // already reach it.
        server = StubServer.start(StubServer.DEFAULT_PORT);
        services = new AppServices();
        // openFromHome taps the home row, sets the activity up and then runs every service the
        // screen started, so the test begins with those starts carried out.
        controller = services.openFromHome(Audio305743.class);
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        // The screen goes first, while the services it uses still exist; close() then ends both
        // services and clears the shared cache map before the server stops.
        controller.pause().stop().destroy();
        services.close();
        server.stop();
    }

    /**
     * findViewByPosition returns only rows that are laid out, null for any other, so the tall
     * h800dp screen is what lets these tests reach every row they use.
     */
    private View row(int position)
    {
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    /** Selects the row menu's track info and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception
    {
        // The row fills the builder as a long press would, so the items are the ones the screen
        // offers for that row.
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            // Items are matched by group id, and group 6 is the track-info entry; every item in
            // that group is selected.
            if (menu.getItem(i).getGroupId() == 6)
                screen.onContextItemSelected(menu.getItem(i));
        }
        // The lookup finishes on another thread, so await idles the main looper until dialog 2 is
        // the last one shown, and fails after 10 s.
        AppServices.await(() -> Integer.valueOf(2).equals(shadowOf(screen).getLastShownDialogId()));
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void playlistShowsAndATapPlaysThroughTheService() throws Exception
    {
        final PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(6, adapter.getItemCount());
        assertEquals("Tone F", ((TextView)row(0).findViewById(R.id.row_title)).getText());
        assertEquals("Episode 2", adapter.getItem(5).title);

        // Row 2 is Second remote tone; run() carries out the service start the tap makes, so the
        // title, state and index can be read at once.
        row(2).performClick();
        services.run();
        assertEquals("Second remote tone", ((TextView)screen.findViewById(R.id.track_title)).getText());
        assertEquals(AudioService.PlayerState.Playing, services.player.get().getState());
        // Index 2 matches the tapped row because no shuffle is on.
        assertEquals(2, services.player.get().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception
    {
        final Dialog info = trackInfo(3);
        // A live stream's title holds the station name, a blank line, then the song now playing.
        assertEquals("Stub Radio\n\nStub Radio Song", text(info, R.id.title_text));
        // Only the first line of the status text is checked.
        assertEquals("Stream is online", text(info, R.id.shoutcast_text).split("\n")[0]);
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoOfATaggedFileShowsItsGenre() throws Exception
    {
        // Gives the second remote track's URL a genre tag and nothing else, so the dialog has one
        // tag to show.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:47810/files/remote2.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        final Dialog info = trackInfo(2);
        assertEquals("Second remote tone", text(info, R.id.title_text));
        // The genre appears in the year slot, which is then headed Genre.
        assertEquals("Genre", text(info, R.id.year_heading));
        assertEquals("Jazz", text(info, R.id.year_text));
        // The artist field is hidden because the track has no artist tag.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
