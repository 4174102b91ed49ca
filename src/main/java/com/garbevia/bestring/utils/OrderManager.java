/*
 * Finishes a sale: it stamps the order, gives each payment an id, and then either stores the order
 * on the device for later upload or sends it to the order server and records what came back.
 * processOrder prepares the order straight away but returns a deferred Observable that does the
 * routing on the AsyncTask thread pool. Cash-only orders and BATCH requests go to batchOrder.
 * Other orders are sent through sendRealTimeOrder once the network and a server health check both
 * pass. Depending on the outcome, the order is then saved to history, voided, or batched as a
 * fallback. Each save path changes the caller's Order in place, stripping card data or payments
 * before it writes.
 */
package com.garbevia.bestring.utils;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.daos.VoidedOrderDao;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.ProcessedPaymentResult;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.enums.VoidReason;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.OrderPaymentEMV;
import com.garbevia.bestring.models.OrderPaymentMagTek;
import com.garbevia.bestring.models.ProcessOrderResult;
import com.garbevia.bestring.models.VoidedOrder;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.garbevia.bestring.services.VoidedOrderUploadService;
import com.garbevia.bestring.webservices.VolleyHelper;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.ProcessPaymentResponse;
import com.garbevia.bestring.webservices.responses.ServerHealthResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Holds one BatchedOrderDao and one HistoricalOrderDao built from the constructor's context, while
 * voidOrder creates its VoidedOrderDao on each call.
 */
public class OrderManager {


    private static final String TAG = OrderManager.class.getName();

    private BatchedOrderDao batchedOrderDao;
    private HistoricalOrderDao historicalOrderDao;


    public OrderManager(Context context) {
        batchedOrderDao = new BatchedOrderDao(context);
        historicalOrderDao = new HistoricalOrderDao(context);
    }


