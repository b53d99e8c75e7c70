/*
 * Lists the app's other activities, read from the package's own manifest, sorted by their labels
 * without regard to case, and starts the one tapped. The screens list and the adapter's titles are
 * filled in the same order, so a row's position indexes both. The base-class hooks give this
 * screen a toolbar and no Up arrow.
 */
package com.EltaLio;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The start: lists every screen of the app by its title and opens the one tapped.
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {

    /** The screens, in the order shown. */
    final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();
    ListView screenList;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        final PackageManager pm = getPackageManager();
        // If the package lookup fails, screens stays empty and the list shows no rows.
        try {
            ActivityInfo[] activities = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // Skips this launcher's own class so it never lists itself.
                if (!info.name.equals(getClass().getName())) screens.add(info);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Labels are loaded inside each comparison; for example "about" sorts before "Contacts"
        // because case is ignored.
        Collections.sort(screens, new Comparator<ActivityInfo>() {
            @Override
            public int compare(ActivityInfo a, ActivityInfo b) {
                return a.loadLabel(pm).toString().compareToIgnoreCase(b.loadLabel(pm).toString());
            }
        });
        List<String> titles = new ArrayList<String>();
        // Built after the sort, so titles.get(i) is the label of screens.get(i); onItemClick
        // relies on that match.
        for (ActivityInfo info : screens) titles.add(info.loadLabel(pm).toString());

        screenList = (ListView) findViewById(R.id.screen_list);
        screenList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        screenList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is also the index into screens, and setClassName resolves the name
        // inside this app's package.
        startActivity(new Intent().setClassName(this, screens.get(position).name));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // False, so the base onCreate shows no Up arrow.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // No names, so getParentClass finds no parent and Up, if pressed, only finishes.
        return new String[0];
    }
}
