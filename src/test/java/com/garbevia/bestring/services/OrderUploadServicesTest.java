/*
 * Checks the two upload queues. BatchedOrderUploadService posts queued orders to the order server,
 * and VoidedOrderUploadService sends queued voids. Orders enter the queue through
 * OrderManager.processOrder, as a cash sale would. Voids enter as PastOrdersActivity queues them
 * when offline: a VoidedOrder row plus a HistoricalOrder status of VOID_BATCHED. The tests follow
 * each order's HistoricalOrder status (BATCHED to SENT, VOID_BATCHED to VOID_SENT) and what the
 * queues and the server hold afterwards. They also check that a failed pass sets a retry alarm
 * more than 4 minutes ahead.
 */
package com.garbevia.bestring.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garbevia.bestring.BackgroundFixtures;
import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.CompanyLoginActivity;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.DatabaseHelper;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.daos.VoidedOrderDao;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.VoidReason;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.VoidedOrder;
import com.garbevia.bestring.utils.OrderManager;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Issue 6, jobs S-J28 and S-J29: the batched-order and voided-order queues uploaded to the order
 * server by their services, started as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderUploadServicesTest {

    /**
     * The exact request line the server records for each order post; count() matches it literally.
     */
    private static final String POST_ORDER = "POST /orders/api/v2/orders";

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() {
        context = TestSupport.context();
        server = TestSupport.server();
        BackgroundFixtures.signedInToGroup();
    }

    @Test
    public void batchedOrdersAreUploadedAndMarkedSentWhileARefusedOneIsKeptAndRotated() {
        BatchedOrderDao queue = new BatchedOrderDao(context);
        BatchedOrder refused = new BatchedOrder();
        refused.setOrderId("7001-5-0");
        refused.setMenuId(BackgroundFixtures.MENU_ID);
        refused.setLocationId(BackgroundFixtures.LOCATION_ID);
        // A bare order JSON saved directly into the queue, without a HistoricalOrder. The server
        // refuses it, while the two orders batched through OrderManager upload normally.
        refused.setOrderJson("{\"menuId\":1000}");
        queue.save(refused);
        batch("7001-5-1", "7001-5-2");

        run(BatchedOrderUploadService.class);

        // The refused order is absent from the server's list, and the other two arrive in queue
        // order.
        assertEquals(List.of("7001-5-1", "7001-5-2"), receivedOrderIds());
        assertEquals(OrderStatus.SENT, history("7001-5-1").getStatus());
        assertEquals(OrderStatus.SENT, history("7001-5-2").getStatus());
        assertEquals(1, queue.getBatchedOrdersCount());
        BatchedOrder kept = queue.peek();
        assertEquals("7001-5-0", kept.getOrderId());
        // The kept row has a larger id than the one its first save produced. That shows it was
        // written again at the tail rather than left in place.
        assertTrue("moved to the end of the queue", kept.getId() > refused.getId());
    }

    @Test
    public void batchedUploadStopsAfterOneFailedPassAndRetriesLater() {
        batch("7001-6-1", "7001-6-2");
        // Every post fails from here on, so the pass ends without sending anything.
        server.setServerDown(StandInServer.ORDERS, true);

        ServiceController<BatchedOrderUploadService> controller = run(BatchedOrderUploadService.class);

        // Three posts: 6-1 and 6-2 once each, then 6-1 again at the head. The service then stops
        // instead of looping.
        assertEquals("each order tried once, then the first again", 3, count(POST_ORDER));
        BatchedOrderDao queue = new BatchedOrderDao(context);
        assertEquals(2, queue.getBatchedOrdersCount());
        assertEquals("7001-6-1", queue.peek().getOrderId());
        // History stays BATCHED, since nothing reached the server.
        assertEquals(OrderStatus.BATCHED, history("7001-6-1").getStatus());
        controller.destroy();
        assertRetryAlarmSet();
    }

    @Test
    public void batchedOrdersBadgeFollowsTheQueue() {
        // Makes setup() take the ordinary start path; the boot test shows appStarting changes how
        // the launcher is started.
        CompanyLoginActivity.appStarting = false;
        CompanyLoginActivity activity = Robolectric.buildActivity(CompanyLoginActivity.class).setup().get();
        TestSupport.idle(100);
        TextView badge = activity.findViewById(R.id.batched_orders_count);
        // With an empty queue the badge is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        batch("7001-9-1", "7001-9-2");
        // The badge changes while the activity stays open. It is polled for up to 5000 ms until
        // its text reads "2".
        assertTrue(TestSupport.idleUntil(() -> "2".contentEquals(badge.getText()), 5000));
        assertEquals(View.VISIBLE, badge.getVisibility());

        run(BatchedOrderUploadService.class);
        // Once the queue empties, the badge hides again without the activity being recreated.
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void voidApprovedByTheServerLeavesTheQueueAndIsMarkedVoidSent() {
        batch("7001-7-1");
        // The order is uploaded first, so the void refers to an order the server already holds.
        run(BatchedOrderUploadService.class);
        queueVoidAsPastOrdersDoes("7001-7-1");

        run(VoidedOrderUploadService.class);

        assertEquals(0, new VoidedOrderDao(context).getBatchedVoidsCount());
        assertEquals(OrderStatus.VOID_SENT, history("7001-7-1").getStatus());
        JsonObject sent = server.getVoids().get(0);
        assertTrue(sent.get("batch").getAsBoolean());
        // The void is sent with batch true and the reason as the enum ordinal, not its name.
        assertEquals(VoidReason.MANUAL_VOID.ordinal(), sent.get("reason").getAsInt());
        assertTrue(server.getOrder("7001-7-1").get("voided").getAsBoolean());
    }

    @Test
    public void voidDeclinedByTheServerStaysQueued() {
        // Here the order is queued but never uploaded before its void is queued.
        batch("7001-8-1");
        queueVoidAsPastOrdersDoes("7001-8-1");

        ServiceController<VoidedOrderUploadService> controller = run(VoidedOrderUploadService.class);

        // The server records the void with paymentResult DECLINED. The row stays queued and the
        // history stays VOID_BATCHED.
        assertEquals("DECLINED", server.getVoids().get(0).get("paymentResult").getAsString());
        assertEquals(1, new VoidedOrderDao(context).getBatchedVoidsCount());
        assertEquals(OrderStatus.VOID_BATCHED, history("7001-8-1").getStatus());
        controller.destroy();
        assertRetryAlarmSet();
    }

    @Test
    public void aDeclinedVoidThatCannotBeSavedAgainStaysAtTheHeadOfTheQueue() {
        batch("7001-10-1", "7001-10-2");
        queueVoidAsPastOrdersDoes("7001-10-1");
        queueVoidAsPastOrdersDoes("7001-10-2");
        // The trigger aborts every insert into VOIDED_ORDER, so re-saving a declined void always
        // fails.
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL(
                "CREATE TRIGGER disk_full BEFORE INSERT ON VOIDED_ORDER BEGIN SELECT RAISE(ABORT, 'disk full'); END");

        run(VoidedOrderUploadService.class);

        VoidedOrderDao queue = new VoidedOrderDao(context);
        assertEquals(2, queue.getBatchedVoidsCount());
        // Both voids are declined, and neither can be written again. The count of 2 and 10-1 still
        // at the head show that a row is kept until its new copy has been saved.
        assertEquals("7001-10-1", queue.peek().getOrderId());
    }

    /** Cash orders go through OrderManager, which batches them and keeps their history. */
    private void batch(String... orderIds) {
        for (String orderId : orderIds) {
            // toBlocking().first() waits for the first result of processOrder, so the order is
            // queued and its history written before the next line.
            ProcessOrderResultType result = new OrderManager(context)
                    .processOrder(context, BackgroundFixtures.cashOrder(orderId, "7.00"), OrderSendingType.AUTO)
                    .toBlocking().first().getType();
            // Any result other than RESPONSE_ORDER_BATCHED means the order did not enter the
            // upload queue, so the test stops here.
            assertEquals(ProcessOrderResultType.RESPONSE_ORDER_BATCHED, result);
        }
    }

    /** PastOrdersActivity#voidSelectedOrder, when the void can't reach the server. */
    private void queueVoidAsPastOrdersDoes(String orderId) {
        // The void copies the location, menu and order JSON from the order's history row, so the
        // order must already have been batched.
        HistoricalOrder order = history(orderId);
        VoidedOrder voidedOrder = new VoidedOrder();
        voidedOrder.setOrderId(orderId);
        voidedOrder.setLocationId(order.getLocationId());
        voidedOrder.setMenuId(order.getMenuId());
        voidedOrder.setOrderJson(order.getOrderJson());
        voidedOrder.setVoidReason(VoidReason.MANUAL_VOID);
        new VoidedOrderDao(context).save(voidedOrder);
        // Status VOID_BATCHED is what the voided-order service moves to VOID_SENT once the server
        // approves.
        order.setStatus(OrderStatus.VOID_BATCHED);
        new HistoricalOrderDao(context).update(order);
    }

    private <S extends Service> ServiceController<S> run(Class<S> serviceClass) {
        // Same start as the app: create, then one startCommand with flags 0 and start id 1. It
        // waits up to 20000 ms for stopSelf.
        ServiceController<S> controller = Robolectric.buildService(serviceClass).create().startCommand(0, 1);
        assertTrue("service stopped itself",
                TestSupport.idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf(), 20000));
        return controller;
    }

    private HistoricalOrder history(String orderId) {
        HistoricalOrder example = new HistoricalOrder();
        example.setOrderId(orderId);
        HistoricalOrder order = new HistoricalOrderDao(context).findOneByExample(example);
        // Fails on a missing row instead of returning null, so callers can read the status
        // directly.
        assertNotNull(order);
        return order;
    }

    private List<String> receivedOrderIds() {
        List<String> ids = new ArrayList<>();
        for (JsonObject order : server.getOrders()) {
            ids.add(order.get("orderId").getAsString());
        }
        return ids;
    }

    private int count(String request) {
        int count = 0;
        for (String received : server.getRequests()) {
            if (received.equals(request)) {
                count++;
            }
        }
        return count;
    }

    private void assertRetryAlarmSet() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("retry alarm", alarm);
        // The next alarm must trigger more than 4 minutes (240000 ms) from now. No upper bound is
        // checked.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 4 * 60 * 1000L);
    }
}
