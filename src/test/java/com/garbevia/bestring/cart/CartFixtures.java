/*
 * Shared test helpers that put the app into a known state and drive it as a user would. seed
 * resets ShoppingCart, the card reader flags and the preferences, then syncs groups, menus and
 * locations from StandInServer through DownloadUtils. openMenu, tapProduct and payHere then fill
 * the cart from the menu screen's grid and start the cart screen; cart and barCart chain all of
 * these. tabCart and storedTab go through TabDao instead. The remaining helpers click views, read
 * text, wait for alerts and read orders back from the server or the batch store, and most end by
 * idling so posted work finishes before the next check.
 */
package com.garbevia.bestring.cart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.services.CashlessTagListService;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.StandInServer;

/**
 * Cart set-up for the cart, card and cashless tests: seed data synced through DownloadUtils, the
 * menu screen's product grid, "pay here" to the cart screen; look-ups of dialogs and orders.
 */
final class CartFixtures {

    /**
     * Ids handed to the syncs and to the menu screen. The synced data must hold groups, locations
     * and menus with these ids for the lookups to succeed.
     */
    static final long FESTIVAL = 10;
    static final long VENUE = 20;
    static final long MAIN_BAR = 101;
    static final long FOOD_COURT = 102;
    static final long VENUE_BAR = 201;
    static final long BAR_MENU = 1000;
    static final long FOOD_MENU = 1001;
    static final long VENUE_MENU = 2000;
    /**
     * Prefix of the app's preference keys. seed writes under it, and the wristband helpers read
     * LOCATION_GROUP_ID back.
     */
    private static final String PREF = "com.garbevia.bestring.pref.";

    private CartFixtures() {
    }

    /** Stand-in reset; alice signed in at the location; groups, menus, locations synced. */
    static StandInServer seed(long groupId, long locationId) {
        // Takes the server before the syncs below, and ShoppingCart.clear empties whatever an
        // earlier test left in the singleton.
        StandInServer server = TestSupport.server();
        ShoppingCart.getInstance().clear();
        EmvSwipeReader.setConnected(false);
        EmvSwipeReader.setValidKey(true);
        // Clears every preference before writing, so nothing from an earlier test survives. commit
        // writes synchronously, so the syncs see these values.
        TestSupport.prefs().edit().clear().putLong(PREF + "COMPANY_ID", 1).putLong(PREF + "TABLET_ID", 7001)
                .putLong(PREF + "TIMESTAMP", 1000).putLong(PREF + "LOCATION_GROUP_ID", groupId)
                .putLong(PREF + "LOCATION_ID", locationId).putLong(PREF + "USER_ID", 501)
                .putString(PREF + "USER_NAME", "alice").putLong(PREF + "ORDER_COUNTER", 1).commit();
        // Each sync runs to completion and must report success before the next one starts.
        sync(listener -> DownloadUtils.syncLocationGroups(TestSupport.context(), 1, listener));
        sync(listener -> DownloadUtils.syncMenus(TestSupport.context(), 1, groupId, listener));
        sync(listener -> DownloadUtils.syncLocations(TestSupport.context(), 1, groupId, listener));
        return server;
    }

