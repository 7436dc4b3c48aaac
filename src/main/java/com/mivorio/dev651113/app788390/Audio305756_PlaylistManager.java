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
 * Used to manage loading, expanding and saving playlist, in a
 * background thread. Other threads are kept informed of results
 * of the PlaylistManager's work via broadcasts.
 */
public class Audio305756_PlaylistManager extends IntentService {
	/**
	 * Static, so the current playlist is shared by every instance and outlives this service until
	 * the process ends. The LOAD and EXPAND branches and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. Once
     * true, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Creates an IntentService instance.
     */
    public Audio305756_PlaylistManager() {
    	// The name is used for the IntentService worker thread.
    	super("Audio305756_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent(ACTION_LOAD, null, context, Audio305756_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return result;
    }

    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
    	Playlist result = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		long loadStartMillis = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		// A cancelled or failed loader leaves result null and the status unchanged, so the
	    		// NOT_LOADED broadcast then carries LOADING.
	    		if (!loader.isCancelled() && !loader.isFailed()) {
	    	    	// A negative age means the saved timestamp lies in the future, and it is
	    	    	// treated as stale. Example: with a max age of 86400000, a file saved 25 hours
	    	    	// ago gives 90000000 and is STALE.
	    	    	long ageMillis = loadStartMillis - loader.timestamp;
	    	    	if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
	    	    		setStatus(PlaylistStatus.STALE);
	    	    	} else {
	    	    		result = loader.toPlaylist(this);
	    	    		setStatus(PlaylistStatus.FRESH);
	    	    		// AudioService is told here, before the cancel check in onHandleIntent, so
	    	    		// it gets the playlist even when the LOADED broadcast is later suppressed.
	    	    		AudioService.onPlaylistLoaded(result);
	    	    	}
	    		}
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so this clause must stay
	    		// before the general one.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return result;
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// The preferences file name must match the one in setStatus, or status checks from outside
    	// the service always see UNKNOWN.
    	SharedPreferences props = context.getSharedPreferences("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager", MODE_PRIVATE);
    	if (props != null) {
    		// valueOf throws IllegalArgumentException if the stored name is no longer a
    		// PlaylistStatus constant.
    		if(props.contains(KEY_STATUS)) result = PlaylistStatus.valueOf(props.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}

    	return result;
    }
    
    public static String getActionPrefix() {
    	return "com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.";
    }

    /**
     * Action to request that the PlaylistManager load the playlist
     * from the specified file.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.action.LOAD";

    /**
     * Action to request that the PlaylistManager expand the current
     * playlist with the specified resources.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.action.EXPAND";

    /**
     * Action to request that the PlaylistManager save the current
     * playlist to the specified file.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.action.SAVE";

    /**
     * Action to request that the playlist manager stop any currently running
     * task, may be sent while a task is running.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast sent when the playlist has successfully been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Broadcast sent when the playlist has successfully been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when the playlist has failed to load.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when loading, expanding or saving the playlist fails or is cancelled.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.ERROR";
    
    /**
     * Broadcast sent when the playlist has successfully been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra used to pass the name of the file to save to or to load from.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME";
    
    /**
     * Extra used to pass the maximum acceptable age before reloading
     * is required (results now out of date). Specified in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra used to pass the status of loading, saving, expanding  the playlist.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS";
    
    /**
     * Extra used to pass the ID of the playlist, to enable broadcast receivers to
     * know a playlist is of interest in a general sense before trying to get hold
     * of the current playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev651113.app788390.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra used to pass the resource ID of the track files array used when expanding.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev651113.app788390.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra used to pass the resource ID of the track titles array used when expanding.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev651113.app788390.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra used to pass the resource ID of the track descriptions array used when expanding.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev651113.app788390.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra used to pass the resource ID of the track types array used when expanding.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev651113.app788390.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Used to inform the playlist manager that the playlist should
     * be saved after it's been expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev651113.app788390.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used to keep the current status of the playlist manager.
     */
    private static final String KEY_STATUS = "STATUS";

