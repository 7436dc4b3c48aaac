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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio305754_PlaylistManager extends IntentService {
    /**
     * A static Playlist object used to pass a Playlist to the service.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Only the copy kept in shared preferences outlives the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcast;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL intent in onStartCommand and never set back, so it affects
     * every later request this instance handles.
     */
    private volatile boolean cancelled;

    public Audio305754_PlaylistManager() {
        super("Audio305754_PlaylistManager");
    }

    /**
     * Create and return an intent for the command to load a playlist from a specified source in the background. The command should be executed asynchronously by an IntentService.
     *
     * @param context  The context the intent is created for.
     * @param fileName The playlist file to load.
     * @return The new Intent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent;

        // Create the intent.
        intent = new Intent("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.action.LOAD", null, context,
            Audio305754_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME",
            fileName);
        // A max age of 0 makes loadPlaylistFile accept a playlist of any age. The 24-hour default
        // in onHandleIntent applies only when this extra is absent.
        intent.putExtra(
            "com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0l);

        return intent;
    }

    /**
     * Load a playlist file and update the playlist status accordingly.
     *
     * @param filename  The path/filename of the playlist file.
     * @param maxAge    The maximum age in milliseconds. If this parameter is greater than zero and the playlist has a date/time stamp that is older than the current date/time minus the number of milliseconds, the playlist will not be loaded.
     * @return The loaded playlist, or null if there was an error, the playlist was too old or loading did not finish.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAge) {
        Playlist playlist = null;

        // Try to load the playlist.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is taken before the load so the age is measured from when the request
                // started, not after a slow read.
                long nowMillis = System.currentTimeMillis();

                // Load the file.
                this.loader.load(this, filename);

                // If the playlist was loaded, check its age.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    // Do nothing.
                } else {
                    // Example: now = 1,000,000 and timestamp = 400,000 give an age of 600,000 ms,
                    // which is within a 24-hour limit of 86,400,000 ms.
                    long ageMillis = nowMillis - this.loader.timestamp;

                    // A timestamp in the future gives a negative age, and that is rejected
                    // whenever maxAge is above zero.
                    if ((maxAge <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAge))) {
                        // The playlist is acceptable. Transform the loader's findings into a playlist.
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to be told apart from ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from shared preferences, not the field, so static callers see the last
     * status even when no service instance exists.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager", Context.MODE_PRIVATE);

        // Use the last status stored in the shared preferences, if any.
        if ((preferences != null) && preferences.contains("STATUS")) {
            // A stored name that is not a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getIntentPrefix() {
        // Ends with a dot so suffixes such as "broadcast.ERROR" can be appended directly.
        return "com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.";
    }

    /**
     * Playlists go through this static field rather than the intent. It holds a value only while
     * the process lives.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Save the specified playlist to the specified file and broadcast the result.
     *
     * @param playlist The playlist to save.
     * @param filename The file to save the playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;

        // A null playlist, or a null or empty filename, leads to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so onDestroy, which skips cancelling
            // while SAVING, leaves this save running.
            this.setStatus(PlaylistStatus.SAVING);

            // Create a playlist loader for the underlying file save operations.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            } else {
                try {
                    // Save the playlist to file.
                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    // Broadcast a status update.
                    Intent intent = new Intent();

                    intent.setAction(Audio305754_PlaylistManager.getIntentPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }

        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError copies this.status into the intent, so the status must be set before
            // this call.
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are written together. commit() is synchronous, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;

        // Store the status in shared preferences so it is available even if Android killed us and recreated us without a status (UNKNOWN).
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // Because commit() is synchronous, this runs on the worker thread and not the main
                // thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, String playlistId) {
        // Broadcast the error.
        Intent intent = new Intent();

        intent.setAction(getIntentPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure kind only from this status name, so it must already be set
        // by the caller.
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcast.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * This and the next two helpers all rely on the persisted status, not on a live service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return Audio305754_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio305754_PlaylistManager.getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio305754_PlaylistManager.getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager instance for intra-process messaging.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading or expanding.
        if (this.status != PlaylistStatus.SAVING) {
            // Don't cancel saving a playlist.
            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, including during SAVING.
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding is true for the
                // whole load.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME");
                // Default of 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent always sends 0,
                // meaning any age is accepted.
                final long maxAge = intent.getLongExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    (24 * 60 * 60 * 1000));
                Playlist playlist = null;

                if ((filename != null) && !"".equals(filename)) {
                    // Load the playlist file.
                    playlist = this.loadPlaylistFile(filename, maxAge);
                    // Cancellation is checked before the null playlist, because a cancelled load
                    // also returns null. The expander field keeps the expander from the last
                    // EXPAND request, so its cancelled state counts here too.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(getIntentPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast so receivers can
                            // fetch it with getSharedPlaylist when PLAYLIST_LOADED arrives.
                            Audio305754_PlaylistManager.sharedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.localBroadcast.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast the error.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set in loadPlaylistFile, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", filename);
                        this.localBroadcast.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Cannot load the playlist.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.action.EXPAND".equals(action)) {
                String playlistId = null;

                this.setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setSharedPlaylist cannot swap the
                // playlist during the expansion.
                Playlist localPlaylist = Audio305754_PlaylistManager.sharedPlaylist;
                if (localPlaylist != null) {
                    playlistId = localPlaylist.id;

                    // Get the parameters from the intent. The arrays are passed as resource IDs.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist playlist = null;

                    // A CANCEL received earlier stops the expansion before it starts.
                    final boolean cancelledBeforeExpanding = this.cancelled;
                    if (cancelledBeforeExpanding) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, localPlaylist.id);
                    } else if (localPlaylist != null) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // Create a playlist expander.
                            this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);

                            // Add the track files, track titles, track descriptions, and track types to the expander, which will convert them into playlist item objects.
                            if (this.expander != null) {
                                // Set the expander options.
                                this.expander.description = localPlaylist.description;
                                this.expander.author = localPlaylist.author;
                                this.expander.imageUrl = localPlaylist.imageUrl;
                                this.expander.link = localPlaylist.link;

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Expand the playlist.
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // reported as ERROR_EXPANDING.
                    if (cancelledBeforeExpanding) {
                        // Reported above, before expanding.
                    } else if ((this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService about the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast the playlist.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so a later SAVE action writes the expanded list.
                            Audio305754_PlaylistManager.sharedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.localBroadcast.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if requested.
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING, so EXPANDED does not remain the final status.
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // No shared playlist was set, so there is nothing to expand and no playlist ID
                    // to report.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds at the moment, which may be a loaded or
                // an expanded playlist.
                this.savePlaylist(Audio305754_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL affects
        // the running request at once instead of waiting behind it.
        if ((intent != null) && ("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }

            // stopSelf() without a start ID stops the service even when requests are still queued.
            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued. onHandleIntent then treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
