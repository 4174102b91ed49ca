/*
 * Fetches the tabs changed since the last stored timestamp for the current menu and location
 * group, and mirrors them into CloudTabDao. Tabs with status REGULAR_PRICE or DISCOUNTED are
 * stamped with the menu and group ids and saved; tabs with any other status are deleted locally.
 * If anything was saved or deleted, a CLOUD_TABS_COUNT broadcast is sent. The server's lastUpdated
 * is then stored under a key built from the group and menu ids, so each pair keeps its own sync
 * point. Without a menu in ShoppingCart the service stops with no retry. Otherwise onDestroy
 * schedules a restart 30 s later, which onCreate cancels, so tabs are polled while a menu is set.
 */
package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.CloudTabListResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import java.util.ArrayList;
import java.util.Locale;

public class CloudTabService extends Service {

    private static final String TAG = CloudTabService.class.getName();

    /**
     * Set while a request is in flight and cleared in both response callbacks.
     */
    private boolean isRunning;
    private long locationGroupId;
    private long menuId;

    private boolean keepStarting;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "ON CREATE");
        // Cancel pending task
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(getPendingIntent());
        }

        // No menu means there is nothing to query, so keepStarting stays false and no retry alarm
        // is set.
        if (ShoppingCart.getInstance().getMenu() == null) {
            keepStarting = false;
            stopSelf();
        } else {
            // menuId is read once per service instance; a menu change is picked up by the next
            // instance after the 30 s restart.
            menuId = ShoppingCart.getInstance().getMenu().getId();
            locationGroupId = getSharedPreferences(
                    "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE)
                    .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);

            keepStarting = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "ON START COMMAND");
        if (keepStarting) {
            downloadTabs();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "ON DESTROY, keepStarting is " + keepStarting);
        if (keepStarting) {
            // Create a pending task to keep retrying
            long timeToFire = System.currentTimeMillis() + (30 * 1000L);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.RTC, timeToFire, getPendingIntent());
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, CloudTabService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }


    private void downloadTabs() {
        // Extra onStartCommand calls during a pending request are ignored.
        if (isRunning) {
            return;
        }

        isRunning = true;

        final SharedPreferences sharedPref = getSharedPreferences(
                "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        // Example: group 3 and menu 5 give the key "..._3_5". The read and the write below use the
        // same format, so their keys match. With no stored value, "0" is sent as lastUpdated.
        String lastUpdated = sharedPref.getString(String.format(Locale.getDefault(),
                "com.garbevia.bestring.pref.CLOUD_TAB_LAST_UPDATED_%d_%d", locationGroupId, menuId),
                "0");

        VolleyManager.executeNewGsonRequest(Request.Method.GET,
                String.format(Locale.US, "/api/v2/tabs/menus/%d/locationGroups/%d?lastUpdated=%s&tabletId=%d",
                        menuId, sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L),
                        lastUpdated, sharedPref.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L)),
                CloudTabListResponse.class,
                new Response.Listener<CloudTabListResponse>() {
                    @Override
                    public void onResponse(CloudTabListResponse response) {
                        if (response.code == FCSResponse.Code.OK) {
                            boolean hasChanges = false;
                            ArrayList<SummarizedCloudTab> tabs = new ArrayList<>();
                            ArrayList<SummarizedCloudTab> tabsToDelete = new ArrayList<>();
                            for (SummarizedCloudTab tab : response.content.getTabList()) {
                                // Only these two statuses are kept locally; a tab with any other
                                // status is removed.
                                if (tab.getStatus() == TabStatus.REGULAR_PRICE || tab.getStatus() == TabStatus.DISCOUNTED) {
                                    tab.setMenuId(menuId);
                                    tab.setLocationGroupId(locationGroupId);
                                    tabs.add(tab);
                                } else {
                                    tabsToDelete.add(tab);
                                }
                            }

                            if (tabs.size() > 0) {
                                CloudTabDao dao = new CloudTabDao(CloudTabService.this);
                                dao.saveList(tabs);
                                hasChanges = true;
                            }

                            if (tabsToDelete.size() > 0) {
                                CloudTabDao dao = new CloudTabDao(CloudTabService.this);
                                dao.deleteList(tabsToDelete);
                                hasChanges = true;
                            }

                            // Listeners are notified only when the local tab table was written or
                            // pruned, not on every poll.
                            if (hasChanges) {
                                Intent intent = new Intent();
                                intent.setAction("com.garbevia.bestring.broadcast.CLOUD_TABS_COUNT");
                                sendBroadcast(intent);
                            }

                            // The timestamp advances only on an OK response, so after an error the
                            // next run asks again from the same point.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString(String.format(Locale.getDefault(),
                                    "com.garbevia.bestring.pref.CLOUD_TAB_LAST_UPDATED_%d_%d",
                                    locationGroupId, menuId), response.content.getLastUpdated());
                            editor.apply();
                            stopSelf();
                        } else {
                            Log.e(TAG, "Server message: " + response.message);
                            stopSelf();
                        }
                        // Cleared after stopSelf in both branches, so a start arriving before
                        // destruction can issue a new request.
                        isRunning = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                        stopSelf();
                        isRunning = false;
                    }
                });
    }
}