    static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename gives ERROR_SAVING without touching any
    	// file.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
			setStatus(PlaylistStatus.SAVING);
    		// The shared loader field is reused for saving. onDestroy leaves it running while the
    		// status is SAVING, so a save is not cut short.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
			    	Intent intent = new Intent();
			    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
			    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			    	intent.putExtra(EXTRA_FILENAME, filename);
			    	broadcaster.sendBroadcast(intent);
    			} catch (IOException e) {
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    			}
    		}
    	}
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
    	SharedPreferences props = this.getSharedPreferences("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager", MODE_PRIVATE);
    	if (props != null) {
    		SharedPreferences.Editor updater = props.edit();
    		if (updater != null) {
    			updater.putString(KEY_STATUS, newStatus.name());
    			// commit writes synchronously, so the new status is stored before any following
    			// broadcast is sent.
    			updater.commit();
    		}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reads the current status field, so callers must call setStatus before this.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    // The status is read from SharedPreferences so it can be checked from outside the service.
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// A local broadcaster, so only receivers in this process get the results.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancellation is skipped while saving, so the playlist file is not left half written.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    /**
     * Processes the various requests to work on playlist.
     */
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAgeMillis);

	                // Only report the result if nothing was cancelled in the meantime.
	                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		                if (playlist != null) {
					     	// Store the current playlist so it can be reused when saving. 
					     	if (playlist != null) {
					        	Intent broadcast = new Intent();
					        	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					     		// The playlist is stored before broadcasting, so receivers that
					     		// call getCurrentPlaylist see the new one.
					     		setCurrentPlaylist(playlist);
					     		broadcast.putExtra(EXTRA_FILENAME, filename);
					     		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        	broadcaster.sendBroadcast(broadcast);
					     	}
		                } else {
		                	// Broadcast that loading failed, and why.
				        	Intent broadcast = new Intent();
				        	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The status tells receivers why loading failed: NOT_FOUND, STALE,
				        	// ERROR_LOADING or LOADING.
				        	broadcast.putExtra(EXTRA_STATUS, status.name());
				        	broadcast.putExtra(EXTRA_FILENAME, filename);
				        	broadcaster.sendBroadcast(broadcast);
		                }
		            } else {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
        		Playlist newPlaylist = null;
        		String currentPlaylistId = null;
        		
        		Playlist currentPlaylist = getCurrentPlaylist();
        		if (currentPlaylist != null) {
		    		currentPlaylistId = currentPlaylist.id;
        		
	        		// All four resource IDs must be supplied. getStringArray throws
	        		// Resources.NotFoundException for an ID of 0, and nothing here catches it.
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A missing filename still counts as a save request. savePlaylist then reports
	        		// ERROR_SAVING for the null name.
	        		boolean saveAfterExpanding = !"".equals(extraFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                boolean cancelledBeforeExpanding = cancelled;
	                if (cancelledBeforeExpanding) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, currentPlaylist.id);
	                } else {
			        	newPlaylist = currentPlaylist;
			        	if (newPlaylist != null) {
			        		Resources res = getResources();
			        		if (res != null) {
			        	    	// The expander takes the current id, title and metadata, so the
			        	    	// expanded playlist keeps the same identity.
			        	    	expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
			        	    	if (expander != null) {
				        	    	String[] filenames = res.getStringArray(filesResId);
				        	    	String[] titles = res.getStringArray(titlesResId);
				        	    	String[] descriptions = res.getStringArray(descriptionsResId);
				        	    	String[] trackTypes = res.getStringArray(trackTypesResId);
				        	    	expander.description = newPlaylist.description;
				        	    	expander.imageUrl = newPlaylist.imageUrl;
				        	    	expander.author = newPlaylist.author;
				        	    	expander.link = newPlaylist.link;
				        	    	newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
			        	    	} else {
			        	    		newPlaylist = null;
			        	    	}
			        		} else {
			        			newPlaylist = null;
			        		}
			        	}
		            }
	                
	                // A cancel during expansion wins even if build already produced a playlist.
	                if (cancelledBeforeExpanding) {
	                	// Reported above, before expanding.
	                } else if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, currentPlaylistId);
	                } else if (newPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(newPlaylist);
	            		
			     	   	// Store the expanded playlist as the current one.
			     	   	if (newPlaylist != null) {
					     	Intent broadcast = new Intent();
					     	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					     	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					     	// Stored before broadcasting, so receivers see the expanded playlist.
					     	setCurrentPlaylist(newPlaylist);
			     	   		broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					     	broadcaster.sendBroadcast(broadcast);
			     	   	}

			     	   	if (saveAfterExpanding) {
			     	   		// Saving runs after the EXPANDED broadcast, so receivers may see
			     	   		// EXPANDED before SAVED or an error.
			     	   		savePlaylist(newPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			     	   	}
	                } else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, currentPlaylistId);
	                }
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
        		// The status is SAVING from here, so onDestroy will not cancel the loader.
        		setStatus(PlaylistStatus.SAVING);
        		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// Cancel is handled on the main thread as soon as the intent arrives. onHandleIntent
    		// would only see it after the running task finished.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    	    	if (loader != null) {
    	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    	}
    	    	if (expander != null) {
    	    		expander.cancel();
    	    	}
    	    	
    	    	// onDestroy then cancels any loader or expander still started or running.
    	    	stopSelf();
    		}
    	}
    	
    	// The intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }
}
