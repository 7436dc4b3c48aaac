/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file through a
 * PlaylistLoader and checks its age, EXPAND rebuilds the shared playlist from string-array
 * resources through a PlaylistExpander, and SAVE writes the shared playlist back to a file. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers such as isLoading can read it from any ContextWrapper. Results go out as local
 * broadcasts, and a successful load or expand replaces the static shared playlist that later
 * EXPAND and SAVE requests read. CANCEL is caught in onStartCommand, ahead of the queue, so it can
 * flag the running loader and expander.
 */
package com.mivorio.dev651113.app788390;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305748_PlaylistManager extends IntentService {
    /**
     * Set to true by a CANCEL intent in onStartCommand on the main thread while onHandleIntent
     * runs on the worker, hence volatile. Nothing here resets it, so later LOAD requests on this
     * instance end in CANCELLED_LOADING, and later EXPAND requests that have a shared playlist end
     * in CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The expander and loader below hold the latest worker objects, written on the worker thread
     * and read on the main thread by onStartCommand and onDestroy to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it on success.
     */
    private static Playlist sharedPlaylist;
    /**
     * Field copy of the last status passed to setStatus; broadcasts read it for their STATUS
     * extra, while other components read the stored copy through readStatus.
     */
    private volatile PlaylistStatus status;

    public Audio305748_PlaylistManager() {
        super("Audio305748_PlaylistManager");
        // Only the field is set here, so readStatus keeps returning whatever a previous instance
        // stored until this one calls setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null on cancel, failure, stale data or an I/O error. On cancel or isFailed the
     * status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            long timeStarted;
            try {
                // Taken before load, so the age is measured from when loading began.
                timeStarted = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    return result;
                }
                if (loader.isFailed()) {
                    return result;
                }
                // a maximum age of zero or less disables the staleness check
                long ageMillis = timeStarted - loader.timestamp;
                // Example: timeStarted 10,000 and loader.timestamp 4,000 give an age of 6,000, so
                // maxAgeMillis 5,000 yields STALE while 6,000 passes; a timestamp later than
                // timeStarted gives a negative age, which is also STALE.
                if (maxAgeMillis > 0L
                        && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                // FRESH is committed before AudioService.onPlaylistLoaded runs; onHandleIntent
                // then stores the result as the shared playlist and broadcasts it.
                result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status and returns before the
                // ERROR_LOADING below.
                setStatus(PlaylistStatus.NOT_FOUND);
                return result;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException other than FileNotFoundException.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * The STATUS extra is the current status field, so callers set the status before calling;
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * MAX_AGE_MILLISECS is put as 0, which turns off the staleness check in loadPlaylist, so the
     * default read in onHandleIntent applies only to LOAD intents lacking that extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.action.LOAD", null, context, Audio305748_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion
     * isExpanding, isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist, a null or empty filename or an IOException ends in ERROR_SAVING and an
     * error broadcast carrying the filename; success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent explicitBroadcast = new Intent();
                explicitBroadcast.setAction("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.broadcast.PLAYLIST_SAVED");
                explicitBroadcast.addCategory("android.intent.category.DEFAULT");
                explicitBroadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(explicitBroadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so a broadcast sent right after carries the same value as the
        // stored preference.
        this.status = status;
        // commit() writes before returning, here on the worker thread.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            android.content.SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of every action and broadcast name used here, and the preferences file
     * name without its final dot; the extra keys use a shorter prefix and do not start with it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left unflagged while the status is SAVING; otherwise a pending or running
        // loader is marked CANCELLED, and a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.action.LOAD".equals(action)) {
                // Committed before the filename check, so a rejected request still passes through
                // LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME");
                // A value of zero or less disables the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Any cancel signal (the service flag, the loader state or the expander) turns the
                // request into CANCELLED_LOADING, even after loadPlaylist has already set FRESH
                // and notified AudioService.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent explicitBroadcast = new Intent();
                            explicitBroadcast.setAction("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            explicitBroadcast.addCategory("android.intent.category.DEFAULT");
                            // Stored as the shared playlist before the broadcast, so
                            // PLAYLIST_LOADED receivers can read it through getSharedPlaylist.
                            setSharedPlaylist(loadedPlaylist);
                            explicitBroadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", fileName);
                            explicitBroadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(explicitBroadcast);
                            return;
                        }
                    } else {
                        // The STATUS extra carries what loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING; when the loader reported failure the status
                        // is still LOADING.
                        Intent explicitBroadcast = new Intent();
                        explicitBroadcast.setAction("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        explicitBroadcast.addCategory("android.intent.category.DEFAULT");
                        explicitBroadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS", status.name());
                        explicitBroadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(explicitBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else {
                if ("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist loadedPlaylist = getSharedPlaylist();
                    Playlist expandedPlaylist = null;
                    // Expansion needs an already loaded or expanded shared playlist; without one
                    // the outer else reports ERROR_EXPANDING with no id.
                    if (loadedPlaylist != null) {
                        Resources resources;
                        String playlistId = loadedPlaylist.id;
                        int filesResId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descrResId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int typesResId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String fileName = intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME");
                        // The save also needs a filename other than the empty string; a null
                        // filename passes this check and savePlaylist then reports ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        // Read once, so a cancel that arrives during expansion is seen through the
                        // expander's isCancelled instead.
                        boolean cancelledBeforeExpanding = cancelled;
                        if (cancelledBeforeExpanding) {
                            // reported here alone, since nothing was expanded
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                        } else if (loadedPlaylist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // Published in the field before addTracks runs, so a CANCEL
                                // arriving mid-expansion can reach it.
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descr = resources.getStringArray(descrResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    // The expander takes the loaded playlist's description,
                                    // author, imageUrl and link along with the new arrays.
                                    expander.description = loadedPlaylist.description;
                                    expander.author = loadedPlaylist.author;
                                    expander.imageUrl = loadedPlaylist.imageUrl;
                                    expander.link = loadedPlaylist.link;
                                    expandedPlaylist = expander.addTracks(files, titles, descr, types)
                                            .build();
                                }
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                        if (cancelledBeforeExpanding) {
                            // Reported above, before expanding
                        } else if (expander == null || !expander.isCancelled()) {
                            if (expandedPlaylist != null) {
                                // EXPANDED is committed before AudioService is told, and the
                                // shared playlist is replaced before the PLAYLIST_EXPANDED
                                // broadcast.
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null) {
                                    Intent explicitBroadcast = new Intent();
                                    explicitBroadcast.setAction("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    explicitBroadcast.addCategory("android.intent.category.DEFAULT");
                                    setSharedPlaylist(expandedPlaylist);
                                    explicitBroadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(explicitBroadcast);
                                }
                                // The save runs in this same request after the broadcast, so the
                                // final status becomes SAVED or ERROR_SAVING rather than EXPANDED.
                                if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, fileName);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                                return;
                            }
                        } else {
                            // The expanded playlist, if one was built, is dropped and the shared
                            // playlist stays as it was.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                } else {
                    if ("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.action.SAVE".equals(action)) {
                        // Committed here so a request that savePlaylist rejects still passes
                        // through SAVING before ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(getSharedPlaylist(), intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME"));
                        return;
                    }
                    // cancelling is handled in onStartCommand
                    if ("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.action.CANCEL".equals(action)) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev651113.app788390.Audio305748.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
