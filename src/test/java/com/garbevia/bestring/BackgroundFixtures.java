/*
 * Gives tests static helpers that share the seed ids below: signedInToGroup writes the prefs a
 * signed-in tablet holds, syncMenus drives the real menu download against the seeded server and
 * blocks until its listener fires, and cashOrder builds an order whose totals and single cash
 * payment all equal one amount.
 */
package com.garbevia.bestring;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.VolleyError;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared set-up of the data-layer, web-layer and background-service tests: the company and group
 * of the stand-in's seed, the app's own sync calls, and a cash order as the till builds it.
 */
public final class BackgroundFixtures {

    /** Seed: company demo, group "Summer Festival", location "Main Bar", menu "Bar Menu", tablet. */
    public static final long COMPANY_ID = 1;
    public static final long GROUP_ID = 10;
    public static final long LOCATION_ID = 101;
    public static final long MENU_ID = 1000;
    public static final long TABLET_ID = 7001;

    private BackgroundFixtures() {
    }

    /** Prefs of a tablet signed in to the seed company with the group chosen. */
    public static void signedInToGroup() {
        // clear() first drops prefs left by an earlier test, and commit() writes synchronously, so
        // code run right after sees the values.
        TestSupport.prefs().edit().clear()
                .putLong("com.garbevia.bestring.pref.COMPANY_ID", COMPANY_ID)
                .putLong("com.garbevia.bestring.pref.TABLET_ID", TABLET_ID)
                .putLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", GROUP_ID)
                .commit();
    }

    /** Runs DownloadUtils#syncMenus for the seed group and waits for its answer. */
    public static void syncMenus() {
        Context context = TestSupport.context();
        // Holds the listener's outcome: the response, a refusal string or the VolleyError; null
        // means no answer yet.
        AtomicReference<Object> result = new AtomicReference<>();
        DownloadUtils.syncMenus(context, COMPANY_ID, GROUP_ID, listener(result));
        // idleUntil gives the looper up to 20000 ms; on timeout the value is still null and this
        // assertion fails.
        assertTrue("menus synced", TestSupport.idleUntil(() -> result.get() != null, 20000));
        // Only an FCSResponse with code OK passes; a refusal is a String and a network failure a
        // VolleyError, so instanceof fails for both and the message shows which it was.
        assertTrue("menus synced: " + result.get(), result.get() instanceof FCSResponse
                && ((FCSResponse<?>) result.get()).code == FCSResponse.Code.OK);
    }

    private static DownloadUtils.DownloadListener listener(AtomicReference<Object> result) {
        return new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                result.set(response);
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                // Stored as text so the failed assertion prints the server message.
                result.set("refused: " + response.message);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                result.set(error);
            }
        };
    }

    /** An order of the seed menu and location paid in cash. */
    public static Order cashOrder(String orderId, String amount) {
        Order order = new Order();
        order.setOrderId(orderId);
        order.setMenuId(MENU_ID);
        order.setLocationId(LOCATION_ID);
        order.setLocationGroupId(GROUP_ID);
        order.setTabletId(TABLET_ID);
        // Each amount gets its own BigDecimal from the same string, so "12.50" keeps scale 2 in
        // every total and in the payment.
        order.setSubtotal(new BigDecimal(amount));
        order.setOrderTotal(new BigDecimal(amount));
        order.setGrandTotal(new BigDecimal(amount));
        order.setGrandTotalBeforeVariableCharges(new BigDecimal(amount));
        OrderPayment payment = new OrderPayment();
        payment.setType(TenderType.CASH);
        payment.setAmount(new BigDecimal(amount));
        // The order ends up with exactly one payment, in cash, equal to its grand total.
        order.getPayments().add(payment);
        return order;
    }
}
