/*
 * Drives the Audio305754 screen under Robolectric against a stub HTTP server and one AppServices
 * instance, checking the playlist, playback through the player, the blinking time label and the
 * track info dialog. setUp starts the server, creates the services and launches the screen.
 * tearDown ends the activity, then the services, then the server. The helpers click a view or a
 * row and then call services.run(), so the work that action starts is done before the assertions
 * read the screen or services.player. A relaunch destroys only the activity and keeps the same
 * services, so the player's state carries over to the next screen.
 */
package com.mivorio.dev651113.app788390;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.StubServer;

/**
 * Audio305754 with the app's services (AppServices) and the stub server. Its playlist, once
 * expanded: Tone D, Tone E (assets), Second remote tone, Stub Radio (live), Episode 1, Episode 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio305754Test
{
    /**
     * URI of the third playlist row, compared with the player's current item and used as the key
     * for the shadow metadata.
     */
    private static final String REMOTE = "http://localhost:47810/files/remote2.wav";
    /**
     * The live station's URL, which screen.lastBadUrl must hold once the station could not be
     * reached.
     */
    private static final String STREAM = "http://localhost:47810/stream";

    /**
     * Replaced when a test restarts the server, so tearDown stops whichever instance is current.
     */
    private StubServer server;
    /**
     * Kept across relaunches; only controller and screen are replaced by each launch.
     */
    private AppServices services;
    private ActivityController<Audio305754> controller;
    private Audio305754 screen;

    @Before
    public void setUp() throws Exception
    {
        server = StubServer.start(StubServer.DEFAULT_PORT);
        services = new AppServices();
        launch();
    }

    @After
    public void tearDown()
    {
        // Tears down in the reverse of setUp's order, so the services and the server still exist
        // while the activity ends.
        controller.pause().stop().destroy();
        services.close();
        server.stop();
    }

    /** A fresh launch, as from the home screen. */
    private void launch() throws Exception
    {
        // setup() takes the activity through create, start and resume; services.run() then carries
        // out what the launch started, so the first test already sees six rows and "Tone D" as the
        // title.
        controller = Robolectric.buildActivity(Audio305754.class).setup();
        screen = controller.get();
        services.run();
    }

    private void relaunch() throws Exception
    {
        // Destroys the current activity before building a new one on the same services, which lets
        // the tests check what a fresh screen does with a player that is already playing or
        // paused.
        controller.pause().stop().destroy();
        launch();
    }

    private String text(int id)
    {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        services.run();
    }

    /**
     * findViewByPosition returns null for a row that is not laid out, and the click would then
     * throw NullPointerException; the class's h800dp qualifier gives the list more height for its
     * rows.
     */
    private void tapRow(int position) throws Exception
    {
        ((RecyclerView)screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position).performClick();
        services.run();
    }

    @Test
    public void playlistShowsAndATapPlaysThroughTheService() throws Exception
    {
        final PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
        // Six rows, with Episode 2 last, as in the expanded order given in the class comment.
        assertEquals(6, adapter.getItemCount());
        assertEquals("Episode 2", adapter.getItem(5).title);
        // The player was stopped, so the fresh launch played the first track
        assertEquals("Tone D", text(R.id.track_title));

        // Row 2 is "Second remote tone", so the player's current item becomes REMOTE and the pause
        // button shows while it plays.
        tapRow(2);
        assertEquals("Second remote tone", text(R.id.track_title));
        assertEquals(REMOTE, services.player.get().getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aFreshLaunchLeavesTheTrackPlayingAlone() throws Exception
    {
        tapRow(2);
        relaunch();
        // The new screen does not restart the first track: the player is still playing REMOTE.
        assertEquals(AudioService.PlayerState.Playing, services.player.get().getState());
        assertEquals(REMOTE, services.player.get().getCurrentItem().uri);
        assertEquals("Second remote tone", text(R.id.track_title));
    }

    /**
     * Advances the main looper clock by 500 ms, running the tasks that fall due, and then reads
     * the label's visibility; a label that blinks every half second shows as INVISIBLE and then
     * VISIBLE on successive calls.
     */
    private int timeLabelAfterHalfASecond()
    {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return screen.findViewById(R.id.time_current).getVisibility();
    }

    @Test
    public void timeLabelBlinksWhilePausedNotWhilePlaying() throws Exception
    {
        // While the player plays, the label stays visible over both half-second steps.
        assertEquals(View.VISIBLE, timeLabelAfterHalfASecond());
        assertEquals(View.VISIBLE, timeLabelAfterHalfASecond());

        // After a pause, the label alternates: invisible first, then visible.
        click(R.id.pause);
        assertEquals(View.INVISIBLE, timeLabelAfterHalfASecond());
        assertEquals(View.VISIBLE, timeLabelAfterHalfASecond());

        // A screen opened on a paused player blinks as well
        relaunch();
        assertEquals(AudioService.PlayerState.Paused, services.player.get().getState());
        assertEquals(View.INVISIBLE, timeLabelAfterHalfASecond());

        // Play makes the label visible at once, before any time passes, and it stays visible after
        // that.
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, timeLabelAfterHalfASecond());
        assertEquals(View.VISIBLE, timeLabelAfterHalfASecond());
    }

    /** Closes the info dialog, asks for the row's track info and waits for the dialog. */
    private Dialog trackInfo(int position) throws Exception
    {
        // Cancels the dialog left by an earlier call before a new request, so the await below
        // follows this row's lookup.
        if (screen.showingTrackInfo)
            shadowOf(screen).getDialogById(2).cancel();
        // Builds a group-6 menu item whose item id is the row position and hands it to
        // onContextItemSelected directly, without a long press.
        screen.onContextItemSelected(new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu().add(6, position, 0, ""));
        // Polls until the lookup started by the menu item has finished and set showingTrackInfo.
        AppServices.await(() -> screen.showingTrackInfo);
        // Robolectric prepares a managed dialog only when it creates it; a device does on every show
        final Dialog dialog = shadowOf(screen).getDialogById(2);
        // Without this call, a dialog reused for a second row would keep the values it was
        // prepared with the first time.
        screen.onPrepareDialog(2, dialog);
        return dialog;
    }

    private static String text(Dialog dialog, int id)
    {
        final TextView view = (TextView)dialog.findViewById(id);
        // Returns null for a view that is GONE or INVISIBLE, so assertNull checks that a field is
        // hidden rather than empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoComesThroughThePieces() throws Exception
    {
        // Registered before the lookup, so the shadow retriever answers with these tags for
        // REMOTE.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Dialog info = trackInfo(2);
        assertEquals("Second remote tone", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("Another tone from the web.", text(info, R.id.description_text));

        info = trackInfo(3);
        // For the live station, the title and the current song are joined by a blank line, and the
        // artist field is hidden.
        assertEquals("Stub Radio\n\nStub Radio Song", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));

        // A station that can't be reached gives the title alone, and is not asked again
        server.stop();
        info = trackInfo(3);
        assertEquals("Stub Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(STREAM, screen.lastBadUrl);
        // Restarted on the same port, so a title still shown alone means the station was skipped,
        // and tearDown has a running server to stop.
        server = StubServer.start(StubServer.DEFAULT_PORT);
        info = trackInfo(3);
        assertEquals("Stub Radio", text(info, R.id.title_text));
    }

    @Test
    public void trackInfoOfAnAssetSurvivesARotation() throws Exception
    {
        // Asks for row 0, the asset Tone D, and recreates the activity before services.run(), so
        // the lookup is still in progress across the rotation.
        screen.onContextItemSelected(new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu().add(6, 0, 0, ""));
        // recreate() replaces the activity instance, so screen must be fetched again.
        controller.recreate();
        screen = controller.get();
        // The device brings back the progress dialog before the playlist is loaded again, and prepares it
        screen.showDialog(Audio305754.DOWNLOADING_TRACK_INFO);
        // Carries out the lookup the recreated screen takes over, before the dialog is awaited.
        services.run();
        AppServices.await(() -> screen.showingTrackInfo);
        final Dialog info = shadowOf(screen).getDialogById(2);
        screen.onPrepareDialog(2, info);
        assertEquals("Tone D", text(info, R.id.title_text));
    }
}
