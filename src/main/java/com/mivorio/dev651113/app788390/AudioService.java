package com.mivorio.dev651113.app788390;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder until the playback service is written; it only holds PlayerState.
 */
public class AudioService extends Service
{
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
