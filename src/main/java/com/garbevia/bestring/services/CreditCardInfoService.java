/*
 * Downloads a location group's credit card list from the server in pages, decrypts each card's
 * first six and last four digits with Keyczar, stores the cards and restarts itself on a timer.
 * onCreate loads the group id, the saved page and the last update date. onStartCommand then calls
 * downloadNext, whose listener saves each page and either asks for the next one or, after the last
 * page, resets the page and records the server's date before stopping. isRunning keeps one request
 * in flight at a time. keepStarting decides whether onDestroy sets an alarm that starts the
 * service again two minutes later, and onCreate cancels that alarm.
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
import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.daos.LastUpdatedDateDao;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.LastUpdatedDate;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.CreditCardInfoResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * A service that updates Credit Card info, working in background
 */
public class CreditCardInfoService extends Service {

    //FIELDS AND CONSTANTS
    private static final String TAG = CreditCardInfoService.class.getName();
    /**
     * Sent as the page size, and also the count that marks a page as full: exactly 5000 cards
     * means another page may follow.
     */
    private static final int OFFSET = 5000;
    private long locationGroupId;
    private LastUpdatedDate lastUpdated;
    /**
     * Set while a request is in flight, so a second onStartCommand during a download does not
     * start a parallel request; it is cleared only before moving on to the next page.
     */
    private boolean isRunning;
    private int page;
    /**
     * False only when no location group is stored, and then onDestroy sets no restart alarm.
     */
    private boolean keepStarting;



    //OVERRIDDEN LIFECYCLE METHODS

