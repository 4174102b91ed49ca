/*
 * Downloads company, user, menu and location data from the backend through VolleyManager, stores
 * it with the DAOs, and reports back through a DownloadListener; a separate path checks for a
 * newer APK and installs it. Each sync method builds a URL and sends one GET. On an OK code it
 * writes the response content to local storage before calling onDownloadSuccessful; a non-OK code
 * or a Volley failure goes to one of the onDownloadError overloads. syncUsers is incremental,
 * keeping one timestamp per company and location group in LastUpdatedDateDao. The update path runs
 * checkAppStatus, then downloadAPK, which fetches the file from S3 with TransferUtility and opens
 * the package installer.
 */
package com.garbevia.bestring.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CompanyDao;
import com.garbevia.bestring.daos.LastUpdatedDateDao;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.TenderTypeOptionsDao;
import com.garbevia.bestring.daos.UserDao;
import com.garbevia.bestring.models.LastUpdatedDate;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.MenuLocationOptions;
import com.garbevia.bestring.models.TenderTypeOptions;
import com.garbevia.bestring.models.User;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.CompanyResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.garbevia.bestring.webservices.responses.LocationsResponse;
import com.garbevia.bestring.webservices.responses.MenusResponse;
import com.garbevia.bestring.webservices.responses.UsersResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadUtils {

    private static final String TAG = DownloadUtils.class.getName();

    /**
     * Cognito identity pool that getCredProvider uses to get credentials for the S3 client that
     * downloads the APK.
     */
    private static final String COGNITO_POOL_ID = "us-east-1:00000000-0000-0000-0000-000000000000";
    /**
     * Bucket holding the APKs; it is set as the TransferUtility default bucket and also passed
     * explicitly to download.
     */
    private static final String APK_BUCKET_NAME = "brapks";

    /**
     * Each sync request ends in exactly one call: success with an OK response, error with a non-OK
     * FCSResponse, or error with the VolleyError when the request itself failed. On success, local
     * storage has already been written when the callback runs.
     */
    public interface DownloadListener {
        void onDownloadSuccessful(FCSResponse response);
        void onDownloadError(FCSResponse response);
        void onDownloadError(VolleyError error);
    }

    /**
     * Fetches one company record by id and saves response.content through CompanyDao. Nothing is
     * written when the code is not OK.
     */
    public static void syncLocationGroups(final Context context, final long companyId, final DownloadListener listener){
        VolleyManager.executeNewGsonRequest(Request.Method.GET, String.format(Locale.US, "/api/v2/companies/%d", companyId), CompanyResponse.class,
                response -> {
                    if (response.code == FCSResponse.Code.OK) {
                        CompanyDao companyDao = new CompanyDao(context);
                        companyDao.save(response.content);
                        listener.onDownloadSuccessful(response);
                    }else{
                        listener.onDownloadError(response);
                    }
                },error -> listener.onDownloadError(error));
    }

    public static void syncUsers(final Context context, final long companyId, final long locationGroupId, final boolean needLocations, final DownloadListener listener){

        // The lookup key holds only companyId and locationGroupId. The same object is reused in
        // the callback as the row to insert on a first sync.
        LastUpdatedDateDao lastUpdatedDateDao = new LastUpdatedDateDao(context);
        LastUpdatedDate locationDate = new LastUpdatedDate();
        locationDate.setCompanyId(companyId);
        locationDate.setLocationGroupId(locationGroupId);
        LastUpdatedDate dbLastUpdateDate = lastUpdatedDateDao.findOneByExample(locationDate);

        String url;
        // With a stored row, only changes since getUsersDate() are requested. Without one, which
        // is the first sync for this company and group, the full user list is requested.
        if(dbLastUpdateDate != null){
            url = String.format(Locale.US, "/api/v2/companies/%d/users?locationGroupId=%d&lastUpdate=%s", companyId, locationGroupId, dbLastUpdateDate.getUsersDate());
        }else{
            url = String.format(Locale.US, "/api/v2/companies/%d/users?locationGroupId=%d", companyId, locationGroupId);
        }

        Response.Listener<UsersResponse> success = response -> {
            if (response.code == FCSResponse.Code.OK) {

                // A null or empty user list skips saving but still processes deletions and the new
                // timestamp below.
                if(response.content.getUsers() != null && !response.content.getUsers().isEmpty()) {

                    // Every user gets the same list: all locations stored for the company, matched
                    // by companyId only, not by location group. The list comes from the local
                    // database, so it reflects whatever a previous location sync stored.
                    if(needLocations) {
                        Location example = new Location();
                        example.setCompanyId(companyId);
                        LocationDao locationDao = new LocationDao(context);
                        List<Location> locations = locationDao.findByExample(example);

                        for (User user : response.content.getUsers()) {
                            user.setCompanyId(companyId);
                            user.setLocations(locations);
                        }
                    }else {

                        for (User user : response.content.getUsers()) {
                            user.setCompanyId(companyId);
                        }
                    }

                    UserDao userDao = new UserDao(context);
                    userDao.saveList(response.content.getUsers());
                }

                // A User carrying only its id is enough for the DAO delete.
                if(response.content.getDeletedUsers() != null){
                    UserDao userDao = new UserDao(context);
                    for (Long deletedUserId : response.content.getDeletedUsers()){
                        User user = new User();
                        user.setId(deletedUserId);
                        userDao.delete(user);
                    }
                }

                // Re-read when the response arrives. If no row exists, the key object is filled
                // with the server's lastUpdate and inserted; otherwise the existing row is
                // updated. This keeps the incremental URL above working on the next call.
                LastUpdatedDate storedLastUpdateDate = lastUpdatedDateDao.findOneByExample(locationDate);
                if(storedLastUpdateDate == null){
                    locationDate.setUsersDate(response.content.getLastUpdate());
                    lastUpdatedDateDao.save(locationDate);
                }else{
                    storedLastUpdateDate.setUsersDate(response.content.getLastUpdate());
                    lastUpdatedDateDao.update(storedLastUpdateDate);
                }

                listener.onDownloadSuccessful(response);

            }else{
                listener.onDownloadError(response);
            }

        };

        VolleyManager.executeNewGsonRequest(Request.Method.GET, url, UsersResponse.class,
                success, error -> listener.onDownloadError(error));
    }

    /**
     * Full menu download from the v5 endpoint; unlike syncUsers, no last-update timestamp is sent.
     */
    public static void syncMenus(final Context context, final long companyId, final long locationGroupId, final DownloadListener listener){

        VolleyManager.executeNewGsonRequest(Request.Method.GET, String.format(Locale.US, "/api/v5/companies/%d/menus?locationGroupId=%d", companyId, locationGroupId), MenusResponse.class,
                response -> {
                    if (response.code == FCSResponse.Code.OK) {
                        MenuDao menuDao = new MenuDao(context);
                        menuDao.saveList(response.content.getMenus());

                        // Each MenuLocationOptions carries a TenderTypeOptions object. The
                        // option's menuId and locationId are copied onto it so the saved rows are
                        // keyed by menu and location. For example, an option with menuId 5 and
                        // locationId 12 stores its tender types with menuId 5 and locationId 12.
                        List<TenderTypeOptions> tenderTypeOptions = new ArrayList<>();
                        for (MenuLocationOptions menuLocationOptions : response.content.getMenuLocationOptions()) {
                            menuLocationOptions.getTenderTypes().setMenuId(menuLocationOptions.getMenuId());
                            menuLocationOptions.getTenderTypes().setLocationId(menuLocationOptions.getLocationId());
                            tenderTypeOptions.add(menuLocationOptions.getTenderTypes());
                        }

                        TenderTypeOptionsDao tenderTypeOptionsDao = new TenderTypeOptionsDao(context);
                        tenderTypeOptionsDao.saveList(tenderTypeOptions);

                        // One Menu example is reused for every archived id; only its id changes
                        // before each delete.
                        if(response.content.getArchivedMenus() != null){
                            Menu example = new Menu();
                            for (Long id : response.content.getArchivedMenus()){
                                example.setId(id);
                                menuDao.delete(example);
                            }
                        }

                        // After a successful menu sync, the EMV_SETUP and ORDER_SENDING_SETUP keys
                        // are removed from the shared preference file, so later readers find them
                        // unset. apply() writes in the background.
                        SharedPreferences prefs = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("com.garbevia.bestring.pref.EMV_SETUP");
                        editor.remove("com.garbevia.bestring.pref.ORDER_SENDING_SETUP");
                        editor.apply();

                        listener.onDownloadSuccessful(response);
                    }else{
                        listener.onDownloadError(response);
                    }
                },error -> listener.onDownloadError(error));
    }

    public static void syncLocations(final Context context, final long companyId, final long locationGroupId, final DownloadListener listener){

        Response.Listener<LocationsResponse> success = response -> {
            if (response.code == FCSResponse.Code.OK) {

                LocationGroupDao locationGroupDao = new LocationGroupDao(context);
                // Existing links for this group are removed before saving, so locations the server
                // no longer returns lose their link to the group. Each returned location is
                // stamped with this request's companyId and locationGroupId before saveList.
                locationGroupDao.removeLocationLinks(locationGroupId);
                LocationDao locationDao = new LocationDao(context);
                for(Location location : response.content){
                    location.setCompanyId(companyId);
                    location.setLocationGroupId(locationGroupId);
                }
                locationDao.saveList(response.content);

                listener.onDownloadSuccessful(response);

            }else{
                listener.onDownloadError(response);
            }

        };

        VolleyManager.executeNewGsonRequest(Request.Method.GET,
                String.format(Locale.US, "/api/v2/companies/%d/locations?locationGroupId=%d", companyId, locationGroupId), LocationsResponse.class,
                success,error -> listener.onDownloadError(error));
    }

    /**
     * The progress dialog shown here is dismissed on every branch except a newer version, where
     * downloadAPK takes it over and dismisses it later.
     */
    public static void checkAppStatus(final Context context){
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(context, context.getString(R.string.dlg_progress_finding_updates));

        VolleyManager.executeNewGsonRequest(Request.Method.GET, "/api/v1/checkStatus", GenericResponse.class,
                response -> {
                    if(response.code == FCSResponse.Code.OK){
                        // 91 is the version code of this build
                        if(response.apkVersion > 91) {
                            progressDialog.setMessage(DialogHelper.getSpannableForDialog(context, R.string.dlg_progress_downloading_application));
                            downloadAPK(context, response.apkFileName, progressDialog);
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(context, R.string.msg_app_up_to_date, Toast.LENGTH_LONG).show();
                        }
                    }else {
                        Log.e(TAG, "Server message: " + response.message);
                        progressDialog.dismiss();
                        DialogHelper.showOKAlert(context, R.string.dialog_msg_unable_to_find_updates, R.string.dialog_error_title);
                    }
                },
                error -> {
                    Log.e(TAG, error.toString());
                    progressDialog.dismiss();
                    DialogHelper.showVolleyError(context, error);
                });
    }

    /**
     * Two dialogs are in play. The indeterminate one from checkAppStatus stays up until the
     * transfer reports IN_PROGRESS, then a horizontal percentage dialog replaces it. The
     * completion, error and early-return paths dismiss both.
     */
    private static void downloadAPK(final Context context, String apkFileName, final ProgressDialog progressDialog){

        final ProgressDialog downloadProgressDialog = DialogHelper.getProgressDialog(context, context.getString(R.string.dlg_progress_downloading_application));
        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        TransferUtility transferUtility = TransferUtility.builder()
                .context(context.getApplicationContext())
                .s3Client(getS3Client(context.getApplicationContext()))
                .defaultBucket(APK_BUCKET_NAME)
                .build();

        // The target is the public Downloads directory, with the file named as the server sent it.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File file = new File(path.getPath() + "/" + apkFileName);
        // The name is checked before any transfer starts. A null name, or one whose canonical path
        // lands outside Downloads (such as "../x.apk"), dismisses both dialogs and shows the
        // download error alert.
        if (apkFileName == null || !isInsideDirectory(path, file)) {
            Log.e(TAG, "Invalid APK file name: " + apkFileName);
            progressDialog.dismiss();
            downloadProgressDialog.dismiss();
            DialogHelper.showOKAlert(context, R.string.dialog_msg_unable_to_download_app, R.string.dialog_error_title);
            return;
        }

        // The S3 key is the bucket_subdirectory string resource, a slash, then the file name.
        TransferObserver transferObserver = transferUtility.download(APK_BUCKET_NAME, context.getString(R.string.bucket_subdirectory) + "/" + apkFileName, file);

        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // The first progress state swaps the waiting dialog for the determinate progress
                // bar.
                if(state == TransferState.IN_PROGRESS) {
                    progressDialog.dismiss();

                    downloadProgressDialog.setIndeterminate(false);
                    downloadProgressDialog.show();
                }
                else if(state == TransferState.COMPLETED) {
					progressDialog.dismiss();
					downloadProgressDialog.dismiss();

                    Intent apkIntent = new Intent(Intent.ACTION_VIEW);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            apkIntent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file),
                                    "application/vnd.android.package-archive");
                        } catch (Exception ex) {
                            Log.e(TAG, "Second try to update the app failed too", ex);

                            DialogHelper.showOKAlert(context, R.string.dlg_msg_app_update_error, R.string.dlg_title_app_update_error);
                            return;
                        }
                    } else {
                        // Before N, a plain file URI is used. Only if that throws does the code
                        // fall back to FileProvider with the fixed authority string, and a second
                        // failure shows the alert and stops.
                        try {
                            apkIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        } catch (Exception e) {
                            Log.e(TAG, "OS could not update the application", e);

                            try {
                                apkIntent.setDataAndType(FileProvider.getUriForFile(context, "com.garbevia.bestring.demo.fileprovider", file),
                                    "application/vnd.android.package-archive");
                            } catch (Exception ex) {
                                Log.e(TAG, "Second try to update the app failed too", ex);

                                DialogHelper.showOKAlert(context, R.string.dlg_msg_app_update_error, R.string.dlg_title_app_update_error);
                                return;
                            }
                        }
                    }

                    // NEW_TASK lets startActivity work when the context is not an Activity. The
                    // read grant lets the installer open a FileProvider content URI.
                    apkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    apkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(apkIntent);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // A zero or unknown total is skipped, which avoids dividing by zero. The multiply
                // happens in long; for example, 2,500,000 of 10,000,000 bytes gives 250,000,000 /
                // 10,000,000 = 25 percent.
                if(bytesTotal > 0) {
                    int percentage = (int) ((bytesCurrent * 100) / bytesTotal);
                    downloadProgressDialog.setProgress(percentage);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                progressDialog.dismiss();
                downloadProgressDialog.dismiss();
                DialogHelper.showOKAlert(context, R.string.dialog_msg_unable_to_download_app, R.string.dialog_error_title);
            }
        });
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The trailing
     * separator stops a sibling such as "Downloads2/x" from matching the base "Downloads". An
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * S3 client using Cognito credentials with transfer acceleration enabled; the APK download
     * goes through this client.
     */
    private static AmazonS3Client getS3Client(Context context){
        AmazonS3Client amazonS3Client = new AmazonS3Client(getCredProvider(context.getApplicationContext()));
        amazonS3Client.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(true).build());
        return amazonS3Client;
    }

    /**
     * A new provider is built on every call. The Cognito caching provider keeps the identity and
     * credentials on the device between uses.
     */
    private static CognitoCachingCredentialsProvider getCredProvider(Context context) {
        return new CognitoCachingCredentialsProvider(context.getApplicationContext(), COGNITO_POOL_ID, Regions.US_EAST_1);
    }
}
