/*
 * Drives the staff login screen: it offers usernames stored for the current company, checks a
 * typed password against that user's encrypted stored password, and opens the location list on
 * success. If the username is unknown, the company password can be used to create the user on the
 * server. On the first resume after startup, or when asked by an intent extra, it runs a chain of
 * downloads in a fixed order: location groups, then users, then menus, then locations. One shared
 * progress dialog follows that chain and changes its message at each step. When there is no
 * network at startup, it waits up to 30 seconds before refreshing.
 */
package com.garbevia.bestring.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.UserDao;
import com.garbevia.bestring.dialogs.UpdateRequiredDialog;
import com.garbevia.bestring.enums.LocationGroupType;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.User;
import com.garbevia.bestring.services.CreditCardInfoService;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.utils.SecurityUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.CreateUserResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * Login screen for staff users; it listens to both input fields itself so it can enable or disable
 * the login button.
 */
public class UserLoginActivity extends BaseActivity implements TextWatcher {

    private static final String TAG = UserLoginActivity.class.getName();

    /**
     * Request code for the location list started after a login; onActivityResult matches it to
     * refresh data when that screen returns RESULT_OK.
     */
    private static final int REQUEST_CODE_LOCATION_LIST_ACTIVITY = 33;

    @BindView(R.id.text_app_version)
    TextView appVersion;

    @BindView(R.id.username)
    AutoCompleteTextView inputUsername;

    @BindView(R.id.password)
    EditText inputPassword;

    @BindView(R.id.btn_login)
    Button btnLogin;

    /**
     * True only between buildScreen and the end of the first onResume, so the startup or forced
     * refresh runs once per instance and not on every resume.
     */
    private boolean onCreate;

    /**
     * Set once the wait-for-internet countdown has started a refresh, so onTick and onFinish never
     * both start one; nothing shown here clears it again.
     */
    private boolean stopWaitingForInternet;

    /**
     * Shared by the download chain: refreshLocationGroupList creates it, each later step changes
     * its message, and every end of the chain dismisses it and sets it to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Dialog shown during the offline countdown; the timer callbacks and the cancel button dismiss
     * it through this field.
     */
    private AlertDialog waitForInternetDialog;

    /**
     * Users of the current company as last read from the database; it is refilled on every resume
     * and after a user download.
     */
    private List<User> users;

