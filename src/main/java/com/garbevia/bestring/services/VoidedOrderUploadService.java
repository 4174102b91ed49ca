package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.daos.VoidedOrderDao;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.ProcessedPaymentResult;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.VoidedOrder;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.VoidOrderResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Service that uploads voided orders to the server
 */
public class VoidedOrderUploadService extends Service {


    //FIELDS AND CONSTANTS
    private static final String TAG = VoidedOrderUploadService.class.getName();
    private boolean mRunning;
    private VoidedOrderDao dao;
    private VoidedOrder currentOrder;
    /**
     * Marks the first order that failed in the current rotation. When it reaches the front and
     * fails again, every queued void has failed once, and the round stops.
     */
    private VoidedOrder firstNonProcessedOrder;



    //INHERITED LIFECYCLE METHODS
    @Override
    public void onCreate() {
        super.onCreate();

        dao = new VoidedOrderDao(this);
        mRunning = false;

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Cancels the pending retry alarm so it does not fire while this instance works the queue.
        alarmManager.cancel(getPendingIntent());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeNext();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Re-arms only while voids remain queued, 5 * 60 * 1000 = 300000 ms ahead. An empty queue
        // leaves the service stopped.
        if(dao.getBatchedVoidsCount() > 0) {
            //Execute after 5 minutes
            long timeToExecute = System.currentTimeMillis() + 5 * 60 * 1000;
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC, timeToExecute, getPendingIntent());
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    //EXPLICIT METHODS

    /**
     * Gets the pending intent for this service
     * @return Pending Intent for this service
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, VoidedOrderUploadService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Executes the next transaction, if any and if not already running
     */
    private void executeNext() {
        if(mRunning)
            return;

        // Without network nothing is sent. The destroy that follows schedules the retry if voids
        // remain.
        if(dao.getBatchedVoidsCount() > 0 && NetworkUtils.hasNetworkConnection(this)) {
            // Always sends the head of the queue. Failed orders are rotated to the back so the
            // next one gets a turn.
            currentOrder = dao.peek();
            if(currentOrder != null) {
                mRunning = true;

                Log.i(TAG, "Sending voided order with id: " + currentOrder.getOrderId());


                Map<String, Object> voidedOrder = new HashMap<>();
                voidedOrder.put("orderId", currentOrder.getOrderId());
                voidedOrder.put("batch", true);
                // The reason is sent as its enum ordinal, so reordering VoidReason constants
                // changes the values the server receives.
                voidedOrder.put("reason", currentOrder.getVoidReason().ordinal());
                // The stored JSON is parsed back into an Order so it is sent as a nested object,
                // not as a quoted string.
                voidedOrder.put("order", new Gson().fromJson(currentOrder.getOrderJson(), Order.class));


                VolleyManager.executeOrderServerRequest(
                        Request.Method.PUT,
                        "/api/v1/orders/void",
                        VoidOrderResponse.class,
                        voidedOrder,
                        new Response.Listener<VoidOrderResponse>() {
                            @Override
                            public void onResponse(VoidOrderResponse response) {
                                if (response.code == FCSResponse.Code.OK && response.content != null) {

                                    // Only APPROVED removes the void from the queue. Any other
                                    // result keeps it queued as a failure.
                                    if (response.content.getPaymentResult() == ProcessedPaymentResult.APPROVED) {
                                        onSuccess();
                                    } else {
                                        Log.e(TAG, "Server message: " + response.content.getResultMessage());
                                        onFailure();
                                    }
                                } else {
                                    Log.e(TAG, "Server message: " + response.message);
                                    onFailure();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, error.toString());
                                onFailure();
                            }
                        }
                );
            }
            else {
                stopSelf();
            }
        }
        else {
            stopSelf();
        }
    }


    /**
     * Removes the voided order from the queue and marks its historical order as void sent
     */
    private void onSuccess() {
        //On success removes the voided order from the queue
        dao.delete(currentOrder);

        HistoricalOrder example = new HistoricalOrder();
        example.setOrderId(currentOrder.getOrderId());
        HistoricalOrderDao historicalOrderDao = new HistoricalOrderDao(this);
        HistoricalOrder order = historicalOrderDao.findOneByExample(example);
        if(order != null) {
            order.setStatus(OrderStatus.VOID_SENT);
            historicalOrderDao.update(order);
        }


        //Restart the loop
        mRunning = false;
        currentOrder = null;
        // The queue changed, so the rotation marker restarts with the next failure.
        firstNonProcessedOrder = null;
        executeNext();
    }


    /**
     * Moves the order to the end of the queue if not the only one, stopping once the whole
     * queue failed
     */
    private void onFailure() {
        //Restart the loop
        mRunning = false;

        // With one order or none, rotating is pointless, so the service stops and the alarm
        // retries later.
        if(dao.getBatchedVoidsCount() > 1) {

            if(firstNonProcessedOrder == null) {
                firstNonProcessedOrder = currentOrder;
                moveOrderToEndAndContinue();
            }
            else if(firstNonProcessedOrder.getOrderId().equals(currentOrder.getOrderId())) {
                //We processed everything in the queue
                stopSelf();
            }
            else {
                //Loop
                moveOrderToEndAndContinue();
            }

        }
        else {
            stopSelf();
        }
    }


    /**
     * Moves the current order to the end of the pending queue
     */
    private void moveOrderToEndAndContinue() {
        // The old id goes on a bare object used only for the delete. currentOrder goes to save
        // with id 0, so it is written as a new entry at the end, and only then is the old row
        // deleted: if the save fails, the void stays queued at the head and the next peek
        // returns it again.
        VoidedOrder dummyOrder = new VoidedOrder();
        dummyOrder.setId(currentOrder.getId());
        currentOrder.setId(0L);
        try {
            dao.save(currentOrder);
            dao.delete(dummyOrder);
        }
        catch (SQLiteException exception) {
            Log.e(TAG, "Move transaction to end failed, could not save it");

            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        // Moves on to the new head of the queue.
        executeNext();
    }

}
