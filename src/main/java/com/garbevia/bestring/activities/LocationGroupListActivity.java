/*
 * Lists the active location groups of the company whose id is stored in shared preferences, and
 * downloads a chosen group's users, then menus, then locations through chained callbacks before
 * saving the selection and opening the user login screen. The list object read in buildScreen is
 * the one the adapter shows, and a server refresh refills that same list. On resume a single group
 * is picked automatically unless the intent asks to stay open. When a download fails with no
 * connection or a timeout, stored data for the group can be reused instead. At app start the
 * refresh waits up to 30 seconds for connectivity.
 */
package com.garbevia.bestring.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CompanyDao;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.UserDao;
import com.garbevia.bestring.enums.LocationGroupType;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.User;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.CompanyResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Handles row taps itself. Because the adapter holds a reference to locationGroups, code that
 * changes the groups must change that same list in place rather than assign a new one.
 */
public class LocationGroupListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = LocationGroupListActivity.class.getName();

    @BindView(R.id.list_location_group)
    ListView locationGroupListView;
    @BindView(R.id.message)
    TextView messageView;

    private ArrayAdapter<LocationGroup> arrayAdapter;
    private List<LocationGroup> locationGroups;
    /**
     * Read from preferences in buildScreen and used by the users, menus and locations downloads;
     * it is 0 when no company id has been stored.
     */
    private long companyId;
    /**
     * Set at the end of buildScreen so the first onResume after creation can take the startup
     * path; onResume clears it so later resumes skip that path.
     */
    private boolean onCreate;

    /**
     * Created by downloadUsers and reused by downloadMenus and downloadLocations, which only
     * change its message; every success or error exit of the chain dismisses it.
     * refreshLocationGroupList uses its own local dialog instead.
     */
    private ProgressDialog progressDialog;
    private AlertDialog waitForInternetDialog;
    /**
     * Becomes true once the wait for internet has ended, through a found connection or the timer
     * running out, so the refresh starts only once. This class only ever sets it to true.
     */
    private boolean stopWaitingForInternet;

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_location_groups;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_location_group_list;
    }

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // The default of 0 is used when the preference is missing.
        companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
        LocationGroupDao locationGroupDao = new LocationGroupDao(this);
        locationGroups = locationGroupDao.findActiveByCompanyId(companyId);
        // Sorting relies on LocationGroup's natural ordering. It happens before the adapter is
        // built, so the first display is already in order.
        Collections.sort(locationGroups);
        // INVISIBLE hides the list but keeps its space in the layout.
        if (locationGroups.isEmpty()) {
            locationGroupListView.setVisibility(View.INVISIBLE);
            messageView.setText(R.string.activity_location_group_empty);
        }
        displayTitlesAndMessages(locationGroups);
        // ArrayAdapter shows each group by its toString() in the item layout.
        arrayAdapter = new ArrayAdapter<>(this, R.layout.item_list_view, locationGroups);
        locationGroupListView.setAdapter(arrayAdapter);
        locationGroupListView.setOnItemClickListener(this);
        onCreate = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean stayOpen = getIntent().getBooleanExtra("com.garbevia.bestring.extra.STAY_OPEN", false);
        // The startup path runs only on the first resume after creation and only when APP_STARTING
        // is set. It refreshes devices and the group list, then returns, so a single group is not
        // auto-selected on that resume.
        if (onCreate) {
            onCreate = false;
            if (getIntent().getBooleanExtra("com.garbevia.bestring.extra.APP_STARTING", false)) {
                FCSDeviceManager.refresh(false);
                // Refreshes the location group list once an internet connection is available
                checkConnectionToRefresh();
                return;
            }
        }
        // Example: with exactly one stored group and no STAY_OPEN extra, every later resume
        // downloads that group's data at once without a tap. With two groups, or with STAY_OPEN,
        // only a RUN_REFRESH extra triggers anything.
        if (!stayOpen && locationGroups != null && locationGroups.size() == 1) {
            LocationGroup locationGroup = locationGroups.get(0);
            downloadUsers(locationGroup);
        } else if (getIntent().getBooleanExtra("com.garbevia.bestring.extra.RUN_REFRESH", false)) {
            refreshLocationGroupList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Logout removes the login flag and the chosen group but keeps the stored company id.
            // The flags clear the task, so Back cannot return here.
            case R.id.action_logout:
                SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("com.garbevia.bestring.pref.LOGGED_IN");
                editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_NAME");
                editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_ID");
                editor.apply();
                Intent intent = new Intent(this, CompanyLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;
            case R.id.action_refresh:
                refreshLocationGroupList();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps directly into locationGroups because the adapter displays that list in
        // the same order.
        downloadUsers(locationGroups.get(position));
    }

    /**
     * First step of the download chain. Server-side failures (an FCSResponse error) show a
     * users-specific alert. Transport failures go to onVolleyError, which may fall back to stored
     * data.
     */
    private void downloadUsers(final LocationGroup locationGroup) {
        progressDialog = DialogHelper.showProgressDialog(this
            , getString(R.string.dlg_progress_downloading_users));
        DownloadUtils.syncUsers(this, companyId, locationGroup.getId(), false, new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse fcsResponse) {
                downloadMenus(locationGroup);
            }

            @Override
            public void onDownloadError(FCSResponse fcsResponse) {
                Log.e(TAG, "Server message: " + fcsResponse.message);
                progressDialog.dismiss();
                DialogHelper.showOKAlert(LocationGroupListActivity.this
                    , R.string.dialog_msg_users_fetch_error
                    , R.string.dialog_title_fetch_location_groups_error);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                onVolleyError(locationGroup, error);
            }
        });
    }

    /**
     * Second step, reached only from the users success callback. It depends on progressDialog
     * having been created by downloadUsers.
     */
    private void downloadMenus(final LocationGroup locationGroup) {
        progressDialog.setMessage(DialogHelper
            .getSpannableForDialog(this, R.string.dlg_progress_downloading_menus));
        DownloadUtils.syncMenus(this, companyId, locationGroup.getId(), new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse fcsResponse) {
                downloadLocations(locationGroup);
            }

            @Override
            public void onDownloadError(FCSResponse fcsResponse) {
                Log.e(TAG, "Server message: " + fcsResponse.message);
                progressDialog.dismiss();
                DialogHelper.showOKAlert(LocationGroupListActivity.this
                    , R.string.dialog_msg_menus_fetch_error
                    , R.string.dialog_title_fetch_location_groups_error);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                onVolleyError(locationGroup, error);
            }
        });
    }

    /**
     * Last step. Only here is the selection stored together with the server timestamp from this
     * response, the REVERSE_UID_ENABLED flag and an order counter reset to 1. The login activity
     * is then started in a fresh task and this one finishes.
     */
    private void downloadLocations(final LocationGroup locationGroup) {
        progressDialog.setMessage(DialogHelper
            .getSpannableForDialog(this, R.string.dlg_progress_downloading_locations));
        DownloadUtils.syncLocations(this, companyId, locationGroup.getId(), new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse fcsResponse) {
                SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY"
                    , Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", locationGroup.getId());
                editor.putLong("com.garbevia.bestring.pref.PREVIOUS_LOCATION_GROUP_ID", locationGroup.getId());
                editor.putString("com.garbevia.bestring.pref.LOCATION_GROUP_NAME", locationGroup.getName());
                editor.putBoolean("com.garbevia.bestring.pref.REVERSE_UID_ENABLED", locationGroup.isReverseUIDEnabled());
                editor.putLong("com.garbevia.bestring.pref.TIMESTAMP", fcsResponse.timestamp);
                editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1);
                editor.putBoolean("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN", true);
                editor.apply();
                progressDialog.dismiss();
                Intent intent = new Intent(LocationGroupListActivity.this, UserLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("com.garbevia.bestring.extra.RUN_REFRESH", false);
                startActivity(intent);
                finish();
            }

            @Override
            public void onDownloadError(FCSResponse fcsResponse) {
                Log.e(TAG, "Server message: " + fcsResponse.message);
                progressDialog.dismiss();
                DialogHelper.showOKAlert(LocationGroupListActivity.this
                    , R.string.dialog_msg_locations_fetch_error
                    , R.string.dialog_title_fetch_location_groups_error);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                onVolleyError(locationGroup, error);
            }
        });
    }

    /**
     * Fetches the company from the server and rebuilds the list from local storage. It re-reads
     * the company id from preferences into a local that shadows the field, and uses a local
     * progress dialog, so it does not disturb the dialog of an ongoing download chain.
     */
    private void refreshLocationGroupList() {
        final ProgressDialog progressDialog = DialogHelper
            .showProgressDialog(this, getString(R.string.dlg_progress_downloading_location_groups));
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        final long companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
        // Example: company id 42 gives "/api/v2/companies/42". Locale.US keeps the digits ASCII
        // whatever the device locale is.
        String endPoint = String.format(Locale.US, "/api/v2/companies/%d", companyId);
        VolleyManager.executeNewGsonRequest(Request.Method.GET
            , endPoint
            , CompanyResponse.class
            , new Response.Listener<CompanyResponse>() {
                @Override
                public void onResponse(CompanyResponse response) {
                    // Only an OK code stores the company. Any other code is logged and reported in
                    // an alert, and nothing local is changed.
                    if (response.code == FCSResponse.Code.OK) {
                        CompanyDao companyDao = new CompanyDao(LocationGroupListActivity.this);
                        companyDao.save(response.content);
                        // Clearing and refilling keeps the same list object that backs the
                        // adapter, so notifyDataSetChanged is enough to redraw it.
                        locationGroups.clear();
                        LocationGroupDao locationGroupDao = new LocationGroupDao(LocationGroupListActivity.this);
                        // The list is reloaded from the database after the save, so it shows
                        // whatever groups the saved company content left stored as active.
                        locationGroups.addAll(locationGroupDao.findActiveByCompanyId(companyId));
                        // To re-display message and title if activity was opened and it previous displayed
                        // an empty screen with title and original message. This logic below re-enables the
                        // list view and updates the title and message if the refresh list is now populated
                        if (locationGroups.isEmpty()) {
                            locationGroupListView.setVisibility(View.INVISIBLE);
                            messageView.setText(R.string.activity_location_group_empty);
                            arrayAdapter.notifyDataSetChanged();
                        } else {
                            locationGroupListView.setVisibility(View.VISIBLE);
                            displayTitlesAndMessages(locationGroups);
                            // Sorting before notifyDataSetChanged makes the adapter redraw in
                            // sorted order. The title scan is unaffected by order.
                            Collections.sort(locationGroups);
                            arrayAdapter.notifyDataSetChanged();
                        }
                        // Saves new timestamp and resets order counter
                        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY"
                            , Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Same timestamp and counter reset that a successful location download
                        // performs.
                        editor.putLong("com.garbevia.bestring.pref.TIMESTAMP", response.timestamp);
                        editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1);
                        editor.apply();
                        progressDialog.dismiss();
                    } else {
                        Log.e(TAG, "Server message: " + response.message);
                        progressDialog.dismiss();
                        DialogHelper.showOKAlert(LocationGroupListActivity.this
                            , R.string.dialog_msg_fetch_location_groups_error
                            , R.string.dialog_title_fetch_location_groups_error);
                    }
                }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures are only reported; unlike the download chain, there is no
                // fallback to stored data here.
                Log.e(TAG, error.toString());
                progressDialog.dismiss();
                DialogHelper.showVolleyError(LocationGroupListActivity.this, error);
            }
        });
    }

    /**
     * Any type other than EVENT counts as a venue, and the loop stops as soon as both kinds are
     * seen. Example: [EVENT, EVENT] gives the events title; [EVENT, another type] gives the
     * combined title; an empty list also falls back to the combined wording.
     */
    private void displayTitlesAndMessages(List<LocationGroup> locationGroups) {
        // Set the title bar and screen message based on location group data
        boolean foundEvent = false;
        boolean foundVenue = false;
        for (LocationGroup locationGroup : locationGroups) {
            if (locationGroup.getType() == LocationGroupType.EVENT) {
                foundEvent = true;
            } else {
                foundVenue = true;
            }
            if (foundEvent && foundVenue) break;
        }
        String title;
        String targetGroup;
        if (foundEvent && foundVenue) {
            title = getString(R.string.text_events_and_venues);
            targetGroup = getString(R.string.text_event_or_venue);
        } else if (foundEvent) {
            title = getString(R.string.text_events);
            targetGroup = getString(R.string.text_event);
        } else if (foundVenue) {
            title = getString(R.string.test_venues);
            targetGroup = getString(R.string.text_venue);
        } else {
            title = getString(R.string.text_events_and_venues);
            targetGroup = getString(R.string.text_event_or_venue);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(title);
        // The chosen target wording is inserted into the screen message's format string.
        messageView.setText(getString(R.string.activity_location_group_message, targetGroup));
    }

    /**
     * Offline fallback. Stored users for the company, stored locations for the company and group,
     * and stored menus for the group must all be non-empty before the restore dialog is offered.
     * If any is null or empty, the original network error is shown instead.
     */
    private void checkForPreviousData(final LocationGroup locationGroup, VolleyError error) {
        UserDao userDao = new UserDao(LocationGroupListActivity.this);
        // A User with only the company id set serves as the query example, so every stored user of
        // that company matches.
        User userExample = new User();
        userExample.setCompanyId(companyId);
        List<User> userList = userDao.findByExample(userExample);
        if (userList != null && !userList.isEmpty()) {
            LocationDao locationDao = new LocationDao(this);
            List<Location> locationList = locationDao.findByCompanyByLocationGroup(companyId, locationGroup.getId());
            if (locationList != null && !locationList.isEmpty()) {
                MenuDao menuDao = new MenuDao(this);
                List<Menu> menuList = menuDao.findByLocationGroupId(locationGroup.getId());
                if (menuList != null && !menuList.isEmpty()) {
                    progressDialog.dismiss();
                    DialogHelper.showOKCancelAlert(this
                        , R.string.dlg_msg_restore_info
                        , R.string.title_error_no_connection
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", locationGroup.getId());
                                editor.putLong("com.garbevia.bestring.pref.PREVIOUS_LOCATION_GROUP_ID", locationGroup.getId());
                                editor.putString("com.garbevia.bestring.pref.LOCATION_GROUP_NAME", locationGroup.getName());
                                editor.putBoolean("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN", true);
                                editor.apply();
                                Intent intent = new Intent(LocationGroupListActivity.this, UserLoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        });
                    // Returning here skips the generic error below, since the restore dialog has
                    // already replaced the progress dialog.
                    return;
                }
            }
        }
        progressDialog.dismiss();
        DialogHelper.showVolleyError(this, error);
    }

    /**
     * Shared error handler for all three download steps. Only NoConnectionError and TimeoutError
     * try the stored-data fallback; every other error is logged and shown as is.
     */
    private void onVolleyError(LocationGroup locationGroup, VolleyError error) {
        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            // Restores the previous location group information if it exists
            checkForPreviousData(locationGroup, error);
        } else {
            Log.e(TAG, error.toString());
            progressDialog.dismiss();
            DialogHelper.showVolleyError(this, error);
        }
    }

    private void checkConnectionToRefresh() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager
            = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as connected here, so the refresh is sent
            // at once rather than after the wait.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                isConnected = true;
            }
        }
        if (isConnected) {
            // Device is connected at startup so update the location group list
            refreshLocationGroupList();
        } else {
            // Device not connected at startup so lock it for 30 seconds while waiting for connection
            // or for Cancel button press; if it never gets a connection it refreshes anyway
            View view = LinearLayout.inflate(this, R.layout.alert_dialog, null);
            final TextView dialogMessageView = view.findViewById(R.id.message);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
            // Not cancelable, so Back or an outside touch cannot close the dialog. Only the Cancel
            // button or the timer ends it.
            builder.setCancelable(false).setView(view);
            // Runs for 30000 ms with a tick every 1000 ms. Each tick shows the whole seconds left
            // and polls connectivity.
            final CountDownTimer waitForInternetTimer = new CountDownTimer(30000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.i(TAG, "onTick");
                    // The cast applies before the division. Example: 29500 ms becomes 29500 / 1000
                    // = 29 seconds shown.
                    dialogMessageView.setText(getString(R.string.dlg_msg_waiting_for_internet
                        , (int) millisUntilFinished / 1000));
                    if (!stopWaitingForInternet) {
                        ConnectivityManager connectivityManager
                            = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager != null) {
                            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                            boolean isConnectedOrConnecting = networkInfo != null && networkInfo.isConnectedOrConnecting();
                            // Both an active network and BaseActivity.isInternetConnected() must
                            // hold before waiting stops.
                            if (isConnectedOrConnecting && BaseActivity.isInternetConnected()) {
                                // The flag is set before dismissing and refreshing, so later ticks
                                // and onFinish do nothing more.
                                stopWaitingForInternet = true;
                                waitForInternetDialog.dismiss();
                                refreshLocationGroupList();
                            }
                        }
                    }
                }

                @Override
                public void onFinish() {
                    Log.i(TAG, "onFinish");
                    // If no connection was found, the refresh still runs at the end. Its error
                    // listener then tells the user the request failed.
                    if (!stopWaitingForInternet) {
                        stopWaitingForInternet = true;
                        waitForInternetDialog.dismiss();
                        // Runs location group list refresh even though there is no internet connectivity;
                        // its error listener informs the user about the failed request
                        refreshLocationGroupList();
                    }
                }
            };
            Button cancel = view.findViewById(R.id.btn_cancel);
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(R.string.btn_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel stops the timer and closes the dialog without any refresh. The flag
                    // stays false, but the cancelled timer fires no more callbacks.
                    waitForInternetTimer.cancel();
                    waitForInternetDialog.dismiss();
                }
            });
            // The field is assigned before the timer starts, because the tick, finish and cancel
            // callbacks all dismiss it through the field.
            waitForInternetDialog = builder.create();
            waitForInternetDialog.show();
            waitForInternetTimer.start();
        }
    }

}
