package com.mivorio.dev651113.app788390;

import android.content.Context;

/**
 * What identifies the app on screen and in shared text: its accent colour and its name.
 */
public class AppIdentity
{
    /** The app's accent colour, from the theme's colorAccent. */
    public static int getAccentColor(Context context)
    {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name (its label from the PackageManager). accentColor is the colour the screen
     * fetched with getAccentColor; plain text carries no colour, so the name is the same for any.
     */
    public static String getAppName(Context context, int accentColor)
    {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
