package com.mivorio.dev651113.app788390;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio305756 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Only getEventName reads this: lowercasing "Audio" and appending "_event" gives
     * "audio_event".
     */
    private static final String EVENT_NAME_BASE = "Audio";

    /**
     * These three values do double duty: requestSetAs stores them in pendingType and passes them
     * as the permission request code, so onRequestPermissionsResult can switch on the code it gets
     * back to pick the sound type.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * resumes the set-as request. It stays apart from the codes 1 to 3 above, so the two result
     * paths cannot be confused.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    /**
     * -1 means no tint yet. onCreate fills it from AppIdentity.getAccentColor only while it is
     * still -1, and the share fallbacks pass it to AppIdentity.getAppName.
     */
    int appTint = -1;
    /**
     * Set by onToolbarSwatchReady only when a real swatch (not -1) arrives, and used as the
     * background of the music controls strip.
     */
    private int swatchColor;
    /**
     * -1 in pendingType and pendingTrack means no set-as request is waiting. requestWriteSettings
     * and requestSetAs fill both, and every dialog button, cancel, settings result and permission
     * result resets them to -1, so a stale request is never replayed later.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Read again from PodcastPreferences on every onStart, so a change made on another screen
     * takes effect the next time this screen becomes visible.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * showToast keeps one Toast and swaps its text, so fast taps on the shuffle or repeat
     * indicator replace the message instead of stacking several toasts.
     */
    private Toast toast = null;
    /**
     * Starting colours for active and inactive controls until applyTheme runs. applyTheme(-1) in
     * onCreate always overwrites secondaryColor, but it overwrites primaryColor only when the
     * toolbar theme attribute resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text put in the title view by setNowPlayingText. It is saved under "StatusText" and
     * shown again in onCreate before the service reconnects.
     */
    private String statusText;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called. onStart checks both so it does not bind twice while a connection is
     * still pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context-menu entries. onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the same switch again. showShareAction
     * decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean contextRingtone = true;
    private boolean contextNotification = true;
    private boolean contextAlarm = true;
    private boolean contextShare = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blinkTimer runnable on each tick, so the current-time label alternates
     * between visible and invisible while playback is paused.
     */
    private boolean blinkOn = false;

    /**
     * Ids for the managed dialogs: showDialog with these ids goes through onCreateDialog once and
     * onPrepareDialog on every show, until removeDialog discards the instance.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Created during field initialisation on the main thread, so its posts run on the UI thread.
     * Probe callbacks use it to reach dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * A non-null receiver field means that receiver is registered with localBroadcastManager.
     * onStart registers only null fields, and onStop unregisters and nulls them, which keeps
     * registration one-to-one with each visible period.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private int displayRotation = -1;
    /**
     * True when the playlist comes from Audio305756_PlaylistManager (load, expand, save) rather
     * than being built in onCreate. It decides whether onStop saves the file and whether onRestart
     * reloads, and it is saved in the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. onServiceConnected or
     * refreshPlaylistView consumes it once, to start track 0 when the service is stopped or paused
     * on a different playlist.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is reset to
     * -1 once consumed by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until playerConnection connects and again after onDestroy. onServiceDisconnected leaves
     * it set, so the code guards service calls with null checks and isPlaylistActive rather than
     * with serviceBound.
     */
    private AudioService audioService;
    /**
     * The list shown in the rows. It is replaced when a load or expand finishes, and by the
     * service's own instance when onServiceConnected finds the two are sameAs, so both sides then
     * share one object.
     */
    private Playlist playlist;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached because updatePlayPauseButtons toggles them on every state broadcast. They are looked
     * up lazily wherever they are still null.
     */
    private ImageButton playButton, pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * cacheBound and audioCacheService are set together in cacheConnection. While
     * audioCacheService is null, context-menu cache actions fall back to startService intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi audioCacheApi;
    /**
     * The running reconciliation task. startCacheSync cancels the old one before starting another,
     * and onStop cancels it before the cache service is unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * refreshItem is non-null only while the options menu holds a refresh item. refreshPending
     * records a spinner request made before the menu existed, and refreshNeeded decides whether
     * the refresh item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean refreshNeeded;

    private static boolean controlsEnabled = true;

    /**
     * Text shown in DIALOG_TRACK_INFO. All six are written to the Bundle and read back in
     * onCreate, so the dialog can be filled again after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info lookup is running; non-null means a lookup is in progress. It is saved
     * as a Parcelable so onCreate can tell that a lookup was interrupted.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask probeTask;
    /**
     * A stream URL that isNewUrl treats as not worth probing: when a live item's uri equals it,
     * onPrepareDialog shows empty info instead of starting StreamProbeTask. It is volatile because
     * probe callbacks may run off the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState and reapplied by a post in onPrepareDialog, and a new result resets it
     * to 0.
     */
    int trackInfoScrollY;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog fills the view
     * only while it is true.
     */
    boolean trackInfoShowing;

    /**
     * Receives the toolbar's palette colour and its toolbar colour. Only a real swatch repaints
     * the controls strip, but applyTheme runs either way, and a toolbarColor of -1 makes it
     * resolve the colour from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, int toolbarColor)
    {
        if(swatch != -1)
        {
            swatchColor = swatch;

            // The controls strip may not exist if the ViewStub in onCreate failed to inflate,
            // hence the null check.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyTheme(toolbarColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305756_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Whether the parent screen can be reached is left to the shared static helper, keyed by
     * "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes resource array, not from code.
     */
    @Override
    public String [] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the view, restores saved state, then either loads or expands the playlist through the
     * manager service or builds it from resources on the spot. Binding and receivers wait for
     * onStart, so nothing here depends on audioService.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio305756_activity_title);

        // Inflate music controls into stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            // The controls layout is chosen at runtime, so the stub must get its resource before
            // inflate is called.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the stub's
            // id, which is what onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if(inflated == null)
            {
                // If inflation failed... Let's just get rid of that stub
                stub.setVisibility(View.GONE);
            }
        }

        // Set listeners for controls
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next and the two indicators are not kept in fields; onClick tells every control
        // apart by view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        // playlistView has no null check, so the audio_main layout must contain a recycler.
        // setHasFixedSize fits rows that are redrawn with notifyDataSetChanged without changing
        // the list's size.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The accent colour is looked up once per instance; it only feeds the share fallback text.
        if(appTint == -1)
        {
            appTint = AppIdentity.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;

        // A non-null Bundle means recreation. Restoring here brings back the dialog, track-info
        // text, title text and menu flags before any service connects.
        if(savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrackItem means a lookup was cut off. gettingTrackInfo then lowers
            // the playlist load's max age to 0 below.
            if(pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only while the info dialog
            // is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                
            // The title is shown straight away from the Bundle, so the strip isn't blank until the
            // service reports the now-playing text again.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setNowPlayingText(statusText);
            }

            // These keys match the names used in onSaveInstanceState; renaming one side alone
            // silently drops the value.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launching intent picks an auto-play track and tells whether the screen was opened
        // from the playback notification.
        boolean fromNotification = false;
        Intent i = getIntent();
        if(i != null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Auto-play starts only on a fresh launch: a rotation has a Bundle, and a notification tap
        // returns to playback already running.
        pendingAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager service is already loading or expanding, a new request is not started;
        // its broadcast will deliver the playlist.
        if(!Audio305756_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is worked out from the track types and file arrays. An expandable list
            // needs the manager, and the refresh action is kept for it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305756_track_types, R.array.Audio305756_track_files);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                // The max age is one day (24*60*60*1000 = 86,400,000 ms) normally. It is 0 when
                // the info dialog or a lookup is being restored.
                long maxAge = ((!trackInfoShowing && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0);
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A list that needs no expansion is built at once from the four resource arrays,
                // with the saved shuffle and repeat modes, so it shows without waiting for a
                // broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio305756/playlist_788390_651113_305756";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio305756_track_files, R.array.Audio305756_track_titles, R.array.Audio305756_track_descriptions, R.array.Audio305756_track_types);
                // ownerClassName ties the playlist to this screen's class; the source and both
                // modes match what startExpandPlaylist sets, so both ways build alike.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start with the manager busy, expandability is computed here so the
            // refresh item matches. On recreation the Bundle value from above is kept.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305756_track_types, R.array.Audio305756_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running gets its spinner back; if the menu doesn't exist yet,
            // startRefreshAnimation only marks it pending.
            if(Audio305756_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The default display's rotation is recorded in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take the colours from the toolbar theme; onToolbarSwatchReady may
        // repaint later.
        applyTheme(-1);
    }

    /**
     * A deferred ad load puts the banner into the same contentAdLayout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }


    /**
     * Binds the player and cache services and registers the four local receivers, each guarded so
     * a repeat onStart does not bind or register twice. updateSeekBar at the end disables the seek
     * bar until the player connects, and onServiceConnected enables it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reloaded on each start so a stream-type change made elsewhere applies here.
        streamType = PodcastPreferences.getStreamType(this);

        // serviceBinding is set before bindService because the connection arrives later; until
        // then a second onStart must not bind again.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The bind intent carries the START action and player type 0, the same type that every
            // play request from this screen uses.
            Intent i = new Intent("com.mivorio.dev651113.app788390.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound turns true only in cacheConnection, after the service connects.
        if(!cacheBound)
        {
            Intent intent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        // AudioServiceReceiver drops all of them unless the service is playing this screen's
        // playlist.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev651113.app788390.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev651113.app788390.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev651113.app788390.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev651113.app788390.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev651113.app788390.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Results of SetRingtoneService, posted after setRingtone hands it a track.
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev651113.app788390.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Manager results arrive here, for requests started by startPlaylistLoad,
        // startExpandPlaylist or savePlaylistFile, possibly from an earlier instance of this
        // screen.
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if(audioCacheServiceReceiver == null)
        {
            // The cache's state changes, and the ends of downloads and deletes, redraw the rows.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev651113.app788390.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Called before the player connects on a first start, so it finds audioService null and
        // disables the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position on every pause, so the next refreshPlaylistView can scroll back to
     * it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save currently visible item so playlist can be positioned when it's reloaded
        savePlaylistState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change retains the instance.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Releases everything onStart acquired, in a fixed order: the playlist save is requested
     * before the cache service goes away, the sync task is cancelled before the services it reads
     * are unbound, and the cached views are cleared so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Make sure we save the playlist!
        if(playlistExpandable && !Audio305756_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is already saving or expanding; an expansion started with
            // SAVE_AFTER_EXPANDING writes the file itself.
            savePlaylistFile();
        }

        // CacheSyncTask reads this activity's services on a background thread, so it is cancelled
        // before those services are unbound below.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when connected or still binding. Clearing serviceBinding as well lets the next
        // onStart bind again.
        if(serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // onStart bound the cache, so it is released whether or not it has connected.
        unbindService(cacheConnection);
        // Clearing the flag here lets the next onStart bind the cache again.
        cacheBound = false;

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // With seekBar null, progressUpdater stops rescheduling itself, and the next updateSeekBar
        // or setNowPlayingText looks the views up again.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshPending, so a menu built later does not restart
        // it.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Make sure any in-progress connection attempt is cancelled
        if(probeTask != null)
        {
            probeTask.cancel(true);
            probeTask = null;
        }
        // Clearing the item means a destroyed instance cannot resume the lookup;
        // onSaveInstanceState has already stored it if the screen is being recreated.
        pendingTrackItem = null;

        // The reference is dropped; onStop has already unbound the connection.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returning from the background re-syncs an expandable playlist with the manager's state:
     * EXPANDED is expanded again, SAVED is reloaded with a one-day max age, and any other status
     * is left alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            // Ads are reset only on the expandable path; the other path leaves AdManager as it is.
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio305756_PlaylistManager.getStatus(this);

            // The status is read from Audio305756_PlaylistManager, so it reflects work that
            // finished while this screen was stopped.
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                // Re-expand the loaded playlist
                startExpandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track-info, menu and title state read back in onCreate; every key here must match
     * the key onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only when a lookup is running, so a null from getParcelable in onCreate reliably
        // means no lookup.
        if(pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Written even when null; putString accepts null and getString in onCreate then returns
        // null.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // last value stays in the field and the key is not written.
        if(trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving refreshPending keeps the spinner going after rotation while an expansion is still
        // running.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being kept across a configuration change, while still returning
     * the superclass's object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Inflates the list menu, then removes or pins items from the screen's flags: the share action
     * is pinned with its icon only when showShareAction is set, and the refresh item survives only
     * when refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction off, the share item is removed outright instead of being hidden.
        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Catching refreshItem here is what makes startRefreshAnimation work; a spinner asked for
        // before the menu existed (refreshPending) starts now.
        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the list menu. handled starts true, and cases that also want the base class's
     * handling set it to false, so super.onOptionsItemSelected runs after them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle cases apply the mode, then fall to super by clearing handled; the repeat
        // cases do so only when there is no playlist.
        boolean handled = true;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch(item.getItemId())
        {
            case R.id.refresh:
                savePlaylistState();
                startExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // setShuffleMode gets no toast text here, since the checked menu item already shows
            // the choice.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat changes need a local playlist. Without one the item goes to the base class
            // and the mode is not saved.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // Scrolls only when the service is playing this exact playlist and has a track;
                // otherwise the current index could point into a different list.
                if(isPlaylistActive() && audioService.hasCurrentTrack())
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                // Stop goes through startService with the service's own stop action, not a direct
                // call, like every other transport command here.
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share:
                // Share text is built from the live service when it has a track, else from the
                // local playlist's current item, else from the app name.
                String trackText = "";

                // With a title T, getString(listening_to, T) is the start, and for a remote item
                // its URI is appended after a space.
                if(audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        trackText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        if(currentItem.isRemote())
                        {
                            if(trackText.length() > 0)
                            {
                                trackText += " ";
                            }
                            trackText += currentItem.uri;
                        }
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a playing service, the text comes from the local current item, which
                    // buildNowPlayingText already formats and wraps in listening_to.
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // The app-name fallback covers a service whose title is empty or equals no_track
                // with no remote URI.
                if(trackText.length() == 0)
                {
                    trackText = getString(R.string.listening_to, AppIdentity.getAppName(this, appTint));
                }

                // A plain-text ACTION_SEND lets the user choose any app that accepts shared text.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(share);
                break;

            default:
                handled = false;
        }

        // Unhandled items, and those handed on on purpose, reach the base class; its true marks
        // them handled.
        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Formats an item as a listening_to sentence. Title with artist "Ann" and year "1999" but no
     * album gives "Blue (Ann, 1999)", with the parts in artist, album, year order and a comma
     * between each present pair. A remote item gets its URI appended, and with no title the URI is
     * used alone.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackText = "";

        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, so a bare title stays unadorned.
                if(haveArtist || haveAlbum || haveYear)
                {
                    trackText = title;
                    trackText += " (";
                    if(haveArtist)
                    {
                        trackText += artist;
                        if(haveAlbum)
                        {
                            trackText += ", " + album;
                            if(haveYear)
                            {
                                trackText += ", " + year;
                            }
                        }
                        else if(haveYear)
                        {
                            trackText += ", " + year;
                        }
                    }
                    else if(haveAlbum)
                    {
                        trackText += album;
                        if(haveYear)
                        {
                            trackText += ", " + year;
                        }
                    }
                    else if(haveYear)
                    {
                        trackText += year;
                    }
                    trackText += ")";
                }
                else
                {
                    trackText = title;
                }

                // The URI is added only in the titled branch; the untitled branch below already
                // uses the URI as the whole text.
                if(item.isRemote())
                {
                    if(trackText.length() > 0)
                    {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
            else
            {
                // With neither title nor URI, trackText stays empty, but the return still wraps it
                // in listening_to.
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                {
                    trackText = item.uri;
                }
                // NO ELSE - Leave trackText empty if title and URI are null
            }
        }

        // Every path ends in getString(listening_to, ...), so callers always get the formatted
        // sentence.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop need a connected service.
     * Prev and next go to the service only when it is playing this playlist, and otherwise move
     * the local index so the highlighted row changes without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();

            // Play hands this playlist to the service first, so the PLAY intent's index refers to
            // the list the service now holds.
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // playerType 0 is set on the object and in the extra, matching the value used
                    // when binding in onStart.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int track = (playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", track);
                    i.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                // Skipping goes through the service only when its playlist is this one; otherwise
                // the service would step through some other list.
                if(isPlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    // Moving locally just changes which row is current, so every row is redrawn to
                    // move the highlight.
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    // MANUAL is passed as the reason, for a user step rather than an end-of-track
                    // advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // The indicator toggles between the two modes from the saved preference and shows
                // a toast describing the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast per step.
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if(position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * False for null and for the URL recorded in lastBadUrl; only a true result lets
     * onPrepareDialog probe a live stream.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, and onContextItemSelected reads both back. Nothing is added for an invalid
     * position, and the ringtone entry needs telephony hardware.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // Don't need to do anything if we don't have a playlist
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                // A null item still gets the ringtone, notification, alarm and share entries, but
                // with a generic header and no track-info entry.
                contextMenu.setHeaderTitle(item.title);

                // Group 6 is track info; the position goes in the item-id slot so the selection
                // handler knows the row.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only when hasPhone reports a phone radio; notification
            // and alarm sounds are offered regardless.
            if(contextRingtone && hasPhone())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(contextNotification)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(contextAlarm)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(contextShare)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reports whether the device has a phone radio. A null TelephonyManager is treated as having
     * one, so the ringtone option is still offered when the answer is unknown.
     */
    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null)
        {
            // No information, just assume device has a phone.
            return true;
        }

        // PHONE_TYPE_NONE is what devices without a voice radio report; any other type counts as a
        // phone.
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Dispatches row context-menu actions by group id, with the row position in the item id. Cache
     * actions (11 to 13, 19) call the bound cache service or fall back to startService intents,
     * playback actions (14 to 18) act only on the service's current track, and 1 to 4 and 6 cover
     * set-as, share and track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Check for invalid position
        int position = item.getItemId();
        // A -1 item id means the menu item has no row position, so it goes to the base class
        // unchanged.
        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group ids here must match those used when the menu was built; any id not listed
        // reaches the base class through default.
        switch(item.getGroupId())
        {
            case 11:    // Download and play
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null)
                    {
                        // Live streams and items that are not downloadable are skipped without any
                        // message.
                        if(selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // The playback PendingIntent needs its own request code:
                            // PendingIntents that differ only in extras are treated as the same,
                            // and flag 0 would hand back an earlier one with old extras.
                            int requestCode = RequestCodes.next();

                            Playlist currentList = playlist;
                            String title = selectedItem.title;

                            // Build the intent used to start playback once the item is downloaded
                            Intent i = new Intent("com.mivorio.dev651113.app788390.audio.action.PLAY", null, this, AudioService.class);
                            // This PLAY intent is fired by the cache service once the download
                            // ends, so it carries everything needed to play the right row without
                            // this screen: index, player type, playlist id, manager prefix and
                            // title.
                            i.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", position);
                            i.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
                            if(currentList != null)
                            {
                                // The playlist id lets the player check that it is playing the
                                // list this position came from.
                                i.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_ID", currentList.id);
                            }
                            i.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_MANAGER_PREFIX", Audio305756_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty())
                            {
                                i.putExtra("com.mivorio.dev651113.app788390.extra.TITLE", title);
                            }

                            // A second PendingIntent can reload the saved playlist JSON, so
                            // playback can rebuild the list if this screen is gone when the
                            // download finishes.
                            Intent loadIntent = Audio305756_PlaylistManager.createLoadIntent(this, "Audio305756_playlist.json");
                            i.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Wrapping the play intent in a PendingIntent lets the cache service
                            // start the player later on this app's behalf.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, i, 0);

                            if(autoplayIntent != null)
                            {
                                // A bound cache service takes the call directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // starts it, so the result does not depend on binding.
                                if(audioCacheService != null)
                                {
                                    audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    // The application context is used so the download request does
                                    // not hold on to this activity.
                                    Intent intent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:    // Queue Download
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null)
                    {
                        if(selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Queueing uses the same bound-or-intent choice as download-and-play,
                            // but with AUTOPLAY false and no playback intent.
                            if(audioCacheService != null)
                            {
                                audioCacheService.queueDownload(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13:    // Cancel Download
                // Cancelling needs the bound cache service; there is no intent fallback, so the
                // item does nothing while the cache is unbound.
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:    // Play
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // Pause
                boolean doPause = false;

                // Pause acts only when the service is playing this playlist and this row is its
                // current track; pausing any other row would pause the wrong audio.
                if(audioService != null && playlist != null)
                {
                    boolean activePlaylist = playlist.sameAs(audioService.getPlaylist());
                    if(activePlaylist && playlist.isCurrentIndex(position))
                    {
                        doPause = true;
                    }
                }

                if(doPause)
                {
                    audioService.playerType = 0;
                    audioService.setStartPaused(false);

                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case 17:    // Stop
                boolean doStop = false;

                // Stop has the same condition as pause: this playlist must be the service's and
                // the row its current track.
                if(audioService != null && playlist != null)
                {
                    boolean activePlaylist = playlist.sameAs(audioService.getPlaylist());
                    if(activePlaylist && playlist.isCurrentIndex(position))
                    {
                        doStop = true;
                    }
                }

                if(doStop)
                {
                    audioService.playerType = 0;
                    audioService.setStartPaused(false);

                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case 18:    // Reset progress
                if(audioService != null && playlist != null)
                {
                    boolean clearTrack = false;
                    boolean updateAdapter = false;

                    // Rewinding the current track seeks the player to 0. For another row, progress
                    // is reset only when the cache service is bound, and it is the only store of
                    // that progress.
                    boolean activePlaylist = playlist.sameAs(audioService.getPlaylist());
                    if(activePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        clearTrack = true;
                        updateAdapter = true;
                    }
                    else
                    {
                        // For a row that isn't playing, only the cache's stored progress is reset;
                        // the player is not touched.
                        if(audioCacheService != null)
                        {
                            clearTrack = true;
                            updateAdapter = true;
                        }
                    }

                    // Stored progress is keyed by the item's URL, so it is cleared by URL here.
                    if(clearTrack && audioCacheService != null)
                    {
                        String uri = playlist.getUrl(position);
                        audioCacheService.setItemProgress(uri, 0);
                    }

                    if(updateAdapter)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:    // Delete item
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null)
                    {
                        // Deleting uses the bound service when there is one, else a DELETE intent
                        // through the application context.
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCached(selectedItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 1: // Ringtone
                // Set-as needs two grants in a row: write-settings first (through
                // requestWriteSettings and onActivityResult), then storage through requestSetAs.
                if(contextRingtone)
                {
                    if(canWriteSettings())
                    {
                        requestSetAs(REQUEST_PERMISSION_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, position);
                    }
                }
                break;

            case 2: // Notification
                if(contextNotification)
                {
                    if(canWriteSettings())
                    {
                        requestSetAs(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case 3: // Alarm
                if(contextAlarm)
                {
                    if(canWriteSettings())
                    {
                        requestSetAs(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                    }
                }
                break;

            case 4: // Share
                if(contextShare)
                {
                    Intent shareIntent = null;
                    String trackTitle;

                    // The share text comes from buildNowPlayingText; a missing item or playlist
                    // shows an error toast and no intent is started.
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            trackTitle = buildNowPlayingText(audioItem);
                            if(trackTitle.length() == 0)
                            {
                                trackTitle = getString(R.string.listening_to, AppIdentity.getAppName(this, appTint));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:     // Track Info
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if(selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();

                        // The lookup itself starts in onPrepareDialog, which reads
                        // pendingTrackItem when the progress dialog is shown.
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Returns the lowercased base plus "_event", e.g. "audio_event".
     */
    private static String getEventName()
    {
        return EVENT_NAME_BASE.toLowerCase() + "_event";
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev651113.app788390.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the player
     * state and current index when there is a playlist. refreshPlaylistView reads listIndex back
     * to restore the scroll.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            // NO_POSITION means no row is fully visible, e.g. an empty list or one row taller than
            // the view; 0 keeps the stored index valid.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            // getPreferences is scoped to this activity class, so the stored position belongs only
            // to this screen.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if(sp != null)
            {
                SharedPreferences.Editor ed = sp.edit();
                if(ed != null)
                {
                    ed.putInt("listIndex", position);

                    if(playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the value is on disk before onPause returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON file if it is no older than maxAgeMillis.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand from resources instead.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.action.LOAD", null, this, Audio305756_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305756_playlist.json");
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a manager expansion from the resource arrays. An empty playlist carrying this
     * screen's name, source, modes and owner is published through the manager's static slot first,
     * so the service builds on it, and the expanded list is saved once it is done.
     */
    private void startExpandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305756_PlaylistManager.class);

        // The settings match those onCreate uses for a non-expandable list, so both kinds of
        // playlist carry the same identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio305756/playlist_788390_651113_305756";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The playlist is handed over through a static on the manager rather than in the intent,
        // so it must be set before startService.
        Audio305756_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305756_track_files);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305756_track_titles);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305756_track_descriptions);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305756_track_types);

        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305756_playlist.json");
        // The file name plus SAVE_AFTER_EXPANDING makes the manager write the result; the
        // PLAYLIST_EXPANDED handler therefore does not save again.
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Applies a shuffle mode to the local list, the service's list and the preference, then
     * updates the indicator and toast. Turning shuffle on reorders the lists; turning it off only
     * changes their mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // The rows are redrawn after shuffling because tapped positions index the list's current
        // order.
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                // The rows follow the new play order, which a tap's position indexes.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist activePlaylist = null;
        if(audioService != null)
        {
            // Set shuffle mode for active playlist
            activePlaylist = audioService.getPlaylist();
        }

        if(activePlaylist != null)
        {
            activePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when its order differs from the local one;
                // when both are the same playlist, or already share an order, one shuffle must not
                // be undone by a second.
                if(playlist == null || !(activePlaylist.hasSameOrder(playlist)))
                {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Set shuffle mode for saved state
        SharedPreferences sp = getAudioPreferences();
        if(sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if(ed != null)
            {
                // Stored by enum name; getShuffleMode turns it back with valueOf.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and dims it to secondaryColor; SHUFFLE keeps the
     * current drawable tinted primaryColor. Both reach the shared setColorFilter at the end, while
     * default applies its own tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton playlistModeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(playlistModeIndicator != null)
        {
            int color = 0;
            // The switch picks the tint for each mode, and the filter below applies it with
            // SRC_IN, which recolours the icon's opaque pixels.
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:    // Fall-thru, assume sequential
                    playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playlistModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            playlistModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refreshes the seek bar, time labels, title and play/pause buttons from the service, and
     * enables seeking only when the service is playing this playlist. While playing, it schedules
     * progressUpdater for one second later.
     */
    private void updateSeekBar()
    {
        // Looked up on every call, because onStop nulls the field and the layout may have been
        // recreated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // When another playlist is playing, the bar is disabled so dragging cannot seek audio
            // that this screen does not show.
            if(audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                // With no current track, the bar returns to 0 and the labels are left as they
                // were.
                if(audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null after onStop or playTrack, so the title is refreshed
                    // exactly when a new track or a new view may need it.
                    if(titleView == null)
                    {
                        setNowPlayingText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String posStr;
                    // -1 means the player can't report a position yet; the bar goes to 0 and
                    // "0:00" is shown.
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        posStr = TimeFormat.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        posStr = "0:00";
                    }
                    setTimeCurrent(posStr);

                    int dur = audioService.getDuration();
                    posStr = (dur != -1 ? TimeFormat.format(dur) : "0:00");
                    setTimeTotal(posStr);

                    // progressUpdater keeps rescheduling itself every 1000 ms while playing, so
                    // one post here starts the regular updates.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A listener is set on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when this playlist is active; the label
                        // follows the drag either way.
                        if(fromUser && audioService != null)
                        {
                            if(isPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The buttons follow the service's play state, with updatePlayPauseButtons also
                // checking that the playlist is active.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service's playlist is sameAs this screen's; false while the service is
     * unbound or there is no local list.
     */
    private boolean isPlaylistActive()
    {
        boolean isActive = false;

        if(audioService != null && playlist != null)
        {
            isActive = playlist.sameAs(audioService.getPlaylist());
        }

        return isActive;
    }

    /**
     * Shows exactly one of play or pause: pause only when the service is playing and its playlist
     * is this one, play in every other case.
     */
    private void updatePlayPauseButtons(boolean serviceIsPlaying)
    {
        // Playback of another screen's list leaves play visible here, so tapping it switches the
        // service to this list.
        boolean playlistIsPlaying = (serviceIsPlaying && isPlaylistActive());

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(playlistIsPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(playlistIsPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local list, the indicator and the REPEAT_MODE
     * preference, with an optional toast. Unlike shuffle, the service takes the mode through its
     * own setter.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Set repeat mode for saved state
        SharedPreferences sp = getAudioPreferences();
        if(sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if(ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the repeat icon for the mode and tints it. OFF uses secondaryColor, while ONE_TRACK
     * and ALL_TRACKS use primaryColor through the setColorFilter call at the end, which runs last
     * for those three cases; default tints directly and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatModeIndicator != null)
        {
            int color = 0;
            switch(repeatMode)
            {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                // ALL_TRACKS uses the plain repeat drawable and relies on the tint alone to tell
                // it apart from OFF.
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatModeIndicator.setColorFilter(color);
                    color = primaryColor;
                    break;

                default:    // Fall-thru, assume off
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;

            }

            // The tint chosen in the switch is applied here with SRC_IN, after any earlier filter
            // in the case.
            repeatModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL. The playlist and service are
     * consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sp = getAudioPreferences();
        if(sp != null)
        {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            String shuffleModeStr = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        // Reached only when sp is null, since a successful valueOf never returns null.
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode for REPEAT_MODE, defaulting to OFF; the playlist or service
     * fallback applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sp = getAudioPreferences();
        if(sp != null)
        {
            String repeatModeStr = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            // Created once with empty text and reused, so each new message replaces the one on
            // screen.
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colours the transport controls from a toolbar colour, or from the toolbar theme when given
     * -1. Primary goes to buttons and text; secondary, the theme's inactive form of primary, goes
     * to the shuffle and repeat indicators, which updateShuffleIndicator and updateRepeatIndicator
     * may recolour later.
     */
    private void applyTheme(int toolbarColor)
    {
        // Set icon colors based on toolbar color
        if(toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                toolbarColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = toolbarColor;
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }

        // secondaryColor starts as primary, so without a toolbar theme both indicators look
        // active.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            // The inactive colour is derived from primaryColor inside the toolbar-themed context.
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        // Every view is looked up and null-checked, so a failed controls inflation only skips the
        // colouring.
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null)
        {
            title.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start in the inactive colour; the update methods brighten them for
        // SHUFFLE, ONE_TRACK and ALL_TRACKS.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Before API 23 write-settings is granted at install, so this is true there; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(!Settings.System.canWrite(this) )
            {
                granted = false;
            }
        }

        return granted;
    }

    /**
     * Parks the set-as request in pendingType and pendingTrack, then asks the user to open the
     * system write-settings screen. OK starts it for a result that onActivityResult handles;
     * negative, other buttons and cancel drop the request.
     */
    private void requestWriteSettings(int requestType, int trackIndex)
    {
        pendingType = requestType;
        pendingTrack = trackIndex;

        // One listener serves both buttons, which is why the switch tells them apart by which.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;

                        // The settings screen is opened for this app's package, so the user lands
                        // on its own toggle; the result comes back with
                        // REQUEST_CODE_WRITE_SETTINGS.
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev651113.app788390"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            });
    }

    /**
     * Hands a playlist track to SetRingtoneService as a ringtone, notification or alarm sound,
     * after checking that external storage is mounted, the index is valid, the track is not a live
     * stream, and (for ringtones) the device has a phone. Each failed check shows its own toast,
     * and success is reported by SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type)
    {
        // This requires an external storage folder
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                // An invalid index leaves item null, which falls to the could-not-get-item toast
                // below.
                if(playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if(item != null)
                {
                    // Live streams have no fixed file to save, so they are refused with a message
                    // naming the sound type.
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Make sure the device has a phone to use the ringtone for
                    if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type, the same type that comes back in its result broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Warn the user that there is no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label resource. Only RINGTONE, NOTIFICATION and ALARM are
     * accepted.
     */
    private String getSoundTypeLabel(int type)
    {
        int prefId;

        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                prefId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                prefId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                prefId = R.string.alarm_sound;
                break;

            // Any other type throws; SetRingtoneReceiver passes TYPE_RINGTONE as the default, so a
            // result without a type still gets a label.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(prefId);
    }

    /**
     * Second step of set-as: makes sure storage permission is held, then calls setRingtone for the
     * requested type. Without the grant it stores the request and asks, with a rationale dialog
     * first if the platform advises one; onRequestPermissionsResult finishes the job using
     * pendingTrack.
     */
    private void requestSetAs(int requestType, int trackIndex)
    {
        pendingType = requestType;
        pendingTrack = trackIndex;

        // Need permission to save files
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType doubles as the request code, so the result
                                    // handler knows which sound type was wanted.
                                    ActivityCompat.requestPermissions(Audio305756.this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                    break;

                                default:
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else
        {
            // Maps the request constant to the RingtoneManager type. An unknown requestType falls
            // through with nothing done, and the pending request is still cleared.
            switch(requestType)
            {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    // We already have permission, so we can do our thing...
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    // We already have permission, so we can do our thing...
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    // We already have permission, so we can do our thing...
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // With permission already held the work is done here, so nothing is left pending.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Builds an OK/Cancel dialog that sends both buttons to one listener; cancelling with back or
     * an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String header, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(header)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Handles the return from the write-settings screen. If the permission is now granted and a
     * request is waiting, it moves on to the storage check in requestSetAs; otherwise the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                // requestSetAs stores the pair again and may still need the storage permission
                // dialog before anything is set.
                if(pendingType != -1 && pendingTrack != -1)
                {
                    requestSetAs(pendingType, pendingTrack);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a set-as request once the storage grant returns. The request code picks the sound
     * type and pendingTrack picks the track; an empty or denied result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes other than the three set-as codes belong to the base class.
        switch(requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every path, including denial and other codes, so a later grant can't replay
        // an old request.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll; the progress
     * dialog's cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent, because the dialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear trackInfoShowing, so a later recreation
                            // does not show the dialog again.
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            trackInfoShowing = false;
                        }
                    });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, since the probes report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops the probe and removes the dialog, so the next request builds a new
                // one and onPrepareDialog starts a new lookup. If no probe is running, cancel
                // leaves the state as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(probeTask != null)
                        {
                            probeTask.cancel(true);
                            probeTask = null;

                            pendingTrackItem = null;

                            // removeDialog discards the instance; plain dismiss would keep it for
                            // reuse.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every show of a managed dialog. For the info dialog it fills each section from the
     * trackInfo fields and hides sections that are empty. For the progress dialog it starts the
     * lookup chosen by the item's kind: a stream probe for live streams, an asset probe for
     * assets, otherwise a file probe.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Skipped unless showTrackInfo (or a restore) has marked the info as showing and
                // the view exists.
                if(!trackInfoShowing || trackInfoView == null)
                {
                    break;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are shown or hidden together, so an empty artist
                // leaves no stray heading; album, year, trackInfoShoutcast and description follow
                // the same pattern.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The layout's year section shows this screen's genre, under its own heading.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                    {
                        ((TextView)yearHeading).setText(R.string.track_info_genre);
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is restored in a post because the ScrollView can't scroll
                            // before its content has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // No pending item means nothing to look up, so the failure runnable is posted to
                // close the progress dialog.
                if(pendingTrackItem != null)
                {
                    // Live streams are probed over the network for status; other items are probed
                    // for their stored metadata.
                    if(pendingTrackItem.type.isLiveStream())
                    {
                        // Only probe a stream URL that hasn't failed before
                        if(isNewUrl(pendingTrackItem.uri))
                        {
                            probeTask = new StreamProbeTask(new Audio305756_TrackInfoDownloadListener(this, pendingTrackItem));
                            probeTask.execute(pendingTrackItem.uri);
                        }
                        else
                        {
                            // A URL that has failed before skips the network and shows empty info
                            // at once, so the same bad stream isn't tried again.
                            showTrackInfo(pendingTrackItem, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        // The item is copied to a final local because the catch below clears
                        // pendingTrackItem before posting the fallback.
                        final AudioItem item = pendingTrackItem;
                        Audio305756_TrackInfoLoadedCallback listener = new Audio305756_TrackInfoLoadedCallback(this, pendingTrackItem);
                        if(pendingTrackItem.isAsset())
                        {
                            probeTask = new AssetProbeTask(listener);
                            try
                            {
                                // Asset paths get the playlist folder prepended: folder "tracks"
                                // and uri "a.mp3" open "tracks/a.mp3"; a null or empty folder
                                // leaves the uri as it is.
                                String path = pendingTrackItem.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                if(folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                // openFd hands the task a file descriptor for the asset; it throws
                                // IOException when the asset is missing or cannot be opened that
                                // way.
                                probeTask.execute(getAssets().openFd(path));
                            }
                            catch(IOException e)
                            {
                                // On failure the lookup state is cleared and a fallback is posted,
                                // so the progress dialog is replaced instead of spinning.
                                e.printStackTrace();

                                probeTask = null;
                                pendingTrackItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Audio305756_TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Non-asset files are probed by their uri.
                            probeTask = new FileProbeTask(listener);
                            probeTask.execute(pendingTrackItem.uri);
                        }
                    }
                }
                else
                {
                    if(handler != null)
                    {
                        handler.post(new Audio305756_TrackInfoLoadFailure(this));
                    }
                }
                break;
        }
    }

    /**
     * Fills the track-info fields for a live stream. A real result puts the now-playing text under
     * the title after a blank line and builds a status block with one line each for online state,
     * current and unique listeners, peak, max and bitrate. An empty result leaves just the title.
     * Artist, album and year are always cleared.
     */
    private void setStreamTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcastInfo;
        // DownloadResult.empty() counts as no result.
        if(result != null && result != DownloadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // With nowPlaying "Song X", the title reads item.title, a blank line, then "Song X";
            // an empty nowPlaying leaves item.title alone.
            trackInfoTitle = (result.getNowPlaying().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getNowPlaying() : item.title);
            // online is tested as non-zero for the status line, and every line is built from a
            // formatted string resource.
            shoutcastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Stream results carry no artist, album or year, so those sections are hidden by
        // onPrepareDialog's empty checks.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a stream lookup. The probe state is cleared at once so nothing cancels or re-saves it,
     * and the dialog work is posted to the main-thread handler, because the caller may be a
     * background callback.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // Cleared before the post, so a rotation in between does not save an already finished
        // lookup.
        probeTask = null;
        pendingTrackItem = null;

        if(handler != null)
        {
            // On the main thread: the progress dialog is removed, the fields are filled, the
            // scroll is reset to the top, and the info dialog is shown.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info pieces before they fill the fields: as showTrackInfo does first, the
     * lookup has ended, so none is cancelled, saved or run again after recreation.
     */
    void resetTrackInfo()
    {
        probeTask = null;
        pendingTrackItem = null;
    }

    /**
     * Called by the track-info pieces once the fields are filled: the info dialog opens at scroll
     * offset 0.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info pieces before the info dialog shows: as in showTrackInfo, the
     * progress dialog is removed, so the next request builds a fresh one.
     */
    void hideTrackInfoProgress()
    {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * Runs CacheSyncTask once both the cache service and a playlist are there, replacing a sync
     * that is still running.
     */
    private void startCacheSync()
    {
        if(audioCacheService != null && playlist != null)
        {
            if(cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * cache's path for it. CacheSyncTask relies on this to tell whether a download is still on
     * disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Before each showing, checks the shuffle and repeat items that match the saved preferences,
     * so the submenus reflect toggles made from the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null)
        {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if(shuffleSubMenu != null)
            {
                // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleSubMenu.findItem(id);
                if(menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null)
        {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if(repeatSubMenu != null)
            {
                // Starts from repeat_mode_off, so an unexpected mode still checks some item.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(id);
                if(menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Makes a track current and asks the service to play it. The local index is set even without a
     * service, but playback needs both an item in the adapter at that position and a service
     * object. If the service isn't bound, it binds with the play intent so the connection callback
     * updates the views.
     */
    private void playTrack(int track)
    {
        if(playlist != null)
        {
            // The index is set first, so the row highlight and the service agree on the track.
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        // The item is taken from the adapter, so positions index the rows in their displayed
        // order.
        AudioItem item = (adapter != null ? adapter.getItem(track) : null);
        if(item != null && audioService != null)
        {
            // Set the audio service playlist before starting the service
            audioService.setPlaylist(playlist);
            // setStartPaused(false) makes the track start playing instead of loading paused.
            audioService.playerType = 0;
            audioService.setStartPaused(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", track);
            startService(i);

            // Nulling titleView makes the next updateSeekBar reload the now-playing text for the
            // new track.
            titleView = null;

            // After a disconnect audioService may still be set while serviceBound is false, so the
            // bind is redone here; bound, the views refresh straight away.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service holds a different list, it keeps that list. If its list is the same one, the active
     * track is found in the new list (by item, then by URI), the player state is copied across,
     * and the service gets the new list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if(audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.checkIntegrity();
                // By this point the caller has already set playlist to loadedPlaylist, so this
                // compares the service's list with the new one.
                if(!servicePlaylist.matches(playlist))
                {
                    // A different playlist playing from another screen is left alone; the method
                    // returns before setPlaylist.
                    if(!servicePlaylist.sameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // Find the service's active item in the new playlist
                    int activeTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item there is the item it
                    // reports as current. Otherwise, e.g. index 3 holding another item, the search
                    // below might find that item at 5 in the new list and use 5.
                    if(activeTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(activeTrack), audioService.getCurrentItem()))
                    {
                        AudioItem activeTrackItem = audioService.getCurrentItem();
                        if(activeTrackItem != null)
                        {
                            // Match by item first, then by URI
                            activeTrack = loadedPlaylist.indexOf(activeTrackItem);
                            if(activeTrack == -1)
                            {
                                activeTrack = loadedPlaylist.indexOf(activeTrackItem.uri);
                            }
                        }
                        else
                        {
                            activeTrack = -1;
                        }
                    }

                    // An index that wasn't found, -1, is not applied, so the new list keeps its
                    // own current index.
                    if(loadedPlaylist.isValidIndex(activeTrack))
                    {
                        loadedPlaylist.setCurrentIndex(activeTrack);
                    }
                }

                // Transfer the service's player state to the new playlist
                loadedPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, which is how a first load is handed
            // over.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Receives the player service. It refreshes the views, starts the blink if playback is paused,
     * and reconciles playlists: it adopts the service's list when it is the same one, or gives the
     * service this list when it holds none. Then it consumes any pending auto-play and redraws the
     * mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is this app's LocalBinder, and serviceRef holds the service itself, so
            // calls are direct method calls.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused player makes the time label blink as soon as the screen connects.
            if(audioService.getState() == AudioService.PlayerState.Paused)
            {
                if(blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Without a local playlist yet, reconciliation and auto-play wait for
            // refreshPlaylistView to handle them after loading.
            if(playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // A service list of size 0 counts as no list, so it gets this one.
                if(serviceList != null && serviceList.size() != 0)
                {
                    // Use the service's playlist when it matches ours
                    if(playlist.sameAs(serviceList))
                    {
                        playlist = serviceList;

                        audioService.playerType = 0;
                        audioService.setStartPaused(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // A non-empty list that is not sameAs this one is left as it is.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setStartPaused(false);
                }

                // An explicit auto-play track plays no matter what the service is doing, unlike
                // the pendingAutoPlay case below.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if(pendingAutoPlay)
                {
                    // As in refreshList, auto-play of track 0 never interrupts playback.
                    boolean needServiceLoad = (!playlist.sameAs(audioService.getPlaylist()));
                    if(audioService.isStopped() || (audioService.isPaused() && needServiceLoad))
                    {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }

            // The indicators are drawn after connecting because getShuffleMode and getRepeatMode
            // may now fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the old reference, and playTrack uses
            // the false flag to bind again.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file, merges this screen's old
     * per-screen file into it, and then starts a sync so row states match the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same LocalBinder pattern as the player: serviceRef gives the service object itself.
            audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheBound = true;

            // The shared file is selected before merging, so the merge goes into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio305756_cache.dat");
            // startCacheSync needs both the service and a playlist; if the playlist isn't ready
            // yet, refreshPlaylistView starts the sync later.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Only the flag and audioCacheApi are cleared on disconnect; audioCacheService keeps
            // its last reference.
            audioCacheApi = null;
        }
    };

    /**
     * Updates the seek bar and elapsed time once, then posts itself again after 1000 ms while the
     * service is still playing. It stops when the service is gone, seekBar is null after onStop,
     * or playback has stopped.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on the seek bar's posting; the service reference may have been dropped in
            // onDestroy since then.
            if(audioService == null) return;

            if(seekBar != null)
            {
                int pos = audioService.getCurrentPosition();
                String posStr;
                if(pos != -1)
                {
                    seekBar.setProgress(pos);
                    posStr = TimeFormat.format(pos);
                }
                else
                {
                    seekBar.setProgress(pos);
                    posStr = "0:00";
                }
                setTimeCurrent(posStr);

                // Rescheduling only while playing means pausing ends the loop, and updateSeekBar
                // starts a new one.
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists, refreshPending
     * is set instead, so onCreateOptionsMenu starts it when the item appears.
     */
    private void startRefreshAnimation()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        // NO ELSE -- options menu isn't created yet
        refreshPending = (refreshItem == null);
    }

    /**
     * Collapses the spinner and clears refreshPending, so a menu built later does not start it
     * again.
     */
    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Each tick shows or hides the current-time label. It is started on Paused states and stopped
     * with the label made visible on Playing, Preparing and Stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The label is looked up once and cached; a missing label is skipped.
     */
    private void setTimeTotal(String totalTimeStr)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(totalTimeStr);
        }
    }

    private void setTimeCurrent(String currentTimeStr)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(currentTimeStr);
        }
    }

    /**
     * statusText is recorded even when there is no title view, so onSaveInstanceState still keeps
     * the latest text.
     */
    private void setNowPlayingText(String text)
    {
        statusText = text;

        if(titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null)
        {
            titleView.setText(statusText);
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service is playing this
     * screen's playlist, so another screen's playback never changes these views. State changes
     * also redraw every row so each row's play state stays current.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Checked before anything else, so position and error broadcasts for another list are
            // ignored too.
            if(!isPlaylistActive())
            {
                return;
            }

            if("com.mivorio.dev651113.app788390.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.STATE");
                intent.getIntExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a null or unknown state name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch(playerState)
                {
                    // Playing refreshes the bar and schedules progressUpdater, then makes sure the
                    // time label is steady and visible.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if(blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the new title and the pause button before audio starts, and
                    // resets the time to "0:00".
                    case Preparing:
                        if(audioService != null)
                        {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }

                        // Pause is shown while preparing, so the user can stop a slow start.
                        updatePlayPauseButtons(true);

                        if(blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        break;

                    // Paused leaves the position as it is and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped looks the bar up again if needed, since it may be called after
                    // onStop cleared the field.
                    case Stopped:
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        updatePlayPauseButtons(false);

                        if(blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A real title is cleared to empty when playback stops; a no_track message
                        // is left as it is.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setNowPlayingText("");
                        }
                        break;
                }

                // Every row is redrawn, since each row shows its own play state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev651113.app788390.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position comes from the broadcast and is shown only while a seek bar is
                // cached.
                if(seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev651113.app788390.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormat.format(pos));
                }
            }
            else if("com.mivorio.dev651113.app788390.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, a real title on screen is replaced
                // by empty text instead, matching what Stopped does.
                if(text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setNowPlayingText(text);
            }
            else if(!"com.mivorio.dev651113.app788390.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev651113.app788390.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title as it is.
                String msg = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.ERROR_MESSAGE");
                if(msg != null)
                {
                    setNowPlayingText(msg);
                }
            }
        }
    }

    /**
     * Applies manager results. Loaded and expanded playlists replace the local one, take the saved
     * modes, are synced into the service and shown; a failed load falls back to expanding;
     * expansion results and ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: true when the service has no list or is
                // holding the old one, so the new list should be handed over.
                boolean needServiceLoad = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));

                // The saved modes win over whatever the loaded file recorded.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio305756_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    // Apply the saved modes to the loaded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the view refresh, so the new list's current index
                    // already matches the service when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved back at once, which stores the applied modes and
                    // the synced position.
                    savePlaylistFile();

                    // For a service that was idle or on the old list, setPlaylist here hands over
                    // the new list.
                    if(needServiceLoad)
                    {
                        // Pass the updated playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The bar is refreshed, and a paused player starts the blink once the new list
                    // is active.
                    updateSeekBar();

                    // Start blinking if paused
                    if(audioService != null && isPlaylistActive())
                    {
                        if(audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if(blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, e.g. older than the max age, so the list is rebuilt from
                // resources.
                startExpandPlaylist();
            }
            else if("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over rule as for a load; no save follows because startExpandPlaylist
                // already asked the manager to save.
                boolean needServiceLoad = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio305756_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Apply the saved modes to the expanded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The new list goes to the service only if it was idle or on the previous
                    // list.
                    if(needServiceLoad)
                    {
                        // Pass the updated playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Stopped on every expansion result, including when getCurrentPlaylist returns
                // null.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS");
                if(statusStr != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch(playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only expansion errors need handling, because they are the only ones that
                        // leave a spinner running.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            // Ignore others
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then starts a SAVE for the
     * playlist JSON file. The slot must be set before startService, because the service reads the
     * list from there, not from the intent.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305756.PlaylistManager.action.SAVE", null, this, Audio305756_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305756_playlist.json");

        Audio305756_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows the current playlist: creates the adapter the first time and swaps the list
     * afterwards, starts a cache sync, scrolls to the saved row, and consumes any pending
     * auto-play once the service is there.
     */
    private void refreshPlaylistView()
    {
        if(playlistView == null) return;

        if(playlistView.getAdapter() == null)
        {
            // This activity serves as the adapter's item-click listener and context-menu builder,
            // so row taps and menus come back to onItemClick and onCreateItemContextMenu.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305756));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Every new list gets a fresh cache sync, so download states match its items.
        startCacheSync();

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if(sp != null)
        {
            // Restores the row saved by savePlaylistState, or row 0 when nothing was saved.
            int listIndex = sp.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }


        // Without a service, auto-play stays pending and onServiceConnected performs it after
        // binding.
        if(playlist != null && audioService != null)
        {
            // Here the auto-play track plays only when the service is stopped, or paused on
            // another list. E.g. paused on this same list, nothing starts, yet autoPlayTrack is
            // still cleared.
            if(autoPlayTrack >= 0)
            {
                boolean needServiceLoad = (!playlist.sameAs(audioService.getPlaylist()));
                if(audioService.isStopped() || (audioService.isPaused() && needServiceLoad))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(pendingAutoPlay)
            {
                boolean needServiceLoad = (!playlist.sameAs(audioService.getPlaylist()));
                if(audioService.isStopped() || (audioService.isPaused() && needServiceLoad))
                {
                    playTrack(0);
                }

            }
            else
            {
                return;
            }

            // Reached after either auto-play branch, so pendingAutoPlay is used at most once even
            // when no track was started.
            pendingAutoPlay = false;
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * player's state, for every item in the activity's playlist. Cancellation is checked before
     * each item, and a true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; doInBackground reads the playlist and services
         * through it.
         */
        Audio305756 activity;

        @Override
        protected Object doInBackground(Object [] params)
        {
            boolean changed = false;

            // Checked again on the background thread, since neither the list nor the cache service
            // may still be there.
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // When isAllowed() is false, every downloaded flag is cleared below, whatever is
                // on disk.
                boolean deleteOptIn = CacheSettings.isAllowed();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // When another list is playing, AudioItem.empty() stands in for the active
                    // item, so no row here is treated as playing.
                    boolean samePlaylist = (activity.playlist.sameAs(activity.audioService.getPlaylist()));
                    AudioItem activeItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    // Each item's cache record is reconciled; a cancel stops the walk at the next
                    // item.
                    for(int i = 0; i < count; i++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null)
                        {
                            String itemUri = playlistItem.uri;
                            boolean isActiveItem = playlistItem.isSameAs(activeItem);

                            if(activity.audioCacheService.isTracked(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                // A flagged download whose file is gone, or with isAllowed()
                                // false, loses its flag. An unflagged record in DOWNLOADED state
                                // gets the flag back if its file is present, or else returns to
                                // NONE.
                                if(cacheItem.downloaded)
                                {
                                    if(!(deleteOptIn && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The flag is set only when the file really exists and keeping
                                    // downloads is allowed.
                                    if(deleteOptIn && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED items are queued again, except
                                // live streams and non-downloadable items.
                                if(autoDownload && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                }
                                else if(status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record that isn't the service's
                                    // current item is set to STOPPED, clearing states left over
                                    // from earlier playback.
                                    if(!samePlaylist || !isActiveItem)
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other state leaves it
                            // untouched.
                            if(samePlaylist && isActiveItem)
                            {
                                CacheItem.CacheState state;
                                // isStreaming decides between the two playing states.
                                if(activity.audioService.isPlaying())
                                {
                                    state = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // Nothing to do -- leave state as is
                                    continue;
                                }

                                // Set current track status according to service state
                                activity.audioCacheService.setItemStatus(itemUri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the flag reconciliation runs; play states are
                    // left alone because there is no current item to compare with.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; i++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null)
                        {
                            String itemUri = playlistItem.uri;

                            if(activity.audioCacheService.isTracked(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                if(cacheItem.downloaded)
                                {
                                    if(!(deleteOptIn && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(deleteOptIn && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object changed)
        {
            // A cancelled task skips the redraw; changed is the Boolean returned by
            // doInBackground.
            if(!isCancelled() && (Boolean)changed)
            {
                if(activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Any of the three registered cache actions (status change, downloaded, deleted) redraws every
     * row, since each row shows its own cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows a toast for SetRingtoneService's result, naming the sound type from the broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // TYPE_RINGTONE is the default, so getSoundTypeLabel gets a valid type even if the
            // extra is missing.
            String typeLabel = getSoundTypeLabel(intent.getIntExtra("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));

            if("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                Toast.makeText(Audio305756.this, getString(R.string.sound_set, typeLabel), Toast.LENGTH_LONG).show();
            }
            else if("com.mivorio.dev651113.app788390.SetRingtoneService.ERROR".equals(action))
            {
                Toast.makeText(Audio305756.this, getString(R.string.unable_to_set_sound, typeLabel), Toast.LENGTH_LONG).show();
            }
        }
    }
}
