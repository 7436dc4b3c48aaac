package com.mivorio.dev651113.app788390;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlist load, save operations, and expanding
 * R.array resources into playlists, on a background thread.
 */
public class Audio305759_PlaylistManager extends IntentService {
    /*
     * The playlist fetched by the most recent load or expand request.
     */
    private static Playlist currentPlaylist;
    /*
     * The loader used by the most recent load or save operation.
     * It is volatile because loadPlaylist executes on this IntentService, but may be
     * cancelled from onDestroy (on main UI thread) or onStartCommand.
     */
    private volatile Playlist.PlaylistLoader loader;
    /*
     * The expander used by the most recent expand operation.
     * It is volatile because the expansion executes on this IntentService, but may be
     * cancelled from onDestroy (on main UI thread) or onStartCommand.
     */
    private volatile Playlist.PlaylistExpander expander;
    /*
     * The status of the most recent load, expand, or save request.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /*
     * The broadcast manager for sending status messages
     */
    private LocalBroadcastManager broadcastManager;
    /*
     * Remember if a cancel has been received asynchronously from the main UI thread
     */
    private volatile boolean cancelled;

    public Audio305759_PlaylistManager() {
        // The name passed here names the worker thread.
        super(Audio305759_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent to load a playlist. This intent can be passed to
     * {@link Context#startService(android.content.Intent)}. The playlist is loaded without
     * any age limit.
     *
     * @param context  Context used to create the intent that will cause the action to be performed
     * @param filename The name of a file from which to load a playlist
     * @return an Intent that specifies the action and data required
     */
    static Intent createLoadIntent(Context context, String filename) {
        // This is an explicit intent aimed at this service. The action and extra keys must match
        // those tested in onHandleIntent.
        Intent intent = new Intent(context, Audio305759_PlaylistManager.class);
        intent.setAction("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
        // A value of 0 turns off the staleness check in loadPlaylist. Omitting the extra would
        // apply the one-day default instead.
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load a playlist from a filename.
     * <p/>
     * If a maximum age is given and the saved playlist is older than that, or dated in the
     * future, it is not used and the status becomes STALE.
     *
     * @param filename      name of the file to load
     * @param oldestAllowed maximum age in milliseconds of the saved playlist, or 0 for no limit
     * @return Playlist the loaded playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(final String filename, long oldestAllowed) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        // Every path through the body breaks or returns, so this runs at most one pass.
        while (loader != null) {
            try {
                long timeBeforeLoading = System.currentTimeMillis();
                loader.load(this, filename);
                // Stop if the load was cancelled or did not complete
                if (loader.isCancelled() || loader.isFailed()) {
                    break;
                }
                // This is the age of the saved playlist measured against loader.timestamp. With
                // the default limit of 86400000 ms (24 × 60 × 60 × 1000), a difference of 90000000
                // is STALE, and a negative difference means the playlist is dated in the future
                // and is also STALE.
                long age = timeBeforeLoading - loader.timestamp;
                // An oldestAllowed of 0 or less turns the age check off.
                if (oldestAllowed > 0L && (age < 0L || age > oldestAllowed)) {
                    setStatus(PlaylistStatus.STALE);
                    // STALE is already recorded, so the caller reports PLAYLIST_NOT_LOADED with
                    // that status.
                    return null;
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before currentPlaylist is replaced and before
                    // PLAYLIST_LOADED is broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    break;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                break;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                break;
            }
        }
        return playlist;
    }

    /*
     * The status of the most recent action, as persisted in shared prefs.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // With no status stored yet, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and "STATUS" key must match the ones written in setStatus.
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored name must match a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException otherwise.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return the intent prefix used to send broadcast messages
     */
    static public String getActionPrefix() {
        // All broadcast actions sent by this service start with this prefix.
        return "com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.";
    }

    /*
     * Set the current playlist.
     *
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist
     *
     * @param playlist the playlist to save
     * @param filename the name of the filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING instead of
        // being written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save uses the shared loader field, so onStartCommand and onDestroy can see it.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /*
     * Set the status of the PlaylistManager. The status is always persisted to shared prefs.
     *
     * @param newStatus the new status of the PlaylistManager
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The preference file name and "STATUS" key must match the ones read in readStatus.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the isLoadingOrExpanding, isExpanding and
                // isSavingOrExpanding checks made from other components see the new status as soon
                // as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error intent. The associated status is always added to the intent.
     *
     * @param filename   the filename associated with the error, or null if none
     * @param playlistId the playlistId associated with the error, or null if none
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so callers must call setStatus before
        // broadcastError.
        broadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @return the most recently loaded or expanded playlist, or null if none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method to check if the PlaylistManager is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to check if the PlaylistManager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to check if the PlaylistManager is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so destroying the service does not
        // interrupt a save in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the service's background thread.
     *
     * @param intent the request to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the limit is one day. createLoadIntent always sends 0,
                // which means no limit.
                final long oldestAllowed = intent.getLongExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and no load
                // attempt.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, oldestAllowed);
                    // A cancel can show up in three ways: the flag set in onStartCommand, a loader
                    // marked cancelled by onStartCommand or onDestroy, or a cancelled expander.
                    // Any of them turns the result into CANCELLED_LOADING, even if a playlist was
                    // returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (
                            expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load. A failed,
                                // stale or cancelled load keeps the previous one.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
                                // Receivers get the loaded playlist's id with the filename, so
                                // they can match it to an expand request.
                                String playlistId = playlist.id;
                                broadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource extra yields 0, so all four ids must be supplied for
                    // getStringArray to find the arrays.
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving. A null filename still requests a
                    // save, which savePlaylist then reports as ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before expansion starts skips the expansion entirely.
                    boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(
                                            descriptionsResourceId);
                                    String[] types = resources.getStringArray(trackTypesResourceId);
                                    // The expander is given the playlist's own metadata before expand
                                    // runs.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.link = playlist.link;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // This checks for a cancel that arrived while expand was running.
                    if (cancelledBeforeExpanding) {
                        // Reported above, before expanding.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. This happens before
                        // currentPlaylist is switched to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist here means a later SAVE request writes the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveExpandedPlaylist) {
                            // The save runs after EXPANDED is broadcast. The status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // Expanding needs a playlist already loaded or expanded. Without one, the
                    // result is ERROR_EXPANDING with no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is recorded before savePlaylist so isSavingOrExpanding reports it while
                // the request is handled.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // IntentService queues intents and handles them one at a time on its worker
                // thread, so a CANCEL handled in onHandleIntent would only arrive after the
                // current job ends. It is handled here, on the main thread, by flagging and
                // cancelling the loader and expander that the worker is using.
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
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
