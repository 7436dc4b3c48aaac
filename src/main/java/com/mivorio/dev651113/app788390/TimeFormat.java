package com.mivorio.dev651113.app788390;

import java.util.Locale;

public class TimeFormat
{
    /**
     * Formats a player position or duration in milliseconds as m:ss, e.g. 75000 gives "1:15".
     */
    public static String format(int millis)
    {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
