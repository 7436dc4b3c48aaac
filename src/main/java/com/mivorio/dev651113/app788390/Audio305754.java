/*
 * Shows one screen's playlist and turns taps and menu choices into intents for a player service,
 * which it also binds to read the position, the state and the current track. The list is built
 * straight from resource arrays, or, when those arrays need expanding, it is requested from a
 * playlist manager service whose answers arrive as local broadcasts. A background task checks each
 * track's cache entry against files on disk and against the player's current track, then redraws
 * the rows. Context-menu actions set a track as a ringtone, notification or alarm sound after
 * storage and system-settings permission steps, share its text, or queue, cancel or delete cached
 * copies. Track-info dialog text, the refresh spinner request and the status line are written to
 * the saved-instance bundle, so a recreated activity can restore them.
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
import android.content.res.AssetManager;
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

/**
 * Activity that lists this screen's audio playlist and drives playback through a bound
 * AudioService. Track caching goes through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or loaded and expanded by Audio305754_PlaylistManager. The
 * manager's results are passed through its static setSharedPlaylist and getSharedPlaylist
 * rather than through intents. Local broadcast receivers are only registered between onStart and
 * onStop.
 */
public class Audio305754 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * A code identifying this object's onRequestPermissionsResult request to set a ringtone
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    /**
     * A code identifying this object's onRequestPermissionsResult request to set a notification sound
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    /**
     * A code identifying this object's onRequestPermissionsResult request to set a alarm sound
     */
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsAndSet. When
     * onActivityResult sees it, the ringtone request parked in permissionRequestCode and
     * permissionItemIndex is resumed if the permission is now granted, and dropped otherwise.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The three sound kinds reuse the RingtoneManager type constants, so the value sent to
     * SetRingtoneService and read back by SetRingtoneReceiver is the platform type.
     * getSoundTypeName turns each of the three into a label and throws for any other value.
     */
    private static final int REQUEST_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int REQUEST_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
    private static final int REQUEST_ALARM = RingtoneManager.TYPE_ALARM;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. TRACK_INFO shows the gathered
     * text fields. Preparing DOWNLOADING_TRACK_INFO, the progress dialog, is what starts the probe
     * for trackInfoItem.
     */
    static final int TRACK_INFO = 2;
    static final int DOWNLOADING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares the one helper that isParentReachable
     * consults.
     */
    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved as StatusText and restored in onCreate,
     * and the Stopped and now-playing handlers compare it with the no_track string before blanking
     * the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by the cache connection callbacks. onStart binds the cache service again only while
     * this is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track-info fields hold the text the TRACK_INFO dialog shows. showTrackInfo or the
     * track-info callbacks fill them, and onSaveInstanceState and onCreate carry them through
     * recreation so onPrepareDialog can redraw the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * trackInfoItem is the track whose info is being fetched and trackInfoTask is the probe doing
     * it. A non-null trackInfoItem is saved as GettingTrackInfo, so after recreation the progress
     * dialog's preparation probes the same track again.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this is not probed; showTrackInfo goes straight to the empty
     * result instead. Because the field is volatile, a write from any thread is visible to the
     * main-thread reads in isNewUrl. It is saved under the LastBad7Html key.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays need the playlist manager to expand them. It decides whether
     * onCreate loads through the manager, whether onStop saves the playlist and whether onRestart
     * does anything.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of the service connection and refreshPlaylistView first has both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating records that the spinner was wanted before the refresh menu item existed,
     * so onCreateOptionsMenu can start it later. needRefresh decides whether that menu item is
     * kept at all. Both are saved across recreation.
     */
    private boolean refreshAnimating;
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. It is saved, and while it
     * is set after recreation onCreate loads the playlist with a max age of zero instead of one
     * day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet. onCreate fills it from AppIdentity, and the share fallback uses
     * it to name the app.
     */
    int accentColor = -1;
    /**
     * A ringtone request parked across the rationale dialog, the runtime permission prompt and the
     * write-settings screen. -1 in either field means nothing is pending, and every exit path of
     * those flows sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Replaced in onStart with the stream type stored in PodcastPreferences.
     */
    private StreamType playerType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the control bar. applyThemeColors overwrites both from the toolbar theme or the
     * swatch. themeColor marks active controls and secondaryColor marks inactive indicators.
     */
    private int themeColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBindRequested is set as soon as bindService is called, and serviceBound once the
     * connection arrives. onStop unbinds when either is set, so a bind that is still pending is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler made without a Looper uses the Looper of the thread that creates the activity, so
     * the Runnables posted by showTrackInfo and the probe fallbacks run there.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * The index from the AutoPlayTrack intent extra, -1 when there is none. When set, it is used
     * in place of the first-track autoplay that autoPlayPending asks for.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to the player service. On connect, the activity and the service settle on one
     * playlist instance, any pending autoplay runs, and the seek bar and mode icons are drawn from
     * the service's state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the service's LocalBinder, and serviceRef gives the service object
            // itself. The cast only works for a service in this process.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar, times, title and play/pause buttons can only reflect playback once the
            // service is known.
            updateSeekBarState();

            // A paused player keeps the time label blinking.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service holds no tracks, this activity's playlist is installed. If it holds a
            // sameAs copy, the activity adopts the service's instance and the adapter is pointed
            // at it, so the rows show the service's current index and state. A different playlist
            // in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setStartPaused(false);
                } else {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setStartPaused(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Unlike refreshPlaylistView, an AutoPlayTrack index here plays without first
                // checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // As in refreshList, first-track autoplay interrupts nothing: it runs only when
                    // the service is stopped, or paused on a different playlist.
                    boolean matching = playlist.sameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the stored modes. getShuffleMode and getRepeatMode fall
            // back to the service's values only when the preferences are missing.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy nulls it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. Its connection is what makes startCacheSync possible, since
     * the sync needs cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at the shared data file, then calls mergeAndDelete with
            // this screen's own file name. The sync starts only after both calls.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio305754_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheApi is dropped together with the bound flag, so nothing keeps using it
            // after the disconnect.
            cacheServiceBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Each tick flips the current-time label. It is started when the player is paused and stopped,
     * with the label forced visible, when playback stops, prepares or plays.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms through seekBar.postDelayed for as long as the service
     * reports that it is playing. It ends on its own once playback stops or once onStop has set
     * seekBar to null. A position of -1 shows 0:00 in the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lower-cases the activity type and appends _event, which gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its string resource. Any other value throws
     * IllegalArgumentException, and the receiver passes REQUEST_RINGTONE when the extra is
     * missing.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case REQUEST_RINGTONE:
                resId = R.string.ringtone;
                break;
            case REQUEST_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case REQUEST_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * The title and the type string are what this screen reports about itself through the base
     * activity's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305754_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the track-info text from a probe result and opens the TRACK_INFO dialog. The dialog
     * work is posted to the handler, so it runs on the handler's thread whichever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult result) {
        // The in-flight markers are cleared before the post, so a state save that happens in
        // between no longer records a lookup in progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DOWNLOADING_TRACK_INFO);

                    // A result that is the same object as DownloadResult.empty() is handled like
                    // null: only the track title and description are shown.
                    if (result != null && result != DownloadResult.empty()) {
                        String lf = System.getProperty("line.separator");

                        // The now-playing text is appended after two line separators only when it
                        // is non-empty. For example, title Radio with now-playing Song gives
                        // Radio, a blank line, then Song.
                        trackInfoTitle = (result.getNowPlaying().length() > 0) ?
                                track.title + lf + lf + result.getNowPlaying() :
                                track.title;

                        // Five lines joined by the line separator: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lf;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += lf;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += lf;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += lf;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // This path never fills artist, album or year, so they are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;

                    // A newly shown dialog starts scrolled to the top. Only a saved state restores
                    // an earlier scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);

                    isNewUrl(track.uri);
                }
            });
        }
    }

    /**
     * The track-info pieces call this before filling the fields: the lookup is over, so, as
     * showTrackInfo does first, the in-flight markers are cleared and "GettingTrackInfo" is no
     * longer saved.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The pieces call this once the fields are filled. As in showTrackInfo, a fresh dialog opens
     * scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Removes the getting-track-info progress dialog, as showTrackInfo does before it shows the
     * info.
     */
    void hideTrackInfoProgress() {
        removeDialog(DOWNLOADING_TRACK_INFO);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than expirationMs. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long expirationMs) {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.action.LOAD", null,
                this, Audio305754_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305754_playlist.json");
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMs);

        startService(intent);
    }

    /**
     * Both buttons share one listener, which switches on which button was pressed. The cancel
     * listener covers back presses and touches outside the dialog, so every way out reaches a
     * handler.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast, so a new message replaces the text on screen instead of queuing behind the
     * last one. Null or empty text shows nothing.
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
     * True when there is no TelephonyManager or its phone type is anything other than
     * PHONE_TYPE_NONE, so a missing manager counts as able to take calls.
     */
    private boolean isCellularCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for a ringtone only, the device can take calls. Each
     * failure shows its own long toast. On success SetRingtoneService gets the item, the playlist
     * folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (!isCellularCapable() && soundType == REQUEST_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult read
     * it later. The write-external-storage permission has three outcomes: granted, so set now;
     * denied with a rationale due, so explain first; or denied otherwise, so ask directly.
     */
    private void setRingtoneWithPermission(int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        boolean ask = true;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // When a rationale is due, the dialog takes over and this method returns. OK requests the
        // permission with the stored code, and Cancel or a dismissal clears the pending request.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                        ActivityCompat.requestPermissions(
                                                Audio305754.this,
                                                permissions,
                                                permissionRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        }
                );

                return;
            }
        } else {
            ask = false;
        }

        // The system prompt answers in onRequestPermissionsResult, which reads the item index from
        // permissionItemIndex.
        if (ask) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

            ActivityCompat.requestPermissions(this, permissions, requestCode);
        } else {
            // Permission already granted: the request code is mapped to its sound type and applied
            // at once. An unknown code does nothing, and the pending fields are cleared either
            // way.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsRingtoneOrSound(itemIndex, REQUEST_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsRingtoneOrSound(itemIndex, REQUEST_NOTIFICATION_SOUND);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setAsRingtoneOrSound(itemIndex, REQUEST_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Writes nothing unless the layout manager exists. listIndex is the first fully visible row,
     * or 0 when there is none, and refreshPlaylistView scrolls back to it. commit writes
     * synchronously before returning.
     */
    private void savePlaylistState() {
        int topItem = 0;
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index != RecyclerView.NO_POSITION) {
                topItem = index;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
                    // The player state name and current index are written only when a playlist
                    // exists. The list position is written regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The playlist shell carrying the name, the modes and the owner class goes through the static
     * setSharedPlaylist. The intent carries only resource ids, the file name and the save flag.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.action.EXPAND", null,
                context, Audio305754_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio305754/playlist_788390_651113_305754";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The static slot is filled before startService, so it already holds the shell when the
        // intent is delivered.
        Audio305754_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305754_track_files);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305754_track_titles);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305754_track_descriptions);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305754_track_types);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305754_playlist.json");
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner keeps running until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status
        // or onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Saves the current playlist as the manager's JSON file. The playlist itself goes through the
     * static slot and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.action.SAVE", null,
                this, Audio305754_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.FILENAME", "Audio305754_playlist.json");

        Audio305754_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands the given playlist to the player service, carrying over the current track and player state
     * when the service is already playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();

                // When the service's list does not match the activity's current list, it must at
                // least be sameAs the new one. Otherwise the method returns and the service keeps
                // its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. For example, a stale index 3 whose item now sits at 5
                    // becomes 5. With no current item the index is -1, and an invalid index
                    // changes nothing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Whenever the service already had a playlist, its player state is copied onto the
                // new list before the handover.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Runs CacheSyncTask once both the cache service and a playlist are there, replacing a sync
     * that is still running.
     */
    private void startCacheSync() {
        // Does nothing until both the cache service and a playlist exist. Both the cache
        // connection and refreshPlaylistView call this, so whichever comes second actually starts
        // the sync.
        if (cacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Attaches the playlist to the list, then resumes cache syncing, restores the scroll position
     * and handles any pending autoplay. Nothing happens before the RecyclerView exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both click listener and
        // context-menu creator. Later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this,
                    this /*ItemClickListener*/,
                    this /*ContextMenuCreator*/,
                    playlist,
                    R.layout.audio_list_row_audio305754);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the top row stored by savePlaylistState. It defaults to 0, which
            // scrolls to the first row.
            int topItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItemIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matching = playlist.sameAs(servicePlaylist);

                // Autoplay runs only when the service is stopped, or when it is paused on a
                // different playlist. A paused session of this same list is not restarted. Both
                // autoplay flags are cleared whether or not playback started.
                if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matching = playlist.sameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file, unlike the activity-private one that getPreferences uses for the
     * list position. Shuffle and repeat modes are therefore shared with any code that opens the
     * same file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev651113.app788390.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that is not a constant. The playlist or service fallback is used only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return mode;
    }

    /**
     * SHUFFLE is tinted with themeColor and SEQUENTIAL with secondaryColor, so the icon reads as
     * on or off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the activity's list and redraws it. The service's list is shuffled only when its
     * order differs from the activity's list, or when there is no activity list. The mode is
     * stored under PLAYLIST_MODE and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows follow the new play order, which a tap's position indexes.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the themeColor tint applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color;

            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon, stores it under
     * REPEAT_MODE and toasts a non-empty message. The service and the playlist are each skipped
     * when null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * True only when the service holds a playlist that is sameAs this one. Prev, next, seeking,
     * share targets and broadcast handling all check it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks with the shared helper whether the parent is reachable for the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Marks the index as current, installs the playlist in the service and sends the play action
     * with TRACK_INDEX. Setting titleView to null makes the next updateSeekBarState read the
     * now-playing text again. If the service is not bound yet, binding with the same intent lets
     * the connection redraw the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at the same position. When there is no adapter or no
        // item, nothing is sent to the service.
        AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setStartPaused(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * A negative position, such as a row no longer in the adapter, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action's group id and the row position as its item id, so
     * onContextItemSelected can recover both. The ringtone entry is offered only on devices that
     * can take calls.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isCellularCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches the control bar. Play and pause go straight to the service. Prev and next go to
     * the service only when it is playing this playlist, and otherwise just move the local cursor
     * and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Play resumes from the playlist's current index, or index 0 when there is no
                    // playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on and is turned off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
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
            default:
                break;
        }
    }

    /**
     * Builds the screen, restores saved state, decides how the playlist is obtained, then applies
     * the volume stream, the banner and the theme colours. Binding and receivers are left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio305754_activity_title);

        // The stub is swapped for the music_controls layout. With the inflated id set to NO_ID,
        // the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler view, because it is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppIdentity.getAccentColor(this);
        }

        // true while the track info dialog is showing or its data is still being fetched
        boolean trackInfoPending;
        // Restores the track-info text and flags. A saved GettingTrackInfo item also counts as
        // pending, because the lookup was still running when the state was saved.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status line is shown again right away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // For example, a launcher start gives true, while a rotation (saved state present) or a
        // notification tap gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded through it and any other list is
        // built at once from the four resource arrays. When the manager is busy, only the flags
        // are set and the spinner is resumed if it is expanding. The list then arrives by
        // broadcast.
        if (!Audio305754_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305754_track_types,
                    R.array.Audio305754_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is one day, the same age onRestart writes as 24 * 60 * 60 * 1000.
                // Zero is passed when the track-info dialog was showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio305754/playlist_788390_651113_305754";

                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio305754_track_files,
                        R.array.Audio305754_track_titles,
                        R.array.Audio305754_track_descriptions,
                        R.array.Audio305754_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start. After recreation the flags come from the saved bundle
                // instead.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305754_track_types,
                        R.array.Audio305754_track_files);
            }

            if (Audio305754_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the colours from the toolbar theme until
        // onToolbarSwatchReady supplies a title colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running probe and drops the service reference, so later callbacks see no
     * service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The list position and current track are stored each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist that the manager is not already saving or expanding is saved when
        // the activity leaves the screen.
        if (playlistExpandable && !Audio305754_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Releases the player binding whether or not the connection has arrived yet, then resets
        // both flags so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // onStart bound the cache, so it is released whether or not it has connected.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // Each receiver is unregistered and nulled, so onStart's null checks register a fresh one
        // the next time.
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

        // Dropping the cached views makes the next setTrackTitle and updateSeekBarState look them
        // up again, and a null seekBar stops progressUpdater.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Fills the track-info dialog from the fields. A section's heading, divider and text are shown
     * only when its text is non-empty and hidden otherwise, and a missing title falls back to
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View vHeading = trackInfoView.findViewById(R.id.artist_heading);
                View vLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                vHeading = trackInfoView.findViewById(R.id.album_heading);
                vLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                vHeading = trackInfoView.findViewById(R.id.year_heading);
                vLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                vHeading = trackInfoView.findViewById(R.id.description_heading);
                vLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text has been laid out.
                        // Otherwise scrollTo could be clamped against the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DOWNLOADING_TRACK_INFO) {
            // Preparing the progress dialog starts the lookup. Live streams are probed over the
            // network unless the uri is lastBadUrl. Other tracks are probed as assets or as files,
            // and each probe reports through its callback.
            if (trackInfoItem != null) {
                final AudioItem track = trackInfoItem;

                if (track.type.isLiveStream()) {
                    if (isNewUrl(track.uri)) {
                        trackInfoItem = track;

                        StreamProbeTask task = new StreamProbeTask(new TrackInfoDownloadListener(this, track));
                        trackInfoTask = task;
                        task.execute(track.uri);
                    } else {
                        showTrackInfo(track, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = track;

                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, track);

                    if (track.isAsset()) {
                        AssetProbeTask task = new AssetProbeTask(listener);
                        trackInfoTask = task;

                        // Asset paths are relative to the playlist folder. For example, folder
                        // music and uri a.mp3 give music/a.mp3. An empty or null folder leaves the
                        // uri as it is.
                        String path = track.uri;
                        String folder = (playlist != null ? playlist.folder : null);
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        AssetManager am = getAssets();
                        try {
                            AssetFileDescriptor assetFileDescriptor = am.openFd(path);
                            task.execute(assetFileDescriptor);

                        } catch (IOException ex) {
                            ex.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, track));
                            }
                        }
                    } else {
                        FileProbeTask task = new FileProbeTask(listener);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                // With no track to probe (for example, after the probe finished before
                // recreation), the progress dialog is removed and the lookup reported as failed.
                if (handler != null) {
                    handler.post(new TrackInfoLoadFailure(this));
                }
            }
        }
    }

    /**
     * False for a null url or one equal to lastBadUrl, true otherwise.
     */
    private boolean isNewUrl(String url) {
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the two dialogs by id. Every other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case DOWNLOADING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the probe and clears the markers. removeDialog discards the
                // instance, so the next showDialog creates and prepares a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DOWNLOADING_TRACK_INFO);
                        }
                    }
                });

                dialog = progress;

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is promoted to the toolbar with its icon, or removed when disabled. The
     * refresh item is kept only while needRefresh is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // available.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With the refresh item present, the action view is expanded and no further request is
     * recorded. Without it, refreshAnimating is set so onCreateOptionsMenu can start the spinner
     * later. For example, an expansion begun in onCreate relies on that flag.
     */
    private void startRefreshAnimation() {
        boolean animate = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            animate = false;
        }

        refreshAnimating = animate;
    }

    /**
     * Collapses the action view when the item exists and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Handles the options menu. Items left unhandled, including the two shuffle choices and the
     * repeat choices when there is no playlist, go to the base class, and its result becomes the
     * return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio305754.this, audioService.getClass());

                    startService(intent);
                }

                handled = true;

                break;
            case R.id.goto_current_track:
                // Scrolls to the current row only when the service is playing this list and has a
                // current track. Otherwise a toast says there is none.
                if (isPlayingThisPlaylist() && audioService.hasCurrentTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }

                handled = true;

                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, followed by the uri when
                // the current track is remote. Otherwise it comes from the playlist's current
                // item. If it is still empty, it names the app.
                String title = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        title += title.length() > 0 ? " " : "";
                        title += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    title = buildNowPlayingText(currentItem);
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppIdentity.getAppName(Audio305754.this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);

                startActivity(intent);

                handled = true;

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stores the list position first so the view can scroll back after the expanded list
            // arrives, then asks for a fresh expansion.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
        }

        if (!handled) {
            boolean success = super.onOptionsItemSelected(item);

            if (!success) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the radio item matching the stored shuffle mode, and the repeat item for the stored
     * repeat mode, with OFF as the default choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning from the write-settings screen. If writing is now allowed, the parked request
     * re-enters the storage-permission step, and otherwise it is dropped. The base class still
     * gets the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each known code applies its sound type when the first grant result is GRANTED. An empty
     * result array, for example from an interrupted prompt, does nothing. The pending request is
     * cleared in every branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionItemIndex, REQUEST_RINGTONE);
                }

                permissionRequestCode = -1;
                permissionItemIndex = -1;

                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionItemIndex, REQUEST_NOTIFICATION_SOUND);
                }

                permissionRequestCode = -1;
                permissionItemIndex = -1;

                break;
            }
            case ALARM_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionItemIndex, REQUEST_ALARM);
                }

                permissionRequestCode = -1;
                permissionItemIndex = -1;

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                permissionRequestCode = -1;
                permissionItemIndex = -1;
        }
    }

    /**
     * Only expandable lists act here. EXPANDED status triggers a fresh expansion, and SAVED status
     * triggers a load with a one-day max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio305754_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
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
     * Marks that the instance is being kept across a configuration change. onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the refresh flags and the status line, which onCreate reads back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll position is read only while the dialog is showing. Otherwise the last
        // stored value is kept in the field but not written to the bundle.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers. The null and flag checks keep a
     * repeated onStart from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getStreamType(this);

        // Binds with BIND_AUTO_CREATE, so the player service is created if it is not running. The
        // connection callback then syncs the playlist.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev651113.app788390.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start while it is not connected. onStop unbinds it
        // unconditionally.
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.broadcast.ERROR");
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

        // Redraws the controls straight away if the service is already connected.
        updateSeekBarState();
    }

    /**
     * A body colour other than -1 becomes the control bar background. The title colour then drives
     * the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        if (bodyTextColor != -1) {
            toolbarColor = bodyTextColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    /**
     * A title colour of -1 means none was supplied, and themeColor comes from the toolbar theme's
     * active colour. secondaryColor is that theme's inactive colour derived from themeColor, or
     * themeColor itself when no toolbar theme resolves.
     */
    private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            themeColor = titleTextColor;
        }

        secondaryColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), themeColor);
        }

        // Play, pause, prev, next and the time and title labels take themeColor. The shuffle and
        // repeat indicators take secondaryColor until their icons are redrawn.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Looks the seek bar up again, then either enables it and fills range, position, times and
     * title from the service when this list is playing, or disables it.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingOurPlaylist = audioService != null && isPlayingThisPlaylist();

            if (playingOurPlaylist) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // The maximum comes from the service duration. Positions and durations of -1
                    // show as 0:00, with progress reset to 0.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when titleView is null, as after playTrack or
                    // onStop. Otherwise the broadcasts keep it current.
                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String text;

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);

                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    text = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeking moves the player only while the service is playing this list. The time
                // label follows the thumb either way, and only changes made by the user count.
                SeekBar.OnSeekBarChangeListener listener =
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };

                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button shows only while the service is playing this playlist. In every other case
     * the play button shows instead.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(thisPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(thisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Formats an item for sharing as the listening_to string. For example, title Song, album A and
     * year 1999 give Song (A, 1999). With only an artist the result is Song (Artist). A remote
     * track adds its uri after a space. With no title, the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";

                    if (hasAlbum) {
                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                text = title;

                if (item.isRemote()) {
                    text += text.length() > 0 ? " " : "";

                    text += item.uri;
                }
            } else {
                text = item.uri != null && item.uri.length() > 0 ? item.uri : text;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Before Android M there is no write-settings permission to grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * Parks the request and asks for confirmation first. OK opens the system screen for modifying
     * system settings for this package, and its result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS. Cancel and dismissal drop the request.
     */
    private void requestWriteSettingsAndSet(int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev651113.app788390"));

                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                }

        );
    }

    /**
     * The item id is the row position and the group id picks the action. An id of -1, or an
     * unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ok = true;

        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            // group ids match the ones used when the context menu items are added
            switch (groupId) {
                // Both branches set the track to probe and open the progress dialog. The probe
                // type is then chosen while that dialog is being prepared.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (track.type.isLiveStream()) {
                                trackInfoItem = track;
                                showDialog(DOWNLOADING_TRACK_INFO);
                            } else {
                                trackInfoItem = track;
                                showDialog(DOWNLOADING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                // Each sound kind first checks the write-settings permission. Without it the user
                // is sent to the system screen. With it, the storage-permission step runs next.
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsAndSet(RINGTONE_PERMISSION_REQUEST_CODE, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsAndSet(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_PERMISSION_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsAndSet(ALARM_PERMISSION_REQUEST_CODE, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        AudioItem track = null;
                        if (playlist != null) {
                            track = playlist.getItem(position);
                            if (track != null) {
                                String title = buildNowPlayingText(track);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppIdentity.getAppName(Audio305754.this, accentColor));
                                }

                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);

                                intent = shareIntent;
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Downloads the track and plays it when ready. The play intent carries the index,
                // the player type, the playlist id, the manager prefix, an optional title and a
                // PendingIntent that reloads the saved playlist. Live streams and tracks that
                // cannot be downloaded are skipped.
                case 11: // cache the track and play it when ready
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // the play and load intents are not merged with earlier PendingIntents
                            // that have an equal intent and code.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;

                            Intent playIntent = new Intent("com.mivorio.dev651113.app788390.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev651113.app788390.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio305754_PlaylistManager.getIntentPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev651113.app788390.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio305754_PlaylistManager.createLoadIntent(this, "Audio305754_playlist.json");
                            playIntent.putExtra("com.mivorio.dev651113.app788390.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // When the cache service is bound, it is called directly.
                                // Otherwise a DOWNLOAD intent with the autoplay flag and the play
                                // PendingIntent starts it.
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true, playPendingIntent);
                                } else {
                                    Intent service = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", track.uri);
                                    service.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    startService(service);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                // Queues the track for download without autoplay, through the bound service or a
                // DOWNLOAD intent with AUTOPLAY set to false.
                case 12: // cache the track
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(track.uri);
                            } else {
                                Intent service = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", track.uri);
                                service.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", false);

                                startService(service);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. Without it, nothing happens.
                case 13: // cancel caching
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // play the track
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is playing this list and the chosen row
                // is its current track, so acting on another row cannot interrupt playback.
                case 16: // pause
                    if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setStartPaused(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setStartPaused(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                // On the current track, playback seeks to 0 and the stored progress is reset. On
                // any other track only the stored progress is reset, which needs the cache
                // service. The rows are redrawn when something changed.
                case 18: // replay from the start
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        if (playlist.sameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setStartPaused(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(position), 0);
                            }

                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(position), 0);
                                refresh = true;
                            }
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // it is not bound.
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(track.uri);
                            } else {
                                Intent service = new Intent("com.mivorio.dev651113.app788390.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", track.uri);

                                startService(service);
                            }
                        }
                    }
                    break;
                default:
                    ok = super.onContextItemSelected(item);
            }
        } else {
            ok = super.onContextItemSelected(item);
        }

        return ok;
    }

    /**
     * Reports the outcome of SetRingtoneService as a long toast. A missing type extra is treated
     * as a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action tells the user, naming the kind of sound that was asked for.
            String action = intent.getAction();
            String soundTypeName = getSoundTypeName(intent.getIntExtra("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_TYPE", REQUEST_RINGTONE));
            if ("com.mivorio.dev651113.app788390.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast toast = Toast.makeText(Audio305754.this, getString(R.string.sound_set, soundTypeName), Toast.LENGTH_LONG);
                toast.show();
            } else if ("com.mivorio.dev651113.app788390.SetRingtoneService.ERROR".equals(action)) {
                Toast toast = Toast.makeText(Audio305754.this, getString(R.string.unable_to_set_sound, soundTypeName), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's list
     * and is handed to the service, a missing file leads to an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so sameAs compares the service's list
                // with the activity's old list.
                boolean restarting = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                // The modes are read before the new list is assigned, so the stored preferences
                // override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // getSharedPlaylist hands over the playlist the manager produced. When it is null,
                // nothing on screen or in the service changes.
                Playlist newPlaylist = Audio305754_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back once its modes have been set from the stored
                    // preferences.
                    savePlaylist();

                    // When the service had no playlist or was playing the old version of this one,
                    // it is switched to the new instance. playerType is reset to 0, the
                    // service's one player.
                    if (restarting) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBarState();

                    // A session paused on this list gets its blinking time label back.
                    if (audioService != null
                            && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                if ("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean restarting = audioService != null
                            && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // Same handover as the loaded case, without saving the list again or redrawing
                    // the seek bar.
                    Playlist newPlaylist = Audio305754_PlaylistManager.getSharedPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;

                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        refreshPlaylistView();

                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());

                        if (restarting) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                        }
                    }

                    // The spinner stops even when no playlist came back.
                    stopRefreshAnimation();
                } else {
                    if ("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    } else if ("com.mivorio.dev651113.app788390.Audio305754.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // The status name is parsed with valueOf. Only ERROR_EXPANDING has an
                        // effect, stopping the spinner.
                        String status = intent.getStringExtra("com.mivorio.dev651113.app788390.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                            switch (playlistStatus) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;
                                case ERROR_EXPANDING:
                                    stopRefreshAnimation();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every cache broadcast redraws all rows, so each row can show its current cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies player broadcasts to the control bar. Every broadcast is ignored unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String stateString;
            AudioService.PlayerState state;
            if ("com.mivorio.dev651113.app788390.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.STATE");

                intent.getIntExtra("com.mivorio.dev651113.app788390.extra.PLAYER_TYPE", 0);
                state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button, stops the
                    // blinker with the label visible, and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if ( statusText != null
                                && !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }

                        break;
                    // Preparing shows the new now-playing text, shows the pause button and zeroes
                    // the progress and time.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    // Playing redraws the whole bar, which also starts progressUpdater, and stops
                    // the blinker.
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    // Paused shows the play button and starts the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so each one shows its playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Position updates move the seek bar and the time label only while the seek bar is
                // cached.
                if ("com.mivorio.dev651113.app788390.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev651113.app788390.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else {
                    // An empty text shows no_track. When the player is stopped and the status is
                    // not already no_track, the title is blanked.
                    if ("com.mivorio.dev651113.app788390.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String title = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.NOW_PLAYING_TEXT");
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.no_track);
                        } else {
                            if ( audioService != null
                                    && audioService.getState() == AudioService.PlayerState.Stopped
                                    && statusText != null
                                    && !statusText.equals( getString( R.string.no_track ) ) ) {
                                title = "";
                            }
                        }
                        setTrackTitle(title);
                    } else {
                        if ("com.mivorio.dev651113.app788390.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            // An error message, when present, takes the title line.
                            if ("com.mivorio.dev651113.app788390.broadcast.ERROR".equals(action)) {
                                String message = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.ERROR_MESSAGE");
                                if (message != null) {
                                    setTrackTitle(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings cache entries in line with the disk and the player. For each tracked playlist item,
     * its downloaded flag is checked against the cached file, queued items are restarted when
     * auto-download is on, and stale playing or streaming marks are stopped. The current track is
     * then marked as streaming, playing or paused.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305754 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isAllowed();
                boolean autoStartCaching = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When the service holds a different list, the current track is
                    // AudioItem.empty(), so the isSameAs checks are not expected to mark any row
                    // as current.
                    AudioItem track = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean matches = item.isSameAs(track);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                boolean flagged = cacheItem.downloaded;
                                if (flagged) {
                                    String path = cacheItem.fileName;

                                    // The file counts as present only when caching is allowed and
                                    // the named file exists. For example, with caching not
                                    // allowed, a flagged item always loses its flag.
                                    boolean downloaded = (autoCache
                                            && activity.cacheService != null && path != null && path.length() > 0
                                            && (new File(activity.cacheService.getCachedPath(path))).exists());

                                    if (!downloaded) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String path = cacheItem.fileName;

                                    boolean downloaded = (autoCache
                                            && activity.cacheService != null && path != null && path.length() > 0
                                            && (new File(activity.cacheService.getCachedPath(path))).exists());

                                    if (downloaded) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download restarts queued items that are downloadable and
                                // not live streams. A playing or streaming mark on anything other
                                // than the current track of this list becomes STOPPED.
                                if (autoStartCaching && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)) {
                                    if (!sameList || !matches) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (sameList && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the flag and file checks run, because there is
                    // no current track to compare against.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                boolean flagged = cacheItem.downloaded;
                                if (flagged) {
                                    String path = cacheItem.fileName;

                                    boolean downloaded = (autoCache
                                            && activity.cacheService != null && path != null && path.length() > 0
                                            && (new File(activity.cacheService.getCachedPath(path))).exists());

                                    if (!downloaded) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String path = cacheItem.fileName;

                                    boolean downloaded = (autoCache
                                            && activity.cacheService != null && path != null && path.length() > 0
                                            && (new File(activity.cacheService.getCachedPath(path))).exists());

                                    if (downloaded) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returns whether any cache entry was changed, so onPostExecute knows whether to
            // redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * onPostExecute runs on the main thread and redraws the rows only when the task was not
         * cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object accumulator) {
            Boolean changed = (Boolean) accumulator;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Stores the text in statusText, so it survives recreation, then shows it. The view is looked
     * up only while titleView is null.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up once and then cached. The blinker reads the same field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Cached like the current-time view. This label is written only by updateSeekBarState.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

}
