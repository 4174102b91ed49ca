/*
 * Exercises PastOrdersActivity as a user reaches it from the bar menu's action bar, over orders
 * saved through OrderManager or sold with cash and uploaded by BatchedOrderUploadService. setUp
 * seeds MAIN_BAR before every test, so each test gets the same stored menus and a fresh server.
 * Assertions read both the database and what that server recorded: voids, emails and orders. The
 * screen's list, filters, detail pane, void, email and reprint flows are driven through its views
 * and the dialogs it opens, which are found by fragment tag. Orders are built from a small JSON
 * template of a draft beer and a soda, with a cash, swiped-card or open-loop payment attached.
 */
package com.garbevia.bestring.pastorders;

import static com.garbevia.bestring.SalesFixtures.BAR_MENU;
import static com.garbevia.bestring.SalesFixtures.FESTIVAL;
import static com.garbevia.bestring.SalesFixtures.FOOD_MENU;
import static com.garbevia.bestring.SalesFixtures.MAIN_BAR;
import static com.garbevia.bestring.SalesFixtures.alert;
import static com.garbevia.bestring.SalesFixtures.cashSale;
import static com.garbevia.bestring.SalesFixtures.click;
import static com.garbevia.bestring.SalesFixtures.count;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.SalesFixtures.openMenu;
import static com.garbevia.bestring.SalesFixtures.seed;
import static com.garbevia.bestring.SalesFixtures.starOutput;
import static com.garbevia.bestring.SalesFixtures.starReceiptPrinter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.PastOrdersActivity;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.daos.VoidedOrderDao;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.enums.VoidReason;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.OpenLoopInformation;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentMagTek;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.garbevia.bestring.services.VoidedOrderUploadService;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.OrderManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.keyczar.Crypter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.StandInServer;

/**
 * Issue 14, jobs P1..P10: the past orders screen opened from the menu screen, over orders kept the
 * way the app keeps them (completed in the cart, or stored by OrderManager#saveRealTimeHistoricalOrder).
 */
@RunWith(RobolectricTestRunner.class)
public class PastOrdersTest {

    /** The bar menu's manager code in the seed (its voidAdminCode). */
    private static final String MANAGER_CODE = "3333";

    /**
     * Both are set in setUp; the server is kept so tests can take its services down and read what
     * it received.
     */
    private Context context;
    private StandInServer server;

    @Before
    public void setUp() {
        context = TestSupport.context();
        server = seed(MAIN_BAR);
    }

