package com.mivorio.dev651113.app788390;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files directory into a new map,
 * registers it with AudioCacheService.putCache under that name and broadcasts LOADED, or
 * FILE_NOT_FOUND or ERROR. Every broadcast carries the request's extras back (FILENAME and, for a
 * merge load, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FILENAME");
        String action;
        try
        {
            AudioCacheService.putCache(filename, AudioCacheMap.load(getFileStreamPath(filename)));
            action = "com.mivorio.dev651113.app788390.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e)
        {
            action = "com.mivorio.dev651113.app788390.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.mivorio.dev651113.app788390.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
