/*
 * Reads the company, group and user ids from the shared preferences file, loads the matching
 * locations from LocationDao and shows their names in a plain list, with the message view shown
 * when it is empty. A tap, or the single-location shortcut, writes LOCATION_ID and starts
 * MenuListActivity for a result. That result returns through onActivityResult, which passes a
 * close request on to whichever screen started this one.
 */
package com.garbevia.bestring.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.models.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the locations of the chosen location group (only the user's own locations when a user id
 * is saved). Choosing one saves it as LOCATION_ID and opens the menu list. With exactly one
 * location and no STAY_OPEN extra it is chosen without user input.
 */
public class LocationListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code for the menu list; onActivityResult ignores results that carry any other code.
     */
    private static final int MENU_LIST_REQUEST_CODE = 1;

    private List<Location> locations;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_location_list;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_locations;
    }

    @Override
    protected void buildScreen() {
        // Missing keys read as 0.
        SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        long companyId = sharedPref.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
        long locationGroupId = sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
        long userId = sharedPref.getLong("com.garbevia.bestring.pref.USER_ID", 0);

        LocationDao locationDao = new LocationDao(this);
        // Same rule as MenuListActivity: a user id above 0 limits the list to that user's
        // locations; 0 (a user created offline) sees every location of the group.
        locations = userId > 0 ? locationDao.findByCompanyByLocationGroupByUserId(companyId, locationGroupId, userId)
                : locationDao.findByCompanyByLocationGroup(companyId, locationGroupId);

        // A null result from the DAO becomes an empty list, so the adapter and the size check
        // below still work and the empty view shows.
        if (locations == null) {
            locations = new ArrayList<>();
        }

        // The rows are the names in list order, so a click position indexes `locations` directly.
        List<String> locationNames = new ArrayList<>();
        for (Location location : locations) {
            locationNames.add(location.getName());
        }

        ListView locationListView = findViewById(R.id.list_location);
        TextView messageView = findViewById(R.id.message);
        locationListView.setEmptyView(messageView);
        locationListView.setAdapter(new ArrayAdapter<>(this, R.layout.item_list_view, locationNames));
        locationListView.setOnItemClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title includes the group name, or an empty name when none is saved.
            actionBar.setTitle(getString(R.string.location_list_title,
                    sharedPref.getString("com.garbevia.bestring.pref.LOCATION_GROUP_NAME", "")));
        }

        // This screen stays open under the menu list, so Back from there returns here and a
        // CLOSE_LOCATION_LIST result can still reach the user login screen through it.
        boolean stayOpen = getIntent().getBooleanExtra("com.garbevia.bestring.extra.STAY_OPEN", false);
        // For example, with one location and no extra, that location is chosen at once; with the
        // same single location and STAY_OPEN true, the list is shown and waits for a tap.
        if (locations.size() == 1 && !stayOpen) {
            chooseLocation(locations.get(0));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        chooseLocation(locations.get(position));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The menu list (or the menu under it) asks to close the location list: pass its intent
        // up unchanged, so the user login screen sees RESULT_OK and refreshes.
        if (requestCode == MENU_LIST_REQUEST_CODE && resultCode == RESULT_OK
                && data != null && data.getBooleanExtra("com.garbevia.bestring.extra.CLOSE_LOCATION_LIST", false)) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void chooseLocation(Location location) {
        // apply writes to disk in the background, but the in-memory value is already visible to
        // the menu list when it reads it.
        SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
        editor.putLong("com.garbevia.bestring.pref.LOCATION_ID", location.getId());
        editor.apply();

        // Started for a result so that a close request can come back through this screen.
        Intent intent = new Intent(this, MenuListActivity.class);
        startActivityForResult(intent, MENU_LIST_REQUEST_CODE);
    }
}