    private ArrayAdapter<User> usernameAdapter;

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);

        this.users = new ArrayList<>();
        // Adapter for username suggestions. It keeps a list of its own, so clearing it does not
        // empty users before they are added to it.
        this.usernameAdapter = new ArrayAdapter<>(this, R.layout.item_username, new ArrayList<>());

        this.inputUsername.setAdapter(this.usernameAdapter);
        this.inputUsername.addTextChangedListener(this);
        this.inputPassword.addTextChangedListener(this);

        // Shows the app name followed by a fixed version string at the bottom of the screen.
        this.appVersion.setText(String.format("%s %s", getString(R.string.app_name), "5.10.7"));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Title comes from the company name saved in preferences and falls back to a built-in
            // default when none was saved.
            SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            String title = preferences.getString("com.garbevia.bestring.pref.COMPANY_NAME", "BestRing");
            actionBar.setTitle(title);
        }

        // The card info service is started every time this screen is built, before any login.
        Intent intent = new Intent(this, CreditCardInfoService.class);
        startService(intent);

        // Marks the first resume so onResume can run the startup work only once.
        this.onCreate = true;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_user_login;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_login;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both fields are cleared on every resume, so returning from the location list always asks
        // for credentials again.
        inputUsername.setText("");
        inputPassword.setText("");
        inputUsername.requestFocus();

        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // Company id defaults to 0 when none is saved, and the user lookup then filters on 0.
        long companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
        UserDao userDao = new UserDao(this);
        User usernameExample = new User();
        usernameExample.setCompanyId(companyId);
        List<User> usersInDb = userDao.findByExample(usernameExample);
        // Suggestions are rebuilt from scratch each time, so users removed from the database
        // disappear from the dropdown.
        this.users.clear();
        this.users.addAll(usersInDb);
        this.usernameAdapter.clear();
        this.usernameAdapter.addAll(this.users);
        this.usernameAdapter.notifyDataSetChanged();

        // Do not run anything else if minAPK is not supported
        SharedPreferences config = getSharedPreferences("com.garbevia.bestring.pref.PERMANENT_PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // Minimum version comes from the permanent preference file, which the logout and
        // change-event actions do not touch.
        int minAPK = config.getInt("com.garbevia.bestring.pref.MIN_APK_VERSION", 0);
        // A stored minimum above 91 blocks the screen with the update dialog and skips the startup
        // refresh; onCreate is cleared first, so a later resume will not run that refresh either.
        if (minAPK > 91) {
            this.onCreate = false;
            UpdateRequiredDialog dialog = UpdateRequiredDialog.newInstance();
            dialog.show(getFragmentManager(), "UpdateRequiredDialog");
            return;
        }

        // Check if we're starting the app
        if (this.onCreate && getIntent().getBooleanExtra("com.garbevia.bestring.extra.APP_STARTING", false)) {
            // On app start, devices are refreshed and the download chain waits for a network if
            // needed; with RUN_REFRESH the chain starts at once without a connectivity check.
            this.onCreate = false;
            // Refresh connected devices
            FCSDeviceManager.refresh(false);
            // Check that we're connected to the Internet to download location group list
            checkConnectionToRefresh();
        }
        else if ((this.onCreate && getIntent().getBooleanExtra("com.garbevia.bestring.extra.RUN_REFRESH", false))) {
            this.onCreate = false;
            refreshLocationGroupList();
        }

        // Cleared here too, so a resume that matched neither extra cannot run the refresh later.
        this.onCreate = false;
    }

    @Override
    protected void onPause() {
        // Only the download chain's dialog is dismissed here; the field is not set to null, and
        // later callbacks call dismiss on it again.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result other than RESULT_OK, leaves the data as it is.
        if (requestCode == REQUEST_CODE_LOCATION_LIST_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                refreshLocationGroupList();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh_users:
                refreshLocationGroupList();
                return true;

            case R.id.action_change_event:
                // Changing the event forgets the chosen location group before opening the list, so
                // that screen has to make a new choice.
                SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                        .edit();
                editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN");
                editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_ID");
                editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_NAME");
                editor.apply();

                Intent changeEventIntent = new Intent(this, LocationGroupListActivity.class);
                // These flags clear the task, so back cannot return to this login screen;
                // RUN_REFRESH asks the list to download groups again.
                changeEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                changeEventIntent.putExtra("com.garbevia.bestring.extra.STAY_OPEN", true);
                changeEventIntent.putExtra("com.garbevia.bestring.extra.RUN_REFRESH", true);
                startActivity(changeEventIntent);
                finish();
                return true;

            case R.id.action_logout:
                // Logout also removes the logged-in flag, unlike the change-event action, and goes
                // back to the company login.
                editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                        .edit();
                editor.remove("com.garbevia.bestring.pref.LOGGED_IN");
                editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN");
                editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_ID");
                editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_NAME");
                editor.apply();

                // The company login replaces the whole task, so no user screen stays behind it.
                Intent intent = new Intent(this, CompanyLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @OnClick(R.id.btn_login)
    protected void login(View view) {
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        long companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
        UserDao userDao = new UserDao(this);
        User usernameExample = new User();
        usernameExample.setCompanyId(companyId);
        usernameExample.setUsername(this.inputUsername.getText().toString());
        // Looks up a user by company id and the exact typed username; null means no such user is
        // stored for this company.
        User user = userDao.findOneByExample(usernameExample);

        try {
            // Keys are read from the app resources under "keys", and the stored password is
            // decrypted with them before it is compared.
            Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));
            if (user != null) {
                // The comparison is an exact, case-sensitive string match of the typed password
                // with the decrypted one.
                if (!this.inputPassword.getText().toString().equals(crypter.decrypt(user.getPassword()))) {
                    this.inputPassword.setText("");
                    this.inputPassword.requestFocus();
                    DialogHelper.showOKAlert(this, R.string.error_bad_credentials, R.string.dialog_title_login_error);
                } else {
                    // User id and name are saved before the location list opens, so that screen
                    // can read who is logged in.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("com.garbevia.bestring.pref.USER_ID", user.getId());
                    editor.putString("com.garbevia.bestring.pref.USER_NAME", user.getUsername());
                    editor.apply();

                    Intent intent = new Intent(this, LocationListActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_LOCATION_LIST_ACTIVITY);
                }
            }
            else {
                LocationGroupDao locationGroupDao = new LocationGroupDao(this);
                LocationGroup locationGroupExample = new LocationGroup();
                // The location group saved in preferences decides whether unknown usernames may be
                // created; the id defaults to 0 when none was chosen.
                locationGroupExample.setId(preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                LocationGroup locationGroup = locationGroupDao.findOneByExample(locationGroupExample);
                String companyPassword = preferences.getString("com.garbevia.bestring.pref.COMPANY_PASSWORD", "");
                // All three must hold to offer creation: the group exists, it allows user
                // creation, and the typed password matches the company password by
                // SecurityUtils.isPassword.
                if (locationGroup != null && locationGroup.isUserCreationEnabled()
                        && SecurityUtils.isPassword(this.inputPassword.getText().toString(), companyPassword)) {
                    // OK sends the create request; cancel only clears both fields and shows no
                    // error.
                    DialogHelper.showOKCancelAlert(this,
                            R.string.dlg_msg_create_user,
                            R.string.dlg_title_create_user,
                            (dialog, which) -> sendCreateUser(),
                            (dialog, which) -> {
                                this.inputUsername.setText("");
                                this.inputPassword.setText("");
                                this.inputUsername.requestFocus();
                            });
                }
                else {
                    // Unknown user without creation rights: both fields are cleared, the username
                    // too, unlike the wrong-password case, which keeps it.
                    this.inputUsername.setText("");
                    this.inputPassword.setText("");
                    this.inputUsername.requestFocus();
                    DialogHelper.showOKAlert(this, R.string.error_bad_credentials, R.string.dialog_title_login_error);
                }
            }
        }
        catch (KeyczarException e) {
            // A decryption failure is only recorded in Crashlytics; no dialog is shown in that
            // case.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Login is enabled only with a non-empty username and a password of at least 4 characters;
        // for example "ab" with "123" stays disabled and "ab" with "1234" enables it.
        this.btnLogin.setEnabled(this.inputUsername.getText().length() > 0 && this.inputPassword.getText().length() >= 4);
    }

    private void refreshLocationGroupList() {
        // Starts the chain; the dialog stored here must still be set when downloadUsers and the
        // later steps call setMessage on it.
        this.progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_progress_downloading_location_groups));
        final SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        final long companyId = sharedPref.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
        // The group list download for the company comes first, because the steps after it need the
        // location group id chosen earlier.
        DownloadUtils.syncLocationGroups(this, companyId, new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                LocationGroupDao dao = new LocationGroupDao(UserLoginActivity.this);

                LocationGroup locationGroupExample = new LocationGroup();
                // The chosen group is looked up again after the download, so a group changed on
                // the server is seen with its new state.
                locationGroupExample.setId(sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));

                LocationGroup locationGroup = dao.findOneByExample(locationGroupExample);
                // Inactive group: the chain stops here, the dialog goes away, and the user must
                // pick another group.
                if (locationGroup != null && !locationGroup.isActive()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    // Any type other than EVENT is called "venue" in the message.
                    String type = (locationGroup.getType() == LocationGroupType.EVENT) ? "event" : "venue";
                    DialogHelper.showOKAlert(UserLoginActivity.this,
                            getString(R.string.dlg_msg_inactive_location_group, type),
                            R.string.dialog_error_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Go back to location group list activity
                                    SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                                            Context.MODE_PRIVATE).edit();
                                    editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN");
                                    editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_ID");
                                    editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_NAME");
                                    editor.apply();

                                    Intent changeEventIntent = new Intent(UserLoginActivity.this, LocationGroupListActivity.class);
                                    changeEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    // Unlike the menu action, RUN_REFRESH is not set here, so the
                                    // list opens without starting another download.
                                    changeEventIntent.putExtra("com.garbevia.bestring.extra.STAY_OPEN", true);
                                    startActivity(changeEventIntent);
                                    finish();
                                }
                            }
                    );
                }
                else if (locationGroup == null) {
                    // The saved group is no longer stored locally, so the user goes to the group
                    // list; the progress dialog is not dismissed on this path before finish.
                    Intent intent = new Intent(UserLoginActivity.this, LocationGroupListActivity.class);
                    startActivity(intent);
                    finish();
                }
                else {
                    // Stores the group's reverse UID flag and its name as now read from the
                    // database, before users are downloaded.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("com.garbevia.bestring.pref.REVERSE_UID_ENABLED",
                            locationGroup.isReverseUIDEnabled());
                    editor.putString("com.garbevia.bestring.pref.LOCATION_GROUP_NAME", locationGroup.getName());
                    editor.apply();
                    // Next step of the chain, limited to this company and group.
                    downloadUsers(companyId, locationGroup.getId());
                }
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                progressDialog.dismiss();
                progressDialog = null;
                DialogHelper.showOKAlert(UserLoginActivity.this,
                        R.string.dialog_msg_fetch_location_groups_error,
                        R.string.dialog_title_fetch_location_groups_error);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                progressDialog.dismiss();
                progressDialog = null;
                DialogHelper.showVolleyError(UserLoginActivity.this, error);
            }
        });
    }

    private void downloadUsers(final long companyId, long locationGroupId) {
        // Reuses the dialog made by refreshLocationGroupList and only changes its text.
        this.progressDialog.setMessage(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_users));
        // The false argument is passed to DownloadUtils.syncUsers unchanged.
        DownloadUtils.syncUsers(this, companyId, locationGroupId, false, new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                UserDao userDao = new UserDao(UserLoginActivity.this);
                User usernameExample = new User();
                usernameExample.setCompanyId(companyId);
                // The dropdown is refilled from the database after the sync, not from the
                // response.
                List<User> usersInDb = userDao.findByExample(usernameExample);
                users.clear();
                users.addAll(usersInDb);
                usernameAdapter.clear();
                usernameAdapter.addAll(users);

                // Menus are downloaded only after users succeed; any error ends the chain without
                // the later steps.
                downloadMenus(companyId, locationGroupId);
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                Log.e(TAG, "Server message: " + response.message);
                progressDialog.dismiss();
                progressDialog = null;
                DialogHelper.showOKAlert(UserLoginActivity.this,
                        R.string.dialog_msg_users_fetch_error,
                        R.string.dialog_title_fetch_location_groups_error);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                Log.e(TAG, error.toString());
                progressDialog.dismiss();
                progressDialog = null;
                DialogHelper.showVolleyError(UserLoginActivity.this, error);
            }
        });
    }

    private void downloadMenus(final long companyId, long locationGroupId) {
        // Third step, with the same company and group ids passed on from the steps before.
        this.progressDialog.setMessage(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_menus));
        DownloadUtils.syncMenus(this, companyId, locationGroupId, new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                // Locations are fetched last; only that step closes the dialog on success.
                downloadLocations(companyId, locationGroupId);
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                Log.e(TAG, "Server message: " + response.message);
                progressDialog.dismiss();
                progressDialog = null;
                DialogHelper.showOKAlert(UserLoginActivity.this,
                        R.string.dialog_msg_menus_fetch_error,
                        R.string.dialog_title_fetch_location_groups_error);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                Log.e(TAG, error.toString());
                progressDialog.dismiss();
                progressDialog = null;
                DialogHelper.showVolleyError(UserLoginActivity.this, error);
            }
        });
    }

    private void downloadLocations(final long companyId, long locationGroupId) {
        this.progressDialog.setMessage(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_locations));
        DownloadUtils.syncLocations(this, companyId, locationGroupId, new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
                // The server timestamp from the last step is saved, and the order counter is reset
                // to 1 after each full refresh.
                editor.putLong("com.garbevia.bestring.pref.TIMESTAMP", response.timestamp);
                editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1);
                editor.apply();
                progressDialog.dismiss();
                progressDialog = null;
                // Version checks use the values in the locations response: a minimum above 91
                // forces an update, otherwise a current version above 91 only offers one.
                if (response.minApkVersion > 91) {
                    UpdateRequiredDialog dialog = UpdateRequiredDialog.newInstance();
                    dialog.show(getFragmentManager(), "UpdateRequiredDialog");
                }
                else if (response.apkVersion > 91) {
                    DialogHelper.showOKCancelAlert(UserLoginActivity.this,
                            R.string.dlg_msg_update_available,
                            R.string.dlg_title_update_available,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only OK acts here; the app status check is left to
                                    // DownloadUtils.
                                    DownloadUtils.checkAppStatus(UserLoginActivity.this);
                                }
                            });
                }
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                Log.e(TAG, "Server message: " + response.message);
                progressDialog.dismiss();
                progressDialog = null;
                DialogHelper.showOKAlert(UserLoginActivity.this,
                        R.string.dialog_msg_locations_fetch_error,
                        R.string.dialog_title_fetch_location_groups_error);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                Log.e(TAG, error.toString());
                progressDialog.dismiss();
                progressDialog = null;
                DialogHelper.showVolleyError(UserLoginActivity.this, error);
            }
        });
    }

    private void sendCreateUser() {
        final String username = this.inputUsername.getText().toString();
        // A local dialog, separate from the field used by the download chain, and closed by this
        // request's own callbacks.
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_progress_creating_user, username));
        Map<String, String> fields = new HashMap<>();
        fields.put("username", username);
        final long companyId = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);

        // Locale.US keeps the id in ASCII digits; for example company 12 gives
        // "/api/v2/companies/12/users".
        String url = String.format(Locale.US, "/api/v2/companies/%d/users", companyId);
        Response.Listener<CreateUserResponse> responseListener = new Response.Listener<CreateUserResponse>() {
            @Override
            public void onResponse(CreateUserResponse response) {
                // On success the returned user is given every stored location of the company and
                // the company id, then saved, so a later login finds it.
                if (response.code == FCSResponse.Code.OK) {
                    Location locationExample = new Location();
                    locationExample.setCompanyId(companyId);
                    LocationDao locationDao = new LocationDao(UserLoginActivity.this);
                    List<Location> locations = locationDao.findByExample(locationExample);
                    response.content.setLocations(locations);
                    response.content.setCompanyId(companyId);
                    UserDao userDao = new UserDao(UserLoginActivity.this);
                    userDao.save(response.content);
                    saveUsernameLocally(response.content.getId(), response.content.getUsername());
                    progressDialog.dismiss();
                }
                else {
                    // A refused create still proceeds as this username with id 0, without saving a
                    // user to the database.
                    saveUsernameLocally(0, username);
                    progressDialog.dismiss();
                }
            }
        };
        VolleyManager.executeNewGsonRequest(
                Request.Method.POST,
                url,
                CreateUserResponse.class,
                fields,
                responseListener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure is handled like a refused create: id 0 with the typed
                        // username, then the location list.
                        saveUsernameLocally(0, username);
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Shared end of user creation: it stores who is logged in and opens the location list, whose
     * RESULT_OK return triggers a refresh.
     */
    private void saveUsernameLocally(long id, String username) {
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("com.garbevia.bestring.pref.USER_ID", id);
        editor.putString("com.garbevia.bestring.pref.USER_NAME", username);
        editor.apply();

        Intent intent = new Intent(this, LocationListActivity.class);
        startActivityForResult(intent, REQUEST_CODE_LOCATION_LIST_ACTIVITY);
    }

    private void checkConnectionToRefresh() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Connecting counts as connected here, so the refresh can start before the link is
            // fully up.
            isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        }

        if (isConnected) {
            refreshLocationGroupList();
        }
        else {
            // Create a dialog to show progress while we wait for 30 seconds until we start the refresh
            View dialogView = LinearLayout.inflate(this, R.layout.alert_dialog, null);
            // The message view is captured so each tick can rewrite the countdown text.
            final TextView message = dialogView.findViewById(R.id.message);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
            builder.setCancelable(false)
                   .setView(dialogView);
            // Counts down 30 seconds, ticking every second; onFinish refreshes even when no
            // network was found.
            final CountDownTimer timer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.i(TAG, "onTick");
                    // Shows the whole seconds left; for example 29400 ms shows 29.
                    message.setText(getString(R.string.dlg_msg_waiting_for_internet, (int) millisUntilFinished / 1000));
                    // Once a refresh has started, later ticks only update the text and stop
                    // checking the network.
                    if (!stopWaitingForInternet) {
                        boolean isConnected = false;
                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager != null) {
                            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                            isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                        }

                        // Both the system's active network and BaseActivity.isInternetConnected()
                        // must report a connection before the wait ends early.
                        if (isConnected && BaseActivity.isInternetConnected()) {
                            stopWaitingForInternet = true;
                            UserLoginActivity.this.waitForInternetDialog.dismiss();
                            refreshLocationGroupList();
                        }
                    }
                }

                @Override
                public void onFinish() {
                    Log.i(TAG, "onFinish");
                    // Starts the refresh at the end of the 30 seconds unless a tick already
                    // started it.
                    if (!stopWaitingForInternet) {
                        stopWaitingForInternet = true;
                        UserLoginActivity.this.waitForInternetDialog.dismiss();
                        refreshLocationGroupList();
                    }
                }
            };

            Button button = dialogView.findViewById(R.id.btn_cancel);
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.btn_cancel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel stops the timer and closes the dialog without a refresh; the flag
                    // stays false, but the stopped timer will not call onFinish.
                    timer.cancel();
                    UserLoginActivity.this.waitForInternetDialog.dismiss();
                }
            });

            // The dialog is shown before the timer starts, because the timer's callbacks dismiss
            // it through this field.
            this.waitForInternetDialog = builder.create();
            this.waitForInternetDialog.show();

            timer.start();
        }
    }
}
