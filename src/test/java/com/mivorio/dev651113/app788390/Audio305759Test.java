package com.mivorio.dev651113.app788390;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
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
 * Audio305759 as the home screen opens it, with the app's services (AppServices) and the stub
 * server. Its playlist, once expanded: Tone B, Tone D (assets), Second remote tone, Stub Radio
 * (live), Episode 1, Episode 2 (from the feed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio305759Test
{
    private static final String REMOTE = "http://localhost:47810/files/remote2.wav";

    private StubServer server;
    private AppServices services;
    private ActivityController<Audio305759> controller;
    private Audio305759 screen;

    @Before
    public void setUp() throws Exception
    {
        server = StubServer.start(StubServer.DEFAULT_PORT);
        services = new AppServices();
        controller = services.openFromHome(Audio305759.class);
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        services.close();
        server.stop();
    }

    private static String text(View view)
    {
        return ((TextView)view).getText().toString();
    }

    private View row(int position)
    {
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /** Picks the row menu's item of that group, as a long press on the row offers it. */
    private void pick(int group, int position)
    {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
                screen.onContextItemSelected(menu.getItem(i));
        }
    }

    /** Picks the row menu's item and runs what it starts. */
    private void select(int group, int position) throws Exception
    {
        pick(group, position);
        services.run();
    }

    @Test
    public void playlistShowsAndATapPlaysThroughTheService() throws Exception
    {
        assertEquals(6, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone B", text(row(0).findViewById(R.id.row_title)));
        assertEquals("Tone B", text(screen.findViewById(R.id.track_title)));

        row(2).performClick();
        services.run();
        assertEquals("Second remote tone", text(screen.findViewById(R.id.track_title)));
        assertEquals("Playing", text(row(2).findViewById(R.id.row_state)));
        assertEquals(REMOTE, services.player.get().getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** The file's tags reach the info dialog through the screen's piece, which ends the progress dialog. */
    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        select(6, 2);
        AppServices.await(() -> Integer.valueOf(2).equals(shadowOf(screen).getLastShownDialogId()));
        final Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Second remote tone", text(info.findViewById(R.id.title_text)));
        assertEquals("Ann", text(info.findViewById(R.id.artist_text)));
        assertEquals("1999", text(info.findViewById(R.id.year_text)));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** A rotation while an asset's track info is looked up: the lookup goes on before the playlist is back. */
    @Test
    public void trackInfoOfAnAssetSurvivesARotation() throws Exception
    {
        pick(6, 0);
        controller.recreate();
        screen = controller.get();
        // The device brings back the progress dialog that was showing, and prepares it again
        screen.showDialog(Audio305759.DIALOG_TRACK_INFO_PROGRESS);
        services.run();
        AppServices.await(() -> Integer.valueOf(2).equals(shadowOf(screen).getLastShownDialogId()));
        assertEquals("Tone B", text(shadowOf(screen).getDialogById(2).findViewById(R.id.title_text)));
    }

    /** CacheStateTask, run on the cache binding, clears the mark of a download whose file is gone. */
    @Test
    public void downloadWhoseFileIsGoneLosesItsMarkOnReturn() throws Exception
    {
        select(12, 2);
        final AudioCacheService cache = services.cache.get();
        assertTrue(cache.getCacheItem(REMOTE).downloaded);

        assertTrue(new File(cache.getCachedPath(cache.getCacheItem(REMOTE).fileName)).delete());
        controller.pause().stop().restart().resume();
        services.run();
        AppServices.await(() -> !cache.getCacheItem(REMOTE).downloaded);
    }
}
