/*
 * Drives AudioService, its autoplay through a playlist manager, SetRingtoneService and BlinkTimer.
 * Time is advanced on the main looper with idle, so media preparation, track completion and timers
 * fire only when a test lets time pass. setUp gives every test URL a shadow media length and
 * registers one local receiver that turns each broadcast into a short string in events. take then
 * hands the events gathered since its last call to the assertions. command delivers an intent and
 * runs the looper once, so broadcasts posted by the command are recorded before the next check.
 */
package com.mivorio.dev651113.app788390;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService playing, pausing, moving and stopping; its autoplay through a playlist manager; SetRingtoneService; BlinkTimer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names.
     */
    private static final String X = "com.mivorio.dev651113.app788390.";
    /**
     * Owner class of the test playlist; the notification's content intent is expected to target
     * it.
     */
    private static final String OWNER = X + "Audio305749";
    private static final String[] URLS = {"http://localhost:47810/files/a.wav", "http://localhost:47810/files/b.wav"};

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        for (String url : URLS) {
            // Each URL gets a 5000 ms duration and a 100 ms preparation delay. Tests therefore
            // idle 100 ms after a play to see Playing, and 5100 ms to run past the end of a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + action);
        }
        filter.addAction(X + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(X + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the text after the last dot, so "…broadcast.STATE_CHANGED" becomes
                // STATE_CHANGED and "…SetRingtoneService.RINGTONE_SET" becomes RINGTONE_SET.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String state = intent.getStringExtra(X + "extra.STATE");
                String text = intent.getStringExtra(X + "extra.NOW_PLAYING_TEXT");
                // A STATE extra is recorded by itself, such as "Playing", so state broadcasts
                // appear as their state. A now-playing text is recorded as action plus text, such
                // as "NOW_PLAYING_TEXT_CHANGED:First". Anything else is recorded as the bare
                // action.
                events.add(state != null ? state : text != null ? action + ":" + text : action);
            }
        }, filter);
    }

    /**
     * Two remote tracks from URLS, titled First and Second with empty descriptions, owned by
     * OWNER.
     */
    private static Playlist twoTracks() {
        return new Playlist.PlaylistExpander(OWNER, "Audio305749/playlist_788390_651113_305749")
            .addTracks(URLS, new String[] {"First", "Second"}, new String[] {"", ""}, new String[] {"remote", "remote"})
            .build();
    }

    private static void idle(long millis) {
        // Advances the looper clock by millis and runs every message that falls due in that span,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Events since the last call. */
    private String[] take() {
        String[] taken = events.toArray(new String[0]);
        events.clear();
        return taken;
    }

    private static void command(ServiceController<AudioService> controller, Intent intent) {
        // Delivers the intent through onStartCommand with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    @Test
    public void playsPausesResumesMovesAndStops() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        Playlist playlist = twoTracks();
        service.setPlaylist(playlist);
        service.playerType = 0;
        service.setStartPaused(false);

        command(controller, new Intent(service.getPlayAction()).putExtra(X + "extra.TRACK_INDEX", 0));
        assertArrayEquals(new String[] {"NOW_PLAYING_TEXT_CHANGED:First", "TRACK_CHANGED", "Preparing"}, take());
        // Right after PLAY the player is still preparing, so there is no current track yet; the
        // 100 ms idle below completes preparation.
        assertFalse(service.hasCurrentTrack());
        idle(100);
        assertArrayEquals(new String[] {"Playing"}, take());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(5000, service.getDuration());
        assertTrue(service.isStreaming());
        // The foreground notification's content intent must reopen the owner screen with
        // fromNotification set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // After 1000 ms of playback, pausing reports Paused followed by a position broadcast, and
        // the position reads 1000.
        idle(1000);
        command(controller, new Intent(service.getPauseAction()));
        assertArrayEquals(new String[] {"Paused", "POSITION_CHANGED"}, take());
        assertEquals(1000, service.getCurrentPosition());
        // PLAY of the paused current track resumes it where it was.
        command(controller, new Intent(service.getPlayAction()).putExtra(X + "extra.TRACK_INDEX", 0));
        assertArrayEquals(new String[] {"Playing"}, take());
        assertEquals(1000, service.getCurrentPosition());

        command(controller, new Intent(service.getNextAction()));
        idle(100);
        assertArrayEquals(new String[] {"NOW_PLAYING_TEXT_CHANGED:Second", "TRACK_CHANGED", "Preparing", "Playing"}, take());
        assertEquals(1, playlist.getCurrentIndex());
        command(controller, new Intent(service.getPreviousAction()));
        idle(100);
        assertEquals("First", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());

        // The end of a track moves on to the next one; the end of the list (repeat off) stops.
        take();
        // Track 0 lasts 5000 ms, so idling 5100 ms passes its end. Completion then starts track 1,
        // and its 100 ms preparation finishes within the same span.
        idle(5100);
        assertArrayEquals(new String[] {"NOW_PLAYING_TEXT_CHANGED:Second", "TRACK_CHANGED", "Preparing", "Playing"}, take());
        command(controller, new Intent(service.getStopAction()));
        assertArrayEquals(new String[] {"Stopped"}, take());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        // After stop the position reads -1, and the service has left the foreground and stopped
        // itself.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void autoplayLoadsAMissingPlaylistThroughItsManager() throws Exception {
        Playlist saved = twoTracks();
        // The saved file is what the manager loads later, when the service asks for the missing
        // playlist.
        new Playlist.PlaylistLoader(saved).save(context, "Audio305749_playlist.json");
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        Intent load = Audio305749_PlaylistManager.createLoadIntent(context, "Audio305749_playlist.json");
        // PLAY names track 1, the playlist id, the manager's action prefix, a title and a
        // PendingIntent for loading, while the service holds no playlist. It shows the title at
        // once and sends the load intent.
        command(controller, new Intent(service.getPlayAction())
            .putExtra(X + "extra.TRACK_INDEX", 1)
            .putExtra(X + "extra.PLAYLIST_ID", OWNER)
            .putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Audio305749_PlaylistManager.getActionPrefix())
            .putExtra(X + "extra.TITLE", "Second")
            .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), load, 0)));
        assertEquals("Second", service.getNowPlayingText());
        assertEquals(null, service.getPlaylist());

        // The intent that the PendingIntent started is handed to a manager by hand. After loading,
        // the service must hold the saved playlist at index 1 and be playing the second URL.
        Intent sent = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Audio305749_PlaylistManager manager = Robolectric.buildService(Audio305749_PlaylistManager.class).create().get();
        manager.onHandleIntent(sent);
        idle(100);
        assertTrue(service.getPlaylist().sameAs(saved));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(URLS[1], service.getCurrentItem().uri);
    }

    @Test
    public void setsARingtoneAsTheDefaultOrReportsAnError() throws Exception {
        List<ContentValues> rows = AppServices.mediaStore();
        File source = File.createTempFile("tone", ".wav");
        // Three known bytes let the copy be compared byte for byte.
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        Intent intent = new Intent(context, SetRingtoneService.class)
            .putExtra(X + "SetRingtoneService.AUDIO_ITEM", new AudioItem("Tone", null, source.getPath(), StreamType.REMOTE))
            .putExtra(X + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        service.onHandleIntent(intent);
        idle(0);
        assertArrayEquals(new String[] {"RINGTONE_SET"}, take());
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        // The service is expected to copy the source into the public Notifications directory under
        // the same file name, and to record that path in the first media store row.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), source.getName());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // Without the source file the second run must fail, and the failure must arrive as an
        // ERROR broadcast.
        source.delete();
        service.onHandleIntent(intent);
        idle(0);
        assertArrayEquals(new String[] {"ERROR"}, take());
    }

    @Test
    public void blinkTimerTicksOnceAPeriodHoweverOftenStarted() {
        // A one-element array lets the lambda change the count.
        int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        // A stop before any start, then two starts. Exactly two ticks in 1000 ms show that the
        // second start did not add a second schedule.
        timer.stop();
        timer.start();
        timer.start();
        idle(1000);
        assertEquals(2, ticks[0]);
        // After stop, a further 1000 ms brings no new tick.
        timer.stop();
        idle(1000);
        assertEquals(2, ticks[0]);
    }
}
