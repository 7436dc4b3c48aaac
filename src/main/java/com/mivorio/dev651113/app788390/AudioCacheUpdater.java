package com.mivorio.dev651113.app788390;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: writes a finished download (KEY, its file PATH) into the cache file
 * AUDIO_CACHE_FILENAME, which was not current when the download ended: the entry is flagged as on
 * disk and set DOWNLOADED, and the file is saved. Broadcasts SAVED or ERROR with the request's
 * extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it has to enter the foreground at once.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.PATH");
        String action;
        try
        {
            final File file = getFileStreamPath(filename);
            // A map still registered under the name is the one the service saves later, so the
            // entry is changed in it; otherwise in the file's own content.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
            action = "com.mivorio.dev651113.app788390.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.mivorio.dev651113.app788390.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
