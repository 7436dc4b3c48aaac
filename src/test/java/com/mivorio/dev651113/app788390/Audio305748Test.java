/*
 * Robolectric tests that open Audio305748 from the home screen with the AppServices harness and a
 * stub server, then check the playlist, a tap that plays through AudioService, and the track-info
 * dialog of an asset. Each test runs with the server started, the services built and the screen
 * opened, in that order. tearDown takes them down in the reverse order. The text helper reads
 * through any view, so the same helper serves both rows and the dialog.
 */
package com.mivorio.dev651113.app788390;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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

import stubs.StubServer;

/**
 * Audio305748 as the home screen opens it, with the app's services (AppServices) and the stub
 * server. Its playlist, once expanded: Tone E, Tone G (assets), Remote tone, Stub Radio (live),
 * Episode 1, Episode 2 (from the feed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio305748Test
{
    private StubServer server;
    private AppServices services;
    private ActivityController<Audio305748> controller;
    private Audio305748 screen;

    @Before
    public void setUp() throws Exception
    {
        // Up before the screen opens, so what the screen starts on launch can reach it.
        server = StubServer.start(StubServer.DEFAULT_PORT);
        services = new AppServices();
        // The returned controller has already run setup() and every service the launch started.
        controller = services.openFromHome(Audio305748.class);
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        // The activity is ended before the services it uses; close() also clears the shared cache
        // map, which would otherwise outlive the test.
        controller.pause().stop().destroy();
        services.close();
        server.stop();
    }

    /**
     * Null for any row not laid out; the h800dp qualifier makes the screen tall enough for the
     * rows used here.
     */
    private View row(int position)
    {
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private String text(View view, int id)
    {
        return ((TextView)view.findViewById(id)).getText().toString();
    }

    @Test
    public void playlistShowsAndATapPlaysThroughTheService() throws Exception
    {
        assertEquals(6, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone E", text(row(0), R.id.row_title));
        // The first row already reads Playing, because the launch plays the first track.
        assertEquals("Playing", text(row(0), R.id.row_state));

        // Row 2 is Remote tone; run() carries out the start that the tap sends to the service.
        row(2).performClick();
        services.run();
        assertEquals("Remote tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, services.player.get().getState());
        assertEquals(2, services.player.get().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfAnAssetShowsThroughThePiecesAndLeavesNoSpinner() throws Exception
    {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            // Group 6 is the track-info entry of the row menu.
            if (menu.getItem(i).getGroupId() == 6)
                screen.onContextItemSelected(menu.getItem(i));
        }
        // The asset's info is read on another thread, so the main looper is idled until dialog 2
        // appears, for at most 10 s.
        AppServices.await(() -> Integer.valueOf(2).equals(shadowOf(screen).getLastShownDialogId()));
        final Dialog info = shadowOf(screen).getDialogById(2);
        // The dialog's decor view is passed, since the helper looks the text up under a view.
        assertEquals("Tone G", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("One and a half seconds of G, bundled with the app.", text(info.getWindow().getDecorView(), R.id.description_text));
        final Toolbar actionBar = (Toolbar)screen.findViewById(R.id.action_bar);
        // The refresh item's action view must be collapsed once the info has been shown.
        assertFalse(actionBar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
    }
}
