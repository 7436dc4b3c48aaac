/*
 * Runs a screen that lists a playlist of audio tracks, plays them through a bound AudioService and
 * tracks their cached copies through a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks Audio305759_PlaylistManager to load or expand it,
 * and that answer comes back as a local broadcast. onStart binds both services and registers the
 * receivers that onStop removes again; the connection callbacks reconcile the screen's playlist
 * with the one the player holds and may start auto play. Taps and menu choices become explicit
 * intents to the services, while service broadcasts and CacheStateTask keep the controls and rows
 * current.
 */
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

/**
 * Acts as the click listener for the player bar and as the adapter's row-click and context-menu
 * callback, so PlaylistAdapter can call back onItemClick and onCreateItemContextMenu on this
 * activity.
 */
public class Audio305759 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuCreator
{
    /**
     * Ids for the managed dialogs passed to showDialog: the progress dialog comes first and starts
     * the lookup in onPrepareDialog, and the info dialog then shows what the lookup found.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * A context menu item's group id picks the action in onContextItemSelected, while its item id
     * carries the track index. The ringtone, notification and alarm values 1, 2 and 3 are also the
     * codes passed to setTrackSoundWithPermission and used as runtime permission request codes.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DETAILS = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    private static boolean flagEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from AppIdentity, and both share fallbacks pass
     * it to AppIdentity.getAppName.
     */
    int accentColor = -1;

    /**
     * Last background colour other than -1 from onToolbarSwatchReady, also painted on the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * A sound request waiting on a permission: the code is 1 for ringtone, 2 for notification and
     * 3 for alarm, and pendingTrackIndex is the row. Both are -1 when nothing waits, and each path
     * that ends the request, whether granted, refused or cancelled, sets them back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private StreamType playerType = StreamType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already made instead of
     * a new toast being created on each tap.
     */
    private Toast toast = null;
    /**
     * Start values only; applyToolbarTheme, called from onCreate, replaces them. iconColor paints
     * active controls and an active shuffle or repeat indicator, tintColor paints indicators whose
     * mode is off.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceStarting
     * is set whenever bindService is called for the player and cleared only in onStop; onStart
     * skips binding while either flag is set, while playTrackAt binds whenever serviceBound is
     * false.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean configChanging;

    /**
     * Last text given to setTrackTitle, kept even when the view isn't found. It goes into the
     * saved instance state and is compared with the no_track string by the service receiver.
     */
    private String statusText;

    /**
     * Each receiver is registered in onStart and unregistered and set to null in onStop, so null
     * means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Taken from the binder in onServiceConnected; null until the first connection and again after
     * onDestroy. Most methods check it before use.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * This screen's playlist. After onServiceConnected it can be the very object the player holds,
     * and index or order changes made here then reach the player directly.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need the playlist manager to expand them; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action exists only when needRefresh is true. progressPending records an
     * animation request made before the menu was built so that onCreateOptionsMenu can replay it;
     * both flags survive recreation through the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefresh;

    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean ringtoneAllowed = true;
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Flipped on each blink tick so the elapsed time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; used to defer dialog
     * changes out of onPrepareDialog and to show lookup results.
     */
    private final Handler uiHandler = new Handler();

    private AudioCacheService audioCacheService;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private AudioCacheApi audioCacheApi;
    /**
     * Drives the paused-state blink; started when the player is or becomes paused and stopped on
     * Playing, Stopped and Preparing.
     */
    private BlinkTimer blinkController;

    private int rotation = -1;

    /**
     * autoPlayTrack comes from the AutoPlayTrack extra, -1 meaning none. autoPlayOnStart is true
     * only for a first creation not opened from a notification. Whichever of onServiceConnected
     * and refreshPlaylistView first sees both a playlist and a service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayOnStart;

    /**
     * The running cache check, kept so it can be cancelled when a new one starts or the screen
     * stops.
     */
    private CacheStateTask cacheStateTask;

    /**
     * State of the track info feature: trackInfoItem is the track being looked up, infoLoadTask
     * the lookup in progress and the trackInfo strings the dialog's content. All but the view and
     * the task go into the saved instance state, the scroll offset only while the dialog shows, so
     * a pending lookup or an open dialog survives recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask infoLoadTask;
    /**
     * Read by isNewUrl; volatile, so a write made on another thread is seen on the main thread.
     */
    volatile String lastBadUrl;

