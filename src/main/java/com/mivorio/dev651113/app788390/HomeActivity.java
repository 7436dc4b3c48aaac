/*
 * Screens reach this list only after MivorioActivity.onCreate has run the layout step, so the
 * override order matters: setContentView() supplies R.layout.home, and onCreate then fills its
 * list.
 */
package com.mivorio.dev651113.app788390;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles (R.array.audio_screen_titles) and opens
 * the screen whose class R.array.audio_screens names at the same position.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // super.onCreate has already called setContentView(), so screen_list exists here; looking
        // it up before super.onCreate would find nothing.
        final ListView screenList = (ListView)findViewById(R.id.screen_list);
        screenList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.audio_screen_titles)));
        screenList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // audio_screens must be at least as long as audio_screen_titles, or a tap on a later row
        // throws ArrayIndexOutOfBoundsException.
        final String className = getResources().getStringArray(R.array.audio_screens)[position];
        // The class name is resolved within this app's package, so it must name one of this app's
        // declared activities.
        startActivity(new Intent().setClassName(this, className));
    }

    @Override
    protected void setContentView()
    {
        // Called by MivorioActivity.onCreate before the list is looked up.
        setContentView(R.layout.home);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Home";
    }
}
