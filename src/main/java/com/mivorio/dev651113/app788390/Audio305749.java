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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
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

public class Audio305749 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Starts at -1, meaning not resolved yet; onCreate fills it from AppIdentity, and the share
     * fallbacks pass it when asking for the app name.
     */
    int accentColor = -1;
    /**
     * Kind of the set-as-sound request that is waiting on a permission step, or -1 for none. Codes
     * 1, 2 and 3 are the ringtone, notification and alarm context-menu groups, and they double as
     * the runtime-permission request codes.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position for the pending set-as-sound request; -1 for none. It is kept in a field
     * so the dialog listeners, onActivityResult and onRequestPermissionsResult can finish the
     * request later.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set from the vibrant swatch in onToolbarSwatchReady and painted as the controls bar
     * background.
     */
    private int toolbarColor;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * One Toast is made lazily and reused, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state and compared with
     * the no_track string when deciding whether to blank the title after a stop.
     */
    private String statusText;
    /**
     * Starting tint values; applyToolbarColors, called at the end of onCreate, overwrites both
     * before any icon is tinted with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True once playerConnection has delivered the service, false again after a disconnect or
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. Together with serviceBound it keeps onStart and
     * playTrack from binding the player a second time while a connection is still on its way.
     */
    private boolean serviceBinding = false;

    /**
     * These flags gate both the rows added in onCreateItemContextMenu and the handling in
     * onContextItemSelected, so turning one off hides the entry and ignores a stale selection
     * alike.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flips on each blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    private AudioService audioService;
    private Playlist playlist;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by onServiceConnected or refreshList, whichever finds both a playlist and the service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Each receiver is registered with broadcastManager in onStart and unregistered and nulled in
     * onStop; a null field means the receiver is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when cacheConnection connects. Context-menu actions fall back to starting
     * AudioCacheService with an intent when this is still null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Created with the no-argument constructor while the activity is built, so it posts onto the
     * main thread's looper; the track-info code uses it to run dialog work there.
     */
    private final Handler uiHandler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The fields from here to trackDescription hold what dialog 2 shows. They are written before
     * showDialog(2) and saved and restored through the instance state, so the dialog can be
     * rebuilt with the same content after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info lookup is in progress, or null. It is saved as "GettingTrackInfo", and a
     * non-null value on restore tells onCreate that a lookup was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running probe task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write made on any thread is seen by differsFromLastBadUrl on the main
     * thread.
     */
    volatile String lastBadUrl;

    /**
     * True when the track arrays describe a playlist that goes through the playlist manager (load,
     * expand, save) rather than being built in place; it is restored from the instance state and
     * decides the work done in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate on a fresh launch that did not come from a notification; it asks for the
     * first track to start once both the playlist and the service exist.
     */
    private boolean autoPlayPending;

    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation when onCreate ran, or -1 if no display was available.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null until onCreateOptionsMenu finds it, and kept null when the
     * refresh action is removed.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner start that came before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is found.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; OK and cancel clear it, and onSaveInstanceState saves the
     * dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;

    private static boolean enabled = true;
    /**
     * One helper shared by every instance, used by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread when the player binds. It publishes the service, syncs the seek
        // bar, resumes the pause blink, reconciles the two playlists and then handles any pending
        // auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object itself; the cast assumes it is
            // an AudioService.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;
            // The seek bar can only show real values once audioService is set, so it is refreshed
            // here.
            updateSeekBar();
            // A service that is already paused gets the blinking time label, the same as a Paused
            // broadcast would give.
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }
            // Reconciles the two lists: if the service holds a non-empty list that sameAs this
            // one, the screen adopts the service's object so index and state are shared; if the
            // service has no list or an empty one, it takes this one. A non-empty service list of
            // some other playlist is left playing untouched.
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    final boolean samePlaylist = playlist.sameAs(servicePlaylist);
                    if (samePlaylist)
                    {
                        // After this line the activity and the service hold the same Playlist
                        // object, so index changes in either are seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setStartPaused(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setStartPaused(false);
                }

                // An explicit track from the intent starts unconditionally here, even over other
                // playback. Both flags are cleared so refreshList does not start playback a second
                // time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // As in refreshList, first-track auto-play interrupts nothing: it starts only
                    // when the service is stopped, or paused on a different list.
                    final boolean differentPlaylist = !playlist.sameAs(audioService.getPlaylist());
                    // Example: service paused on this same list means no auto-play; paused on a
                    // different list, or stopped, means track 0 starts.
                    if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
                    {
                        playTrack(0);
                    }
                    // Cleared whether or not playback started, so the check runs only once per
                    // launch.
                    autoPlayPending = false;
                }
            }
            // Icons follow the saved preferences, not the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // The flag drops, but audioService keeps its last reference and serviceBinding stays set,
        // so onStop still unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Publishes the cache service, points it at the shared cache file, passes it this screen's
        // own cache file name through mergeAndDelete, and then starts a sync pass.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio305749_cache.dat");
            // Does nothing if the playlist has not arrived yet; refreshList starts the sync once
            // it does.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    private AudioCacheApi audioCacheApi;

    /**
     * Each tick toggles the current-time label. It is started when playback pauses and stopped on
     * Preparing, Playing and Stopped, which also force the label visible again so it never stays
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player position once a second. It reposts itself only while the service is
     * playing, so a pause or stop ends the chain; updateSeekBar and the Playing broadcast start it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            int seekPosition;
            if (audioService != null && seekBar != null)
            {
                seekPosition = audioService.getCurrentPosition();
                // -1 means the player has no position yet; the label then reads "0:00".
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item through the listening_to string. Example: title
     * "Song", album empty, artist "A", year "1999", remote uri U gives "Song (A, 1999) U". With no
     * title the uri alone is used, with no parentheses and no uri suffix; a null item formats an
     * empty title.
     */
    private String describeItem(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if (title == null || title.length() <= 0)
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    title = item.uri;
                }
                else
                {
                    title = "";
                }
            }
            else
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present go inside the parentheses, comma-separated,
                // always in album, artist, year order.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist)
                        {
                            title = title + ", " + artist;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items also get their uri appended, separated by one space.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the request goes
     * out either after a rationale dialog or straight away, with pendingType as the request code,
     * and onRequestPermissionsResult finishes the job. If it is granted, the sound is set now and
     * the pending fields are cleared.
     */
    private void setSoundWithPermission(final int pendingType, final int pendingPosition)
    {
        pendingPermissionType = pendingType;
        pendingTrackIndex = pendingPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {

                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, so
                                    // onRequestPermissionsResult can tell which sound to set.
                                    ActivityCompat.requestPermissions(Audio305749.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                // Declining, or any other button, drops the pending request so a
                                // later result cannot act on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        // Dismissing the dialog with back or an outside tap drops the request the
                        // same way as Cancel.
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
            }
        }
        else
        {
            // Maps menu codes to the sound types setAsSound and getSoundTypeName take: 1 gives 1,
            // 2 gives 2 and 3 gives 4. Any other code sets nothing but still clears the pending
            // fields.
            switch (pendingType)
            {
                case 1:
                    setAsSound(pendingPosition, 1);
                    break;
                case 2:
                    setAsSound(pendingPosition, 2);
                    break;
                case 3:
                    setAsSound(pendingPosition, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.action.LOAD", null, this, Audio305749_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305749_playlist.json");
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from any thread, as all UI work is posted to uiHandler. It clears the pending
     * lookup, closes the progress dialog, builds the title and stream status text, stores them in
     * the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    String title;
                    String shoutcast;

                    // Anything other than null or DownloadResult.empty() is treated as stream
                    // data; the empty result from a skipped or failed probe gives a plain title
                    // and no stream section.
                    if (result != null && result != DownloadResult.empty())
                    {
                        final String endl = System.getProperty("line.separator");
                        if (result.getNowPlaying().length() > 0)
                        {
                            // Example: title "Radio" with now-playing "Tune" becomes "Radio", two
                            // line separators, then "Tune".
                            title = item.title + endl + endl + result.getNowPlaying();
                        }
                        else
                        {
                            title = item.title;
                        }
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            endl +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            endl +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            endl +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                            endl +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    // Artist, album and year are cleared so values from an earlier lookup do not
                    // appear in this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new lookup always opens at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above, so they must be written before
                    // this call.
                    showDialog(2);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info pieces once the info fields are set: the lookup has ended, so
     * nothing is pending any more, and the info dialog opens scrolled to the top.
     */
    void updateTrackInfoViews()
    {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Runs CacheSyncTask once both the cache service and a playlist are there, replacing a sync
     * that is still running.
     */
    private void startCacheSync()
    {
        if (cacheService != null && playlist != null)
        {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread through this
            // reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the icon, saves the mode and shows the
     * optional toast. A null or empty message keeps it silent, as the options-menu path wants.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;
            // Switching back to SEQUENTIAL only sets the mode field in this method; no reorder
            // happens here.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                // The rows follow the new play order, which a tap's position indexes.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when hasSameOrder says it is not already in
                // this list's order, so the two lists end up with one play order.
                final boolean sameOrder = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!sameOrder)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newShuffleMode);
        final SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
                // commit writes synchronously, so the getShuffleMode calls that follow already
                // read the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; every other mode restores the plain
     * shuffle drawable and tints it inactive.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, so each other case must put the plain repeat
     * drawable back.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch(repeatMode)
            {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the local playlist, the icon, the preference
     * and the optional toast are all updated, and the service gets the mode even when no playlist
     * is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;
        updateRepeatIcon(newRepeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-button and outside-tap dismissal.
     */
    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener onClickListener,
                                          DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Pause shows only while playing and while the service holds this screen's list. Example: the
     * service is playing another screen's list, so this screen still shows Play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null uri, and false when the uri equals the last one whose probe failed.
     */
    private boolean differsFromLastBadUrl(final String uri)
    {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Used on Android M and later when the app may not yet write system settings. It stores the
     * request and offers the system write-settings screen with request code 50. onActivityResult
     * re-checks and continues to the storage-permission step, so the two grants are asked for one
     * after the other.
     */
    private void askWriteSettingsThenSet(final int pendingType, final int pendingPosition)
    {
        pendingPermissionType = pendingType;
        pendingTrackIndex = pendingPosition;

        showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int which)
                {

                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the settings entry for this app's own package.
                            intent.setData(Uri.parse("package:com.mivorio.dev651113.app788390"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands the loaded playlist to the player service, carrying over the current track and player state
     * when the service is already playing the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // With no service list, the new list is handed over directly, and its player state is
            // not copied.
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.checkIntegrity();
                // When the service's list no longer matches the screen's list but is still sameAs
                // the new one, the playing track's position is looked up again. A sameAs mismatch
                // means the service plays another list and it is left alone.
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.sameAs(newPlaylist))
                        return;
                    int playingIndex = serviceList.getCurrentIndex();
                    // The service's own index is kept only if its item is still the service's
                    // current item; otherwise the item is searched for in the new list, first as
                    // an item and then by uri. Example: the playing track moved from row 3 to row
                    // 5, so indexOf returns 5.
                    if (playingIndex == -1 || !AudioItem.areSame(serviceList.getItem(playingIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            playingIndex = newPlaylist.indexOf(item);
                            if (playingIndex == -1)
                                playingIndex = newPlaylist.indexOf(item.uri);
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when nothing matched, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(playingIndex))
                        newPlaylist.setCurrentIndex(playingIndex);
                }
                // Copies the service's playing, paused or stopped state so the rows and buttons
                // show it right away.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Ignores null or empty text; otherwise the shared Toast gets new text and is shown again.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * A color of -1 asks for the color derived from the theme's toolbar_theme; if that attribute
     * resolves to 0, activeColor keeps its previous value. The inactive tint is derived from the
     * active one through the same theme, or equals it. The transport controls and text get the
     * active tint and the shuffle and repeat indicators the inactive one.
     */
    private void applyToolbarColors(int backgroundColor)
    {
        if (backgroundColor == -1)
        {
            final int baseRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (baseRes != 0)
            {
                backgroundColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, baseRes));
                activeColor = backgroundColor;
            }
        }
        else
        {
            activeColor = backgroundColor;
        }

        inactiveColor = activeColor;
        final int baseRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (baseRes != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, baseRes), activeColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for a ringtone, that the device has telephony. It then
     * starts SetRingtoneService with the item, the playlist folder and the type; the outcome comes
     * back to SetRingtoneReceiver. Each failed check shows a long toast instead.
     */
    private void setAsSound(int position, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!Audio305749.this.hasTelephony() && type == 1)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneServiceStartIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneServiceStartIntent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneServiceStartIntent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneServiceStartIntent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneServiceStartIntent);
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
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Negative positions are ignored; RecyclerView reports -1 for a row that has no adapter
     * position.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position current, reads the row from the adapter to make sure it exists, hands the
     * list to the service and sends a play intent with TRACK_INDEX. Without a service or a
     * matching row, only the playlist's current index changes.
     */
    private void playTrack(final int position)
    {
        int trackIndex = position;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // Adapter rows follow the playlist's play order, so the same position indexes both.
        final PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = recyclerAdapter != null ? recyclerAdapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setStartPaused(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // A null titleView makes the next updateSeekBar call refresh the title from the
            // service's now-playing text.
            titleView = null;
            // If the player is not bound yet, the play intent is reused for binding, and
            // onServiceConnected refreshes the seek bar once it arrives.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 are accepted; any other type throws IllegalArgumentException. setAsSound
     * calls this on its error paths, and SetRingtoneReceiver on the service's result.
     */
    private String getSoundTypeName(final int type)
    {
        // 1 returns the ringtone label, 2 the notification-sound label and 4 the alarm-sound
        // label.
        switch (type)
        {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is kept even when the view cannot be found, so the text still survives in the
     * saved instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected reads back: 6 is track info, 1 ringtone (only with telephony), 2
     * notification, 3 alarm and 4 share. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a null item gets the generic header
                // instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && Audio305749.this.hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores a playlist carrying the name, source, current modes and owner class as the manager's
     * last playlist, then asks the manager service to expand the track resource arrays and save
     * the result to the JSON file. The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING
     * status or onStop stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
            Audio305749_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio305749/playlist_788390_651113_305749";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist builtPlaylist = expander.build();
        Audio305749_PlaylistManager.setLastPlaylist(builtPlaylist);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305749_track_files);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305749_track_titles);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305749_track_descriptions);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305749_track_types);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305749_playlist.json");
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Points the adapter at the current playlist, restores the scroll position, starts a cache
     * sync and handles pending auto-play. Nothing happens before the recycler exists.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio305749));
        }
        else
        {
            final PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (recyclerAdapter != null)
                recyclerAdapter.setPlaylist(playlist);
        }
        // Every new or updated playlist gets a fresh cache reconciliation.
        startCacheSync();
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            // "listIndex" is the first fully visible row saved by savePlaybackPosition; it
            // defaults to 0.
            final int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // If the service is still missing, the auto-play flags stay set for onServiceConnected to
        // handle.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean differentPlaylist = !playlist.sameAs(audioService.getPlaylist());
                // Unlike onServiceConnected, an explicit track only starts here when the service
                // is stopped or paused on another list, so playback already going on this list is
                // not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                final boolean differentPlaylist = !playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305749_activity_title);
    }

    /**
     * Keys inside the named file returned by getPrefs. "listIndex", "playerState" and
     * "currentTrack" live instead in the activity's own getPreferences file.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * A named private preferences file. Other code opening the same name shares these shuffle and
     * repeat settings.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.mivorio.dev651113.app788390.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins and defaults to OFF, so the fallback chain through the playlist
     * and the service runs only when the preferences object is null. A stored string that is not a
     * RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL. The value is written with name() in
     * setShuffleMode, which is what valueOf expects to read back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), and with a playlist
     * also its player state and current index. It runs in onPause and before a manual refresh, so
     * refreshList can scroll back to the same row.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // The gate for every UI element that mirrors the service: seek bar, play/pause buttons,
        // prev/next routing and the service broadcasts.
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below Android M no grant is needed, so the answer is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
        // phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as a progress indicator. Without the menu item yet, the
     * request is remembered in startProgressPending for onCreateOptionsMenu.
     */
    void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    /**
     * Also clears a deferred start, so a menu built later does not start a spinner nobody will
     * stop.
     */
    void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Re-finds the seek bar every call, then disables it unless the service is playing this
     * screen's list. Otherwise it sets the range to the duration, shows position and total time,
     * starts the one-second updater while playing, installs the seek listener and syncs the
     * play/pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }
        if (audioService == null || !isPlayingPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The title is written only when titleView is null, which happens after playTrack and
            // onStop clear it, so a broadcast-set title is not overwritten on every refresh.
            if (titleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormat.format(seekPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // -1 means the duration is unknown, as for a track still preparing, and is shown as
            // "0:00".
            final int duration = audioService.getDuration();
            if (duration != -1)
            {
                setTotalTime(TimeFormat.format(duration));
            }
            else
            {
                setTotalTime("0:00");
            }
            // Each call while playing posts another updater run.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    // A drag always moves the time label, but seeks the player only when it is
                    // playing this list.
                    if (isPlayingPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            public final void onStartTrackingTouch(final SeekBar seekBar)
            {
            }

            public final void onStopTrackingTouch(final SeekBar seekBar)
            {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager reads the playlist through the static setLastPlaylist rather than from the
     * intent, so it must be stored before the SAVE request is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.action.SAVE", null, this, Audio305749_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305749_playlist.json");
        Audio305749_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Routes the control buttons. Prev and next go to the service when it plays this list, and
     * otherwise only move the local current row. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    public final void onClick(View v)
    {
        Intent intent;
        if (v == null)
        {
            return;
        }
        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given this list before the play intent, so pressing Play switches
                // the player over to this screen's playlist at its current row, or row 0 without a
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Without the service on this list, only the local current index moves, and the
                // redraw shows the new current row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (this.isPlayingPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the write-settings screen opened by askWriteSettingsThenSet. If the grant
        // now holds and a request is pending, it continues to the storage-permission step;
        // otherwise the request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Item ids carry the playlist position set by onCreateItemContextMenu. -1 is not a position and
        // goes to super.
        int position = menuItem.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 records the item and shows progress dialog 3; onPrepareDialog then starts the
        // actual probe for trackInfoItem.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        RecyclerView.Adapter adapter;
        Intent serviceIntent;
        switch (groupId)
        {
            // Groups 1 to 3 need the write-settings grant first; setSoundWithPermission then
            // handles the storage permission.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                    }
                    else
                    {
                        askWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                    }
                    else
                    {
                        askWriteSettingsThenSet(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                    }
                    else
                    {
                        askWriteSettingsThenSet(3, position);
                    }
                }
                break;
            // Shares the row's describeItem text through a plain-text ACTION_SEND chooser.
            case 4:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String itemDescription = describeItem(selectedItem);
                            if (itemDescription.length() == 0)
                            {
                                itemDescription = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            startActivity(shareIntent);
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
                break;
            // Download-then-play: it builds a PendingIntent that plays this position in
            // AudioService, carrying the playlist id, the manager's action prefix, the title and a
            // second PendingIntent that reloads the saved playlist, and passes it to the cache
            // service with the download request.
            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the system does not merge it with an earlier PendingIntent built from
                        // an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = item.title;

                        Intent intent = new Intent("com.mivorio.dev651113.app788390.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                        {
                            intent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_ID", currentList.id);
                        }

                        intent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_MANAGER_PREFIX", Audio305749_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev651113.app788390.extra.TITLE", title);
                        }

                        // Get the PendingIntent to load the playlist from storage.
                        Intent loadIntent = Audio305749_PlaylistManager.createLoadIntent(this, "Audio305749_playlist.json");
                        intent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                // With the cache service bound, the download is asked for
                                // directly; otherwise the same request goes out as a DOWNLOAD
                                // intent carrying the autoplay PendingIntent.
                                cacheService.download(item.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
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
                break;
            // Queues a download without autoplay. Live streams and items that are not downloadable
            // are skipped.
            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(item.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only when this row is the current track of the list
                // the service is playing.
                if (audioService != null && playlist != null
                    && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 0;
                    audioService.setStartPaused(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 0;
                    audioService.setStartPaused(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:
                // Reset the item's progress to zero.
                if (audioService != null && playlist != null)
                {
                    boolean needRefresh = false;
                    // The current track of the playing list is also sought back to 0 in the
                    // player; any other row only has its stored progress reset, which needs the
                    // cache service.
                    final boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                        needRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUrl(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh)
                    {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(item.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the controls and list, restores the saved dialog and menu state, reads the launch
     * extras, then picks the playlist source. If the manager is idle, an expandable playlist is
     * loaded from storage and any other is built from resources right away. If the manager is
     * busy, the screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio305749_activity_title);

        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // The stub is inflated into the music_controls layout; if inflation yields nothing,
            // the stub is hidden instead.
            final View inflated = controlsStub.inflate();
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler's size is set as fixed, so adapter changes do not trigger a relayout of the
        // recycler itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppIdentity.getAccentColor(this);

        boolean showingPopup = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress at save time; showingPopup later forces a fresh playlist load.
            if (trackInfoItem != null)
                showingPopup = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is written back to the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        final boolean fromNotification;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
            fromNotification = false;
        // Auto-play is only for a fresh launch not from a notification; recreation after a
        // rotation, or returning from the notification, leaves playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;


        // When the manager is already loading, a second load is not started.
        if (!Audio305749_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305749_track_types, R.array.Audio305749_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                final long maxAgeMillis;
                // With a track-info lookup pending or its dialog showing, the age limit is 0;
                // otherwise it is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                if (showingPopup || showingTrackInfo)
                    maxAgeMillis = 0;
                else
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio305749/playlist_788390_651113_305749";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio305749_track_files, R.array.Audio305749_track_titles,
                    R.array.Audio305749_track_descriptions, R.array.Audio305749_track_types);

                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                // A non-expandable playlist is ready at once, so the list is shown without waiting
                // for any broadcast.
                playlist = filledExpander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes expandability; a recreated activity keeps the
                // restored values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305749_track_types, R.array.Audio305749_track_files);
            }
            // Restarts the spinner for an expand that was still running when the activity was
            // recreated.
            if (Audio305749_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks for theme-derived colors until onToolbarSwatchReady supplies a real color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // 2: track info, 3: progress while the track info is being fetched.
        switch(id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;
            // Managed dialog 2 is created once and reused; onPrepareDialog refills its views each
            // time it is shown. Both OK and cancel clear showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            // Cancelling the progress dialog stops a running probe and removes the dialog, so the
            // next showDialog(3) builds a fresh one. With no task running, cancelling does nothing
            // more.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon, or removed entirely.
        if (shareActionEnabled)
        {
            final MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner start that came
        // before the menu existed runs now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running probe and drops the item and service references as the activity goes
        // away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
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
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (menuItem.getItemId())
        {
            // The playing row of this screen's playlist comes into view; without one, a toast says so.
            case R.id.goto_current_track:
                // Scrolls to the playing row of this screen's list; without a current track on
                // this list, a toast says so.
                if (isPlayingPlaylist() && audioService.hasCurrentTrack())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll row is saved first, so refreshList can restore it after the expanded
                // playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // The shuffle and repeat options apply the mode without a toast; the shuffle items
                // leave handled false, so super also receives them.
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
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
                if (playlist != null)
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
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The service's now-playing text is used unless it is empty or the no_track
                    // placeholder; remote tracks also get their uri appended.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // As a last resort, the text names the app.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio305749.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(menuItem);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and player state each time the screen leaves the foreground.
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, fills each section from the info fields and hides its heading, divider and
     * text when the value is empty. For dialog 3, starts the probe that suits trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View borderView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (borderView != null)
                        borderView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (borderView != null)
                        borderView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                borderView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (borderView != null)
                        borderView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (borderView != null)
                        borderView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                borderView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (borderView != null)
                        borderView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (borderView != null)
                        borderView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                borderView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (borderView != null)
                        borderView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (borderView != null)
                        borderView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                borderView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (borderView != null)
                        borderView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrollTo before layout would have no content to scroll. The saved
                            // offset is only restored when a description section is shown.
                            scrollView.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (borderView != null)
                        borderView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose last probe failed has its uri in lastBadUrl and is not
                    // probed again. It goes straight to the info dialog without stream data.
                    if (differsFromLastBadUrl(item.uri))
                    {
                        trackInfoItem = item;
                        StreamProbeTask probeTask = new StreamProbeTask(new Audio305749_TrackInfoDownloadListener(this, item));
                        trackInfoTask = probeTask;
                        probeTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Goes straight to the info dialog with DownloadResult.empty(), so no
                        // stream section is shown.
                        Audio305749.this.showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    // Asset items are probed through a file descriptor opened from the app's
                    // assets. Example: folder "f" and uri "a.mp3" open "f/a.mp3"; an empty or null
                    // folder uses the uri as is.
                    if (item.isAsset())
                    {
                        AssetProbeTask probe = new AssetProbeTask(new Audio305749_TrackInfoLoadedCallback(this, item));
                        trackInfoTask = probe;
                        try
                        {
                            String filename = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            {
                                filename = playlist.folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            probe.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending lookup is cleared and a
                            // fallback runnable posted to the main thread finishes the dialog
                            // flow.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio305749_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Anything that is neither a live stream nor an asset is probed as a file
                        // path given by its uri.
                        FileProbeTask probe = new FileProbeTask(new Audio305749_TrackInfoLoadedCallback(this, item));
                        trackInfoTask = probe;
                        probe.execute(new String[]{item.uri});
                    }
                }
            }
            else if (uiHandler != null)
            {
                // With no item to look up, as after a lookup has already finished, the progress
                // dialog is removed and the lookup reported as failed.
                uiHandler.post(new Audio305749_TrackInfoLoadFailure(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the saved modes; repeat defaults to the off entry for
     * any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem submenuItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem submenuItem = repeatSubmenu.findItem(submenuItemId);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending sound types set by setSoundWithPermission, mapped to
     * setAsSound types 1, 2 and 4, using the stored pendingTrackIndex. A denial does nothing more,
     * and the pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable playlist, the manager's last status decides the next step:
        // EXPANDED expands again from resources, SAVED reloads with a one-day (86,400,000 ms) age
        // limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio305749_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration change is keeping a retained instance; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the same keys that onCreate restores. The scroll offset is read from the live view
     * only while dialog 2 is showing; otherwise the key is left out and onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // Binds the player only when neither bound nor already binding; the START action and
        // PLAYER_TYPE 0 go in the binding intent.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev651113.app788390.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound when it is not already; onStop always unbinds it.
        if (!cacheBound)
        {
            Intent intent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            // Player broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev651113.app788390.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev651113.app788390.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev651113.app788390.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev651113.app788390.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev651113.app788390.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            // The cache's state changes, and the ends of downloads and deletes, redraw the rows.
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Before the service connects this only disables the seek bar; onServiceConnected runs it
        // again with a live service.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is already saving.
        if (playlistExpandable && !Audio305749_PlaylistManager.isSaving(this))
            savePlaylist();

        // A sync pass still running is cancelled, so it does not post results to a stopped screen.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one that lost it, is released as well.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart bound the cache, so it is released whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these makes updateSeekBar find the views again and refresh the title on the
        // next start.
        titleView = null;
        seekBar = null;

        // Any running or deferred spinner is dropped.
        stopRefreshSpinner();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int vibrantSwatch, final int textColor)
    {
        // -1 means no swatch, so the controls background is left alone; textColor is passed on,
        // where -1 again means theme-derived colors.
        if (vibrantSwatch != -1)
        {
            toolbarColor = vibrantSwatch;
            LinearLayout background = (LinearLayout)findViewById(R.id.music_controls);
            if (background != null)
            {
                background.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static navigation helper with the "material" argument.
        return navigationHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handler for SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * The type extra defaults to 1 and its label is resolved before the action is checked, so
         * a type other than 1, 2 or 4 makes getSoundTypeName throw.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final String soundTypeName = getSoundTypeName(intent.getIntExtra("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_TYPE", 1));
            if ("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                Toast.makeText(Audio305749.this, getString(R.string.sound_set, soundTypeName), Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev651113.app788390.SetRingtoneService.ERROR".equals(action))
            {
                Toast.makeText(Audio305749.this, getString(R.string.unable_to_set_sound, soundTypeName), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies results from the playlist manager. Loaded and expanded playlists replace the
     * screen's list, take the saved modes and go to the service; a missing saved list triggers an
     * expand; save results need no action; and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                final Playlist newPlaylist;
                // Worked out against the old list before it is replaced: the service counts as on
                // this list when it has none or sameAs the old one. It decides whether the new
                // list is given to the service below.
                final boolean isPlayingPlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio305749_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The saved modes override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // A service that is paused on this list gets the blinking time label again.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
            }
            else if ("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Captured before the list is swapped, for the same reason as in the loaded case.
                final boolean isPlayingPlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                final Playlist newPlaylist;

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio305749_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Stopped even if no playlist came back, so the spinner never stays on after an
                // expand.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do at this time
            }
            else if ("com.mivorio.dev651113.app788390.Audio305749.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every cache broadcast redraws all rows, since any row's download state may have
            // changed.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another screen's list are ignored, so this screen's controls only
            // follow its own playback.
            if (!isPlayingPlaylist())
                return;
            
            if ("com.mivorio.dev651113.app788390.broadcast.STATE_CHANGED".equals(action))
            {
                String stateValue = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.STATE");
                intent.getIntExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);

                // The state extra must hold a PlayerState name; valueOf throws on null or on any
                // other string.
                AudioService.PlayerState playState = AudioService.PlayerState.valueOf(stateValue);
                switch (playState)
                {
                    // A new track is loading: the title takes the service's now-playing text, the
                    // Pause button shows, blinking stops and the time resets.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar re-reads duration and position and restarts the one-second
                        // updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The updater stops by itself once isPlaying is false; the blinker flashes the
                    // frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn so the playing, paused or stopped marker moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev651113.app788390.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev651113.app788390.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev651113.app788390.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. After a stop, any text other than
                // that placeholder is blanked, matching the Stopped handling above.
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlayerState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    message = "";
                }
                setTrackTitle(message);
            }
            else if (!"com.mivorio.dev651113.app788390.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev651113.app788390.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles the cache service's records for every row with the files on disk and with the
     * player's state, on a background thread. It returns whether anything changed, and
     * onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio305749 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both cache settings are read once per pass.
                final boolean cacheOn = CacheSettings.isAllowed();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // The service's current item is compared only when it plays this list;
                    // otherwise AudioItem.empty() is the item compared.
                    boolean isPlayingList = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingList
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    // The loop checks isCancelled on each row, so a cancelled sync stops early.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.isTracked(uri))
                        {
                            boolean cacheExists;
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A row flagged as downloaded whose file is missing, or whose caching
                            // is off, loses the flag. Example: cacheOn false makes cacheExists
                            // false for every such row, so all of them are cleared.
                            if (cacheItem.downloaded)
                            {
                                cacheExists = cacheOn && activity != null &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();

                                if (!cacheExists)
                                {
                                    // The cached file is gone, so clear the cached flag.
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                cacheExists = cacheOn && activity != null &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();

                                if (cacheExists)
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, rows still QUEUED are queued again, skipping
                            // live streams and items that are not downloadable.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else
                            {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item on this list is set to STOPPED.
                                if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlayingList || !isCurrent)
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The current row of the playing list always takes the live state,
                        // STREAMING, PLAYING or PAUSED, and counts as changed even if it already
                        // had that state.
                        if (isPlayingList && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; no play states are touched.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean cacheExists;
                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                cacheExists = cacheOn && activity != null &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();

                                if (!cacheExists)
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Downloaded, so turn the cached flag back on if the file is there.
                                cacheExists = cacheOn && activity != null &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();

                                if (cacheExists)
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final boolean isChanged = (Boolean)result;

            // A cancelled task skips the redraw.
            if (isCancelled())
                return;
            if (isChanged)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
