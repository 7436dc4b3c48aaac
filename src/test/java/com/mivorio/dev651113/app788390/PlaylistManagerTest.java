/*
 * Drives the playlist manager services by calling onHandleIntent directly and collecting their
 * local broadcasts. Each manager uses its own action prefix, X + "Audio3057NN.PlaylistManager.",
 * so listen registers a receiver per prefix. take drains what arrived after idling the main
 * looper, as the action after the prefix plus the STATUS extra. Two tests swap in an anonymous
 * Resources, so that resource ids 1 to 4 in EXPAND requests select test arrays of files, titles,
 * descriptions and track types. The managers' playlists are set through static setters with
 * different names, which setEveryTemplate calls for all six.
 */
package com.mivorio.dev651113.app788390;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL, with their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String X = "com.mivorio.dev651113.app788390.";
    /**
     * Extra keys share one prefix across managers, while actions use each manager's own prefix.
     */
    private static final String KEY = X + "PlaylistManager.extra.";
    private static final String PREFIX = Audio305749_PlaylistManager.getActionPrefix();

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Whole intents are kept so that take can read both the action and the STATUS
                // extra.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The action after the prefix and the STATUS extra of each broadcast since the last call. */
    private List<String> take(String prefix) {
        // Idling first delivers broadcasts still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> taken = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(KEY + "STATUS");
            // For example, "…Audio305749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with
            // STATUS NOT_FOUND becomes "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND".
            taken.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
        }
        broadcasts.clear();
        return taken;
    }

    private static Intent request(String action, String filename) {
        return new Intent(PREFIX + "action." + action).putExtra(KEY + "FILENAME", filename);
    }

    @Test
    public void everyManagerReportsAMissingFileAsNotLoaded() throws Exception {
        for (String number : new String[] {"43", "48", "49", "54", "56", "59"}) {
            String prefix = X + "Audio3057" + number + ".PlaylistManager.";
            listen(prefix);
            Class<?> type = Class.forName(X + "Audio3057" + number + "_PlaylistManager");
            IntentService manager = Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            // Reflection lets one loop reach each manager class by its built name.
            Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handler.setAccessible(true);
            handler.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(KEY + "FILENAME", "missing.json"));
            // The number is the assertion message, so a failure names the manager.
            assertEquals(number, List.of("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), take(prefix));
        }
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() {
        listen(PREFIX);
        Resources real = context.getResources();
        String[][] arrays = {
            {"http://localhost:47810/files/a.wav", "a.wav"}, {"Remote", "Asset"}, {"", ""}, {"remote", "asset"}};
        // Id 1 returns files, 2 titles, 3 descriptions and 4 track types. Any other id, such as 0,
        // indexes outside the array and throws.
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
        // Overriding getResources makes EXPAND read the test arrays; ServiceController.of then
        // attaches and creates this instance.
        Audio305749_PlaylistManager manager = new Audio305749_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        ServiceController.of(manager, null).create();
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.name = "Audio305749/playlist_788390_651113_305749";
        template.ownerClassName = X + "Audio305749";
        template.description = "Feed";
        // EXPAND starts from the last playlist. After the round trip, the loaded playlist is
        // expected to have the owner class as id, Audio305749 as folder and this description.
        Audio305749_PlaylistManager.setLastPlaylist(template.build());

        manager.onHandleIntent(request("EXPAND", "Audio305749_playlist.json")
            .putExtra(KEY + "FILES_RES_ID", 1).putExtra(KEY + "TITLES_RES_ID", 2)
            .putExtra(KEY + "DESCRIPTIONS_RES_ID", 3).putExtra(KEY + "TRACK_TYPES_RES_ID", 4));
        manager.onHandleIntent(request("SAVE", "Audio305749_playlist.json"));
        assertEquals(List.of("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), take(PREFIX));
        // Clearing the static playlist makes LOAD take it from the saved file, so getLastPlaylist
        // below returns what was read.
        Audio305749_PlaylistManager.setLastPlaylist(null);

        manager.onHandleIntent(request("LOAD", "Audio305749_playlist.json"));
        assertEquals(List.of("broadcast.PLAYLIST_LOADED"), take(PREFIX));
        Playlist loaded = Audio305749_PlaylistManager.getLastPlaylist();
        assertEquals(X + "Audio305749", loaded.id);
        assertEquals("Audio305749", loaded.folder);
        assertEquals("Feed", loaded.description);
        // Index 1 is the second track, the asset "a.wav".
        assertEquals("a.wav", loaded.getItem(1).uri);
        assertEquals(PlaylistStatus.FRESH, Audio305749_PlaylistManager.readStatus(context));
    }

    @Test
    public void cancelTurnsTheNextLoadIntoAnError() {
        listen(PREFIX);
        ServiceController<Audio305749_PlaylistManager> controller = Robolectric.buildService(Audio305749_PlaylistManager.class).create();
        // CANCEL goes through startCommand rather than onHandleIntent. The next LOAD, even of a
        // missing file, must then report ERROR with CANCELLED_LOADING instead of NOT_FOUND, leave
        // no playlist and store that status.
        controller.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 1);
        Audio305749_PlaylistManager.setLastPlaylist(null);

        controller.get().onHandleIntent(request("LOAD", "missing.json"));
        assertEquals(List.of("broadcast.ERROR CANCELLED_LOADING"), take(PREFIX));
        assertNull(Audio305749_PlaylistManager.getLastPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio305749_PlaylistManager.readStatus(context));
    }

    @Test
    public void cancelDuringExpansionIsReportedOnceOnEveryManager() throws Exception {
        Resources real = context.getResources();
        // Holds the controller of the manager now expanding, so the Resources override can cancel
        // that same manager mid-expansion.
        List<ServiceController<IntentService>> expanding = new ArrayList<>();
        String[][] arrays = {{"a.wav"}, {"Asset"}, {""}, {"asset"}};
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // The last of the four arrays is read once the manager's expander is in place.
                if (id == 4) {
                    ServiceController<IntentService> controller = expanding.get(0);
                    // CANCEL arrives while that manager's EXPAND is still inside onHandleIntent,
                    // during the fourth array read.
                    controller.withIntent(new Intent(prefixOf(controller.get()) + "action.CANCEL")).startCommand(0, 1);
                }
                return arrays[id - 1];
            }
        };
        // Anonymous subclasses only swap resources; reflection and prefixOf use getSuperclass to
        // reach the real manager class.
        IntentService[] managers = {
            new Audio305743_PlaylistManager() { @Override public Resources getResources() { return resources; } },
            new Audio305748_PlaylistManager() { @Override public Resources getResources() { return resources; } },
            new Audio305749_PlaylistManager() { @Override public Resources getResources() { return resources; } },
            new Audio305754_PlaylistManager() { @Override public Resources getResources() { return resources; } },
            new Audio305756_PlaylistManager() { @Override public Resources getResources() { return resources; } },
            new Audio305759_PlaylistManager() { @Override public Resources getResources() { return resources; } }};
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.name = "Feed";
        setEveryTemplate(builder.build());
        for (IntentService manager : managers) {
            String prefix = prefixOf(manager);
            listen(prefix);
            // Only the current manager may be cancelled, so the list is refilled for each one.
            expanding.clear();
            expanding.add(ServiceController.of(manager, null).create());
            Method handler = manager.getClass().getSuperclass().getDeclaredMethod("onHandleIntent", Intent.class);
            handler.setAccessible(true);
            handler.invoke(manager, new Intent(prefix + "action.EXPAND").putExtra(KEY + "FILENAME", "expanded.json")
                .putExtra(KEY + "SAVE_AFTER_EXPANDING", true).putExtra(KEY + "FILES_RES_ID", 1).putExtra(KEY + "TITLES_RES_ID", 2)
                .putExtra(KEY + "DESCRIPTIONS_RES_ID", 3).putExtra(KEY + "TRACK_TYPES_RES_ID", 4));
            // Exactly one ERROR with CANCELLED_EXPANDING is expected, and neither EXPANDED nor
            // SAVED arrives although SAVE_AFTER_EXPANDING is set.
            assertEquals(prefix, List.of("broadcast.ERROR CANCELLED_EXPANDING"), take(prefix));
            // The status is stored under the key STATUS in the preferences file named by the
            // prefix without its trailing dot.
            assertEquals(prefix, "CANCELLED_EXPANDING", context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null));
        }
        // Clears every template so later tests start with no playlist set.
        setEveryTemplate(null);
    }

    /** Sets the playlist that every manager's EXPAND starts from. */
    private static void setEveryTemplate(Playlist playlist) {
        Audio305743_PlaylistManager.setCurrentPlaylist(playlist);
        Audio305748_PlaylistManager.setSharedPlaylist(playlist);
        Audio305749_PlaylistManager.setLastPlaylist(playlist);
        Audio305754_PlaylistManager.setSharedPlaylist(playlist);
        Audio305756_PlaylistManager.setCurrentPlaylist(playlist);
        Audio305759_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /** The action prefix of a playlist manager, such as X + "Audio305743.PlaylistManager.". */
    private static String prefixOf(IntentService manager) {
        // For example, Audio305743_PlaylistManager becomes X + "Audio305743.PlaylistManager."; the
        // superclass is used because the instances here may be anonymous subclasses.
        return X + manager.getClass().getSuperclass().getSimpleName().replace('_', '.') + ".";
    }
}
