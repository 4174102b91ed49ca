/*
 * Shared base for the app's screens. onCreate inflates the subclass layout, makes the window full
 * screen and keeps it on, sets up the toolbar, and then calls buildScreen. onResume starts the
 * upload and heartbeat services and registers three receivers, and onPause removes them again. The
 * action bar menu carries a batched-order count badge, an app-update item and a network status
 * icon, which are refreshed when the menu is built and again when broadcasts arrive. Network and
 * server status are held in static fields, so every screen sees the same values, and
 * updateWifiIcon reads them to pick the icon.
 */
package com.garbevia.bestring.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.dialogs.BatchesInfoDialog;
import com.garbevia.bestring.dialogs.HeartbeatInfoDialog;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.garbevia.bestring.services.HeartbeatService;
import com.garbevia.bestring.services.VoidedOrderUploadService;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;

/**
 * Base activity class that all other activities should inherit from.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * These menu references stay null until onCreateOptionsMenu runs, which can happen after
     * onResume, so every use of them outside that method checks for null first.
     */
    private MenuItem wifiMenuItem;
    private MenuItem appUpdateMenuItem;
    private TextView batchedOrdersTextView;

    /**
     * Static, so every activity that derives from this class shares these values and they outlive
     * any single screen. The two status fields are null until something sets them, and the boolean
     * starts false.
     */
    private static boolean internetConnected;
    private static ServerStatus orderHandlerStatus;
    private static ServerStatus posServicesStatus;

    /**
     * Updates the badge from the count carried in the broadcast. A missing extra reads as 0, which
     * hides the badge.
     */
    private BroadcastReceiver batchCountListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (batchedOrdersTextView != null) {
                long batchCount = intent.getLongExtra("com.garbevia.bestring.extra.BATCHED_ORDERS_COUNT", 0);
                if (batchCount == 0) {
                    // INVISIBLE rather than GONE keeps the badge's space inside the action view.
                    batchedOrdersTextView.setVisibility(View.INVISIBLE);
                } else {
                    batchedOrdersTextView.setText(String.valueOf(batchCount));
                    batchedOrdersTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private BroadcastReceiver appUpdateListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0, and those zeros are still written to preferences below,
            // replacing any earlier values.
            int newAppVersion = intent.getIntExtra("com.garbevia.bestring.extra.APP_VERSION_CODE", 0);
            int minAppVersion = intent.getIntExtra("com.garbevia.bestring.extra.MIN_APP_VERSION", 0);

            // Always save the new app version to preferences
            SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PERMANENT_PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("com.garbevia.bestring.pref.VERSION_CODE_AVAILABLE", newAppVersion);
            editor.putInt("com.garbevia.bestring.pref.MIN_APK_VERSION", minAppVersion);
            editor.apply();

            if (appUpdateMenuItem != null) {
                // For example, 92 shows the update item, while 91 or a missing extra (0) hides it.
                // onCreateOptionsMenu uses the same threshold, so both paths agree.
                if (newAppVersion > 91) {
                    appUpdateMenuItem.setVisible(true);
                } else {
                    appUpdateMenuItem.setVisible(false);
                }
            }
        }
    };

    /**
     * Both a connectivity change and the app's heartbeat broadcast refresh the icon. Only a
     * connectivity change starts HeartbeatService again, so the heartbeat broadcast never sets off
     * another heartbeat start.
     */
    private BroadcastReceiver wiFiStatusReceiver = new BroadcastReceiver () {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("WiFiBroadcast", "ACTION: " + intent.getAction());

            String action = intent.getAction();

            updateWifiIcon();

            if (action != null && !action.equals("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT")) {
                context.startService(new Intent(context, HeartbeatService.class));
            }
        }
    };

    /**
     * The static setters do not refresh the icon. A new status shows only on the next
     * updateWifiIcon call, such as the one made when the heartbeat broadcast arrives.
     */
    public static ServerStatus getOrderHandlerStatus() {
        return orderHandlerStatus;
    }

    public static void setOrderHandlerStatus(ServerStatus orderHandlerStatus) {
        BaseActivity.orderHandlerStatus = orderHandlerStatus;
    }

    public static ServerStatus getPosServicesStatus() {
        return posServicesStatus;
    }

    public static void setPosServicesStatus(ServerStatus posServicesStatus) {
        BaseActivity.posServicesStatus = posServicesStatus;
    }

    public static boolean isInternetConnected() {
        return internetConnected;
    }

    public static void setInternetConnected(boolean internetConnected) {
        BaseActivity.internetConnected = internetConnected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout
        setContentView(getLayoutId());

        // Run full screen and keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The toolbar is looked up in the layout inflated just above, so the layout from
        // getLayoutId has to contain R.id.toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.mipmap.ic_launcher);
        }

        buildScreen();
    }

    @Override
    protected void onResume() {
        // Runs on every resume. Starting a service that is already running sends it another start
        // request instead of creating a second instance.
        super.onResume();

        // Start the batched order upload, voided order upload and heartbeat services
        startService(new Intent(this, BatchedOrderUploadService.class));
        startService(new Intent(this, VoidedOrderUploadService.class));
        startService(new Intent(this, HeartbeatService.class));

        // Set the count of batched orders
        if (batchedOrdersTextView != null) {
            // This branch is skipped on the first resume because the badge does not exist yet. In
            // that case onCreateOptionsMenu sets the count itself.
            BatchedOrderDao batchedOrderDao = new BatchedOrderDao(this);
            long batchCount = batchedOrderDao.getBatchedOrdersCount();

            if (batchCount == 0) {
                batchedOrdersTextView.setVisibility(View.INVISIBLE);
            } else {
                batchedOrdersTextView.setText(String.valueOf(batchCount));
                batchedOrdersTextView.setVisibility(View.VISIBLE);
            }
        }

        // Listen for updated batched orders counts
        ContextCompat.registerReceiver(this, batchCountListener,
                new IntentFilter("com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Listen for app version updates
        ContextCompat.registerReceiver(this, appUpdateListener,
                new IntentFilter("com.garbevia.bestring.broadcast.APP_VERSION_CODE_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
        ContextCompat.registerReceiver(this, wiFiStatusReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Sets the icon right away instead of waiting for the next connectivity or heartbeat
        // broadcast.
        updateWifiIcon();
    }

    @Override
    protected void onPause() {
        // Each receiver registered in onResume is removed here, and the two must stay paired
        // because unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        unregisterReceiver(batchCountListener);
        unregisterReceiver(appUpdateListener);
        unregisterReceiver(wiFiStatusReceiver);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load the provided menu into the action bar
        getMenuInflater().inflate(getActionBarMenuId(), menu);

        // The menu from getActionBarMenuId must define action_update_app, action_wifi and
        // action_batched_orders, and the last needs an action view holding batched_orders_count.
        // The batch and update items are used below without null checks.
        appUpdateMenuItem = menu.findItem(R.id.action_update_app);
        wifiMenuItem = menu.findItem(R.id.action_wifi);

        // wifiMenuItem is now set, so this call changes the icon, whereas calls made before the
        // menu existed did nothing.
        updateWifiIcon();

        // Setup the batched orders menu item
        MenuItem batchMenuItem = menu.findItem(R.id.action_batched_orders);
        View actionView = batchMenuItem.getActionView();
        batchedOrdersTextView = actionView.findViewById(R.id.batched_orders_count);

        // Takes the starting count from the database. Later changes arrive through
        // batchCountListener.
        BatchedOrderDao batchedOrderDao = new BatchedOrderDao(this);
        long batchCount = batchedOrderDao.getBatchedOrdersCount();

        if (batchCount == 0) {
            batchedOrdersTextView.setVisibility(View.INVISIBLE);
        } else {
            batchedOrdersTextView.setText(String.valueOf(batchCount));
            batchedOrdersTextView.setVisibility(View.VISIBLE);
        }

        // Clicks on a custom action view go to the view, not to onOptionsItemSelected, so the
        // dialog is opened from a listener attached directly to it.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatchesInfoDialog dialog =  BatchesInfoDialog.newInstance();
                dialog.show(getFragmentManager(), "BatchesInfoDialog");
            }
        });

        // Reads the value that appUpdateListener stored, so the update item's visibility survives
        // when the menu is rebuilt. The value is 0 if no version was ever received.
        SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PERMANENT_PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        int newAppVersion = prefs.getInt("com.garbevia.bestring.pref.VERSION_CODE_AVAILABLE", 0);
        if (newAppVersion > 91) {
            appUpdateMenuItem.setVisible(true);
        } else {
            appUpdateMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_update_app) {
            // Check storage permission, then check the app status
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Both storage permissions are requested together with request code 1, and the
                // answer arrives in onRequestPermissionsResult. Before API 23, permissions are
                // granted at install time, so the check is skipped there.
                String[] runtimePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};

                ActivityCompat.requestPermissions(this, runtimePermissions, 1);
            } else {
                DownloadUtils.checkAppStatus(BaseActivity.this);
            }

            return true;
        }
        else if(item.getItemId() == R.id.action_wifi) {
            // Unlike the update branch, this one does not return true, so control carries on to
            // super.onOptionsItemSelected.
            HeartbeatInfoDialog dialog =  HeartbeatInfoDialog.newInstance();
            dialog.show(getFragmentManager(), "HeartbeatInfoDialog");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A rationale is shown when an earlier request was denied without "don't ask again", so
        // this dialog explains and then asks again. The check uses permissions[0], which in this
        // class's requests is READ_EXTERNAL_STORAGE.
        if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            DialogHelper.showAlertDialog(this, getString(R.string.dlg_msg_storage_permission_needed),
                    R.string.dlg_title_storage_permission_needed,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request the required permissions
                            String[] runtimePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

                            ActivityCompat.requestPermissions(BaseActivity.this, runtimePermissions, 1);
                        }
                    }, R.string.btn_update_permissions, null, 0);
        } else if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Denied with no rationale to show means the system will not prompt again, so the only
            // route left is this app's settings page.
            DialogHelper.showAlertDialog(this, getString(R.string.dlg_msg_storage_permission_denied),
                    R.string.dlg_title_storage_permission_denied,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Launch settings activity for this app
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package" scheme plus this package name points the settings
                            // intent at this app's own details screen.
                            Uri uri = Uri.fromParts("package", BaseActivity.this.getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }, R.string.btn_open_settings, null, 0);
        }

        // Check the app status if permission was granted
        else {
            // Reached when the first result is granted, and also when no results came back at all.
            DownloadUtils.checkAppStatus(BaseActivity.this);
        }
    }

    /**
     * Picks one of three icons. It shows wifi_off when there is no ConnectivityManager or no
     * connected or connecting network. It shows wifi_on when connected and both servers are UP,
     * and wifi_on_no_internet otherwise. For example, connected with orderHandlerStatus UP but
     * posServicesStatus still null gives the no-internet icon.
     */
    private void updateWifiIcon() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifiMenuItem != null) {
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean networkIsConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

                 if (networkIsConnected) {
                     if (orderHandlerStatus ==  ServerStatus.UP && posServicesStatus == ServerStatus.UP){
                         wifiMenuItem.setIcon(R.drawable.ic_action_wifi_on);
                     }
                     else {
                         wifiMenuItem.setIcon(R.drawable.ic_action_wifi_on_no_internet);
                     }
                }
                else  {
                     // No active network connection
                     wifiMenuItem.setIcon(R.drawable.ic_action_wifi_off);
                }
            } else {
                wifiMenuItem.setIcon(R.drawable.ic_action_wifi_off);
            }
        }
    }

    /**
     * Return the layout resource ID. This will be done before the action bar is built.
     *
     * @return the layout resource ID
     */
    protected abstract int getLayoutId();

    /**
     * Return the menu resource ID for the action bar menu.
     *
     * @return the menu resource ID
     */
    protected abstract int getActionBarMenuId();

    /**
     * This method should build and initialize the UI for this activity. It is called at the end of onCreate, after
     * the layout and action bar are set up.
     */
    protected abstract void buildScreen();
}
