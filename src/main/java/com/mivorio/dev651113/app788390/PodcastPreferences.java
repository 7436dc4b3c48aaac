package com.mivorio.dev651113.app788390;

import android.content.Context;

public class PodcastPreferences
{
    private static final String PREF_NAME = "com.mivorio.dev651113.app788390.PodcastPreferences";
    private static final String PREF_KEY_STREAM_TYPE = "STREAM_TYPE";

    /**
     * The stored stream type (a StreamType name), STREAM when none is stored.
     */
    public static StreamType getStreamType(Context context)
    {
        String name = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(PREF_KEY_STREAM_TYPE, StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