    private static void sync(Consumer<DownloadUtils.DownloadListener> step) {
        // Stays null until a listener method runs. Success stores "OK" and errors store their
        // message, so a failed assertion shows why the sync failed.
        AtomicReference<String> outcome = new AtomicReference<>();
        step.accept(new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                outcome.set("OK");
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                outcome.set(response.message);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                outcome.set(String.valueOf(error));
            }
        });
        // Waits up to the 10000 limit for any outcome. On a timeout, outcome is still null and the
        // assertion fails with "sync: null".
        TestSupport.idleUntil(() -> outcome.get() != null, 10000);
        assertTrue("sync: " + outcome.get(), "OK".equals(outcome.get()));
    }

    /** Opens the menu screen on the menu, as the menu list does. */
    static MenuActivity openMenu(long menuId) {
        Intent intent = new Intent(TestSupport.context(), MenuActivity.class);
        intent.putExtra("com.garbevia.bestring.extra.MENU_ID", menuId);
        // setup() takes the activity through create, start and resume, and the idle lets the grid
        // fill.
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        TestSupport.idle(20);
        return activity;
    }

    /** Taps the product cell showing this name on the current page, once per unit. */
    static void tapProduct(MenuActivity activity, String name, int units) {
        GridView grid = activity.findViewById(R.id.product_list);
        // Only laid-out cells are children of the grid. A product on another page or scrolled out
        // of view is not found and ends in the AssertionError.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // contentEquals compares with the CharSequence from getText without converting it to a
            // String.
            if (name.contentEquals(((TextView) cell.findViewById(R.id.product_name)).getText())) {
                for (int u = 0; u < units; u++) {
                    cell.findViewById(R.id.btn_product).performClick();
                }
                return;
            }
        }
        throw new AssertionError("No product cell " + name);
    }

    /** "Pay here": the cart screen the menu asked for, started. */
    static ShoppingCartActivity payHere(MenuActivity activity) {
        activity.findViewById(R.id.btn_pay_here).performClick();
        // Robolectric records a started activity instead of launching it. The intent is therefore
        // taken from the shadow and started here by startCart.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(ShoppingCartActivity.class.getName().equals(next.getComponent().getClassName()));
        return startCart(next);
    }

    private static ShoppingCartActivity startCart(Intent intent) {
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, intent).setup().get();
        TestSupport.idle(20);
        return cart;
    }

    /** Bar menu: 2 Draft Beer (7.00) + 1 Soda (3.00) = 17.00 + 8% tax 1.36 = 18.36. */
    static ShoppingCartActivity barCart() {
        return cart(FESTIVAL, MAIN_BAR, BAR_MENU, "Draft Beer", 2, "Soda", 1);
    }

    /** Seeds, opens the menu, adds name/units pairs and opens the cart. */
    static ShoppingCartActivity cart(long groupId, long locationId, long menuId, Object... products) {
        seed(groupId, locationId);
        MenuActivity menu = openMenu(menuId);
        // products alternates name and units. An odd length throws ArrayIndexOutOfBoundsException,
        // and a wrong type throws ClassCastException.
        for (int i = 0; i < products.length; i += 2) {
            tapProduct(menu, (String) products[i], (Integer) products[i + 1]);
        }
        return payHere(menu);
    }

    /** The cart as a local tab, built as the tab screen does (TabDao), opened in the cart screen. */
    static ShoppingCartActivity tabCart(MenuActivity menu, CreditCardInfo card) {
        Tab tab = new Tab();
        List<TabProduct> products = new ArrayList<>();
        // Copies each cart line's status, product, quantity, unit price and adding timestamps into
        // a TabProduct.
        for (ShoppingCartItem item : ShoppingCart.getInstance().getShoppingCartItems()) {
            TabProduct product = new TabProduct();
            product.setStatus(item.getStatus());
            product.setProduct(item.getProduct());
            product.setQuantity(item.getQuantity());
            product.setUnitPrice(item.getUnitPrice());
            product.setAddingTimestamps(item.getAddingTimestamps());
            products.add(product);
        }
        tab.setTabProducts(products);
        tab.setName("TABLE 7");
        // card may be null, as the tests pass it, for a tab with no card attached.
        tab.setMagtekPayment(card);
        tab.setMenuId(ShoppingCart.getInstance().getMenu().getId());
        tab.setLocationId(ShoppingCart.getInstance().getMenu().getLocationId());
        tab.setServiceFeeTaxRate(ShoppingCart.getInstance().getMenu().getServiceFeeTaxRate());
        tab.setOpenTimestamp(System.currentTimeMillis());
        // The tab's id is read right after saving. storedTab uses it to load the persisted copy,
        // and that copy, not the object built here, goes into the cart.
        new TabDao(menu).save(tab);
        ShoppingCart.getInstance().addTab(storedTab(tab.getId()));
        return startCart(new Intent(menu, ShoppingCartActivity.class));
    }

    static Tab storedTab(long id) {
        // Queries by example with only the id set; FetchType.EAGER is used for the lookup.
        Tab example = new Tab();
        example.setId(id);
        return new TabDao(TestSupport.context(), FetchType.EAGER).findOneByExample(example);
    }

    /** Runs the wristband sync (CashlessTagListService) the menu screen asked for. */
    static void syncWristbands(MenuActivity menu) {
        Intent service;
        // Drains the queue of started services until the wristband sync is found. If the queue
        // runs out first, getNextStartedService gives null and the assertion fails.
        do {
            service = shadowOf(menu).getNextStartedService();
            assertNotNull("the menu starts the wristband sync", service);
        } while (!CashlessTagListService.class.getName().equals(service.getComponent().getClassName()));
        // Runs the service's start command directly, then waits until tags for the seeded group
        // exist locally.
        Robolectric.buildService(CashlessTagListService.class, service).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> new CashlessTagDao(menu).getCashlessTagCountByLocationGroupId(
                TestSupport.prefs().getLong(PREF + "LOCATION_GROUP_ID", 0)) > 0, 10000);
    }

    /** The wristband as kept locally, by uid. */
    static CashlessTag localTag(String uid) {
        CashlessTag example = new CashlessTag();
        example.setUid(uid);
        // Tags are matched by uid within the group that seed wrote; 0 is read when no group was
        // set.
        example.setLocationGroupId(TestSupport.prefs().getLong(PREF + "LOCATION_GROUP_ID", 0));
        return new CashlessTagDao(TestSupport.context(), FetchType.EAGER).findOneByExample(example);
    }

    static String text(Activity activity, int id) {
        // Casts to TextView, so the id must name a TextView or a subclass of it.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
        // Lets work posted in reaction to the new text run before the next step.
        TestSupport.idle(10);
    }

    /** Clicks a view of the screen that must be shown and enabled. */
    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails with the view's resource name when the view is hidden or disabled.
        assertTrue("shown and enabled: " + activity.getResources().getResourceEntryName(id), view.isShown() && view.isEnabled());
        view.performClick();
        TestSupport.idle(20);
    }

    static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Dialog views are checked only for being enabled, not for being shown.
        assertTrue("enabled: " + dialog.getContext().getResources().getResourceEntryName(id), view.isEnabled());
        view.performClick();
        TestSupport.idle(20);
    }

    /** The latest DialogHelper alert (androidx), waited for. */
    static AlertDialog alert() {
        // Waits for the newest dialog to be a showing androidx AlertDialog, then checks again, so
        // a timeout fails here with a message.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue("an alert is showing", latest instanceof AlertDialog && latest.isShowing());
        return (AlertDialog) latest;
    }

    static String alertMessage() {
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the alert's positive button. */
    static void confirm() {
        // Presses the positive button of the alert that alert() waited for.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(20);
    }

    /** Draws a stroke on the signature pad and presses OK. */
    static void sign(Activity activity) {
        Dialog signature = TestSupport.dialog(activity, "SignatureDialog");
        View pad = ((ViewGroup) signature.findViewById(R.id.signature_pad)).getChildAt(0);
        // Touches the pad's first child: down at (5, 5), then up at (40, 20) 10 ms later, one
        // short stroke.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 40, 20, 0));
        click(signature, R.id.btn_ok);
    }

    /** The count-th order the stand-in order server received, waited for. */
    static JsonObject receivedOrder(StandInServer server, int count) {
        // count is 1-based: a count of 1 returns the first received order.
        TestSupport.idleUntil(() -> server.getOrders().size() >= count, 10000);
        assertTrue("orders received: " + server.getOrders().size(), server.getOrders().size() >= count);
        return server.getOrders().get(count - 1);
    }

    /** The oldest batched order's JSON; null when none. */
    static JsonObject batchedOrder() {
        BatchedOrder order = new BatchedOrderDao(TestSupport.context()).peek();
        // The stored JSON string is parsed anew on each call.
        return order == null ? null : JsonParser.parseString(order.getOrderJson()).getAsJsonObject();
    }

    static JsonObject payment(JsonObject order, int index) {
        return order.getAsJsonArray("payments").get(index).getAsJsonObject();
    }

    /** The first payment of the order the stand-in received first. */
    static JsonObject sentPayment(StandInServer server) {
        return payment(receivedOrder(server, 1).getAsJsonObject("order"), 0);
    }

    /** A payment as sent: its TenderType code and amount. */
    static void assertPayment(JsonObject payment, String type, double amount) {
        // The payment type is compared as its string code.
        org.junit.Assert.assertEquals(type, str(payment, "type"));
        org.junit.Assert.assertEquals(amount, num(payment, "amount"), 0.001);
    }

    static String str(JsonObject object, String key) {
        // JsonObject.get returns null for a missing key, so a missing key throws
        // NullPointerException here, and the same holds in num.
        return object.get(key).getAsString();
    }

    static double num(JsonObject object, String key) {
        return object.get(key).getAsDouble();
    }
}
