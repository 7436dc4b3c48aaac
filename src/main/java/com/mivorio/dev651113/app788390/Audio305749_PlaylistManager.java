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
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, because queued behind running work it would
 * arrive too late to stop it.
 */
public class Audio305749_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev651113.app788390.Audio305749.PlaylistManager."; 
	private static final String EXTRA_PREFIX = "com.mivorio.dev651113.app788390.PlaylistManager."; 
	
	/**
	 * Actions to which this Service will respond; those marked with { @ * } will
	 * asynchronously return an "outcome" message via a broadcast, as shown
	 */
	final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * @ * See {@link #ACTION_PLAYLIST_EXPANDED} or {@link #ACTION_ERROR}.
	 */	
	final private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * @ * See {@link #ACTION_PLAYLIST_LOADED}, {@link #ACTION_PLAYLIST_NOT_LOADED}
	 * or {@link #ACTION_ERROR}.
	 */
	final private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * @ * See {@link #ACTION_PLAYLIST_SAVED} or {@link #ACTION_ERROR}.
	 */
	final private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Actions that this Service broadcasts to indicate completion.
	 */
	
	/**
	 * A Playlist has been successfully loaded by the Service.
	 * @see #ACTION_KEY_FILENAME
	 * @see #ACTION_KEY_PLAYLIST_ID
	 */
	final public static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * A new expanded Playlist has been successfully created by the Service.
	 * @see #ACTION_KEY_PLAYLIST_ID
	 */
	final public static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * No matching Playlist has been loaded by the Service (for example, no playlist file
	 * exists on disk, or the playlist on disk is out of date).
	 * @see #ACTION_KEY_FILENAME
	 * @see #ACTION_KEY_STATUS
	 */
	final public static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * The current playlist (most recently loaded or expanded) has been saved to a playlist file.
	 * @see #ACTION_KEY_FILENAME
	 */
	final public static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; 

	/**
	 * An attempted ACTION_LOAD failed or was cancelled, an attempted ACTION_EXPAND
	 * failed or was cancelled, or an attempted ACTION_SAVE failed.
	 * @see #ACTION_KEY_FILENAME
	 * @see #ACTION_KEY_PLAYLIST_ID
	 * @see #ACTION_KEY_STATUS
	 */
	final public static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras keys used to provide arguments for the provided actions, or to provide values
	 * corresponding to the broadcast actions.
	 */

	final public static String ACTION_KEY_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	final public static String ACTION_KEY_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	final public static String ACTION_KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final public static String ACTION_KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	final public static String ACTION_KEY_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Name of the playlist file to load or save; with the {@link #ACTION_EXPAND} action,
	 * the file that the expanded playlist should be saved to.
	 */
	final public static String ACTION_KEY_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * If the {@link #ACTION_EXPAND} action is provided, specifies whether
	 * the expanded playlist should be saved to {@link #ACTION_KEY_FILENAME}
	 * (false by default)
	 */
	final public static String ACTION_KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * See {@link #ACTION_KEY_MAX_AGE_MILLISECS}.
	 */
	final private static long DFT_ACTION_MAX_AGE_MILLISECS = 86400000;
	final public static String ACTION_KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	final public static String ACTION_KEY_STATUS = EXTRA_PREFIX + "extra.STATUS";
		
	/**
	 * Constants for Preferences used to store/read shared information in this Service.
	 */	
	final private static String PREF_NAME = "com.mivorio.dev651113.app788390.Audio305749.PlaylistManager";
	final private static String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Playlist "watcher" information
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three fields are volatile because the main thread writes them in onStartCommand and
	 * onDestroy while the worker thread reads them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	
	/**
	 * Reference to the application's context-specific LocalBroadcastManager
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * The current playlist (most recently loaded or expanded)
	 */
	private static Playlist lastPlaylist = null;
		
	/**
	 * This constructor is required, and calls the super IntentService(String)
	 * constructor with the name for a worker thread.
	 */
	public Audio305749_PlaylistManager() {
		super("Audio305749_PlaylistManager");
	}

	/**
	 * Returns the prefix used in all actions related to this service. May be used to create
	 * action filters
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}	
	
	/**
	 * Attempts to load the playlist with the provided name from persistent storage
	 * @param filename Name of playlist in persistent storage
	 * @param max_age_millisecs Maximum age of the playlist in persistent storage
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// The time is taken before open, so time spent opening the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled or fails without throwing, status is left as it was
				// (normally LOADING) and null is returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age_millisecs = now - loader.timestamp;
					// A max age of zero or less turns the age check off. Otherwise a timestamp in
					// the future (negative age) is also stale. With the one-day default of
					// 86400000 ms, a file written 90000000 ms ago is STALE.
					if (max_age_millisecs <= 0 || (age_millisecs >= 0L && age_millisecs <= max_age_millisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			}
			catch (FileNotFoundException e) {
				// This must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e) {				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Attempts to save the provided playlist to persistent storage under the provided name
	 * @param playlist Playlist to save
	 * @param filename Name to use in persistent storage when saving playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false for a null playlist, a null or empty filename, or a write IOException. Each
		// of these ends in ERROR_SAVING and an error broadcast.
		boolean success = false;
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader lets onDestroy and CANCEL see this writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;				
					setStatus(PlaylistStatus.SAVED);
					Intent saved_intent = new Intent();
					saved_intent.setAction(ACTION_PLAYLIST_SAVED);
			        saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
			        saved_intent.putExtra(ACTION_KEY_FILENAME, filename);
					broadcastManager.sendBroadcast(saved_intent);
				}
				catch (IOException e) {				
					e.printStackTrace();
				}	
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Static, so the last playlist outlives a destroyed service instance within the same process.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status, so other components can query it without binding.
	 * EXPANDING counts as both loading and saving, since an expand can save afterwards.
	 */
	static boolean isExpanding(ContextWrapper context) {		
		return readStatus(context) == PlaylistStatus.EXPANDING ? true : false;
	}
	
	static boolean isLoading(ContextWrapper context) {		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;		
	}
	
	static boolean isSaving(ContextWrapper context) {		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;		
	}
		
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences mPreferences = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);	
		if (mPreferences != null && mPreferences.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					mPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	
	
	/**
	 * Creates an Intent object that an Activity or other Context can use
	 * to initiate the Service to load the provided list of songs/stations/etc.
	 * @param context Context through which the Intent is initiated
	 * @param filename Name of filename to load
	 * @return An Intent object suitable for receiving the Service
	 */
	static Intent createLoadIntent(Context context, String filename)
	{	
		Intent load_request_intent = new Intent(ACTION_LOAD, null, 
				context, Audio305749_PlaylistManager.class);
		load_request_intent.putExtra(ACTION_KEY_FILENAME, filename);
		// A max age of 0 disables the age check, so a file of any age is loaded.
		load_request_intent.putExtra(ACTION_KEY_MAX_AGE_MILLISECS, 0L);
		return load_request_intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	public void onDestroy()
	{
		// if we're saving a Playlist, we must be able to finish before the system
		// shuts us down
		
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader is left running so the file is not cut off part-way.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(ACTION_KEY_FILENAME);
				// Without the extra, a playlist older than one day (24 × 60 × 60 × 1000 ms) is
				// treated as stale.
				long max_age_millisecs = intent.getLongExtra(ACTION_KEY_MAX_AGE_MILLISECS, DFT_ACTION_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is dropped and an error is broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) 
					{					
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null) {
				        	Intent loaded_intent = new Intent();
				        	loaded_intent.setAction(ACTION_PLAYLIST_LOADED);
				        	loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Set before the broadcast, so receivers calling getLastPlaylist get
				        	// the new playlist.
				        	lastPlaylist = playlist;
				        	loaded_intent.putExtra(ACTION_KEY_FILENAME, filename);
				        	loaded_intent.putExtra(ACTION_KEY_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded_intent);
						}
					}
					else {
						Intent not_loaded = new Intent();
						not_loaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a silent loader failure.
						not_loaded.putExtra(ACTION_KEY_STATUS, status.name());
						not_loaded.putExtra(ACTION_KEY_FILENAME, filename);
						broadcastManager.sendBroadcast(not_loaded);						
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs an earlier LOAD or EXPAND to have set lastPlaylist as the
				// template.
				Playlist template = lastPlaylist;
				if (template != null) {
					String template_id = template.id;
					// All four resource ids must be supplied. The default of 0 is not a valid
					// resource, so getStringArray would throw.
					int templateFilesResId = intent.getIntExtra(ACTION_KEY_FILES_RES_ID, 0);
					int templateTitlesResId = intent.getIntExtra(ACTION_KEY_TITLES_RES_ID, 0);
					int templateDescriptionsResId = intent.getIntExtra(ACTION_KEY_DESCRIPTIONS_RES_ID, 0);
					int templateTrackTypesResId = intent.getIntExtra(ACTION_KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(ACTION_KEY_FILENAME);
					// An empty filename disables saving. A null filename does not, and then the
					// save reports an error.
					boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(ACTION_KEY_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
					}
					else if (template != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(template.id, template.title);
					    	if (expander != null) {
					    		String[] templateFiles = r.getStringArray(templateFilesResId);
					    		String[] templateTitles = r.getStringArray(templateTitlesResId);
					    		String[] templateDescriptions = r.getStringArray(templateDescriptionsResId);
					    		String[] templateTrackTypes = r.getStringArray(templateTrackTypesResId);
					    		// A local copy keeps the field setup and expand on one expander
					    		// even if the volatile field is replaced meanwhile.
					    		Playlist.PlaylistExpander currentExpander = expander;
					    		currentExpander.author = template.author;
					    		currentExpander.imageUrl = template.imageUrl;
					    		currentExpander.description = template.description;
					    		currentExpander.link = template.link;
					    		expanded = currentExpander.addTracks(templateFiles, templateTitles, 
					    				templateDescriptions, templateTrackTypes).build();
					    	}
						}
					}
					// Checked after expand, so a cancel during expansion drops the result.
					if (cancelledBeforeExpanding) {
						// Reported above, before expanding
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template_id);
					}			 
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);					
						// AudioService is passed the expanded playlist, not the template.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {						
							Intent expanded_intent = new Intent();
							expanded_intent.setAction(ACTION_PLAYLIST_EXPANDED);
							expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Replacing lastPlaylist makes a later SAVE write the expanded list.
				        	lastPlaylist = expanded;
				        	expanded_intent.putExtra(ACTION_KEY_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expanded_intent);						
						}
						// The save sends its own SAVED or ERROR broadcast after the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, template_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}		
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever lastPlaylist holds. Null leads to ERROR_SAVING.
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(ACTION_KEY_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}			
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)	{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing resets this flag, so every later LOAD or EXPAND handled by this instance
				// also reports cancellation.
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
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);    		
	}

	/**
	 * Updates the in-memory status and the persisted one. commit writes synchronously, so
	 * readStatus elsewhere sees the new value at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences mPreferences = getSharedPreferences(PREF_NAME,
                MODE_PRIVATE);
		if (mPreferences != null) {
			SharedPreferences.Editor mEditor = mPreferences.edit();
			if (mEditor != null) {
				mEditor.putString(PREF_KEY_STATUS, newStatus.name());
				mEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String templateId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ACTION_KEY_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(ACTION_KEY_FILENAME, filename);
		if (templateId != null)
			broadcastIntent.putExtra(ACTION_KEY_PLAYLIST_ID, templateId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