    @Test
    public void menuOpensPastOrdersAfterTheManagerCodeWhenTheMenuAsksForIt() {
        MenuActivity menu = openMenu(BAR_MENU);
        // The flag is changed on the cart's menu object after opening, and tapping past orders
        // honours it, so no reseed is needed.
        ShoppingCart.getInstance().getMenu().setPastOrdersManagerCodeRequired(true);
        TestSupport.idle(20);
        shadowOf(menu).clickMenuItem(R.id.action_past_orders);

        Dialog code = dialog(menu, "AdminCodeEntryDialog");
        ((EditText) code.findViewById(R.id.admin_code)).setText("1234");
        click(code.findViewById(R.id.btn_ok));
        // 1234 is not the manager code, so nothing starts and the field shows the invalid-code
        // error.
        assertNull("a wrong code opens nothing", shadowOf(menu).getNextStartedActivity());
        assertEquals(context.getString(R.string.err_admin_code_invalid),
                ((EditText) code.findViewById(R.id.admin_code)).getError().toString());
        ((EditText) code.findViewById(R.id.admin_code)).setText(MANAGER_CODE);
        click(code.findViewById(R.id.btn_ok));
        // After the code, past orders is started for a result; with the flag cleared it starts at
        // once and no dialog appears.
        assertEquals(PastOrdersActivity.class.getName(),
                shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ShoppingCart.getInstance().getMenu().setPastOrdersManagerCodeRequired(false);
        shadowOf(menu).clickMenuItem(R.id.action_past_orders);
        assertEquals("no code asked", PastOrdersActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ordersOfTheMenuAreListedNewestFirstTwentyAPage() {
        // Twenty-three orders one hour apart on one day, so the highest i is the newest. An order
        // of the food menu is also kept and must never be listed.
        for (int i = 1; i <= 23; i++) {
            keep(order("7001-1000-" + i, day(10, i), "7.00", cash(null)));
        }
        Order otherMenu = order("7001-1001-1", day(11, 0), "4.00", cash(null));
        otherMenu.setMenuId(FOOD_MENU);
        keep(otherMenu);

        PastOrdersActivity screen = open();
        ListView list = screen.findViewById(R.id.past_orders_list);
        // The first page holds 20 orders, newest first: numbers 23 down to 4.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("7001-1000-23", orderAt(list, 0).getOrderId());
        assertEquals("7001-1000-4", orderAt(list, 19).getOrderId());

        // Scrolling to the last row loads the next page; the remaining 3 bring the count to 23,
        // and a toast reports that no more results exist.
        list.setSelection(19);
        TestSupport.idle(50);
        assertEquals(23, list.getAdapter().getCount());
        assertEquals("7001-1000-1", orderAt(list, 22).getOrderId());
        assertEquals(context.getString(R.string.txt_no_more_results), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typeButtonsShowRegularOrdersOrTabs() {
        keep(order("7001-1000-1", day(10, 1), "7.00", cash(null)));
        // Two tab orders are added, one with local true and one with local false. The tabs button
        // lists both, newest first, and the regular button lists only the plain order.
        keep(tabOrder("7001-1000-2", day(10, 2), true));
        keep(tabOrder("7001-1000-3", day(10, 3), false));
        PastOrdersActivity screen = open();

        click(screen.findViewById(R.id.btn_regular_orders));
        assertEquals(List.of("7001-1000-1"), listed(screen));
        click(screen.findViewById(R.id.btn_cloud_tabs));
        assertEquals(List.of("7001-1000-3", "7001-1000-2"), listed(screen));
        assertTrue(screen.findViewById(R.id.btn_cloud_tabs).isSelected());
        click(screen.findViewById(R.id.btn_all_orders));
        assertEquals(3, listed(screen).size());
    }

    @Test
    public void dateRangeKeepsTheOrdersOfItsDaysFromMidnightToMidnight() {
        // Every order falls at half past its hour: one before the range, two on its first and last
        // day, and one just after it.
        keep(order("7001-1000-1", day(9, 23), "7.00", cash(null)));
        keep(order("7001-1000-2", day(10, 0), "7.00", cash(null)));
        keep(order("7001-1000-3", day(11, 23), "7.00", cash(null)));
        keep(order("7001-1000-4", day(12, 0), "7.00", cash(null)));
        PastOrdersActivity screen = open();

        click(screen.findViewById(R.id.btn_date_picker));
        Dialog picker = dialog(screen, "DatePickerDialog");
        ((DatePicker) picker.findViewById(R.id.start_date_picker)).updateDate(2024, Calendar.MAY, 11);
        ((DatePicker) picker.findViewById(R.id.end_date_picker)).updateDate(2024, Calendar.MAY, 10);
        click(picker.findViewById(R.id.btn_ok));
        assertEquals("2024-05-10\n2024-05-11", text(screen, R.id.date_filter_value));
        click(screen.findViewById(R.id.btn_search));

        // Orders from midnight at the start of the first day to midnight at the end of the second
        // day are found, newest first. The order at hour 0 of the following day is left out.
        assertEquals(List.of("7001-1000-3", "7001-1000-2"), listed(screen));
    }

    @Test
    public void cardNameLastFourEmailAndWristbandFiltersFindTheirOrders() throws Exception {
        keep(order("7001-1000-1", day(10, 1), "7.00", card("JANE SMITH", "4242")));
        keep(order("7001-1000-2", day(10, 2), "7.00", cash("bob@example.com")));
        keep(order("7001-1000-3", day(10, 3), "7.00", openLoop("04A1B2C3D4")));
        keep(order("7001-1000-4", day(10, 4), "7.00", cash(null)));
        PastOrdersActivity screen = open();

        // Each search turns on a single filter, so a match is due to that filter alone. The name
        // filter matches part of the name regardless of case, and the email filter matches the
        // start of the address.
        assertEquals(List.of("7001-1000-1"), search(screen, R.id.cc_name_filter, R.id.cc_name_filter_input, "smith"));
        assertEquals(List.of("7001-1000-1"), search(screen, R.id.cc_last_four_filter, R.id.cc_last_four_filter_input, "4242"));
        assertEquals(List.of("7001-1000-2"), search(screen, R.id.email_filter, R.id.email_filter_input, "bob@"));
        click(screen.findViewById(R.id.uid_filter));
        // The wristband filter takes its value from an RFID read broadcast rather than from
        // typing; idle lets the receiver fill the field.
        context.sendBroadcast(new Intent("com.garbevia.tools.device.RFID_TAG_READ")
                .putExtra("com.garbevia.tools.device.EXTRA_UID", "04A1B2C3D4"));
        TestSupport.idle(20);
        assertEquals("04A1B2C3D4", text(screen, R.id.uid_filter_value));
        click(screen.findViewById(R.id.btn_search));
        assertEquals(List.of("7001-1000-3"), listed(screen));

        // Clearing every filter and searching again brings back all four orders.
        click(screen.findViewById(R.id.btn_clear_filters));
        click(screen.findViewById(R.id.btn_search));
        assertEquals(4, listed(screen).size());
    }

    @Test
    public void selectedOrderShowsItsItemsAndPaymentsAndAPaymentItsDetails() throws Exception {
        Order order = order("7001-1000-1", day(10, 1), "18.36", card("JANE SMITH", "4242"));
        // The card pays 10.00 and cash pays 8.36 of the 18.36 total, giving two payment rows next
        // to the template's two items.
        order.getPayments().get(0).setAmount(new BigDecimal("10.00"));
        order.getPayments().add(cash("bob@example.com"));
        order.getPayments().get(1).setAmount(new BigDecimal("8.36"));
        keep(order);
        PastOrdersActivity screen = open();

        select(screen, 0);

        assertEquals("7001-1000-1", text(screen, R.id.order_id));
        assertEquals("PROCESSED", text(screen, R.id.order_status));
        assertEquals("REGULAR", text(screen, R.id.order_type));
        assertEquals("$18.36", text(screen, R.id.order_total));
        assertEquals(2, ((ListView) screen.findViewById(R.id.order_items_list)).getAdapter().getCount());
        RecyclerView payments = screen.findViewById(R.id.payments_view);
        assertEquals(2, payments.getAdapter().getItemCount());
        assertTrue(screen.findViewById(R.id.btn_void).isEnabled());

        // Lets the RecyclerView lay out its rows, so that a view holder exists at position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        payments.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog details = dialog(screen, "PastOrderPaymentDialog");
        // The card payment's details show only the last word of the stored cardholder name, and
        // they hide the email row.
        assertEquals("Name on card: SMITH", text(details, R.id.payment_card_name));
        assertEquals("Card last four: 4242", text(details, R.id.payment_last_four));
        assertEquals(View.GONE, details.findViewById(R.id.payment_email).getVisibility());
    }

    @Test
    public void voidReachesTheServerAndMarksTheOrderVoided() {
        // The sale is uploaded first, so the order server holds it when the void is sent as a
        // non-batch manual void.
        HistoricalOrder sale = uploadedCashSale();
        PastOrdersActivity screen = open();
        select(screen, 0);

        voidSelected(screen);

        alert(R.string.dlg_msg_void_success);
        JsonObject sent = server.getVoids().get(0);
        assertFalse(sent.get("batch").getAsBoolean());
        assertEquals(VoidReason.MANUAL_VOID.ordinal(), sent.get("reason").getAsInt());
        // The server's copy and the local history are both marked voided, and the void button is
        // disabled afterwards.
        assertTrue(server.getOrder(sale.getOrderId()).get("voided").getAsBoolean());
        assertEquals(OrderStatus.VOIDED, history(sale.getOrderId()).getStatus());
        assertEquals("VOIDED", text(screen, R.id.order_status));
        assertFalse(screen.findViewById(R.id.btn_void).isEnabled());
    }

    @Test
    public void voidWithTheOrderServerDownIsQueuedAndSentLaterByTheUploadService() {
        HistoricalOrder sale = uploadedCashSale();
        PastOrdersActivity screen = open();
        select(screen, 0);
        // Only the orders service goes down, after the order was uploaded; the void is queued
        // locally as VOID_BATCHED.
        server.setServerDown(StandInServer.ORDERS, true);

        voidSelected(screen);

        alert(R.string.dlg_msg_void_batch_server_error);
        assertEquals(OrderStatus.VOID_BATCHED, history(sale.getOrderId()).getStatus());
        assertEquals(1, new VoidedOrderDao(context).getBatchedVoidsCount());
        assertFalse(screen.findViewById(R.id.btn_void).isEnabled());

        server.setServerDown(StandInServer.ORDERS, false);
        // Running the upload service with the server back up sends the queued void and moves the
        // order to VOID_SENT.
        runToItsEnd(VoidedOrderUploadService.class);
        assertEquals(OrderStatus.VOID_SENT, history(sale.getOrderId()).getStatus());
        assertTrue(server.getOrder(sale.getOrderId()).get("voided").getAsBoolean());
    }

    @Test
    public void voidTheServerDoesNotApproveLeavesTheOrderAsItWas() {
        // This order was only stored locally, never uploaded, and the server declines its void.
        // Nothing is queued and the order stays PROCESSED.
        keep(order("7001-1000-1", day(10, 1), "7.00", cash(null)));
        PastOrdersActivity screen = open();
        select(screen, 0);

        voidSelected(screen);

        alert(R.string.dlg_msg_void_failed);
        assertEquals("DECLINED", server.getVoids().get(0).get("paymentResult").getAsString());
        assertEquals(OrderStatus.PROCESSED, history("7001-1000-1").getStatus());
        assertEquals(0, new VoidedOrderDao(context).getBatchedVoidsCount());
        assertTrue("may be tried again", screen.findViewById(R.id.btn_void).isEnabled());
    }

    @Test
    public void receiptEmailIsSentAgainToTheAddressGiven() {
        keep(order("7001-1000-1", day(10, 1), "7.00", cash("bob@example.com")));
        PastOrdersActivity screen = open();
        select(screen, 0);

        click(screen.findViewById(R.id.btn_send_email));
        Dialog email = dialog(screen, "SendEmailOrderDialog");
        EditText address = email.findViewById(R.id.email_address_text);
        assertEquals("the order's email", "bob@example.com", address.getText().toString());
        // The dialog prefills the order's email; what gets sent is the edited address together
        // with the order id.
        address.setText("carol@example.com");
        click(email.findViewById(R.id.btn_ok));

        alert(R.string.dlg_msg_send_email_success);
        JsonObject sent = server.getEmails().get(0);
        assertEquals("7001-1000-1", sent.get("orderId").getAsString());
        assertEquals("carol@example.com", sent.get("email").getAsString());
    }

    @Test
    public void emptyOrMalformedEmailCannotBeSent() {
        keep(order("7001-1000-1", day(10, 1), "7.00", cash(null)));
        PastOrdersActivity screen = open();
        select(screen, 0);

        click(screen.findViewById(R.id.btn_send_email));
        Dialog email = dialog(screen, "SendEmailOrderDialog");
        EditText address = email.findViewById(R.id.email_address_text);
        // With no stored email the field starts empty and OK is disabled, and an incomplete
        // address keeps it disabled. Forcing a click with the field empty still sends nothing.
        assertEquals("", address.getText().toString());
        assertFalse(email.findViewById(R.id.btn_ok).isEnabled());
        address.setText("carol@");
        assertFalse(email.findViewById(R.id.btn_ok).isEnabled());
        address.setText("");
        email.findViewById(R.id.btn_ok).performClick();
        TestSupport.idle(50);
        assertEquals(0, server.getEmails().size());
    }

    @Test
    public void reprintPrintsTheChosenCopiesOnTheReceiptPrinter() throws Exception {
        // The receipt printer is set up before the screen opens, and the print button is then
        // visible.
        starReceiptPrinter();
        keep(order("7001-1000-1", day(10, 1), "7.00", card("JANE SMITH", "4242")));
        PastOrdersActivity screen = open();
        select(screen, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_print).getVisibility());

        reprint(screen, R.id.option_customer_copy);
        // The count of this byte sequence in the printer's output goes from 1 after the customer
        // copy to 3 after both copies.
        assertTrue(TestSupport.idleUntil(() -> count(starOutput(), (byte) 27, (byte) 100, (byte) 2) == 1, 10000));
        reprint(screen, R.id.option_both_copies);
        assertTrue(TestSupport.idleUntil(() -> count(starOutput(), (byte) 27, (byte) 100, (byte) 2) == 3, 10000));
    }

    // --- the screen

    /** Opens past orders from the bar menu's screen, as a user does. */
    private static PastOrdersActivity open() {
        // Past orders is tapped on the bar menu, and the activity is built from the intent that
        // tap recorded. The idles let loading finish before the caller reads the screen.
        MenuActivity menu = openMenu(BAR_MENU);
        TestSupport.idle(20);
        shadowOf(menu).clickMenuItem(R.id.action_past_orders);
        Intent next = shadowOf(menu).getNextStartedActivity();
        PastOrdersActivity screen = Robolectric.buildActivity(PastOrdersActivity.class, next).setup().get();
        TestSupport.idle(20);
        return screen;
    }

    private static HistoricalOrder orderAt(ListView list, int position) {
        // The list adapter's items are HistoricalOrder rows.
        return (HistoricalOrder) list.getAdapter().getItem(position);
    }

    private static List<String> listed(PastOrdersActivity screen) {
        ListView list = screen.findViewById(R.id.past_orders_list);
        // Collects the ids the adapter holds, in display order; the assertions compare lists
        // against this order.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(orderAt(list, i).getOrderId());
        }
        return ids;
    }

    /** Checks one drawer filter, types its value, searches, and unchecks it again. */
    private static List<String> search(PastOrdersActivity screen, int checkBox, int input, String value) {
        // A filter's input counts only while its checkbox is on. It is turned off and checked
        // again afterwards, so the next search starts with no filter.
        click(screen.findViewById(checkBox));
        ((EditText) screen.findViewById(input)).setText(value);
        click(screen.findViewById(R.id.btn_search));
        List<String> found = listed(screen);
        click(screen.findViewById(checkBox));
        assertFalse(((CheckBox) screen.findViewById(checkBox)).isChecked());
        return found;
    }

    private static void select(PastOrdersActivity screen, int position) {
        ListView list = screen.findViewById(R.id.past_orders_list);
        // performItemClick runs the list's item listener, which fills the detail pane; getChildAt
        // works only for rows already laid out.
        list.performItemClick(list.getChildAt(position), position, 0);
        TestSupport.idle(20);
    }

    private static void voidSelected(PastOrdersActivity screen) {
        // Confirms the void with the manager code; the caller asserts the outcome through the
        // alert and the server.
        click(screen.findViewById(R.id.btn_void));
        Dialog code = dialog(screen, "AdminCodeEntryDialog");
        ((EditText) code.findViewById(R.id.admin_code)).setText(MANAGER_CODE);
        click(code.findViewById(R.id.btn_ok));
    }

    private static void reprint(PastOrdersActivity screen, int option) {
        click(screen.findViewById(R.id.btn_print));
        Dialog choice = dialog(screen, "ChooseReceiptTypeDialog");
        // OK stays disabled until a copy option is checked.
        assertFalse("nothing chosen yet", choice.findViewById(R.id.btn_ok).isEnabled());
        ((RadioButton) choice.findViewById(option)).setChecked(true);
        click(choice.findViewById(R.id.btn_ok));
    }

    private static String text(PastOrdersActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // --- the orders

    /** A cash sale completed in the cart and uploaded by the batched-order service (SENT). */
    private HistoricalOrder uploadedCashSale() {
        // Sells two sodas for cash through the cart, then runs the upload service to its end so
        // the order is SENT before the screen opens.
        HistoricalOrder sale = cashSale(BAR_MENU, "10", "Soda", 2);
        runToItsEnd(BatchedOrderUploadService.class);
        assertEquals(OrderStatus.SENT, history(sale.getOrderId()).getStatus());
        return sale;
    }

    private static void runToItsEnd(Class<? extends Service> service) {
        // Starts the service with no flags and start id 1, then waits up to 20000 ms for it to
        // stop itself, which marks its work as done.
        Service started = Robolectric.buildService(service).create().startCommand(0, 1).get();
        assertTrue(TestSupport.idleUntil(() -> shadowOf(started).isStoppedBySelf(), 20000));
    }

    private HistoricalOrder history(String orderId) {
        // Looks the history row up by order id, so the assertions see the stored status rather
        // than the screen's.
        HistoricalOrder example = new HistoricalOrder();
        example.setOrderId(orderId);
        return new HistoricalOrderDao(context).findOneByExample(example);
    }

    /** Kept as OrderManager keeps an order the server approved in real time. */
    private void keep(Order order) {
        new OrderManager(context).saveRealTimeHistoricalOrder(context, order);
    }

    /** A local time on a day of May 2024. */
    private static long day(int dayOfMonth, int hour) {
        // clear() drops the current time's seconds and milliseconds, so the result is exactly half
        // past the hour in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MAY, dayOfMonth, hour, 30);
        return calendar.getTimeInMillis();
    }

    /** A bar-menu order of a draft beer and a soda, fully paid with the payment given. */
    private static Order order(String orderId, long timestamp, String total, OrderPayment payment) {
        // The items are parsed through Order's own Gson mapping. They are worth 7.00 + 3.00, while
        // every total is set to the value passed in.
        Order order = new Gson().fromJson("{\"items\":["
                + "{\"productId\":10001,\"quantity\":1,\"customDescription\":\"Draft Beer\",\"status\":\"5\",\"totalPrice\":7.00},"
                + "{\"productId\":10003,\"quantity\":1,\"customDescription\":\"Soda\",\"status\":\"5\",\"totalPrice\":3.00}]}",
                Order.class);
        order.setOrderId(orderId);
        order.setTimestamp(timestamp);
        order.setMenuId(BAR_MENU);
        order.setLocationId(MAIN_BAR);
        order.setLocationGroupId(FESTIVAL);
        order.setTabletId(7001);
        order.setSubtotal(new BigDecimal(total));
        order.setGrandTotal(new BigDecimal(total));
        order.setGrandTotalBeforeVariableCharges(new BigDecimal(total));
        // The single payment covers the whole total; tests that want split payments change its
        // amount afterwards.
        payment.setAmount(new BigDecimal(total));
        order.getPayments().add(payment);
        return order;
    }

    private static Order tabOrder(String orderId, long timestamp, boolean local) {
        Order order = order(orderId, timestamp, "7.00", cash(null));
        Tab tab = new Tab();
        tab.setName("TABLE " + orderId);
        tab.setLocal(local);
        // Both the isTab flag and a Tab object are set; the tabs button lists such orders whatever
        // the tab's local flag is.
        order.setIsTab(true);
        order.setTab(tab);
        return order;
    }

    private static OrderPayment cash(String email) {
        OrderPayment payment = new OrderPayment();
        payment.setType(TenderType.CASH);
        payment.setEmail(email);
        return payment;
    }

    /** A swiped card; the cardholder name is kept encrypted, as the card reader path keeps it. */
    private OrderPayment card(String cardholder, String lastFour) throws Exception {
        OrderPaymentMagTek payment = new OrderPaymentMagTek();
        payment.setType(TenderType.CREDIT_SWIPE);
        CreditCardInfo info = new CreditCardInfo();
        // The name is encrypted with the keys read from the app's resources, so the screen must
        // decrypt it to filter on it and display it.
        info.setCardholderName(new Crypter(new AndroidKeyczarReader(context.getResources(), "keys")).encrypt(cardholder));
        info.setLastFour(lastFour);
        payment.setCreditCardInfo(info);
        return payment;
    }

    private static OrderPayment openLoop(String uid) {
        OrderPaymentOpenLoop payment = new OrderPaymentOpenLoop();
        payment.setType(TenderType.OPEN_LOOP);
        // OpenLoopInformation is created before its uid is set; that uid is what the wristband
        // filter matches.
        payment.setOpenLoopInformation(new OpenLoopInformation());
        payment.getOpenLoopInformation().setUid(uid);
        return payment;
    }
}