    /**
     * Re-sets the flags to their declared values and builds the two service connections and the
     * blink timer, anonymous classes that read and write the activity's fields.
     */
    public Audio305759() {
        this.playlistExpandable = false;
        this.blinkVisible = false;
        this.cacheBound = false;
        this.showingTrackInfo = false;

        // Connection for AudioService; onServiceConnected reconciles the screen's playlist with
        // the service's and consumes any pending auto play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // LocalBinder holds the service in serviceRef; the cast relies on the bound
                // service being an AudioService.
                LocalBinder binder = (LocalBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;

                // Runs before the playlist is reconciled, so the seek bar and buttons first
                // reflect whatever the service held when the connection arrived.
                refreshPlayerUi();

                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }

                // A non-empty service playlist that sameAs this one is adopted, object and all, so
                // the rows show the player's own order and current index. A different non-empty
                // playlist is left in the service untouched; an empty or absent one is replaced by
                // this screen's.
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.sameAs(servicePlaylist)) {
                                playlist = servicePlaylist;
                                // playerType 0 and setStartPaused(false) are written before the
                                // service is used from this screen; playTrackAt, pause, stop and
                                // restart repeat the same pair.
                                audioService.playerType = 0;
                                audioService.setStartPaused(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                            audioService.setStartPaused(false);
                        }

                        // An explicit track plays whatever the service is doing, unlike the check
                        // in refreshPlaylistView, and both auto play fields are cleared so
                        // refreshPlaylistView doesn't play a second time.
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayOnStart = false;
                        }
                        else {
                            if (autoPlayOnStart) {
                                // As in refreshPlaylistView, auto play interrupts nothing.
                                boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());
                                // Example: service paused on another screen's list, track 0
                                // starts; paused on this list, nothing happens and the paused
                                // position is kept; playing anything, nothing happens.
                                if (audioService.isStopped() ||
                                    ((audioService.isPaused()) && !playingThisPlaylist)) {
                                    playTrackAt(0);
                                }
                                autoPlayOnStart = false;
                            }
                        }
                    }
                }

                // The icons follow the saved preference values first, not the service's playlist.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

        // Connection for AudioCacheService; once it arrives the cache index file is switched and
        // the first cache check can run.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                LocalBinder binder = (LocalBinder) service;
                // The cache service comes out of the same LocalBinder scheme as the player.
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;

                // One index file shared across audio screens; this screen's own earlier file is
                // merged into it and deleted. Renaming either one leaves earlier cache records behind.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio305759_cache.dat");
                // Does nothing until a playlist exists; refreshPlaylistView starts the check then.
                startCacheStateTask();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                audioCacheApi = null;
            }
        };

        // Each run flips currentTimeView between visible and invisible, so repeated runs make the
        // elapsed time blink; runs before that view has been found change nothing.
        this.blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track and wraps it in the listening_to string. With a title it
     * is the title, then artist, album and year in brackets, comma-joined and each only when not
     * empty, then the URI for a remote track. Without a title it is the URI alone; a null item or
     * one with neither gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackInfo = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Night", artist "Ana", no album, year "1999" gives "Night (Ana,
                // 1999)"; with only a year it is "Night (1999)", and with none of the three no
                // brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }

                // A remote track's item.uri follows the title part after a single space.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
            else {
                // Without a title the URI stands alone, whether or not the track is remote.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305759_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names the screens this one treats as its parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private SharedPreferences getPrefs() {
        // Private preferences holding PLAYLIST_MODE and REPEAT_MODE; the file name ties the saved
        // modes to it, so renaming it loses them.
        return getSharedPreferences("com.mivorio.dev651113.app788390.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when none is stored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleString);
        }


        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatString);
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in tintColor; SHUFFLE keeps the current drawable and
     * uses iconColor. The default branch gives the SEQUENTIAL look and returns early. A null mode
     * makes the switch throw NullPointerException.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int modeColor;

            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeColor = tintColor;
                    break;
                case SHUFFLE:
                    modeColor = iconColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF is painted in tintColor, ALL_TRACKS and ONE_TRACK in iconColor; ONE_TRACK alone swaps in
     * the repeat-one drawable. Unknown values fall into the OFF branch through the leading default
     * label.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int modeColor;

            switch (mode) {
                default:
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeColor = tintColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    modeColor = iconColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeColor = iconColor;
                    break;
            }

            repeat.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value, e.g. 7, throws
     * IllegalArgumentException with "Invalid type: 7". Callers pass RingtoneManager constants, as
     * startSetRingtoneService and SetRingtoneReceiver do.
     */
    private String getSoundTypeName(int type) {
        int id;
        StringBuilder sb;

        switch (type) {
            default:
                sb = new StringBuilder();
                sb.append("Invalid type: ").append(type);
                throw new IllegalArgumentException(sb.toString());
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
        }

        return getString(id);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, this playlist, the indicator and the
     * preferences, written with commit so the value is stored before the method returns. A null or
     * empty message skips the toast, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {

            showToast(toastMessage);
        }
    }

    /**
     * Ignores null and empty text; the single toast is created on first use and afterwards only
     * gets new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, then stores it the
     * same way setRepeatMode stores the repeat mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens only on the switch to SHUFFLE. Switching back to SEQUENTIAL
                // leaves the current order as it is. The rows follow the new play order, which a
                // tap's position indexes.
                playlist.shuffle();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffled only when this screen has no list or hasSameOrder reports a different
            // order; an adopted shared list, already shuffled above, is compared with itself here.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {

            showToast(toastMessage);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Entry for a sound request once write-settings access is settled. The code, 1, 2 or 3, is
     * also the runtime permission request code, so onRequestPermissionsResult can map the grant
     * back to a sound type. With storage permission granted the service starts at once and the
     * pending fields are cleared; otherwise a rationale dialog or the system prompt takes over and
     * clears them on its own path.
     */
    private void setTrackSoundWithPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending fields are still set here, so the request
                                        // code sent is the sound code and the result returns to
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio305759.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio305759.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        else {
            // Maps the code to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm; any
            // other code starts nothing.
            switch (ringtoneType) {
                case 3: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                case 2: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 1: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why write-settings access is needed; OK opens the system write-settings screen for
     * this package with request code 50, answered in onActivityResult, while Cancel, back or an
     * outside tap clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this URI chooses which app's setting the screen
                                // shows, so it has to stay equal to the installed package name.
                                intent.setData(Uri.parse("package:com.mivorio.dev651113.app788390"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog calls cancelListener instead.
     */
    private void showPermissionDialog(String dialogMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code 50 is the write-settings screen. If access was granted and a request waits,
     * setTrackSoundWithPermission runs again and may go on to ask for storage permission;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Returning from the write settings screen with a pending sound request
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Write-settings access is a runtime check only from API 23; earlier releases are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE; a null TelephonyManager also
     * counts as a phone. The result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Expands the refresh item's action view; before the options menu exists the request is only
     * recorded, and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Also clears any recorded request, so a later menu build doesn't start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * color -1 takes the active colour of the toolbar theme; if that theme attribute doesn't
     * resolve, iconColor keeps its previous value. tintColor is the theme's inactive variant of
     * iconColor, or iconColor itself without a theme. Controls get iconColor and both indicators
     * tintColor; updateShuffleIcon and updateRepeatIcon later give an active indicator iconColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else {
            iconColor = color;
        }

        tintColor = iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), iconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Re-finds the seek bar each time because onStop clears it. The bar is enabled only while the
     * service plays this screen's playlist; max, progress and both time labels come from the
     * service, with -1 shown as 0:00, and a playing track starts the once-a-second
     * progressRunnable.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after onStop or playTrackAt, so only then is the
                    // title pulled from the service; otherwise broadcasts keep it current.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only while this playlist is still the service's, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, starts a cache check and
     * restores the scroll position savePlaybackState stored. With a connected service it also
     * consumes pending auto play; without one nothing is consumed and onServiceConnected does it
     * later.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter  adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio305759);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheStateTask();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());

                // Auto play here never interrupts: it starts only when the service is stopped, or
                // paused on a different playlist. autoPlayTrack is cleared either way, so it is
                // tried once.
                if (audioService.isStopped() ||
                    ((audioService.isPaused()) && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart ) {
                boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    ((audioService.isPaused()) && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // No auto play is pending, so autoPlayOnStart is already false and nothing is left
                // to clear.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * A negative index, such as a row without a position, is ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id the action, which
     * onContextItemSelected reads back. Track info needs a non-null item; the ringtone entry also
     * needs a phone radio, and each sound or share entry its allowed flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(MENU_GROUP_DETAILS, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneRadio()) {
            contextMenu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            contextMenu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            contextMenu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            contextMenu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the text in statusText even when the view isn't there, so it still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use and cached; onStop doesn't clear this cache.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True only when a service is connected, this screen has a playlist and Playlist.sameAs says
     * the service holds the same one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * Marks the index current, then, when the adapter has a row there and a service is connected,
     * hands the playlist to the service and starts it with an explicit play intent carrying the
     * index. A started service keeps running after this screen unbinds. Without a service only the
     * index changes. playlistView must already exist.
     */
    private void playTrackAt(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The row is looked up through the adapter, so the index is a position in the
            // displayed order, which after shuffling is the play order.
            item  = ((PlaylistAdapter) adapter).getItem(selectedIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setStartPaused(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); // explicit intent
            intent.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", selectedIndex);
            startService(intent);

            trackTitleView = null; // It'll be re-created
            // First play before a connection: the same intent also binds, and onServiceConnected
            // refreshes the controls when it arrives.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service's list neither matches this screen's previous list nor is sameAs the new one, the
     * service keeps its own list. Otherwise the current track may be looked up again in the new
     * list, by item and then by URI, and the player state is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service list says index 3 but the player is on track X, not the
                    // item at 3; X is found at 4 in the new list, which becomes current. When the
                    // item at 3 is X, index 3 is copied as it is. If X is absent, -1 is invalid
                    // and the new list keeps its own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // If -1 or track has changed, try to sync from the updated playlist
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1; // No track playing
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied whenever the service had a list, even when the index
                // wasn't touched.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the early return isn't taken, including when the service had no
            // playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Starts an asynchronous expansion: an empty playlist carrying name, modes and owner is set as
     * the manager's current one, and the intent names the resource arrays to expand and the file
     * to save to. The result arrives as PLAYLIST_EXPANDED or ERROR, whose handlers stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305759_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio305759/playlist_788390_651113_305759";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // setCurrentPlaylist replaces whatever the manager held, so it is called before
        // startService.
        Audio305759_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305759_track_files);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305759_track_titles);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305759_track_descriptions);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305759_track_types);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305759_playlist.json");
        // The manager writes the expanded list to the file named above, the same one loadPlaylist
        // later reads.
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist is passed through the manager's static current playlist, not as an intent
     * extra; the manager's PLAYLIST_SAVED broadcast is registered for but has no branch in the
     * receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.action.SAVE", null, this, Audio305759_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305759_playlist.json");
        Audio305759_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is an age in milliseconds, sent as MAX_AGE_MILLISECS. 86400000 = 24 × 60 × 60 ×
     * 1000, one day, and callers pass 0 to accept a file of any age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.action.LOAD", null, this, Audio305759_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305759_playlist.json");
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start an
        // expansion.
        startService(intent);
    }

    /**
     * ringtoneType here is a RingtoneManager constant. Checks run in order: external storage
     * mounted, a playlist, a valid index, not a live stream, and a phone radio for a ringtone; the
     * first failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the type, and the outcome comes back through SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int selectedIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(selectedIndex)) {
                item = playlist.getItem(selectedIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // SetRingtoneReceiver reads a type extra under the same key from the broadcast
                    // that reports back.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the track index; -1 is not a track entry and goes to the superclass. Every
     * handled group returns true, even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int selectedIndex = menuItem.getItemId();

        if (selectedIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case MENU_GROUP_DETAILS: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        // onPrepareDialog starts the lookup from trackInfoItem, so it must be set
                        // before the dialog is shown.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Write-settings access is settled first; the storage check in
            // setTrackSoundWithPermission follows, either now or after the settings screen
            // returns.
            case MENU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(1, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(2, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(3, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            // Example: title "Night" with artist "Ana" shares the listening_to
                            // text built around "Night (Ana)".
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Downloads the track into the cache and then plays it: an AudioService play intent is
            // wrapped in a PendingIntent the cache service is given, carrying the index, the
            // playlist id, a PendingIntent that loads the saved playlist file, and the title when
            // there is one. A bound cache service is called directly; otherwise a DOWNLOAD intent
            // starts it.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = item.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev651113.app788390.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", selectedIndex);

                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_ID", playlist.id);
                        }

                        // PLAYER_TYPE 0 matches the value this screen sets on the service
                        // everywhere else.
                        autoPlayIntent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
                        autoPlayIntent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_MANAGER_PREFIX", Audio305759_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev651113.app788390.extra.TITLE", title);
                        }
                        Intent loaderIntent = Audio305759_PlaylistManager.createLoadIntent(this, "Audio305759_playlist.json");
                        // With flags 0, getService hands back an existing PendingIntent for an
                        // equal intent and request code with its old extras, so each PendingIntent
                        // here gets a fresh code from RequestCodes.next().
                        PendingIntent pIntent = PendingIntent.getService(this, RequestCodes.next(), loaderIntent, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_LOAD_INTENT", pIntent);

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                // The fallback intent passes the same request as AUTOPLAY true
                                // plus the PendingIntent under AUTOPLAY_INTENT.
                                audioCacheService.download(item.uri, false, true, playIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Queues a plain download without playback; live streams and items that aren't
            // downloadable are skipped without a message.
            case MENU_GROUP_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent fallback.
            case MENU_GROUP_CACHE_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME: {
                playTrackAt(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service plays.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null &&
                        playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.playerType = 0;
                    audioService.setStartPaused(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); // explicit intent
                    startService(intent);
                }
                break;
            }

            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null &&
                        playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.playerType = 0;
                    audioService.setStartPaused(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); // explicit intent
                    startService(intent);
                }
                break;
            }

            // For the current track of the playing list the player seeks to 0 and the stored
            // progress is reset; for any other track only the stored progress is reset, which
            // needs the cache service. Rows are redrawn only when something changed.
            case MENU_GROUP_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(selectedIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(selectedIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy through the bound service, or by a DELETE intent when none
            // is bound.
            case MENU_GROUP_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Handles the player bar; the ids match the buttons wired up in onCreate.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service first and asks for its
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); // explicit intent
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); // explicit intent
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); // explicit intent
                    startService(intent);
                }
                break;
            }

            // When the service plays another list or none, previous and next only move this
            // screen's current index and redraw the rows; nothing plays.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()); // explicit intent
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass()); // explicit intent
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Toggles between the two shuffle modes based on the saved value, with a toast.
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; e.g. from ONE_TRACK a tap gives
            // ALL_TRACKS and the repeating_all_songs toast.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

                break;
            }
        }
    }

    /**
     * The share action is forced into the toolbar with its icon, or removed; the refresh action
     * exists only with needRefresh, and a pending animation request is replayed now that its item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Toolbar and overflow actions. The shuffle entries, and repeat entries without a playlist,
     * also fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Scrolls to the current index only if the service plays this list and has a track.
            case R.id.goto_current_track: {
                if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.refresh: {
                // Stores the scroll position first, then re-expands the playlist from its sources.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); // explicit intent
                    startService(intent);
                }
                break;
            }

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            // Share text prefers the service's now-playing text when it has a current track, even
            // one from another list, ignoring the no_track placeholder and appending a remote URI.
            // Otherwise the current item of this list is used, and if the text is still empty the
            // app's name fills listening_to.
            case R.id.share: {
                String extraText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += currentItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    extraText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (extraText.length() == 0) {
                    extraText =getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                break;
            }

            default:
                handled = false;
                break;
        }

        // Unhandled items return whatever the superclass returns.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            else {
                return true;
            }
        }

        return true;
    }

    /**
     * Each time the menu opens, the shuffle and repeat submenus tick the entry matching the saved
     * mode.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();

            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;

                switch (mode) {
                    default:
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selected = submenu.findItem(modeId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the views, restores saved state and starts getting a playlist; bindings and
     * receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean resume = false;

        setToolbarTitle(R.string.Audio305759_activity_title);

        // The controls layout goes into the stub; NO_ID lets the inflated view keep the id from
        // its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls); // Main stub
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every player button, including both indicators, reports to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }


        // The layout must contain the recycler; later code uses playlistView without null checks.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppIdentity.getAccentColor(this);
        }

        // resume turns true when the info dialog was open or a lookup was pending; either way the
        // cached playlist is then accepted at any age. Keys must match those onSaveInstanceState
        // writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resume = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                resume = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
        }

        // Restored instances and screens opened from the notification don't auto play.
        this.autoPlayOnStart = ((savedInstanceState == null)) && !fromNotification;

        // A load or expansion already under way is left to finish and reaches this screen through
        // PlaylistManagerReceiver. A fresh start recomputes the expandable flags, a restored one
        // keeps the saved values, and the animation runs only for an expansion.
        if (Audio305759_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefresh = Playlist.isExpandable(this, R.array.Audio305759_track_types, R.array.Audio305759_track_files);
                this.playlistExpandable = this.needRefresh;
            }

            if (Audio305759_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // Expandable lists load the saved file through the manager, which falls back to
            // expanding; other lists are built at once from the resource arrays and shown.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305759_track_types, R.array.Audio305759_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;

                // If restoring state with pending info request, accept a cached playlist of any age
                long expiration = (!showingTrackInfo && !resume) ? 86400000L : 0L; // one day
                loadPlaylist(expiration);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio305759/playlist_788390_651113_305759";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio305759_track_files, R.array.Audio305759_track_titles, R.array.Audio305759_track_descriptions, R.array.Audio305759_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 resolves the control colours from the toolbar theme; onToolbarSwatchReady may repaint
        // them later.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For expandable lists only: EXPANDED status re-expands, SAVED reloads the file if it is under
     * a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio305759_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // one day
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is captured only while it is showing; otherwise no
     * TrackInfoScrollY is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while playing; it ends once playback stops, the service reference is gone or onStop has
     * cleared seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            }
            else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Binds the player unless a bind is held or pending, binds the cache, registers the four local
     * receivers and refreshes the controls; onServiceConnected refreshes them again when the
     * binding delivers the service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // bindService hands this intent to the service's onBind, not to onStartCommand.
            Intent intent = new Intent("com.mivorio.dev651113.app788390.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent through it inside
            // this process arrive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev651113.app788390.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev651113.app788390.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev651113.app788390.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev651113.app788390.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev651113.app788390.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // The cache's state changes, and the ends of downloads and deletes, redraw the rows.
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        refreshPlayerUi();
    }

    /**
     * Runs CacheStateTask once both the cache service and a playlist are there, replacing a task
     * that is still running.
     */
    private void startCacheStateTask() {
        if (audioCacheService != null && playlist != null) {
            if (cacheStateTask != null) {
                cacheStateTask.cancel(true);
            }
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = this;
            cacheStateTask.execute();
        }
    }

    /**
     * Records the first fully visible row, 0 when none is, which refreshPlaylistView scrolls back
     * to, together with the playlist's player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playlist's playerState must be non-null, since name() is called on
                        // it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Cancels a running lookup and drops the item and service references before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shows pause and hides play only when a track is loaded and the service plays this screen's
     * list; otherwise the reverse.
     */
    private void updatePlayControls(boolean trackLoaded) {
        boolean playlistPlaying = trackLoaded && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, releases both bindings and all receivers, and clears the cached seek bar and
     * title views so onStart and refreshPlayerUi find fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio305759_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            // cancel(true) may interrupt the worker; the loop also checks isCancelled between
            // items.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A bind still waiting for its connection, or one that lost it, is released as well.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // onStart bound the cache, so it is released whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // This also clears progressPending, so a request for the animation doesn't outlive the
        // stop.
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls bar as it is; the foreground colour always goes to
     * applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1, 2 and 3 are the sound codes setTrackSoundWithPermission used; a grant
     * starts the matching RingtoneManager type for pendingTrackIndex. An empty result array, which
     * a cancelled request returns, or a denial does nothing. The pending request is cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles each playlist row with the cache service on a worker thread and redraws the rows
     * afterwards if any record changed. startCacheStateTask sets activity before execute.
     * Cancelling stops the loop between items, and onPostExecute then doesn't run.
     */
    final class CacheStateTask extends AsyncTask<Object, String, Object> {
        Audio305759 activity;

        @Override
        protected final void onCancelled () {
            // Nothing
        }

        @Override
        protected final Object doInBackground(Object... args) {
            // With a service connected the loop also adjusts playing states; without one only the
            // downloaded records are checked.
            boolean playlistUpdated = false;

            if (activity.playlist != null &&
                activity.audioCacheService != null) {

                // Both settings are read once per run, so a change made during the loop applies
                // from the next run.
                boolean autodelete = CacheSettings.isAllowed();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // isCurrentItem is used only together with playingThisPlaylist, so the
                        // placeholder's comparison never decides an outcome.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only tracks the cache already records are adjusted here; the
                            // current-track marking below runs for every row.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record flagged as downloaded keeps the flag only when
                                // CacheSettings.isAllowed() is true and its named file exists
                                // under the cache path; otherwise the flag is cleared. Example:
                                // the file is gone, the flag is cleared and the rows are redrawn.
                                if (cacheItem.downloaded) {
                                    if (!(autodelete &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        playlistUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the flag gets the flag
                                    // when the same test passes, or goes back to NONE.
                                    if (autodelete &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    playlistUpdated = true;
                                }

                                // Read from the cacheItem fetched above, before any status this
                                // pass wrote.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, a QUEUED track that is downloadable and
                                // not live is queued with the service.
                                if (autodownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on any track that isn't the one
                                    // now playing from this list turns into STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistUpdated = true;
                                }
                            }

                            // The current track of this list is marked STREAMING or PLAYING,
                            // chosen by isStreaming, while playing, or PAUSED while paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistUpdated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(autodelete &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        playlistUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autodelete &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(playlistUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; only a completed check that changed something redraws the
            // rows.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated &&
                    activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this screen's playlist; all others
     * are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev651113.app788390.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.STATE");
                intent.getIntExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the state name matches no
                // PlayerState.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(name);

                switch (state) {
                    default:
                        break;
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayControls(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);               }

                        break;
                    }
                    // Stopped resets the bar and time, shows play and stops blinking; the title is
                    // blanked unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Paused shows play and starts the blink.
                    case Paused: {
                        updatePlayControls(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                    }
                    // Preparing takes the new title from the service, shows pause and resets the
                    // bar for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev651113.app788390.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev651113.app788390.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev651113.app788390.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the player is stopped becomes
                // empty instead, unless the title already shows no_track. Example: stopped, title
                // "Night", text "Night" arriving, and the title becomes empty.
                if (text == null || (text != null && text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev651113.app788390.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev651113.app788390.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Toasts the outcome of SetRingtoneService; a broadcast without a type extra is labelled as a
     * ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String soundTypeName = getSoundTypeName(intent.getIntExtra("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));

            if ("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio305759.this, getString(R.string.sound_set, soundTypeName), Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev651113.app788390.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio305759.this, getString(R.string.unable_to_set_sound, soundTypeName), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces this screen's,
     * an absent file starts an expansion, and of the errors only an expansion error stops the
     * animation. PLAYLIST_SAVED has no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, while playlist is still the previous list;
                // afterwards the comparison would use the new object.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                // The saved preferences override the modes stored in the file.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist savedPlaylist = Audio305759_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Runs before the view refresh, so refreshPlaylistView's auto play checks see
                    // the service's updated list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved back at once, so the file records the modes just applied.
                    savePlaylist();

                    // A service that held this list or none gets the new object, so both share it.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist file does not exist
                expandPlaylist();
            }
            else if ("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio305759_PlaylistManager.getCurrentPlaylist();
                // Same as a load, except the expansion was started with SAVE_AFTER_EXPANDING, so
                // nothing is saved here.
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The animation stops whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev651113.app788390.Audio305759.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status. Only an
                    // expansion error needs the refresh animation stopped; load and save errors
                    // leave everything as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        default:
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast redraws every row; playlistView must already exist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The info view is kept
     * in trackInfoView for onPrepareDialog and onSaveInstanceState; OK or cancel marks the info as
     * no longer shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling during a lookup cancels its task, drops the item so it isn't saved,
                // and removes the dialog so the next show builds it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, and also when one is restored after recreation, so
     * a restored progress dialog restarts the lookup from the restored trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // Each section's heading, divider and text appear only for a non-empty value; the
            // title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is ready
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
            // Chooses the lookup by track kind: a network probe for a live stream, an asset probe
            // for a packaged file and a file probe otherwise. Each runs as an AsyncTask kept in
            // infoLoadTask so it can be cancelled.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live-stream URL equal to lastBadUrl skips the network probe and shows the
                    // dialog with no stream data.
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        // trackInfoItem stays set while the probe runs, so a recreation before it
                        // finishes starts the probe again.
                        StreamProbeTask probe = new StreamProbeTask(new Audio305759_TrackInfoDownloadListener(this, item));
                        infoLoadTask = probe;
                        probe.execute(new String[]{item.uri});
                        return;
                    }

                    // A URL equal to lastBadUrl goes straight to showTrackInfo with the empty
                    // result, which shows only the title and description.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoCallback listener = new Audio305759_TrackInfoLoadedCallback(this, item);

                if (item.isAsset()) {
                    AssetProbeTask probe = new AssetProbeTask(listener);
                    infoLoadTask = probe;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null ? playlist.folder : null);
                        // Example: folder "audio" and uri "intro.mp3" open "audio/intro.mp3"; a
                        // null or empty folder opens "intro.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws an IOException for an asset stored compressed as well as
                        // for an absent one; both reach the catch below.
                        probe.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoLoadTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            // Posted rather than run here, so it runs after onPrepareDialog has
                            // returned.
                            uiHandler.post(new Audio305759_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Any other track is probed from its uri by FileProbeTask.
                FileProbeTask probe = new FileProbeTask(listener);
                infoLoadTask = probe;
                probe.execute(new String[]{item.uri});
                return;
            }

            // There is no item to describe. The progress dialog is removed in a posted call, after
            // onPrepareDialog has returned, rather than from inside the prepare callback, and the
            // lookup is reported as failed.
            if (uiHandler != null) {
                uiHandler.post(new Audio305759_TrackInfoLoadFailure(this));
            }
        }
    }

    /**
     * Ends a lookup: clears the pending state at once, then on the main thread removes the
     * progress dialog, fills the info fields from the item and the result and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoLoadTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String streamInfo = "";

                    // A result is used only when non-null and not the same object
                    // DownloadResult.empty() returns.
                    if (result != null && result != DownloadResult.empty()) {
                        String endl = System.getProperty("line.separator");

                        // Example: title "Radio" and now-playing "Song" give "Radio", a blank
                        // line, then "Song"; with no now-playing text the title stands alone.
                        String content = result.getNowPlaying();
                        if (content.length() > 0) {
                            trackInfoTitle = item.title + endl + endl + result.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines follow, joined by the platform line separator: online or
                        // offline, current and unique listeners, peak, maximum and bitrate.
                        streamInfo += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        streamInfo += endl;

                        streamInfo +=
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        streamInfo += endl;

                        streamInfo +=
                                getString(R.string.metadata_peak_listeners, result.peakListeners);
                        streamInfo += endl;

                        streamInfo +=
                                getString(R.string.metadata_max_listeners, result.maxListeners);
                        streamInfo += endl;

                        streamInfo +=
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = streamInfo;

                    // Artist, album and year are cleared so an earlier track's values don't show;
                    // the description comes from the item and the dialog starts at its top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the view only while it
                    // is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info pieces as they take a lookup's result: no lookup is pending any
     * more, so none is cancelled, saved or run again after recreation.
     */
    void resetTrackInfoState() {
        infoLoadTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the track-info pieces once the info fields are filled: the new dialog starts at
     * the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info pieces before the info dialog shows: the lookup's progress dialog
     * goes.
     */
    void hideTrackInfoProgress() {
        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
    }

    /**
     * Returns false for a null URL and for the URL stored in lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }
}
