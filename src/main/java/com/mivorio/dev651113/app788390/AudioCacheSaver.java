package com.mivorio.dev651113.app788390;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCache under FILENAME to that file in the
 * app's private files directory and broadcasts SAVED, or CANCELLED when no map is registered under
 * the name (there is nothing to save), or ERROR. Every broadcast carries FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground services, on the channel AudioCacheService
     * creates.
     */
    static Notification buildNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it has to enter the foreground at once.
        startForeground(R.id.audio_download_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String action;
        if (map == null)
        {
            action = "com.mivorio.dev651113.app788390.AudioCacheSaver.broadcast.CANCELLED";
        }
        else
        {
            try
            {
                map.save(getFileStreamPath(filename));
                action = "com.mivorio.dev651113.app788390.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                action = "com.mivorio.dev651113.app788390.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
