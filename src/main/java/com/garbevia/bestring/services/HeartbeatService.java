package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.ServerHealthResponse;

import java.util.Map;

/**
 * A service that polls the server every 60 seconds to check if it is available and online
 */
public class HeartbeatService extends Service {

    //FIELDS AND CONSTANTS
    private static final String TAG = HeartbeatService.class.getName();
    /**
     * running blocks a second round while one is pending. The two flags join the two parallel
     * health requests, so whichever callback finishes second concludes the round.
     */
    private boolean running;
    private boolean orderHandlerCheckDone;
    private boolean posServicesCheckDone;



    //INHERITED METHODS

    /**
     * Called when the service is first created. It cancels any pending scheduled start
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "ON CREATE");

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // A null AlarmManager skips the cancel instead of throwing.
        if (alarmManager != null) {
            alarmManager.cancel(getPendingIntent());
        }
    }


    /**
     * Called automatically when invoked by calling context or by the service itself
     * @return Returns START_STICKY to keep service alive indefinitely
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start runs a round unless one is still in progress.
        executeChecks();
        return START_STICKY;
    }



    /**
     * Unaltered lifecycle method
     * @param intent Unused parameter
     * @return No binding
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * The restart is scheduled on every destroy, with no condition, so the heartbeat repeats every
     * 60 * 1000 = 60000 ms for as long as the app process can receive the alarm.
     */
    @Override
    public void onDestroy() {
        //Set the service to run after 60 seconds
        long timeToExecute = System.currentTimeMillis() + 60 * 1000;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, timeToExecute, getPendingIntent());
        }

        super.onDestroy();

    }



    //EXPLICIT METHODS

    /**
     * Runs the health checks to both the order handler and the POS system
     */
    private void executeChecks() {
        // A start call during a pending round is ignored; the pending round broadcasts for it.
        if(running) return;

        running = true;

        Log.i(TAG, "Heart Beat Service started");

        //Check for internet connectivity
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing ConnectivityManager is treated the same as having no network.
        if(connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();

            if (connected) {
                //We have internet connection
                orderHandlerCheckDone = false;
                // Both flags are cleared before either request is sent, so a leftover true from
                // the last round cannot end this one early.
                posServicesCheckDone = false;

                //First check the order handler
                VolleyManager.executeSingleTryGsonRequest(
                        Request.Method.GET,
                        getString(R.string.order_server_url) + "/management/health",
                        ServerHealthResponse.class,
                        new Response.Listener<ServerHealthResponse>() {
                            @Override
                            public void onResponse(ServerHealthResponse response) {

                                // Any answer from either server proves internet access.
                                BaseActivity.setInternetConnected(true);
                                BaseActivity.setOrderHandlerStatus(response.status);

                                orderHandlerCheckDone = true;
                                if (posServicesCheckDone) {
                                    //POS was checked

                                    //Send broadcast
                                    Intent intent = new Intent("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
                                    sendBroadcast(intent);

                                    stopSelf();

                                    // stopSelf does not tear the service down at once, so running
                                    // is still cleared for any start that arrives before
                                    // destruction.
                                    running = false;
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // A null status marks this server unreachable. The other callback
                                // reads it to decide whether both failed.
                                BaseActivity.setOrderHandlerStatus(null);
                                orderHandlerCheckDone = true;
                                if(posServicesCheckDone) {
                                    // Both servers failed, so an outside host is probed to tell
                                    // "no internet" apart from "servers down".
                                    if(BaseActivity.getPosServicesStatus() == null) {
                                        //No response from either server, server could be not running or not reachable, we ping to see if there is internet at all
                                        checkInternetConnection();
                                    }
                                    else {
                                        //There was a response from the other server, internet connection exists but the order handler is dead

                                        //Send broadcast
                                        Intent intent = new Intent("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
                                        sendBroadcast(intent);

                                        stopSelf();

                                        running = false;
                                    }
                                }
                            }
                        }
                );


                //Check the POS
                VolleyManager.executeSingleTryGsonRequest(
                        Request.Method.GET,
                        getString(R.string.server_url) + "/management/health",
                        ServerHealthResponse.class,
                        new Response.Listener<ServerHealthResponse>() {
                            @Override
                            public void onResponse(ServerHealthResponse response) {

                                BaseActivity.setInternetConnected(true);
                                BaseActivity.setPosServicesStatus(response.status);

                                posServicesCheckDone = true;
                                if (orderHandlerCheckDone) {
                                    //Order handler was checked

                                    //Send broadcast
                                    Intent intent = new Intent("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
                                    sendBroadcast(intent);

                                    stopSelf();

                                    running = false;
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                BaseActivity.setPosServicesStatus(null);
                                posServicesCheckDone = true;
                                if(orderHandlerCheckDone) {
                                    // Same decision as in the order handler error path, with the
                                    // roles swapped.
                                    if(BaseActivity.getOrderHandlerStatus() == null) {
                                        //No response from either server, server could be not running or not reachable, we ping to see if there is internet at all
                                        checkInternetConnection();
                                    }
                                    else {
                                        //There was a response from the other server, internet connection exists but the POS is dead

                                        //Send broadcast
                                        Intent intent = new Intent("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
                                        sendBroadcast(intent);

                                        stopSelf();

                                        running = false;
                                    }
                                }
                            }
                        }
                );

            }
            else {

                //No internet
                BaseActivity.setInternetConnected(false);
                BaseActivity.setOrderHandlerStatus(null);
                BaseActivity.setPosServicesStatus(null);

                //Send broadcast
                Intent intent = new Intent("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
                sendBroadcast(intent);

                stopSelf();

                running = false;
            }
        }
        else {
            //No internet
            BaseActivity.setInternetConnected(false);
            BaseActivity.setOrderHandlerStatus(null);
            BaseActivity.setPosServicesStatus(null);

            //Send broadcast
            Intent intent = new Intent("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
            sendBroadcast(intent);

            stopSelf();

            running = false;
        }


    }


    /**
     * Gets the pending intent for this service
     * @return Pending Intent for this service
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, HeartbeatService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Checks if there is any internet connection (even one without services available) and
     * broadcasts the result
     */
    private void checkInternetConnection() {
        VolleyManager.executeHeadRequest(getString(R.string.internet_probe_url),
                new Response.Listener<Map<String, String>>() {
                    @Override
                    public void onResponse(Map<String, String> response) {
                        // Counts as connected only if the Server header equals "cloudflare". A
                        // network that answers for that address with another header, or none,
                        // counts as offline.
                        BaseActivity.setInternetConnected(response != null && response.get("Server") != null && response.get("Server").equals("cloudflare"));

                        Intent intent = new Intent("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
                        HeartbeatService.this.sendBroadcast(intent);

                        stopSelf();

                        running = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        BaseActivity.setInternetConnected(false);

                        Intent intent = new Intent("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
                        HeartbeatService.this.sendBroadcast(intent);

                        stopSelf();

                        running = false;
                    }
                }
        );
    }

}
