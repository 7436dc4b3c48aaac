/*
 * A background service that loads a playlist file, expands the current playlist with tracks from
 * string-array resources, and saves it. It handles one request at a time on the IntentService
 * worker thread, reporting each outcome as a local broadcast. Every status change is stored in
 * private SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving queries
 * can be answered from any context. The static currentPlaylist links the actions: a load sets it,
 * an expand reads and replaces it, and a save writes it. ACTION_CANCEL is handled on the main
 * thread in onStartCommand and flags the work in progress through the volatile fields.
 */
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

public class Audio305743_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never cleared in this class, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio305743_PlaylistManager() {
		super("Audio305743_PlaylistManager");
	}

	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio305743_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any successfully read file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads the given playlist file; a file older than maxAge (when maxAge > 0) is reported as stale.
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // The loader is stored in the field before load runs, so a cancel arriving during the load
        // can mark it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
	        try {
	        	long now = System.currentTimeMillis();

	        	playlistLoader.load(this, filename);
	        	
	        	if (playlistLoader.isCancelled()) {
	        		// Fall through and return null
	        	} else if (playlistLoader.isFailed()) {
	        		// Fall through and return null
	        	} else {
		        	// Age counts from the time taken before the load. With maxAge 86400000, an age
		        	// of 90000000 is STALE and null is returned. A negative age is also stale
		        	// whenever maxAge is positive.
		        	long age = now - playlistLoader.timestamp;

	        		if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
		        		result = playlistLoader.toPlaylist(this);
		        		
		        		setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent updates currentPlaylist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
	        		} else {
	        			setStatus(PlaylistStatus.STALE);
	        		}
	        	}
	        } catch (FileNotFoundException e) {
	        	// The status set here travels in the PLAYLIST_NOT_LOADED broadcast that
	        	// onHandleIntent sends for the null result.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return result;
    }
	
	/**
	 * The action names below are built from this prefix in static initialisers. The same strings
	 * are used both to build intents and to match them.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev651113.app788390.Audio305743.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev651113.app788390.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev651113.app788390.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev651113.app788390.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev651113.app788390.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev651113.app788390.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev651113.app788390.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS";

	private static final String PREFERENCES_NAME = "com.mivorio.dev651113.app788390.Audio305743.PlaylistManager";
	private static final String SAVE_PLAYLIST_STATUS_KEY = "STATUS";

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((null != sp) && sp.contains(SAVE_PLAYLIST_STATUS_KEY)) {
    		result = PlaylistStatus.valueOf(sp.getString(SAVE_PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
	    // A loader busy saving is left alone. Otherwise a pending or running loader is marked
	    // cancelled before the service goes away.
	    if ((PlaylistStatus.SAVING != status) &&
				(null != playlistLoader) &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
	    	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
        if ((null != playlistExpander) &&
        		(playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
	    super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
        	// Cancel is handled here, before the intent is queued, so it can flag work that
        	// onHandleIntent is running now. The intent still goes to super and later reaches
        	// onHandleIntent, where it matches no action.
        	if (ACTION_CANCEL.equals(intent.getAction())) {
	        	cancelled = true;
		        if (null != playlistLoader) {
		        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (null != playlistExpander) {
		        	playlistExpander.cancel();
		        }
        		stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * commit writes synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != sp) {
        	SharedPreferences.Editor editor = sp.edit();
        	if (null != editor) {
        		editor.putString(SAVE_PLAYLIST_STATUS_KEY, status.name());
        		editor.commit();
        	}
        }
    }
    
    /**
     * The current status goes into the error broadcast so receivers can tell cancellation,
     * loading, expanding and saving failures apart.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
		}
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
	    // A null playlist, or a null or empty filename, ends like an IOException: ERROR_SAVING
	    // plus an error broadcast.
	    if ((null != playlist) && (null != filename) && (!"".equals(filename)) ) {
	        setStatus(PlaylistStatus.SAVING);

	        playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (null != playlistLoader) {
		        try {
			        playlistLoader.save(this, filename);

			        setStatus(PlaylistStatus.SAVED);

			        Intent broadcast = new Intent();
			        broadcast.setAction(ACTION_PLAYLIST_SAVED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcast);
			        
			        // Returning here skips the error reporting at the end of the method.
			        return;
		        } catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
    }
    

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit. newLoadIntent always puts 0, which turns
				// the limit off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((null != filename) && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was read. A cancelled expander left from an earlier
					// expand also counts here.
					if (cancelled || ((null != playlistLoader) && playlistLoader.isCancelled()) ||
							((null != playlistExpander) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

				        broadcastError(filename, null);
					} else if (null == result) {
				        Intent broadcast = new Intent();
				        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(broadcast);
					} else {
				        Intent broadcast = new Intent();
				        broadcast.setAction(ACTION_PLAYLIST_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // currentPlaylist is set before the broadcast so receivers can read it
				        // straight away.
				        currentPlaylist = result;
				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
				        broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

			        broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static field is read once so the rest of the expand works on one playlist
				// even if another thread replaces it.
				Playlist original = currentPlaylist;

				if (null != original) {
					String playlistId = original.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so the later save reports ERROR_SAVING
					// for it.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist result = null;

					// Captured once so the cancel report before expanding and the outcome checks
					// below agree.
					boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				        broadcastError(null, original.id);
					} else if (null != original) {
						Resources r = getResources();
						if (null != r) {
							playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
							if (null != playlistExpander) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								// The original's metadata is copied so the expanded playlist keeps
								// its id, title, description, image, author and link.
								playlistExpander.description = original.description;
								playlistExpander.imageUrl = original.imageUrl;
								playlistExpander.author = original.author;
								playlistExpander.link = original.link;
								result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (cancelledBeforeExpanding) {
						// Reported above, before expanding
					} else if ((null != playlistExpander) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				        broadcastError(null, playlistId);
					} else if (null != result) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service receives the expanded playlist, which currentPlaylist
						// becomes as well.
						AudioService.onPlaylistExpanded(result);

				        Intent broadcast = new Intent();
				        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = result;
				        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
				        broadcastManager.sendBroadcast(broadcast);

				        // The save runs after the expanded broadcast, so the stored status moves
				        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
				        if (saveAfterExpanding) {
				        	savePlaylist(result, filename);
				        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist for a valid request.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
		}
	}
}
