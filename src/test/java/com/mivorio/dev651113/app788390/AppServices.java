package com.mivorio.dev651113.app788390;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's services under Robolectric, as the device runs them for the audio screens (for their
 * tests and the start command): the running AudioService and AudioCacheService are what the
 * screens bind, run() carries out every startService of the app, and MediaPlayer gets media info
 * for any data source (prepared at once, DURATION ms long).
 */
final class AppServices
{
    static final int DURATION = 60000;

    final Application application = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();

    AppServices()
    {
        // A bind gets the player unless its intent is the cache's START bind
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, AudioService.class),
                player.get().onBind(null));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev651113.app788390.AudioCache.action.START", null, application, AudioCacheService.class),
                new ComponentName(application, AudioCacheService.class), cache.get().onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /**
     * Runs the services started so far, and those they start in turn, idling the main looper
     * after each.
     */
    @SuppressWarnings("unchecked")
    void run() throws ClassNotFoundException
    {
        idle();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; idle())
        {
            final Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class)
                player.withIntent(intent).startCommand(0, 1);
            else if (cls == AudioCacheService.class)
                cache.withIntent(intent).startCommand(0, 1);
            else
                Robolectric.buildIntentService((Class<IntentService>)cls, intent).create().handleIntent().destroy();
        }
    }

    /** Opens a screen by tapping its row on the home screen, then runs what it starts. */
    <T extends Activity> ActivityController<T> openFromHome(Class<T> screen) throws ClassNotFoundException
    {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final int row = Arrays.asList(home.getResources().getStringArray(R.array.audio_screens)).indexOf(screen.getName());
        ((ListView)home.findViewById(R.id.screen_list)).performItemClick(null, row, row);
        final ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        run();
        return controller;
    }

    /** The device's MediaStore, as an app targeting SDK 28 sees it: rows are added by file path. Returns the rows. */
    static List<ContentValues> mediaStore()
    {
        final List<ContentValues> rows = new ArrayList<>();
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider()
        {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            @Override public String getType(Uri uri) { return "audio/x-wav"; }
            @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        return rows;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for work on other threads (AsyncTasks, HTTP), running the main looper. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        final long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Ends both services; their receivers and the shared cache map would outlive the test. */
    void close()
    {
        player.destroy();
        cache.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
    }
}
