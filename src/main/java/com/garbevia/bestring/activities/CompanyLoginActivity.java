/*
 * Runs the company sign-in screen on a fresh install, or forwards at once to the user login or
 * location-group list when a company login is already stored in preferences. A login click
 * encrypts the typed credentials with Keyczar and sends them as headers through VolleyManager.
 * onResponse then stores the company and credentials and moves on, while onErrorResponse falls
 * back to the saved credentials when the server cannot be reached. Each onResume starts three
 * background services and registers three broadcast receivers, which onPause unregisters; those
 * receivers keep the batched-order badge, the Wi-Fi icon and the app-update menu item current. The
 * refresh menu action chains location-group, user, menu and location downloads, which share one
 * progress dialog.
 */
package com.garbevia.bestring.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.CompanyDao;
import com.garbevia.bestring.dialogs.BatchesInfoDialog;
import com.garbevia.bestring.dialogs.HeartbeatInfoDialog;
import com.garbevia.bestring.dialogs.UpdateRequiredDialog;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.models.Company;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.garbevia.bestring.services.HeartbeatService;
import com.garbevia.bestring.services.VoidedOrderUploadService;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.utils.SecurityUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.CompanyResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * Acts as its own TextWatcher for both input fields and as both the success and the error listener
 * of the company login request, so those callbacks all run on this instance and share its fields.
 */
