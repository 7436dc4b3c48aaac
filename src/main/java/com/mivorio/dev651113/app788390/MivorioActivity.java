package com.mivorio.dev651113.app788390;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, sets up the action bar (title, Up to the
 * parent screen) and tells the screen when its toolbar colours and its delayed ad load are due.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity's parent screen can be reached by Up: true when one of the class
     * names in its getParentClassNamesArray() is an activity of this app.
     */
    public static class NavigationHelper
    {
        /**
         * design names the look the screen asks for ("material"); the app has that one look only,
         * so it does not narrow the choice.
         */
        public boolean isReachable(Activity activity, String design)
        {
            return findParentClassName((MivorioActivity)activity) != null;
        }
    }

    /**
     * The first of the activity's parent class names that names an activity of this app, or null.
     */
    static String findParentClassName(MivorioActivity activity)
    {
        for (String className : activity.getParentClassNamesArray())
        {
            Intent intent = new Intent().setClassName(activity, className);
            if (activity.getPackageManager().resolveActivity(intent, 0) != null)
                return className;
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                // No swatch is taken from any image, so the screen takes its colours from the
                // toolbar theme.
                onToolbarSwatchReady(-1, -1);
            }
            else
            {
                actionBar.hide();
            }
        }

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    /** Sets the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    /** The screen's name for analytics (analytics is an outside service the app leaves out). */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** true: the screen shows the action bar (title, Up); false: the action bar is hidden. */
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** true for a screen that shows one item of another screen. */
    protected boolean isDetailActivity()
    {
        return false;
    }

    /** true when the screen colours its window itself; false leaves the theme's colours. */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /** true when Up leads to the parent screen named by getParentClassNamesArray(). */
    protected boolean isParentReachable()
    {
        return false;
    }

    /** Class names of the screen's parent screens, the first of this app's taken. */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    /**
     * Called once the toolbar is set up with its background and foreground colours; -1 means no
     * colour (no swatch), and the screen takes its colours from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
    }

    /** Called once, after onCreate, when the screen's ads may load. */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its items. hideMenu true keeps
     * the menu from showing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu)
    {
        return !hideMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent intent = new Intent().setClassName(this, findParentClassName(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