    /**
     * Initializes data
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "ON CREATE");

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Drops any restart still pending from the previous instance's onDestroy, so an alarm does
        // not start a service that is already running.
        alarmManager.cancel(getPendingIntent());

        //Do nothing if the tablet is not linked to a location group yet
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        // 0 is the default when the key is missing and is the value treated as "not linked".
        locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);


        Log.i(TAG, "LOCATION GROUP ID: " + locationGroupId);

        if(locationGroupId == 0) {
            keepStarting = false;
            stopSelf();
        }
        else {
            keepStarting = true;
            LastUpdatedDateDao lastUpdatedDateDao = new LastUpdatedDateDao(this);
            LastUpdatedDate example = new LastUpdatedDate();
            example.setCompanyId(preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0));
            example.setLocationGroupId(locationGroupId);

            lastUpdated = lastUpdatedDateDao.findOneByExample(example);

            // The stored page is the last one that came back full, so after a restart that page is
            // requested again before moving on; a run that reaches the last page puts it back to 0.
            this.page = preferences.getInt("com.garbevia.bestring.pref.CC_PAGE", 0);

            // With no stored row, the date is empty, so downloadNext leaves out the lastUpdate
            // parameter and requests the list without it.
            if(lastUpdated == null) {
                lastUpdated = example;
                lastUpdated.setCreditCardListDate("");
            }
        }


    }


    /**
     * Starts the background loop execution
     * @param intent Intent this service was called with
     * @param flags Flags
     * @param startId Unique ID for this start
     * @return START_STICKY to keep service running
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "ON START COMMAND");
        // When onCreate has already called stopSelf, this skips the download and only returns.
        if(keepStarting)
            downloadNext();
        return START_STICKY;
    }


    /**
     * Unaltered lifecycle method
     * @param intent Unused parameter
     * @return No binding
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "ON BIND");
        return null;
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "ON DESTROY");

        if(keepStarting) {
            //Set call to start service again after some time
            long timeToExecute = System.currentTimeMillis() + 2 * 60 * 1000;
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm does not wake the device; it fires the next time the device is awake
            // after the two minutes.
            alarmManager.set(AlarmManager.RTC, timeToExecute, getPendingIntent());
        }

        super.onDestroy();

    }


    /**
     * Gets the pending intent for this service
     * @return Pending Intent for this service
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, CreditCardInfoService.class);
        // Request code 0 and the same explicit intent give a PendingIntent that matches the one
        // onCreate cancels.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Executes the next download request
     */
    private void downloadNext() {

        if(!isRunning) {

            isRunning = true;

            // With group 12, an empty date and page 0, the path becomes
            // "/api/v2/locationGroups/12/creditCard?page=0&offset=5000". A stored date adds
            // "lastUpdate=<date>&" before page.
            String optionalDate = lastUpdated.getCreditCardListDate() == null || lastUpdated.getCreditCardListDate().isEmpty()
                    ? "" : "lastUpdate=" + lastUpdated.getCreditCardListDate() + "&";

            VolleyManager.executeNewGsonRequest(
                    Request.Method.GET,
                    String.format(Locale.US,
                            "/api/v2/locationGroups/%d/creditCard?%spage=%d&offset=%d",
                            locationGroupId,
                            optionalDate,
                            page,
                            OFFSET
                    ),
                    CreditCardInfoResponse.class,
                    //Listeners
                    new Response.Listener<CreditCardInfoResponse>() {
                        @Override
                        public void onResponse(CreditCardInfoResponse response) {
                            if(response.code == FCSResponse.Code.OK) {

                                //Decrypt Sensitive Data
                                try {
                                    // Keys are read from the "keys" resource on every response.
                                    // The catch below covers both a key load failure and a decrypt
                                    // failure, even though its log message names only the load.
                                    Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));

                                    // If decrypt throws, the loop stops at that card, and the
                                    // page is neither saved nor the date moved: the service
                                    // stops, and the alarm asks for the same page again.
                                    for(CreditCard creditCard : response.content.getCreditCards()) {
                                        creditCard.setFirstSix(crypter.decrypt(creditCard.getFirstSix()));
                                        creditCard.setLastFour(crypter.decrypt(creditCard.getLastFour()));
                                        // Stamps each card with the group being synced before it
                                        // is saved.
                                        creditCard.setLocationGroupId(locationGroupId);
                                    }
                                } catch (KeyczarException e) {
                                    Log.d(TAG, "Couldn't load Keyczar keys", e);
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    stopSelf();
                                    return;
                                }


                                CreditCardDao creditCardDao = new CreditCardDao(CreditCardInfoService.this);
                                // Runs only after every card on the page has been decrypted, so a
                                // Keyczar failure saves none of that page.
                                creditCardDao.saveList(response.content.getCreditCards());

                                // For example, 5000 cards leads to another request and 4999 ends
                                // the run. If the last page holds exactly 5000, the following
                                // request comes back short, possibly empty, and ends the run.
                                if(response.content.getCreditCards().size() == OFFSET) {
                                    SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
                                    editor.putInt("com.garbevia.bestring.pref.CC_PAGE", page);
                                    editor.apply();

                                    page++;
                                    // Must be cleared before the recursive call, or the guard in
                                    // downloadNext would skip the next page.
                                    isRunning = false;
                                    downloadNext();
                                }
                                else {
                                    // Clearing the page lets the next sync start again from page
                                    // 0.
                                    getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE)
                                            .edit().putInt("com.garbevia.bestring.pref.CC_PAGE", 0).apply();

                                    LastUpdatedDateDao lastUpdatedDateDao = new LastUpdatedDateDao(CreditCardInfoService.this);
                                    // Looks up the stored row again, so the date either updates
                                    // that row or is saved as a new one.
                                    LastUpdatedDate existingDate = lastUpdatedDateDao.findOneByExample(lastUpdated);
                                    if(existingDate == null) {
                                        // The server's date is sent as lastUpdate on the next run.
                                        lastUpdated.setCreditCardListDate(response.content.getLastUpdate());
                                        lastUpdatedDateDao.save(lastUpdated);
                                    }
                                    else {
                                        existingDate.setCreditCardListDate(response.content.getLastUpdate());
                                        lastUpdatedDateDao.update(existingDate);
                                    }

                                    // keepStarting is still true, so onDestroy schedules the next
                                    // sync.
                                    stopSelf();

                                }
                            }
                            else {
                                Log.e(TAG, "Server message: " + response.message);
                                // Page and date stay as they were, so the alarm set in onDestroy
                                // repeats the same request.
                                stopSelf();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, error.toString());
                            // Network and parse errors end the run the same way, and the alarm
                            // retries later.
                            stopSelf();
                        }
                    }
            );

        }

    }

}