public class CompanyLoginActivity extends AppCompatActivity implements TextWatcher,
        Response.Listener<CompanyResponse>, Response.ErrorListener {

    private static final String TAG = CompanyLoginActivity.class.getName();

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.username)
    TextView inputUsername;

    @BindView(R.id.password)
    TextView inputPassword;

    @BindView(R.id.btn_login)
    Button btnLogin;

    @BindView(R.id.text_app_version)
    TextView appVersion;

    /**
     * Set to true once the wait-for-internet dialog has resolved, so that later timer ticks and
     * onFinish do nothing; nothing shown here resets it for the life of this instance.
     */
    private boolean stopWaitingForInternet;

    /**
     * The dialog shown while waiting for a network on first start; the timer callbacks and the
     * cancel button all dismiss it through this field.
     */
    private AlertDialog waitForInternetDialog;

    /**
     * Kept only so onDestroy can cancel the countdown started from the dialog's show listener.
     */
    private CountDownTimer waitForInternetTimer;

    /**
     * Badge inside the batched-orders action view; it stays null until onCreateOptionsMenu runs,
     * so batchCountListener checks it before use.
     */
    private TextView batchedOrdersTextView;

    /**
     * Null until the menu is inflated; appUpdateListener writes its visibility only when it
     * exists.
     */
    private MenuItem appUpdateMenuItem;

    private MenuItem wifiMenuItem;

    /**
     * A single progress dialog reused by the login request and by each step of the refresh
     * download chain; whichever branch ends a flow must dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Filled by onLoginClick and read later by onResponse, which saves this encrypted form rather
     * than the typed name.
     */
    private String encryptedUsername;

    private String encryptedPassword;

    /**
     * True only when storage permission was already held in onCreate; onResume then runs the app
     * status check itself. When permission is requested instead, onRequestPermissionsResult runs
     * that check.
     */
    private boolean checkAPKUpdate;

    /**
     * Static, so it outlives this instance: it is cleared when onCreate redirects or once onResume
     * has started the update check, and onBackPressed sets it again so that the next launch
     * repeats the start-up work.
     */
    public static boolean appStarting = true;

    /**
     * Finishes early in three cases: a duplicate launch, a stored company login, or normal setup
     * of the login form. Storage permission is requested here, before any update check can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        // A launcher or USB-attach intent that lands on a task already holding other activities
        // finishes this copy, so the running task comes forward instead of a second start screen
        // stacking on top.
        if (!isTaskRoot()) {
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action != null && action.equals(Intent.ACTION_MAIN)) {
                Log.d(TAG, "Main Activity is not the root.  Finishing Main" +
                        " Activity instead of launching.");
                finish();
                return;
            }
            else if (action != null && action.equals(UsbManager
                    .ACTION_USB_DEVICE_ATTACHED)) {
                Log.d(TAG, "Main Activity is not the root.  Finishing Main" +
                        " Activity instead of launching.");
                finish();
                return;
            }
        }

        // Get information about the company and the current user
        SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                MODE_PRIVATE);

        boolean isLoggedIn = sharedPref.getBoolean("com.garbevia.bestring.pref.LOGGED_IN", false);

        // A stored company login skips this form entirely; the stored location-group flag then
        // chooses between the user login and the location-group list, and both targets clear the
        // existing task.
        if (isLoggedIn) {
            boolean locationChosen = sharedPref.getBoolean("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN", false);

            if (locationChosen) {
                appStarting = false;
                Intent launch = new Intent(this, UserLoginActivity.class);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launch.putExtra("com.garbevia.bestring.extra.APP_STARTING", true);
                startActivity(launch);
                finish();
            } else {
                appStarting = false;
                Intent launch = new Intent(this, LocationGroupListActivity.class);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launch.putExtra("com.garbevia.bestring.extra.APP_STARTING", true);
                // Only the location-group list route asks for a refresh, since no location group
                // has been chosen yet.
                launch.putExtra("com.garbevia.bestring.extra.RUN_REFRESH", true);
                startActivity(launch);
                finish();
            }

            // Returns before setContentView, so none of the bound views or the toolbar exist on
            // the redirect paths.
            return;
        }

        setContentView(R.layout.activity_company_login);

        Window window = this.getWindow();
        // Full screen with the screen kept on while this form is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binds views using Butterknife
        ButterKnife.bind(this);
        // The version label joins the app name and a fixed version string with a single space.
        appVersion.setText(String.format("%s %s", getString(R.string.app_name), "5.10.7"));
        // Both fields share one watcher, so afterTextChanged re-checks both whenever either one
        // changes.
        inputUsername.addTextChangedListener(this);
        inputPassword.addTextChangedListener(this);

        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayUseLogoEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setTitle(R.string.title_company_login);
            supportActionBar.setLogo(R.mipmap.ic_launcher);
        }

        // On API 23 and above, a missing WRITE_EXTERNAL_STORAGE grant triggers a request for read
        // and write storage with request code 1. The result arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        else {
            checkAPKUpdate = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These receivers are registered in every onResume and removed in onPause, so the badge
        // and update item only react while the screen is in the foreground.
        registerReceiver(batchCountListener, new IntentFilter("com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED"));
        registerReceiver(appUpdateListener, new IntentFilter("com.garbevia.bestring.broadcast.APP_VERSION_CODE_RECEIVED"));

        // Starts the batched order upload service
        Intent service = new Intent(this, BatchedOrderUploadService.class);
        // Each resume calls startService again for all three services, which also reaches a
        // service that is already running.
        startService(service);

        // Starts the voided order upload service
        service = new Intent(this, VoidedOrderUploadService.class);
        startService(service);

        // Starts the heartbeat service
        service = new Intent(this, HeartbeatService.class);
        startService(service);

        // Connectivity changes and heartbeat broadcasts both go to wiFiStatusReceiver, which
        // redraws the Wi-Fi icon.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
        registerReceiver(wiFiStatusReceiver, filter);

        // Has no effect on the first resume, because the menu item does not exist yet;
        // onCreateOptionsMenu calls it again once the menu is built.
        updateWifiIcon();

        // Any active network that is connected or connecting counts here, not only Wi-Fi.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiConnected = false;
        if (connManager != null) {
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null && info.isConnectedOrConnecting()) {
                wifiConnected = true;
            }
        }

        // The start-up work runs only while appStarting is true: the device list refresh every
        // time, and the update check only when checkAPKUpdate was set in onCreate.
        if (appStarting) {
            // Refreshes the devices known to FCSDeviceManager
            FCSDeviceManager.refresh(false);

            if (checkAPKUpdate) {
                // Cleared before the check so that a later resume does not start a second status
                // check or wait dialog.
                appStarting = false;

                if (wifiConnected) {
                    DownloadUtils.checkAppStatus(this);
                }
                else {
                    // With no network, a non-cancelable dialog counts down for up to 30 seconds.
                    // It waits for a connection before running the app status check.
                    View messageView = LinearLayout.inflate(this, R.layout.alert_dialog, null);
                    final TextView messageText = messageView.findViewById(R.id.message);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);

                    builder.setCancelable(false);
                    builder.setView(messageView);

                    // Counts down 30000 ms in 1000 ms ticks. At 29000 ms left the message shows 29
                    // seconds, and each tick also polls for a network.
                    final CountDownTimer timer = new CountDownTimer(30000, 1000) {
                        @Override
                        public void onTick(long timeLeft) {
                            Log.i(TAG, "onTick");
                            messageText.setText(getString(R.string.dlg_msg_waiting_for_internet,
                                    (int) timeLeft / 1000));
                            // Only polls until the wait has been resolved, because ticks can still
                            // arrive after the dialog has been dismissed by success.
                            if (!stopWaitingForInternet) {
                                ConnectivityManager connManager = (ConnectivityManager) getSystemService
                                        (Context.CONNECTIVITY_SERVICE);

                                if (connManager != null) {
                                    NetworkInfo info = connManager.getActiveNetworkInfo();

                                    boolean networkUp = false;
                                    if (info != null && info.isConnectedOrConnecting()) {
                                        networkUp = true;
                                    }

                                    // A connected network alone is not enough;
                                    // BaseActivity.isInternetConnected must also report true
                                    // before the status check runs early.
                                    if (networkUp && BaseActivity.isInternetConnected()) {
                                        stopWaitingForInternet = true;
                                        waitForInternetDialog.dismiss();
                                        DownloadUtils.checkAppStatus(CompanyLoginActivity.this);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                            Log.i(TAG, "onFinish");
                            // Once the full 30 seconds pass, the status check runs anyway, whether
                            // or not a connection came up.
                            if (!stopWaitingForInternet) {
                                stopWaitingForInternet = true;
                                waitForInternetDialog.dismiss();
                                DownloadUtils.checkAppStatus(CompanyLoginActivity.this);
                            }
                        }
                    };

                    // Stored so onDestroy can cancel the countdown.
                    waitForInternetTimer = timer;

                    Button cancelButton = messageView.findViewById(R.id.btn_cancel);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(R.string.btn_cancel);
                    // Cancel stops the countdown and closes the dialog without running any status
                    // check, and it leaves stopWaitingForInternet unchanged.
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            timer.cancel();
                            waitForInternetDialog.dismiss();
                        }
                    });

                    waitForInternetDialog = builder.create();
                    // The countdown starts only once the dialog is on screen, so the first tick's
                    // message always has a visible dialog to update.
                    waitForInternetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            timer.start();
                        }
                    });
                    waitForInternetDialog.show();
                }
            }
        }
    }

    /**
     * Unregisters exactly the three receivers registered in onResume; the two methods must stay
     * paired, or the receivers would leak or unregistering would throw.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(batchCountListener);
        unregisterReceiver(appUpdateListener);
        unregisterReceiver(wiFiStatusReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The wait for the internet ends with the screen, so no tick or finish runs on it later.
        if (waitForInternetTimer != null) {
            waitForInternetTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Setting appStarting again means the next visit to this screen repeats the device refresh and
     * the update check.
     */
    @Override
    public void onBackPressed() {
        appStarting = true;
        super.onBackPressed();
    }

    /**
     * Builds the three dynamic items: the batched-orders badge, the Wi-Fi icon, and the update
     * action. Each one starts from stored or queried state, and the receivers keep it current
     * after that.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_bar_company_login, menu);

        appUpdateMenuItem = menu.findItem(R.id.action_update_app);

        MenuItem item = menu.findItem(R.id.action_batched_orders);

        View actionView = item.getActionView();

        batchedOrdersTextView = actionView.findViewById(R.id.batched_orders_count);

        // The first badge value comes straight from the database; later values arrive through
        // batchCountListener.
        long batchedOrdersCount = new BatchedOrderDao(this).getBatchedOrdersCount();

        // A count of zero hides the badge with INVISIBLE, so it keeps its space in the action
        // view.
        if (batchedOrdersCount == 0) {
            batchedOrdersTextView.setVisibility(View.INVISIBLE);
        }
        else {
            batchedOrdersTextView.setText(String.valueOf(batchedOrdersCount));
            batchedOrdersTextView.setVisibility(View.VISIBLE);
        }

        // The action view takes the click itself, so a tap opens BatchesInfoDialog instead of
        // going through onOptionsItemSelected.
        actionView.setOnClickListener(view ->
                BatchesInfoDialog.newInstance().show(getFragmentManager(),
                        "BatchesInfoDialog"));

        wifiMenuItem = menu.findItem(R.id.action_wifi);

        updateWifiIcon();

        SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PERMANENT_PREFERENCE_FILE_KEY",
                MODE_PRIVATE);

        // Reads the version code that appUpdateListener saved in the permanent preference file, so
        // the item's state holds across launches. It defaults to 0, which hides the item.
        int versionCodeAvailable = sharedPref.getInt("com.garbevia.bestring.pref.VERSION_CODE_AVAILABLE", 0);

        // A stored value of 92 shows the update action, and 91 or 0 hides it; appUpdateListener
        // uses the same threshold.
        if (versionCodeAvailable > 91) {
            appUpdateMenuItem.setVisible(true);
        }
        else {
            appUpdateMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_update_app) {
            // Before the update check, storage permission is requested again if it is missing. The
            // check then runs from onRequestPermissionsResult instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            else {
                DownloadUtils.checkAppStatus(this);
            }
            // Only the update item is consumed here; the Wi-Fi and refresh items also fall through
            // to super after their handling.
            return true;
        }
        else if (item.getItemId() == R.id.action_wifi) {
            // The Wi-Fi item opens HeartbeatInfoDialog rather than changing any connection.
            HeartbeatInfoDialog.newInstance().show(getFragmentManager(), "HeartbeatInfoDialog");
        }
        else if (item.getItemId() == R.id.action_refresh) {
            SharedPreferences preferences = getSharedPreferences(
                    "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            // A stored company id above 0 runs the full refresh chain. Without one (the default
            // 0), only the app status check runs.
            long companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
            if (companyId > 0) {
                refreshLocationGroupList(companyId);
            }
            else {
                DownloadUtils.checkAppStatus(this);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles every request code the same way, and it looks only at the first permission and its
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When the system says a rationale should be shown, the user sees an explanation whose
        // button requests both storage permissions again.
        if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            DialogHelper.showAlertDialog(this, getString(R.string.dlg_msg_storage_permission_needed),
                    R.string.dlg_title_storage_permission_needed, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(CompanyLoginActivity.this, new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    }, R.string.btn_update_permissions, null, 0);
        }
        else if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // A denial without a rationale sends the user to this app's system settings page,
            // where the permission can be granted by hand.
            DialogHelper.showAlertDialog(this, getString(R.string.dlg_msg_storage_permission_denied),
                    R.string.dlg_title_storage_permission_denied, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }, R.string.btn_open_settings, null, 0);
        }
        else {
            // Reached when the permission was granted, or when the result arrays are empty. Either
            // way the app status check runs.
            DownloadUtils.checkAppStatus(this);
        }
    }

    /**
     * The username, password and device MAC address are each encrypted with the Keyczar keys read
     * from the "keys" resource, then sent as X-Auth-* headers. The encrypted username stays in a
     * field until onResponse stores it. If there is no MAC address, no request is sent. Every
     * branch must dismiss the progress dialog opened here.
     */
    @OnClick(R.id.btn_login)
    protected void onLoginClick() {
        // Opened before any work so that each branch below can dismiss it.
        progressDialog = DialogHelper.showProgressDialog(CompanyLoginActivity.this,
                getString(R.string.dlg_progress_login));

        try {
            // The key set is read from the "keys" resource on every click, and it is read again
            // for offline login in onErrorResponse.
            Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));
            // Encrypt username and password for the login request
            encryptedUsername = crypter.encrypt(inputUsername.getText().toString());
            encryptedPassword = crypter.encrypt(inputPassword.getText().toString());

            String encryptedTablet;

            // A null address stops the login before any request is sent and shows a no-Wi-Fi error
            // instead.
            String macAddress = NetworkUtils.getMacAddress(this);
            if (macAddress != null) {
                encryptedTablet = crypter.encrypt(macAddress);

                Map<String, String> credentialsMap = new HashMap<>();
                credentialsMap.put("X-Auth-Username", encryptedUsername);
                credentialsMap.put("X-Auth-Password", encryptedPassword);
                credentialsMap.put("X-Auth-Tablet", encryptedTablet);

                // A GET with all three encrypted values as headers. This activity receives the
                // result in onResponse or onErrorResponse.
                VolleyManager.executeCompanyLoginRequest(Request.Method.GET,
                        "/api/v2/companies", CompanyResponse.class, credentialsMap,
                        CompanyLoginActivity.this, CompanyLoginActivity.this);
            }
            else {
                progressDialog.dismiss();
                DialogHelper.showOKAlert(CompanyLoginActivity.this, R.string
                                .dialog_message_login_error_no_wifi,
                        R.string.dialog_title_login_error);
            }
        }
        catch (KeyczarException e) {
            // A key loading failure only logs and closes the progress dialog, so no message
            // reaches the user.
            Log.wtf(TAG, "Couldn't load Keyczar keys", e);
            progressDialog.dismiss();
        }
    }

    /**
     * The login button is enabled only while both fields contain at least one character; empty
     * input on either side disables it again.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (inputPassword.getText().length() > 0 && inputUsername.getText().length() > 0) {
            btnLogin.setEnabled(true);
        }
        else {
            btnLogin.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Branches run in order. A minimum version above 91 blocks login with UpdateRequiredDialog,
     * even when the code is OK. An OK code saves the company and moves on, and any other code
     * shows a login error. The company is cleared and settings reset only when a different company
     * signs in.
     */
    @Override
    public void onResponse(CompanyResponse response) {
        // Handle compulsory upgrade here

        if (response.minApkVersion > 91) {
            progressDialog.dismiss();
            UpdateRequiredDialog.newInstance().show(getFragmentManager(), "UpdateRequiredDialog");
        }
        else if (response.code == FCSResponse.Code.OK) {
            try {
                progressDialog.setMessage(DialogHelper.getSpannableForDialog(
                        CompanyLoginActivity.this, R.string.dlg_progress_saving_info));

                CompanyDao companyDao = new CompanyDao(CompanyLoginActivity.this);

                // Only the first stored company is compared with the response. A different id
                // clears the company table and removes the printer, payment, order-sending and
                // previous-location-group settings, so that no setup from the old company remains.
                List<Company> companies = companyDao.findAll();

                SharedPreferences.Editor editor = getSharedPreferences(
                        "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();

                if (companies != null && !companies.isEmpty()) {
                    if (companies.get(0).getId() != response.content.getId()) {
                        companyDao.clearTable();
                        editor.remove("com.garbevia.bestring.pref.BAR_PRINTER_MODEL")
                                .remove("com.garbevia.bestring.pref.BAR_PRINTER_IP_ADDRESS")
                                .remove("com.garbevia.bestring.pref.BAR_PRINTER_NAME")
                                .remove("com.garbevia.bestring.pref.KITCHEN_PRINTER_IP_ADDRESS")
                                .remove("com.garbevia.bestring.pref.KITCHEN_PRINTER_MODEL")
                                .remove("com.garbevia.bestring.pref.KITCHEN_PRINTER_NAME")
                                .remove("com.garbevia.bestring.pref.PRINTER_IP_ADDRESS")
                                .remove("com.garbevia.bestring.pref.PRINTER_MAC_ADDRESS")
                                .remove("com.garbevia.bestring.pref.PRINTER_MODEL")
                                .remove("com.garbevia.bestring.pref.PRINTER_MODEL_NAME")
                                .remove("com.garbevia.bestring.pref.PRINTER_PORT_MODEL")
                                .remove("com.garbevia.bestring.pref.EMV_SETUP")
                                .remove("com.garbevia.bestring.pref.ORDER_SENDING_SETUP")
                                .remove("com.garbevia.bestring.pref.PREVIOUS_LOCATION_GROUP_ID")
                                .apply();
                    }
                }
                // The response company is saved in every OK case, whether or not the table was
                // just cleared.
                companyDao.save(response.content);

                // Saves the company information in SharedPreferences
                editor.putLong("com.garbevia.bestring.pref.COMPANY_ID", response.content.getId());
                editor.putString("com.garbevia.bestring.pref.COMPANY_NAME", response.content.getName());
                editor.putLong("com.garbevia.bestring.pref.TABLET_ID", response.content.getTabletId());
                editor.putLong("com.garbevia.bestring.pref.TIMESTAMP", response.timestamp);
                // Each successful online login resets the order counter to 1 and stores the server
                // timestamp.
                editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1);
                // Save login credentials: the password only as a salted hash, enough to check an
                // offline login
                editor.putString("com.garbevia.bestring.pref.COMPANY_USERNAME", encryptedUsername);
                // The stored encrypted username and password hash are what onErrorResponse later
                // checks during an offline login.
                editor.putString("com.garbevia.bestring.pref.COMPANY_PASSWORD",
                        SecurityUtils.hashPassword(inputPassword.getText().toString()));
                // With this flag set, the next onCreate redirects straight past this screen.
                editor.putBoolean("com.garbevia.bestring.pref.LOGGED_IN", true);
                editor.apply();

                progressDialog.dismiss();
                startActivity(new Intent(CompanyLoginActivity.this, LocationGroupListActivity.class));
                finish();
            }
            catch (SQLiteException e) {
                // A database failure leaves LOGGED_IN unset, so the next launch shows this form
                // again.
                Log.wtf(TAG, "Unable to save company info in the database", e);
                progressDialog.dismiss();
                DialogHelper.showOKAlert(CompanyLoginActivity.this, R.string
                        .dialog_message_login_error, R.string.dialog_error_title);
            }
        }
        else {
            Log.e(TAG, "Server message: " + response.message);
            progressDialog.dismiss();
            DialogHelper.showOKAlert(CompanyLoginActivity.this, R.string.dialog_message_login_error,
                    R.string.dialog_title_login_error);
        }
    }

    /**
     * Only NoConnectionError and TimeoutError try an offline login; every other Volley error shows
     * the error dialog at once.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, error.toString());

        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            // Fall back to the saved credentials
            // to allow login when there's no connection to the server
            SharedPreferences sharedPref = getSharedPreferences(
                    "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);

            // Both values default to null, so a device that never completed an online login cannot
            // use offline login.
            String savedUsername = sharedPref.getString("com.garbevia.bestring.pref.COMPANY_USERNAME", null);
            String savedPassword = sharedPref.getString("com.garbevia.bestring.pref.COMPANY_PASSWORD", null);

            // Offline login needs both values saved by an earlier successful online login. The
            // saved username is decrypted and compared as plain text against what was typed, and
            // the typed password is checked against the saved hash.
            if (savedUsername != null && savedPassword != null) {
                try {
                    Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));
                    // The stored username is the Keyczar ciphertext saved by onResponse; it is
                    // decrypted with the same "keys" resource.
                    String decryptedUsername = crypter.decrypt(savedUsername);

                    // Dismissed before the comparison, because both the success branch and the
                    // failure branch leave this flow.
                    progressDialog.dismiss();

                    // Both checks must match. On success only LOGGED_IN is set; the company,
                    // timestamp and order counter saved online stay as they were.
                    if (decryptedUsername.equals(inputUsername.getText().toString()) &&
                            SecurityUtils.isPassword(inputPassword.getText().toString(), savedPassword)) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("com.garbevia.bestring.pref.LOGGED_IN", true);
                        editor.apply();

                        startActivity(new Intent(this, LocationGroupListActivity.class));
                        finish();
                    }
                    else {
                        // A failed offline match shows the original connection error instead of a
                        // credentials message.
                        DialogHelper.showVolleyError(CompanyLoginActivity.this,
                                R.string.dialog_title_login_error, error);
                    }
                }
                catch(KeyczarException e) {
                    Log.wtf(TAG, "Couldn't load Keyczar keys", e);
                    progressDialog.dismiss();
                    DialogHelper.showVolleyError(CompanyLoginActivity.this,
                            R.string.dialog_title_login_error, error);
                }
            }
            else {
                progressDialog.dismiss();
                DialogHelper.showVolleyError(CompanyLoginActivity.this,
                        R.string.dialog_title_login_error, error);
            }
        }
        else {
            progressDialog.dismiss();
            DialogHelper.showVolleyError(CompanyLoginActivity.this,
                    R.string.dialog_title_login_error, error);
        }
    }

    /**
     * Updates the badge from the count carried in the broadcast. A missing extra reads as 0 and
     * hides the badge, and the broadcast is ignored until the menu exists.
     */
    private BroadcastReceiver batchCountListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (batchedOrdersTextView != null) {
                long count = intent.getLongExtra(
                        "com.garbevia.bestring.extra.BATCHED_ORDERS_COUNT", 0);

                if (count == 0) {
                    batchedOrdersTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    batchedOrdersTextView.setText(String.valueOf(count));
                    batchedOrdersTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Saves the announced version and minimum version in the permanent preference file, where
     * onCreateOptionsMenu reads them, then toggles the update action if the menu already exists.
     */
    private BroadcastReceiver appUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0, which is stored as is and hides the update action.
            int versionCode = intent.getIntExtra("com.garbevia.bestring.extra.APP_VERSION_CODE", 0);
            int minAppVersion = intent.getIntExtra("com.garbevia.bestring.extra.MIN_APP_VERSION", 0);

            SharedPreferences sharedPref =
                    getSharedPreferences("com.garbevia.bestring.pref.PERMANENT_PREFERENCE_FILE_KEY",
                            MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("com.garbevia.bestring.pref.VERSION_CODE_AVAILABLE", versionCode);
            editor.putInt("com.garbevia.bestring.pref.MIN_APK_VERSION", minAppVersion);
            editor.apply();

            // Show the update action only when a newer version is available
            if (appUpdateMenuItem != null) {
                // Uses the same threshold as onCreateOptionsMenu: 92 or more shows the action.
                if (versionCode > 91) {
                    appUpdateMenuItem.setVisible(true);
                }
                else {
                    appUpdateMenuItem.setVisible(false);
                }
            }
        }
    };

    /**
     * A broadcast receiver that updates the WiFi icon on connectivity
     * changes and heartbeat broadcasts.
     */
    private BroadcastReceiver wiFiStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("WiFiBroadcast", "ACTION: " + intent.getAction());
            updateWifiIcon();
            String action = intent.getAction();
            // Heartbeat broadcasts only redraw the icon. Any other action, here a connectivity
            // change, also starts HeartbeatService again so that a new heartbeat follows.
            if (action != null && !action.equals("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT")) {
                Intent service = new Intent(context, HeartbeatService.class);
                context.startService(service);
            }
        }
    };

    /**
     * Picks one of three icons: off when no network is connected or connecting, on when both
     * server statuses in BaseActivity are UP, and on-without-internet otherwise. It does nothing
     * until the menu item exists.
     */
    private void updateWifiIcon() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (wifiMenuItem != null) {
            boolean wifiConnected = false;
            if (connManager != null) {
                NetworkInfo info = connManager.getActiveNetworkInfo();
                if (info != null && info.isConnectedOrConnecting()) {
                    wifiConnected = true;
                }
            }

            if (wifiConnected) {
                // Both the order handler and the POS services status must be UP; one of them being
                // down is enough to show the no-internet icon.
                if (BaseActivity.getOrderHandlerStatus() == ServerStatus.UP &&
                        BaseActivity.getPosServicesStatus() == ServerStatus.UP) {
                    wifiMenuItem.setIcon(R.drawable.ic_action_wifi_on);
                }
                else {
                    wifiMenuItem.setIcon(R.drawable.ic_action_wifi_on_no_internet);
                }
            } else {
                wifiMenuItem.setIcon(R.drawable.ic_action_wifi_off);
            }
        }
    }

    /**
     * First step of the refresh chain, which runs location groups, then users, then menus, then
     * locations. Each step starts the next from its success callback and updates the shared
     * progress dialog's message, and any error dismisses the dialog and ends the chain.
     */
    private void refreshLocationGroupList(final long companyId) {
        progressDialog = DialogHelper.showProgressDialog(CompanyLoginActivity.this,
                getString(R.string.dlg_progress_downloading_location_groups));

        final SharedPreferences sharedPref = getSharedPreferences(
                "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        DownloadUtils.syncLocationGroups(this, companyId,
                new DownloadUtils.DownloadListener() {
                    @Override
                    public void onDownloadSuccessful(FCSResponse response) {
                        // The chain goes past location groups only when a previous location group
                        // id above 0 is stored. Otherwise it ends here with the app status check.
                        long locationGroupId = sharedPref.getLong(
                                "com.garbevia.bestring.pref.PREVIOUS_LOCATION_GROUP_ID", 0);

                        if (locationGroupId > 0) {
                            downloadUsers(companyId, locationGroupId);
                        } else {
                            progressDialog.dismiss();
                            DownloadUtils.checkAppStatus(CompanyLoginActivity.this);
                        }
                    }

                    @Override
                    public void onDownloadError(FCSResponse response) {
                        // Server-side error codes show a fixed message, while transport errors
                        // show the Volley error details.
                        progressDialog.dismiss();
                        DialogHelper.showOKAlert(CompanyLoginActivity.this, R.string
                                . dialog_msg_fetch_location_groups_error, R.string
                                .dialog_title_fetch_location_groups_error);
                    }

                    @Override
                    public void onDownloadError(VolleyError error) {
                        progressDialog.dismiss();
                        DialogHelper.showVolleyError(CompanyLoginActivity.this, error);
                    }
                });
    }

    /**
     * Second step: after users sync for the given location group, menus are downloaded. The last
     * argument passed to syncUsers is always false here.
     */
    private void downloadUsers(final long companyId, final long locationGroupId) {
        progressDialog.setMessage(DialogHelper.getSpannableForDialog(this,
                R.string.dlg_progress_downloading_users));

        DownloadUtils.syncUsers(this, companyId, locationGroupId, false,
                new DownloadUtils.DownloadListener() {
                    @Override
                    public void onDownloadSuccessful(FCSResponse response) {
                        downloadMenus(companyId, locationGroupId);
                    }

                    @Override
                    public void onDownloadError(FCSResponse response) {
                        Log.e(TAG, "Server message: " + response.message);
                        progressDialog.dismiss();
                        DialogHelper.showOKAlert(CompanyLoginActivity.this, R
                                .string.dialog_msg_users_fetch_error, R.string
                                .dialog_title_fetch_location_groups_error);
                    }

                    @Override
                    public void onDownloadError(VolleyError error) {
                        Log.e(TAG, error.toString());
                        progressDialog.dismiss();
                        DialogHelper.showVolleyError(CompanyLoginActivity.this, error);
                    }
                });
    }

    /**
     * Third step: after menus sync, locations are downloaded next with the same company and
     * location group ids.
     */
    private void downloadMenus(final long companyId, final long locationGroupId) {
        progressDialog.setMessage(DialogHelper.getSpannableForDialog(CompanyLoginActivity.this,
                R.string.dlg_progress_downloading_menus));

        DownloadUtils.syncMenus(this, companyId, locationGroupId,
                new DownloadUtils.DownloadListener() {
                    @Override
                    public void onDownloadSuccessful(FCSResponse response) {
                        downloadLocations(companyId, locationGroupId);
                    }

                    @Override
                    public void onDownloadError(FCSResponse response) {
                        Log.e(TAG, "Server message: " + response.message);
                        progressDialog.dismiss();
                        DialogHelper.showOKAlert(CompanyLoginActivity.this, R
                                .string.dialog_msg_menus_fetch_error, R.string
                                .dialog_title_fetch_location_groups_error);
                    }

                    @Override
                    public void onDownloadError(VolleyError error) {
                        Log.e(TAG, error.toString());
                        progressDialog.dismiss();
                        DialogHelper.showVolleyError(CompanyLoginActivity.this, error);
                    }
                });
    }

    /**
     * Final step. Its success saves the new timestamp, resets the order counter, closes the
     * progress dialog and then checks the versions in the response.
     */
    private void downloadLocations(final long companyId, final long locationGroupId) {
        progressDialog.setMessage(DialogHelper.getSpannableForDialog(CompanyLoginActivity.this,
                R.string.dlg_progress_downloading_locations));

        DownloadUtils.syncLocations(this, companyId, locationGroupId,
                new DownloadUtils.DownloadListener() {
                    @Override
                    public void onDownloadSuccessful(FCSResponse response) {
                        SharedPreferences.Editor editor = CompanyLoginActivity.this
                                .getSharedPreferences(
                                        "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
                        editor.putLong("com.garbevia.bestring.pref.TIMESTAMP", response.timestamp);
                        // The order counter goes back to 1 after a refresh, just as it does after
                        // an online login.
                        editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1);
                        editor.apply();
                        progressDialog.dismiss();

                        // A minimum version above 91 forces the update dialog. Otherwise an
                        // available version above 91 runs the app status check, and when neither
                        // number is above 91 nothing further happens.
                        if (response.minApkVersion > 91) {
                            UpdateRequiredDialog.newInstance().show(getFragmentManager(),
                                    "UpdateRequiredDialog");
                        }
                        else if (response.apkVersion > 91) {
                            DownloadUtils.checkAppStatus(CompanyLoginActivity.this);
                        }
                    }

                    @Override
                    public void onDownloadError(FCSResponse response) {
                        Log.e(TAG, "Server message: " + response.message);
                        progressDialog.dismiss();
                        DialogHelper.showOKAlert(CompanyLoginActivity.this, R
                                .string.dialog_msg_locations_fetch_error, R.string
                                .dialog_title_fetch_location_groups_error);
                    }

                    @Override
                    public void onDownloadError(VolleyError error) {
                        Log.e(TAG, error.toString());
                        progressDialog.dismiss();
                        DialogHelper.showVolleyError(CompanyLoginActivity.this, error);
                    }
                });
    }
}
