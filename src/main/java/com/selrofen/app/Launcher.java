/*
 * Shows the entries of launcher_titles as a list and, on a tap, hands the matching
 * launcher_activities entry and the tapped title to ActivityLauncher.
 */
package com.selrofen.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The start: lists the audio screens by title and opens the tapped one.
 */
public class Launcher extends SherlockListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The two arrays are matched by position, so they must stay in the same order and
        // launcher_activities must be at least as long as launcher_titles.
        ActivityLauncher.launchActivityByName(this,
                getResources().getStringArray(R.array.launcher_activities)[position],
                (String) l.getItemAtPosition(position));
    }
}
