/*
 * Stand-in for the ad SDK: a plain class that loads nothing. The ad container is left as it is
 * (empty), and reset has nothing to drop.
 */
package com.mivorio.dev651113.app788390;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager
{
    /** Would load a banner ad into adLayout (which may be null); loads nothing. */
    public static void loadBanner(Activity activity, LinearLayout adLayout)
    {
    }

    /** Would reset the ads when a screen comes back; does nothing. */
    public static void reset()
    {
    }
}
