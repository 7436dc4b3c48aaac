package com.mivorio.dev651113.app788390;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays its playlist with MediaPlayer on STREAM_MUSIC. Started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions and bound by the screens, which read its state directly and follow it
 * through LocalBroadcastManager broadcasts. The current index and playerState of its Playlist
 * object follow playback, since the screens adopt that same object.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.mivorio.dev651113.app788390.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev651113.app788390.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev651113.app788390.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev651113.app788390.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev651113.app788390.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev651113.app788390.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev651113.app788390.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev651113.app788390.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.mivorio.dev651113.app788390.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev651113.app788390.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev651113.app788390.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev651113.app788390.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev651113.app788390.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev651113.app788390.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev651113.app788390.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the playlist managers' static hooks; they run on the managers'
     * worker threads and hand over to the main thread.
     */
    private static volatile AudioService instance;

    /**
     * The kind of player for the next PLAY, as in the PLAYER_TYPE extra, which sets it too; it
     * travels with every STATE_CHANGED broadcast. 0, the only kind, is this MediaPlayer playing
     * the track from its start.
     */
    public int playerType;

    // Volatile: CacheSyncTask reads the state from a background thread.
    private volatile Playlist playlist;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    private boolean startPaused;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    /**
     * An autoplay PLAY for a playlist the service lacks waits here until the playlist manager
     * hands that playlist over through onPlaylistLoaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action))
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = null;
            pendingLoadIntent = null;
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // The index belongs to a playlist the service lacks: it is loaded from its saved
                // file first, and the title stands in as now-playing text meanwhile.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                pendingLoadIntent = loadIntent;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null)
                    setNowPlayingText(title);
                sendLoadIntent(loadIntent);
            }
            else
                play(trackIndex);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            if (state == PlayerState.Playing)
            {
                player.pause();
                setState(PlayerState.Paused);
                broadcastPosition();
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            pendingPlaylistId = null;
            pendingLoadIntent = null;
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
                playCurrent(playlist.previous());
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
                playCurrent(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        releasePlayer();
        // A paused track's notification outlives stopForeground; it goes with the service.
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    /**
     * A playlist manager loaded playlist p. It completes an autoplay PLAY waiting for it.
     */
    static void onPlaylistLoaded(final Playlist p)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public final void run()
            {
                AudioService service = instance;
                if (service != null && p != null && p.id != null && p.id.equals(service.pendingPlaylistId))
                {
                    int trackIndex = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingLoadIntent = null;
                    service.setPlaylist(p);
                    service.play(trackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist; the expanded list keeps its id and is saved next.
     * An autoplay PLAY waiting for that playlist (its saved file was missing) sends its load
     * intent once more: the manager handles it after that save.
     */
    static void onPlaylistExpanded(final Playlist expanded)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public final void run()
            {
                AudioService service = instance;
                if (service != null && service.pendingLoadIntent != null && expanded != null
                    && expanded.id != null && expanded.id.equals(service.pendingPlaylistId))
                {
                    PendingIntent loadIntent = service.pendingLoadIntent;
                    service.pendingLoadIntent = null;
                    service.sendLoadIntent(loadIntent);
                }
            }
        });
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Replaces the playlist at once, without starting anything; it takes on the player state.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        if (newPlaylist != null)
            newPlaylist.playerState = state;
    }

    /**
     * When true, the next track PLAY prepares is left Paused at its start; false plays it at once.
     */
    public void setStartPaused(boolean startPaused)
    {
        this.startPaused = startPaused;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /**
     * A track is prepared (playing or paused), so its duration and position mean something.
     */
    public boolean hasCurrentTrack()
    {
        return prepared;
    }

    /**
     * The current track plays from its URL over the network rather than from an asset or a
     * downloaded copy.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /**
     * The item being played, or null when stopped.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * In ms; -1 without a prepared track.
     */
    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 without a prepared track.
     */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (prepared)
            player.seekTo(position);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        if (startPaused)
            setState(PlayerState.Paused);
        else
        {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The end of a track moves on through the playlist, so shuffle and repeat apply; the end of
     * the list stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        playCurrent(playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        String message = getString(R.string.audio_service_error, nowPlayingText);
        stop();
        broadcastError(message);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        broadcastPosition();
    }

    /**
     * Plays the track at trackIndex, the first one for an index outside the list. The current
     * track resumes when paused and goes on when playing or preparing.
     */
    private void play(int trackIndex)
    {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(trackIndex))
            trackIndex = 0;
        AudioItem item = playlist.getItem(trackIndex);
        if (player != null && trackIndex == playlist.getCurrentIndex() && AudioItem.areSame(item, currentItem))
        {
            if (state == PlayerState.Paused && prepared)
            {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            if (state == PlayerState.Playing || state == PlayerState.Preparing)
                return;
        }
        playlist.setCurrentIndex(trackIndex);
        prepare(item);
    }

    /**
     * Plays the playlist's current track after next or previous moved to index; -1 (the end of
     * the list) stops.
     */
    private void playCurrent(int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
            prepare(playlist.getItem(index));
        else
            stop();
    }

    private void prepare(AudioItem item)
    {
        releasePlayer();
        currentItem = item;
        streaming = false;
        // Set before STATE_CHANGED(Preparing), whose receivers read it.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try
        {
            if (item.isAsset())
            {
                // An asset lies under the playlist's folder when there is one.
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                // A copy downloaded into the screens' shared cache plays instead of the network.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String downloaded = cache != null && cache.contains(item.uri) ? cache.getPath(item.uri) : null;
                streaming = downloaded == null && item.isRemote();
                player.setDataSource(downloaded != null ? downloaded : item.uri);
            }
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            setState(PlayerState.Preparing);
            player.prepareAsync();
        }
        catch (IOException e)
        {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Ends playback; the service then stops once no screen is bound.
     */
    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void sendLoadIntent(PendingIntent loadIntent)
    {
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            pendingPlaylistId = null;
            pendingLoadIntent = null;
        }
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.mivorio.dev651113.app788390.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.mivorio.dev651113.app788390.extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition()
    {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra("com.mivorio.dev651113.app788390.extra.SEEK_POSITION", player.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra("com.mivorio.dev651113.app788390.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Foreground while preparing or playing. The notification stays while paused and goes on
     * stop; a tap opens the playlist's owning screen (its id is the screen's class name).
     */
    private void updateNotification()
    {
        if (state == PlayerState.Stopped)
        {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setOngoing(state != PlayerState.Paused);
        if (playlist != null && playlist.id != null)
        {
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (state == PlayerState.Paused)
        {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        }
        else
            startForeground(NOTIFICATION_ID, builder.build());
    }
}
