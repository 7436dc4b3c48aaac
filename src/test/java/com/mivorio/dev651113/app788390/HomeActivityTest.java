/*
 * Checks that the package's only launcher activity is HomeActivity, that it titles its action bar
 * and shows one row per audio_screens entry, and that tapping the first row starts the activity
 * behind it.
 */
package com.mivorio.dev651113.app788390;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    private HomeActivity startHome()
    {
        // setup takes the activity through create, start and resume; idling the main looper then
        // runs the work it posted.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void launcherIsHomeListingScreensByTitle()
    {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals(HomeActivity.class.getName(), launchers.get(0).activityInfo.name);

        final HomeActivity home = startHome();
        assertEquals("Mivorio Audio", home.getSupportActionBar().getTitle());
        final ListView list = (ListView)home.findViewById(R.id.screen_list);
        assertEquals(home.getResources().getStringArray(R.array.audio_screens).length, list.getCount());
        // The row shows a title, while the array entry behind it is a class name, as the tap test
        // below shows by starting Audio305743.
        assertEquals("Audio 305743", list.getItemAtPosition(0));
    }

    @Test
    public void tapStartsTheScreen()
    {
        final HomeActivity home = startHome();
        final ListView list = (ListView)home.findViewById(R.id.screen_list);
        // Clicks position 0 with no row view and id 0; the listener only needs the position to
        // pick the class to start.
        list.performItemClick(null, 0, 0);
        assertEquals("com.mivorio.dev651113.app788390.Audio305743",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
