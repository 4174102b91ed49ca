/*
 * Uploads queued orders to the order server one at a time, taking the head of BatchedOrderDao each
 * time. executeNext sends the head order. On success it is deleted, its HistoricalOrder is marked
 * SENT and the next order follows. On failure the order is moved to the end of the queue, and the
 * pass stops once the first failed order comes round again. mRunning keeps one request in flight,
 * and firstNonProcessedOrder marks where a run of failures began. If orders remain when the
 * service is destroyed, an alarm restarts it five minutes later, and onCreate cancels that alarm.
 */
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
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BatchedOrderUploadService extends Service {

    private static final String TAG = BatchedOrderUploadService.class.getName();

    /**
     * True while a POST is outstanding; cleared in onSuccess and onFailure before the next order
     * is tried.
     */
    private boolean mRunning;
    private BatchedOrder currentOrder;
    /**
     * The first order that failed since the last success; seeing it fail again means every
     * remaining order failed once in this pass.
     */
    private BatchedOrder firstNonProcessedOrder;

    private BatchedOrderDao dao;

    @Override
    public void onCreate() {
        super.onCreate();
        // Reset values
        dao = new BatchedOrderDao(this);
        mRunning = false;

        // Cancel pending task
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // A new instance is starting anyway, so the pending retry alarm from an earlier onDestroy
        // is dropped.
        alarmManager.cancel(getPendingIntent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start uploading batched orders
        executeNext();
        // START_STICKY asks the system to recreate the service if it is killed, and that run calls
        // executeNext again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (dao.getBatchedOrdersCount() > 0) {
            // Create a pending task to keep retrying
            long timeToFire = System.currentTimeMillis() + (5 * 60 * 1000L);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // With RTC the alarm does not wake a sleeping device; it fires when the device is next
            // awake.
            alarmManager.set(AlarmManager.RTC, timeToFire, getPendingIntent());
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, BatchedOrderUploadService.class);
        // set and cancel rebuild the same Intent with request code 0, so both refer to the same
        // PendingIntent.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void executeNext() {
        // Repeated onStartCommand calls while a request is pending do nothing, so an order is
        // never sent twice at once.
        if (mRunning) {
            return;
        }

        // If there are no batched orders, or there is no network connection then don't start
        if (dao.getBatchedOrdersCount() <= 0 || !NetworkUtils.hasNetworkConnection(this)) {
            stopSelf();
            return;
        }

        currentOrder = dao.peek();

        if (currentOrder != null) {
            mRunning = true;
            Log.i(TAG, "Sending batched order with id: " + currentOrder.getOrderId());
            VolleyManager.executeOrderServerRequest(Request.Method.POST, "/api/v2/orders", GenericResponse.class,
                    currentOrder.getOrderJson(),
                    new Response.Listener<GenericResponse>() {
                        @Override
                        public void onResponse(GenericResponse response) {
                            // An HTTP success whose body carries a non-OK code is handled the same
                            // as a network error.
                            if (response.code == FCSResponse.Code.OK) {
                                onSuccess();
                            } else {
                                Log.e(TAG, "Server message: " + response.message);
                                onFailure();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, error.toString());
                            onFailure();
                        }
                    });
        } else {
            stopSelf();
        }
    }

    private void onSuccess() {
        // The order leaves the queue before the history is updated, so the next peek returns a
        // different order.
        dao.delete(currentOrder);

        HistoricalOrderDao historicalOrderDao = new HistoricalOrderDao(this);
        HistoricalOrder historicalOrder = new HistoricalOrder();
        historicalOrder.setOrderId(currentOrder.getOrderId());
        historicalOrder = historicalOrderDao.findOneByExample(historicalOrder);
        if (historicalOrder != null) {
            historicalOrder.setStatus(OrderStatus.SENT);
            historicalOrderDao.update(historicalOrder);
        }

        mRunning = false;
        currentOrder = null;
        // After a success the queue has changed, so any earlier failure marker no longer marks a
        // full pass.
        firstNonProcessedOrder = null;
        executeNext();
    }

    private void onFailure() {
        mRunning = false;

        // If there are more orders than the current failed one
        if (dao.getBatchedOrdersCount() > 1) {
            // If this is the first non processed order
            if (firstNonProcessedOrder == null) {
                firstNonProcessedOrder = currentOrder;
                moveOrderToEndAndContinue();
            // If the first non processed order is the current one, then all orders have been processed
            } else if (firstNonProcessedOrder.getOrderId().equals(currentOrder.getOrderId())) {
                stopSelf();
            } else {
                moveOrderToEndAndContinue();
            }
        } else {
            stopSelf();
        }
    }

    private void moveOrderToEndAndContinue() {
        try {
            dao.moveOrderToEnd(currentOrder);
        } catch (SQLiteException ex) {
            Log.e(TAG, "Move transaction to end failed, could not save it");
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        executeNext();
    }
}
