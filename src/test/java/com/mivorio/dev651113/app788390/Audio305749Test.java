/*
 * Robolectric tests that drive Audio305749 from the home screen with the AppServices harness and a
 * stub server. They cover playback controls, shuffle and repeat, row menus for downloads,
 * ringtones and track info, sharing, refresh and Up. Most actions are followed by services.run(),
 * so the service starts they cause are carried out before the asserts. Row menus are built as a
 * long press would build them, and their items are picked by group id. Because launch() is
 * separate, a test can destroy the screen and open it again while the same services keep running.
 */
package com.mivorio.dev651113.app788390;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/**
 * Audio305749 as the home screen opens it, with the app's services (AppServices) and the stub
 * server for its remote tracks, live stream and podcast feed. Its playlist, once expanded: Tone A,
 * Tone C (assets), Remote tone, Stub Radio (live), Episode 1, Episode 2 (from the feed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio305749Test
{
    /**
     * URL of Remote tone (row 2); the cache keys its entry by it, and the share text ends with it.
     */
    private static final String REMOTE = "http://localhost:47810/files/remote1.wav";

    private StubServer server;
    private AppServices services;
    private ActivityController<Audio305749> controller;
    private Audio305749 screen;

    @Before
    public void setUp() throws Exception
    {
        server = StubServer.start(StubServer.DEFAULT_PORT);
        services = new AppServices();
        // Kept apart from setUp so a test can open the screen again after destroying it.
        launch();
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        services.close();
        server.stop();
    }

    /** Opens the screen by tapping its row on the home screen; a fresh launch plays the first track. */
    private void launch() throws Exception
    {
        controller = services.openFromHome(Audio305749.class);
        screen = controller.get();
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    /** The options menu the action bar shows. */
    private Menu optionsMenu()
    {
        // The menu is taken from the ActionMenuView the action bar built, so the items carry their
        // real checked states and action views.
        return find(screen.getWindow().getDecorView()).getMenu();
    }

    /**
     * Depth-first search that returns the first ActionMenuView found, or null; the instanceof test
     * comes before the cast, so a leaf view ends the loop at once.
     */
    private static ActionMenuView find(View view)
    {
        if (view instanceof ActionMenuView)
            return (ActionMenuView)view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            final ActionMenuView found = find(((ViewGroup)view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The tests compare these filters to tell an active indicator's tint from an inactive one.
     */
    private ColorFilter filter(int id)
    {
        return ((ImageView)screen.findViewById(id)).getColorFilter();
    }

    private View row(int position)
    {
        // Null when the row is not laid out; the h360dp test relies on that.
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /** The row's long-press menu, as the row builds it. */
    private ContextMenu rowMenu(int position)
    {
        // The row adds its own items, so the menu holds exactly what a long press on that row
        // would offer.
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the group's first item, or null, which the tests use to check that an entry is
     * absent.
     */
    private static MenuItem item(Menu menu, int group)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        return null;
    }

    private void select(int group, int position) throws Exception
    {
        // run() afterwards carries out whatever service start the chosen item makes.
        screen.onContextItemSelected(item(rowMenu(position), group));
        services.run();
    }

    private void click(int id) throws Exception
    {
        // Like select, this runs the service starts the click makes before any assert.
        screen.findViewById(id).performClick();
        services.run();
    }

    @Test
    public void playlistShowsAndTheFirstTrackPlays()
    {
        final PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
        // Six rows once the feed has been turned into its two episodes.
        assertEquals(6, adapter.getItemCount());
        assertEquals("Episode 2", adapter.getItem(5).title);
        assertEquals("Tone A", ((TextView)row(0).findViewById(R.id.row_title)).getText());
        assertEquals("Playing", ((TextView)row(0).findViewById(R.id.row_state)).getText());
        assertEquals("Tone A", text(R.id.track_title));
        // AppServices gives every source 60000 ms: 60 s gives 60 / 60 = 1 minute and 60 % 60 = 0,
        // so TimeFormat shows 1:00.
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void tapPlaysAndTheControlsFollowTheService() throws Exception
    {
        row(2).performClick();
        services.run();
        assertEquals("Remote tone", text(R.id.track_title));
        // While a track plays, the pause button is the one shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        final SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // The seek bar's listener is called directly with fromUser true and progress 30000, as a
        // drag would be, because performClick cannot move a seek bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppServices.idle();
        // The player's position is in ms: 30000 / 1000 = 30 s, which TimeFormat shows as 0:30.
        assertEquals(30, services.player.get().getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next from row 2 reaches Stub Radio in row 3, a live stream.
        click(R.id.next);
        assertEquals("Stub Radio", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, services.player.get().getState());
        // For the live stream the time stays visible after 500 ms, so it does not blink.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.prev);
        assertEquals("Remote tone", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBePlayedLeavesItsErrorInTheTitle() throws Exception
    {
        // ShadowMediaPlayer throws this IOException when Episode 1's URL is set as the data
        // source, so playing row 4 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:47810/podcast/episode1.wav"), new IOException("404"));
        row(4).performClick();
        services.run();
        assertEquals("Unable to play Episode 1", text(R.id.track_title));
        // The failure stops the player and puts the error in the title.
        assertTrue(services.player.get().isStopped());
    }

    /**
     * The h360dp screen is too short for rows 0 and 5 to be laid out together.
     */
    @Test
    @Config(qualifiers = "h360dp")
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception
    {
        final RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // The list must be scrolled first, so that row 5 exists to be tapped; idle() lets the
        // layout happen.
        list.scrollToPosition(5);
        AppServices.idle();
        row(5).performClick();
        services.run();
        list.scrollToPosition(0);
        AppServices.idle();
        // Row 5 is off screen now, so the menu item, not the earlier scroll, has to bring it back.
        assertNull(row(5));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        AppServices.idle();
        assertEquals("Episode 2", ((TextView)row(5).findViewById(R.id.row_title)).getText());

        // Once playback stops there is no current track, so the same item only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.stop);
        services.run();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowShowsItsDownloadOnceItEnds() throws Exception
    {
        // Group 12 on row 2 downloads that track; the row is read only after run() has carried out
        // the cache service's start.
        select(12, 2);
        assertEquals("Downloaded", ((TextView)row(2).findViewById(R.id.row_state)).getText());
    }

    @Test
    public void afterShuffleATapPlaysTheTrackItsRowShows() throws Exception
    {
        click(R.id.indicator_shuffle);
        final PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
        // Each row shown must match the adapter's item at the same position once shuffle is on.
        for (int i = 0; i < adapter.getItemCount(); i++)
            assertEquals(adapter.getItem(i).title, ((TextView)row(i).findViewById(R.id.row_title)).getText().toString());
        final String shown = ((TextView)row(2).findViewById(R.id.row_title)).getText().toString();
        row(2).performClick();
        services.run();
        // The tapped row's title must be the track the player starts, so tap positions follow the
        // shuffled order.
        assertEquals(shown, services.player.get().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAfterARestart() throws Exception
    {
        // An active indicator has the play button's colour
        assertNotEquals(filter(R.id.play), filter(R.id.indicator_shuffle));

        // The menu items change the modes in the running player, as the next two asserts read back
        // from it.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.player.get().getRepeatMode());

        // Only the screen is destroyed; the services go on running, so the new screen must show
        // modes it never set itself.
        controller.pause().stop().destroy();
        launch();
        // An active indicator takes the play button's colour filter.
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        assertEquals(filter(R.id.play), filter(R.id.indicator_repeat));
        final Menu menu = optionsMenu();
        // onPrepareOptionsMenu is called by hand so the menu's checked states follow the modes now
        // in force.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /** Selects the row menu's track info and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception
    {
        // Group 6 is the track-info entry; the info is read on another thread, hence the await.
        screen.onContextItemSelected(item(rowMenu(position), 6));
        AppServices.await(() -> Integer.valueOf(2).equals(shadowOf(screen).getLastShownDialogId()));
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception
    {
        final Dialog info = trackInfo(3);
        // A live stream's title shows the station, a blank line, then the current song.
        assertEquals("Stub Radio\n\nStub Radio Song", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView)info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTextAndLeavesNoSpinner() throws Exception
    {
        final Dialog info = trackInfo(1);
        assertEquals("Tone C", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One and a half seconds of C, bundled with the app.", ((TextView)info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // After the asset's info appears, the refresh item's action view must be collapsed again.
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    private void allowWriteSettings(int mode)
    {
        // Sets this app's write-settings app op: MODE_ERRORED refuses the permission and
        // MODE_ALLOWED grants it.
        shadowOf((AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /** Picks notification sound for Tone A and accepts the write-settings prompt, which opens the system page. */
    private Intent askForWriteSettings() throws Exception
    {
        // With the op refused, choosing group 2 on row 0 opens an alert before anything is set.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        select(2, 0);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppServices.idle();
        // The settings page is started for a result, so the tests can answer it through
        // receiveResult.
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The data URI names this app's package, so the page opens on the app's own setting.
        assertEquals("package:com.mivorio.dev651113.app788390", settings.getDataString());
        return settings;
    }

    @Test
    public void ringtoneAfterWriteSettingsAndStorageAreGranted() throws Exception
    {
        // Storage must read as mounted for the ringtone path to go on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Intent settings = askForWriteSettings();
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // A granted op with RESULT_OK leads the screen to ask for storage permission with request
        // code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        // The screen is handed a granted result; it then starts SetRingtoneService with the track,
        // the screen's folder name and the type as extras.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        final Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone A", ((AudioItem)set.getParcelableExtra("com.mivorio.dev651113.app788390.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio305749", set.getStringExtra("com.mivorio.dev651113.app788390.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(2, set.getIntExtra("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void ringtoneIsDroppedWhenWriteSettingsStaysRefused() throws Exception
    {
        // A cancelled result with the op still refused leads to no permission request and no
        // service start.
        shadowOf(screen).receiveResult(askForWriteSettings(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
    }

    @Test
    public void settingASoundTellsWhetherItWasSet() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Every grant is in place up front, so the sound is set without any prompt.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a media provider that accepts inserts, so that adding the sound to the
        // MediaStore can succeed.
        AppServices.mediaStore();
        // Group 3 on row 0 sets Tone A as the alarm sound.
        select(3, 0);
        assertEquals("The alarm sound is set", ShadowToast.getTextOfLatestToast());

        // The remote track can't be fetched while the server is down
        server.stop();
        // Group 3 on row 2 tries the remote track, which cannot be fetched while the server is
        // down.
        select(3, 2);
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // A new server is stored in the field, so tearDown has a running one to stop.
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @Test
    public void shareTellsTheTrackPlaying() throws Exception
    {
        row(2).performClick();
        services.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", the playing track's title and its URL.
        assertEquals("Listening to Remote tone " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayThenDeleteTheDownloadFromTheRowMenu() throws Exception
    {
        // The live-stream row offers no group 11 (download and play), and a row not yet downloaded
        // offers no group 19 (delete download).
        assertNull(item(rowMenu(3), 11));
        assertNull(item(rowMenu(2), 19));
        // Group 11 downloads row 2 and then plays it.
        select(11, 2);
        final AudioCacheService cache = services.cache.get();
        assertTrue(cache.getCacheItem(REMOTE).downloaded);
        assertEquals("Remote tone", text(R.id.track_title));
        final File file = new File(cache.getCachedPath(cache.getCacheItem(REMOTE).fileName));
        assertTrue(file.exists());
        // The track now plays from the downloaded file, so the player does not stream.
        assertFalse(services.player.get().isStreaming());

        select(19, 2);
        // The deletion finishes on another thread, so the test waits until the mark clears before
        // it checks the file.
        AppServices.await(() -> !cache.getCacheItem(REMOTE).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void queuedDownloadWhoseFileIsGoneLosesItsMarkOnReturn() throws Exception
    {
        // Group 12 downloads the track but leaves Tone A playing.
        select(12, 2);
        final AudioCacheService cache = services.cache.get();
        assertTrue(cache.getCacheItem(REMOTE).downloaded);
        assertEquals("Tone A", text(R.id.track_title));

        // The file is removed without the cache knowing, and the cache still marks the track as
        // downloaded.
        assertTrue(new File(cache.getCachedPath(cache.getCacheItem(REMOTE).fileName)).delete());
        // Returning to the screen makes the cache check the mark again; await allows for that
        // check to finish on another thread.
        controller.pause().stop().restart().resume();
        services.run();
        AppServices.await(() -> !cache.getCacheItem(REMOTE).downloaded);
    }

    @Test
    public void aDownloadedRowOffersPlayAndNoDownload() throws Exception
    {
        select(12, 2);
        final ContextMenu menu = rowMenu(2);
        // A downloaded row offers group 14 and no longer offers either download entry, 11 or 12.
        assertNotNull(item(menu, 14));
        assertNull(item(menu, 11));
        assertNull(item(menu, 12));
    }

    @Test
    public void refreshExpandsThePodcastAgainWhileTheSpinnerRuns() throws Exception
    {
        final MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Clicking refresh expands the item's action view, and it stays expanded until run() has
        // carried out the refresh work.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        services.run();
        assertFalse(refresh.isActionViewExpanded());
        // Expanding the feed again still gives six rows, so its episodes are not added twice.
        assertEquals(6, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void upReturnsToTheHomeScreen()
    {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        final Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // Up starts the home screen and finishes this one.
        assertTrue(screen.isFinishing());
    }
}