    /**
     * The timestamp, the zero-total tender and the payment ids are set when this method is called,
     * not on subscribe. Nothing is stored or sent until something subscribes. A normal run emits
     * one ProcessOrderResult and then completes.
     */
    public Observable<ProcessOrderResult> processOrder(final Context context, final Order order,
                                                       final OrderSendingType sendingType) {
        order.setTimestamp(Calendar.getInstance().getTimeInMillis());
        if (order.isTab()) {
            // A tab is closed at the same instant as the order timestamp.
            order.getTab().setCloseTimestamp(order.getTimestamp());
        }
        // compareTo ignores scale, so a total of 0.00 still counts as zero here, though
        // BigDecimal.equals(ZERO) would be false for it.
        if (order.getGrandTotalBeforeVariableCharges().compareTo(BigDecimal.ZERO) == 0) {
            OrderPayment payment = new OrderPayment();
            payment.setType(TenderType.NO_PAYMENT_NEEDED);
            payment.setSendType(order.getSendType());
            order.getPayments().add(payment);
        }
        // Ids are numbered from 1 in list order, including any NO_PAYMENT_NEEDED tender added
        // above. An order "A17" with two payments gets "A17-1" and "A17-2".
        int i = 1;
        for (OrderPayment payment : order.getPayments()) {
            payment.setOrderPaymentTabletGeneratedId(order.getOrderId() + "-" + i);
            i++;
        }
        return Observable.create(new Observable.OnSubscribe<ProcessOrderResult>() {
            @Override
            public void call(Subscriber<? super ProcessOrderResult> subscriber) {
                // Orders paid only with cash-like tenders are always batched
                boolean sendToLater = true;
                // An empty payment list leaves sendToLater true. A single payment outside CASH,
                // FAST_CASH and COUPON_VARIABLE_VALUE turns it false, so cash plus a card goes on
                // to the online path.
                if (order.getPayments() != null) {
                    for (OrderPayment payment : order.getPayments()) {
                        if (payment.getType() != TenderType.CASH && payment.getType() != TenderType.FAST_CASH
                                && payment.getType() != TenderType.COUPON_VARIABLE_VALUE) {
                            sendToLater = false;
                            break;
                        }
                    }
                }
                if (sendToLater || sendingType == OrderSendingType.BATCH) {
                    for (OrderPayment payment : order.getPayments()) {
                        payment.setSendType(Order.SendType.BATCHED);
                    }
                    try {
                        batchOrder(context, order);
                        subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCHED));
                    } catch (SQLiteException e) {
                        Log.wtf(TAG, "An error occurred trying to batch an order", e);
                        subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCH_ERROR));
                    }
                } else {
                    // The network check runs first, so the health request is skipped when offline.
                    // When it does run, the health check can block this worker thread for up to
                    // ten seconds.
                    boolean isOrderServerAvailable = NetworkUtils.hasNetworkConnection(context) && isOrderServerAvailable(context);
                    // REAL_TIME never falls back to batching: a failed send voids the order
                    // instead.
                    if (sendingType == OrderSendingType.REAL_TIME) {
                        if (isOrderServerAvailable) {
                            ProcessOrderResult serverResult = sendRealTimeOrder(order);
                            // PROCESSED is written to history. A server-level error is voided as
                            // SERVER_RESPONSE_IS_ERROR, a decline stores nothing, and every other
                            // result (timeout, connect failure, processing error) is voided as
                            // COMMUNICATION_FAILED. The result is emitted in every case.
                            if (serverResult.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED) {
                                saveRealTimeHistoricalOrder(context, order);
                            } else if (serverResult.getType() == ProcessOrderResultType.RESPONSE_PROCESS_SERVER_ERROR) {
                                voidOrder(context, order, VoidReason.SERVER_RESPONSE_IS_ERROR);
                            } else if (serverResult.getType() != ProcessOrderResultType.RESPONSE_ORDER_DECLINED) {
                                voidOrder(context, order, VoidReason.COMMUNICATION_FAILED);
                            }
                            subscriber.onNext(serverResult);
                        } else {
                            // With no connection or an unhealthy server, nothing is stored in
                            // real-time mode.
                            subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_NO_INTERNET));
                        }
                    } else {
                        // For any sending type other than BATCH and REAL_TIME, orders that are not
                        // processed or declined fall back to batching, as do orders sent while the
                        // server cannot be reached.
                        if (isOrderServerAvailable) {
                            ProcessOrderResult serverResult = sendRealTimeOrder(order);
                            Log.i(TAG, "Server result: " + serverResult.getType());
                            if (serverResult.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED) {
                                saveRealTimeHistoricalOrder(context, order);
                                subscriber.onNext(serverResult);
                            } else {
                                // A decline is returned as-is and not batched, so the card is not
                                // retried later.
                                if (serverResult.getType() == ProcessOrderResultType.RESPONSE_ORDER_DECLINED) {
                                    subscriber.onNext(serverResult);
                                } else {
                                    // batchOrder resets only the order-level send type, so the
                                    // payments that sendRealTimeOrder set to REAL_TIME are
                                    // marked BATCHED here, as on the offline path.
                                    for (OrderPayment payment : order.getPayments()) {
                                        payment.setSendType(Order.SendType.BATCHED);
                                    }
                                    try {
                                        batchOrder(context, order);
                                        subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCHED));
                                    } catch (SQLiteException e) {
                                        subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCH_ERROR));
                                    }
                                }
                            }
                        } else {
                            // Offline, or with the server down, the order is batched with the same
                            // result handling as the cash-only path.
                            for (OrderPayment payment : order.getPayments()) {
                                payment.setSendType(Order.SendType.BATCHED);
                            }
                            try {
                                batchOrder(context, order);
                                subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCHED));
                            } catch (SQLiteException e) {
                                subscriber.onNext(new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_BATCH_ERROR));
                            }
                        }
                    }
                }
                // Reached after exactly one onNext on each branch that returns normally.
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Runs only when an exception escapes call, for example a runtime
                        // exception from a save. voidOrder nulls the order's payments before
                        // storing it, and the error still reaches the subscriber after this logs
                        // it.
                        voidOrder(context, order, VoidReason.COMMUNICATION_FAILED);
                        Log.wtf(TAG, "An unexpected error occurred trying to process an order", throwable);
                    }
                });
    }


    /**
     * A SQLiteException from either save propagates to processOrder, which reports it as
     * RESPONSE_ORDER_BATCH_ERROR.
     */
    private void batchOrder(Context context, Order order) throws SQLiteException {
        order.setSendType(Order.SendType.BATCHED);

        BatchedOrder batchedOrder = new BatchedOrder();
        batchedOrder.setOrderId(order.getOrderId());
        batchedOrder.setMenuId(order.getMenuId());
        batchedOrder.setLocationId(order.getLocationId());

        Gson gson = new GsonBuilder().create();
        // The JSON is taken before cleanOrderPayments runs, so the batched copy keeps the full
        // payment data for upload while the history copy does not. Swapping these steps would
        // upload stripped card data.
        batchedOrder.setOrderJson(gson.toJson(order, Order.class));

        batchedOrderDao.save(batchedOrder);

        // Save a copy in History (without the payment details)
        cleanOrderPayments(order);

        HistoricalOrder historicalOrder = new HistoricalOrder(context, order);
        historicalOrder.setStatus(OrderStatus.BATCHED);
        // The history entry is marked BATCHED, so history shows the order as pending upload.
        historicalOrderDao.save(historicalOrder);

        // The upload service is started after every batched order, once both saves have succeeded.
        context.startService(new Intent(context, BatchedOrderUploadService.class));
    }


    /**
     * Used only for online attempts that failed or threw. The voided record carries the order
     * without payments and the given reason.
     */
    private void voidOrder(Context context, Order order, VoidReason voidReason) throws SQLiteException {
        VoidedOrder voidedOrder = new VoidedOrder();
        voidedOrder.setOrderId(order.getOrderId());
        voidedOrder.setVoidReason(voidReason);
        voidedOrder.setMenuId(order.getMenuId());
        voidedOrder.setLocationId(order.getLocationId());

        VoidedOrderDao voidedOrderDao = new VoidedOrderDao(context);
        Gson gson = new GsonBuilder().create();

        // Strip the payment details out of the order data
        order.setPayments(null);
        voidedOrder.setOrderJson(gson.toJson(order, Order.class));

        voidedOrderDao.save(voidedOrder);

        // Upload of voided orders is left to VoidedOrderUploadService.
        context.startService(new Intent(context, VoidedOrderUploadService.class));
    }


    /**
     * Public, so callers can record an order as processed directly. cleanOrderPayments strips card
     * data from the passed order before it is saved.
     */
    public void saveRealTimeHistoricalOrder(Context context, Order order) {
        cleanOrderPayments(order);
        HistoricalOrder historicalOrder = new HistoricalOrder(context, order);
        historicalOrder.setStatus(OrderStatus.PROCESSED);
        historicalOrderDao.save(historicalOrder);
    }


    /**
     * Blocks the calling thread on a Volley RequestFuture, so it must not run on the main thread
     * that Volley delivers to. A failed request, a timeout, a parse problem or a missing body all
     * yield false.
     */
    private boolean isOrderServerAvailable(Context context) {
        RequestFuture<JSONObject> futureResponse = RequestFuture.newFuture();
        String requestUrl = context.getString(R.string.order_server_url) + "/management/health";
        JsonObjectRequest request = new JsonObjectRequest(requestUrl, null, futureResponse, futureResponse);
        VolleyHelper.addSingleTryRequest(request);

        try {
            JSONObject jsonObject = futureResponse.get(10, TimeUnit.SECONDS);
            ServerHealthResponse response = new Gson().fromJson(jsonObject.toString(), ServerHealthResponse.class);
            Log.i(TAG, jsonObject.toString());
            // Only a parsed status of UP counts as available, and any other status yields false.
            return response != null && response.status == ServerStatus.UP;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }


    /**
     * Marks the order and every payment REAL_TIME before upload, so a batch fallback must reset
     * the payments as well as the order.
     */
    private ProcessOrderResult sendRealTimeOrder(Order order) {
        order.setSendType(Order.SendType.REAL_TIME);
        for (OrderPayment payment : order.getPayments()) {
            payment.setSendType(Order.SendType.REAL_TIME);
        }
        try {
            ProcessPaymentResponse response = VolleyManager.executeUploadOrderRequest("/api/v2/orders", order);
            if (response.code == FCSResponse.Code.OK) {
                if (response.content.getPaymentResult() == ProcessedPaymentResult.APPROVED) {
                    // EMV data from the server is attached to the result only when it is non-null
                    // and non-empty.
                    if (response.content.getEmvData() != null && !response.content.getEmvData().isEmpty()) {
                        return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_PROCESSED, response.content.getEmvData());
                    } else {
                        return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_PROCESSED);
                    }
                } else if (response.content.getPaymentResult() == ProcessedPaymentResult.DECLINED) {
                    return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_ORDER_DECLINED,
                            response.content.getResultMessage());
                } else {
                    return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_ERROR,
                            response.content.getResultMessage());
                }
            } else {
                return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_PROCESS_SERVER_ERROR, response.message);
            }
        } catch (TimeoutException e) {
            Log.e(TAG, e.toString());
            return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_SERVER_TIMEOUT);
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
            return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED);
        } catch (ExecutionException e) {
            Log.e(TAG, e.toString());
            return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return new ProcessOrderResult(ProcessOrderResultType.RESPONSE_APP_SERVER_CONNECT_FAILED);
        }
    }


    /**
     * Works in place on the order's payments, so callers serialize any full copy first. Payment
     * types other than the three checked here are left unchanged.
     */
    private void cleanOrderPayments(Order order) {
        for (OrderPayment payment : order.getPayments()) {
            if (payment instanceof OrderPaymentMagTek) {
                OrderPaymentMagTek magTekPayment = (OrderPaymentMagTek) payment;
                // For MagTek, all three tracks, the raw data, the encrypted expiry fields and the
                // card number are cleared, and other card-info fields are kept.
                magTekPayment.getCreditCardInfo().setTrack1(null);
                magTekPayment.getCreditCardInfo().setTrack2(null);
                magTekPayment.getCreditCardInfo().setTrack3(null);
                magTekPayment.getCreditCardInfo().setRawData(null);
                magTekPayment.getCreditCardInfo().setEncryptedExpirationYear(null);
                magTekPayment.getCreditCardInfo().setEncryptedExpirationMonth(null);
                magTekPayment.getCreditCardInfo().setNumber(null);
            } else if (payment instanceof OrderPaymentAnywhereCommerce) {
                OrderPaymentAnywhereCommerce anywhereCommercePayment = (OrderPaymentAnywhereCommerce) payment;
                // The swipe data is replaced by a new object carrying only the cardholder name and
                // the masked PAN, which drops every other field.
                EmvSwipeData swipeData = new EmvSwipeData();
                swipeData.setCardholderName(anywhereCommercePayment.getEmvSwipeData().getCardholderName());
                swipeData.setMaskedPAN(anywhereCommercePayment.getEmvSwipeData().getMaskedPAN());
                anywhereCommercePayment.setEmvSwipeData(swipeData);
            } else if (payment instanceof OrderPaymentEMV) {
                OrderPaymentEMV emvPayment = (OrderPaymentEMV) payment;
                // For EMV, only the encrypted online message and its KSN are cleared.
                emvPayment.getEmvData().setEncOnlineMessage(null);
                emvPayment.getEmvData().setOnlineMessageKsn(null);
            }
        }
    }
}
