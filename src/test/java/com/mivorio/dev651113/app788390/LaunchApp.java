/*
 * Starts the stub server and launches the package's launcher activity as the device would. It then
 * prints a text dump of the activity's title, action bar and view tree. With the open property it
 * taps the home row whose class name ends in "." plus that value, launches the activity the tap
 * starts, runs AppServices and prints that screen too. start and print serve both steps, and the
 * server is stopped in finally whatever happens.
 */
package com.mivorio.dev651113.app788390;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * The start command: mvn -q test -Dtest=LaunchApp [-Dopen=Audio305749]
 *
 * Starts the stub server, launches the app's launcher activity as the device would (ACTION_MAIN,
 * CATEGORY_LAUNCHER), drives it to resumed and prints what the screen shows. With -Dopen it taps
 * the home screen's row of that screen, runs the app's services for it (AppServices: playlist
 * manager, player with media info for every track, cache) and prints the screen it starts.
 * (Not a test: Surefire's default includes skip the name.)
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
    @Test
    public void launch() throws Exception
    {
        final StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        try
        {
            final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            final ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0).get(0);
            // Naming the resolved package and class makes the intent explicit, so start can read
            // its component.
            main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            final Activity home = start(main);
            print(home);

            final String open = System.getProperty("open");
            if (open != null && open.length() > 0)
            {
                final String[] classes = home.getResources().getStringArray(R.array.audio_screens);
                // If several class names end with the value, the last one wins, since the loop
                // keeps overwriting position.
                int position = -1;
                for (int i = 0; i < classes.length; i++)
                {
                    if (classes[i].endsWith("." + open))
                        position = i;
                }
                if (position == -1)
                {
                    System.out.println("The home screen has no row for " + open);
                    return;
                }
                final ListView list = (ListView)home.findViewById(R.id.screen_list);
                System.out.println("Tapping row " + position + ": " + list.getAdapter().getItem(position));
                list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
                // Robolectric only records activities started from home; the recorded intent is
                // built into a real activity by start.
                final Intent next = shadowOf(home).getNextStartedActivity();
                if (next == null)
                {
                    System.out.println("The tap started no activity");
                    return;
                }
                // The services run after the screen is set up and idled, so the screen printed
                // next shows what they produced.
                final AppServices services = new AppServices();
                final Activity screen = start(next);
                if (screen != null)
                {
                    services.run();
                    print(screen);
                }
            }
        }
        finally
        {
            server.stop();
        }
    }

    private static Activity start(Intent intent)
    {
        final String className = intent.getComponent().getClassName();
        final Class<? extends Activity> cls;
        try
        {
            // Only a missing class is caught; a class that is not an Activity makes asSubclass
            // throw ClassCastException.
            cls = Class.forName(className).asSubclass(Activity.class);
        }
        catch (ClassNotFoundException e)
        {
            // Returning null makes the caller skip running services and printing.
            System.out.println("\n== " + className + ": not in the build");
            return null;
        }
        final Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(Activity activity)
    {
        System.out.println("\n== " + activity.getClass().getName());
        System.out.println("title: " + activity.getTitle());
        // Only AppCompat activities that have an action bar print it, with " (hidden)" when it is
        // not showing.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity)activity).getSupportActionBar() != null)
        {
            System.out.println("action bar: " + ((AppCompatActivity)activity).getSupportActionBar().getTitle()
                    + (((AppCompatActivity)activity).getSupportActionBar().isShowing() ? "" : " (hidden)"));
        }
        // The dump starts at android.R.id.content, the container that setContentView fills.
        dump(activity.findViewById(android.R.id.content), "");
    }

    /** One line a view: type, id, text, adapter items; children indented. */
    private static void dump(View view, String indent)
    {
        final StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id, or with a negative generated one, get no name. A positive id with
        // no resource entry makes getResourceEntryName throw, which the catch below ignores.
        if (view.getId() != View.NO_ID && view.getId() > 0)
        {
            try
            {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            }
            catch (RuntimeException e)
            {
                // an id made in code, no resource name
            }
        }
        if (view.getVisibility() != View.VISIBLE)
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
            line.append(" \"").append(((TextView)view).getText()).append('"');
        // RecyclerView rows are not walked; only the adapter's item count is shown.
        if (view instanceof RecyclerView)
        {
            final RecyclerView.Adapter<?> adapter = ((RecyclerView)view).getAdapter();
            line.append(" items=").append(adapter == null ? "no adapter" : String.valueOf(adapter.getItemCount()));
        }
        System.out.println(line);
        // An AdapterView is listed through its adapter items, using getItemAtPosition's string
        // form, instead of its child views. This lists rows even when none are laid out, and the
        // else keeps its children from being dumped as well.
        if (view instanceof AdapterView)
        {
            final AdapterView<?> list = (AdapterView<?>)view;
            System.out.println(indent + "  items=" + list.getCount());
            for (int i = 0; i < list.getCount(); i++)
                System.out.println(indent + "  [" + i + "] " + list.getItemAtPosition(i));
        }
        else if (view instanceof ViewGroup)
        {
            final ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
                dump(group.getChildAt(i), indent + "  ");
        }
    }
}
