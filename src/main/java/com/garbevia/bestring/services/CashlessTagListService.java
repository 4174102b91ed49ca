/*
 * Downloads the cashless tag list for the stored location group in pages and saves it through
 * CashlessTagDao. onCreate loads the location group, the LastUpdatedDate row for the company and
 * group, and the page to resume from. downloadNext requests pages of OFFSET entries, recording
 * each full page and recursing. A shorter page ends the run: the server's lastUpdate is stored and
 * the page counter is reset. A location group of 0 stops the service with no retry. Otherwise
 * onDestroy always schedules a restart two minutes later, which onCreate cancels, so the list is
 * polled for as long as a group is set.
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
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.daos.LastUpdatedDateDao;
import com.garbevia.bestring.models.LastUpdatedDate;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.CashlessTagListResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import java.util.Locale;

public class CashlessTagListService extends Service {

    private static final String TAG = CashlessTagListService.class.getName();

    /**
     * Page size sent to the server; a page with exactly this many tags is taken to mean more may
     * follow.
     */
    private static final int OFFSET = 10000;

    /**
     * Keeps onStartCommand from starting a second request chain while one is running.
     */
    private boolean isRunning;
    private long locationGroupId;

    private int page;
    /**
     * False only when no location group is stored; it gates both downloading and the retry alarm.
     */
    private boolean keepStarting;

    private LastUpdatedDate lastUpdated;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "ON CREATE");
        // Cancel pending task
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent());

        SharedPreferences preferences = getSharedPreferences(
                "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                Context.MODE_PRIVATE);

        locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);
        Log.i(TAG, "LOCATION GROUP ID: " + locationGroupId);
        // 0 is the default when the preference is missing, so it is treated as no group
        // configured.
        if (locationGroupId == 0L) {
            keepStarting = false;
            stopSelf();
        } else {
            keepStarting = true;
            LastUpdatedDateDao dao = new LastUpdatedDateDao(this);
            LastUpdatedDate lastUpdatedExample = new LastUpdatedDate();
            lastUpdatedExample.setCompanyId(preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L));
            lastUpdatedExample.setLocationGroupId(locationGroupId);

            lastUpdated = dao.findOneByExample(lastUpdatedExample);

            // The stored value is the last page received in full, not the next one, so a restart
            // requests that page again; a run that reaches the last page puts it back to 0.
            page = preferences.getInt("com.garbevia.bestring.pref.CASHLESS_TAG_LIST_PAGE", 0);

            // With no stored row, the date starts empty, so the first request omits lastUpdate and
            // asks for the whole list.
            if (lastUpdated == null) {
                lastUpdated = lastUpdatedExample;
                lastUpdated.setCashlessTagListDate("");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "ON START COMMAND");
        if (keepStarting) {
            downloadNext();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "ON BIND");
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "ON DESTROY, keepStarting is " + keepStarting);
        if (keepStarting) {
            // Create a pending task to keep retrying
            long timeToFire = System.currentTimeMillis() + (2 * 60 * 1000L);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, timeToFire, getPendingIntent());
        }
        super.onDestroy();
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, CashlessTagListService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }


    private void downloadNext() {
        if (isRunning) {
            return;
        }

        isRunning = true;

        String lastUpdatedParam;
        // Example: an empty date with group 7 and page 2 gives
        // "/api/v3/locationGroups/7/wristband?page=2&offset=10000"; a stored date adds
        // "lastUpdate=...&" before page.
        if (lastUpdated.getCashlessTagListDate() == null || lastUpdated.getCashlessTagListDate().isEmpty()) {
            lastUpdatedParam = "";
        } else {
            lastUpdatedParam = "lastUpdate=" + lastUpdated.getCashlessTagListDate() + "&";
        }

        VolleyManager.executeNewGsonRequest(Request.Method.GET,
                String.format(Locale.US, "/api/v3/locationGroups/%d/wristband?%spage=%d&offset=%d",
                        locationGroupId, lastUpdatedParam, page, OFFSET),
                CashlessTagListResponse.class,
                new Response.Listener<CashlessTagListResponse>() {
                    @Override
                    public void onResponse(CashlessTagListResponse response) {
                        if (response.code == FCSResponse.Code.OK) {
                            // Empty pages skip the save, but they still reach the size check below
                            // and end the run.
                            if (response.content.getCashlessTagList().size() > 0) {
                                new CashlessTagDao(CashlessTagListService.this)
                                        .saveList(response.content.getCashlessTagList(), locationGroupId);
                            }

                            Log.i(TAG, "Page: " + page + " downloaded " + response.content.getCashlessTagList().size() + " tags");

                            // If the total is an exact multiple of 10000, the last full page is
                            // followed by an empty page, and that empty page ends the run.
                            if (response.content.getCashlessTagList().size() == OFFSET) {
                                SharedPreferences.Editor editor = getSharedPreferences(
                                        "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                                        Context.MODE_PRIVATE).edit();
                                // This page was downloaded completely, continue downloading the next one
                                editor.putInt("com.garbevia.bestring.pref.CASHLESS_TAG_LIST_PAGE", page);
                                editor.apply();
                                page++;
                                // Cleared before the recursive call so the isRunning guard lets
                                // the next page through.
                                isRunning = false;
                                downloadNext();
                            } else {
                                // A short page is the last one. The date is stored only after all
                                // pages arrive, so an interrupted run repeats with the old date.
                                // The row is saved if new, otherwise updated, and the next run
                                // starts again from page 0.
                                getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                                        .edit().putInt("com.garbevia.bestring.pref.CASHLESS_TAG_LIST_PAGE", 0).apply();
                                LastUpdatedDateDao dao = new LastUpdatedDateDao(CashlessTagListService.this);
                                LastUpdatedDate lastUpdatedResult = dao.findOneByExample(lastUpdated);
                                if (lastUpdatedResult == null) {
                                    lastUpdated.setCashlessTagListDate(response.content.getLastUpdate());
                                    dao.save(lastUpdated);
                                } else {
                                    lastUpdatedResult.setCashlessTagListDate(response.content.getLastUpdate());
                                    dao.update(lastUpdatedResult);
                                }
                                stopSelf();
                            }
                        } else {
                            // On an error the stored page and date are left as they are, so the
                            // alarm-driven restart resumes from the last full page.
                            Log.e(TAG, "Server message: " + response.message);
                            stopSelf();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                        stopSelf();
                    }
                });
    }
}
