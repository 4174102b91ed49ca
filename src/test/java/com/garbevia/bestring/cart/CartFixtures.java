package com.garbevia.bestring.cart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/**
 * Cart set-up shared by the cart, card and cashless tests: the seed company's group, menus and
 * locations are synced through DownloadUtils, the menu screen opens on a menu, products are added
 * through its product grid and "pay here" opens the cart screen; plus small look-ups of dialogs.
 */
final class CartFixtures {

    static final long FESTIVAL = 10;
    static final long VENUE = 20;
    static final long MAIN_BAR = 101;
    static final long FOOD_COURT = 102;
    static final long VENUE_BAR = 201;
    static final long BAR_MENU = 1000;
    static final long FOOD_MENU = 1001;
    static final long VENUE_MENU = 2000;

    private CartFixtures() {
    }

    /**
     * Stand-in reset; prefs of user alice signed in at the location; the company's groups and
     * the group's menus and locations synced the way the set-up screens sync them.
     */
    static StandInServer seed(long groupId, long locationId) {
        StandInServer server = TestSupport.server();
        ShoppingCart.getInstance().clear();
        com.garbevia.tools.devices.impl.EmvSwipeReader.setConnected(false);
        com.garbevia.tools.devices.impl.EmvSwipeReader.setValidKey(true);
        TestSupport.prefs().edit().clear()
                .putLong("com.garbevia.bestring.pref.COMPANY_ID", 1)
                .putLong("com.garbevia.bestring.pref.TABLET_ID", 7001)
                .putLong("com.garbevia.bestring.pref.TIMESTAMP", 1000)
                .putLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", groupId)
                .putLong("com.garbevia.bestring.pref.LOCATION_ID", locationId)
                .putLong("com.garbevia.bestring.pref.USER_ID", 501)
                .putString("com.garbevia.bestring.pref.USER_NAME", "alice")
                .putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1)
                .commit();
        sync(listener -> DownloadUtils.syncLocationGroups(TestSupport.context(), 1, listener));
        sync(listener -> DownloadUtils.syncMenus(TestSupport.context(), 1, groupId, listener));
        sync(listener -> DownloadUtils.syncLocations(TestSupport.context(), 1, groupId, listener));
        return server;
    }

    private interface Step {
        void run(DownloadUtils.DownloadListener listener);
    }

    private static void sync(Step step) {
        AtomicReference<String> outcome = new AtomicReference<>();
        step.run(new DownloadUtils.DownloadListener() {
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
        TestSupport.idleUntil(() -> outcome.get() != null, 10000);
        assertTrue("sync: " + outcome.get(), "OK".equals(outcome.get()));
    }

    /** Opens the menu screen on the menu, as the menu list does. */
    static MenuActivity openMenu(long menuId) {
        Intent intent = new Intent(TestSupport.context(), MenuActivity.class);
        intent.putExtra("com.garbevia.bestring.extra.MENU_ID", menuId);
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        TestSupport.idle(20);
        return activity;
    }

    /** Taps the product cell showing this name on the current page, once per unit. */
    static void tapProduct(MenuActivity activity, String name, int units) {
        GridView grid = activity.findViewById(R.id.product_list);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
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
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(ShoppingCartActivity.class.getName().equals(next.getComponent().getClassName()));
        return startCart(next);
    }

    static ShoppingCartActivity startCart(Intent intent) {
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, intent).setup().get();
        TestSupport.idle(20);
        return cart;
    }

    /** Seeds, opens the menu, adds name/units pairs and opens the cart. */
    static ShoppingCartActivity cart(long groupId, long locationId, long menuId, Object... products) {
        seed(groupId, locationId);
        MenuActivity menu = openMenu(menuId);
        for (int i = 0; i < products.length; i += 2) {
            tapProduct(menu, (String) products[i], (Integer) products[i + 1]);
        }
        return payHere(menu);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
        TestSupport.idle(10);
    }

    /** Clicks a view of the screen that must be shown and enabled. */
    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("shown and enabled: " + activity.getResources().getResourceEntryName(id), view.isShown() && view.isEnabled());
        view.performClick();
        TestSupport.idle(20);
    }

    static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        assertTrue("enabled: " + dialog.getContext().getResources().getResourceEntryName(id), view.isEnabled());
        view.performClick();
        TestSupport.idle(20);
    }

    /** The dialog of the platform DialogFragment shown under this tag, waited for. */
    static Dialog dialog(Activity activity, String tag) {
        TestSupport.idleUntil(() -> {
            DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
        }, 10000);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag + " shown", fragment);
        return fragment.getDialog();
    }

    static boolean showing(Activity activity, String tag) {
        TestSupport.idle(20);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    /** The oldest order in the batch table, as the JSON stored for upload; null when empty. */
    static JsonObject batchedOrder() {
        BatchedOrder order = new BatchedOrderDao(TestSupport.context()).peek();
        return order == null ? null : JsonParser.parseString(order.getOrderJson()).getAsJsonObject();
    }

    static JsonObject payment(JsonObject order, int index) {
        return order.getAsJsonArray("payments").get(index).getAsJsonObject();
    }

    /** The latest alert of DialogHelper (an androidx AlertDialog), which must be showing. */
    static androidx.appcompat.app.AlertDialog alert() {
        TestSupport.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("an alert is showing", latest instanceof androidx.appcompat.app.AlertDialog && latest.isShowing());
        return (androidx.appcompat.app.AlertDialog) latest;
    }

    static String alertMessage() {
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the alert's positive button. */
    static void confirm() {
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(20);
    }

    /**
     * Turns the menu screen's cart into a local tab the way the tab screen does (a Tab of the cart
     * lines saved through TabDao, read back eagerly and loaded into the cart) and opens the cart.
     */
    static ShoppingCartActivity tabCart(MenuActivity menu) {
        return tabCart(menu, null);
    }

    /** Same, for a tab opened with a swiped card (its MagTek card data). */
    static ShoppingCartActivity tabCart(MenuActivity menu, com.garbevia.bestring.models.CreditCardInfo card) {
        com.garbevia.bestring.models.Tab tab = new com.garbevia.bestring.models.Tab();
        tab.setMagtekPayment(card);
        java.util.List<com.garbevia.bestring.models.TabProduct> products = new java.util.ArrayList<>();
        for (com.garbevia.bestring.models.ShoppingCartItem item : ShoppingCart.getInstance().getShoppingCartItems()) {
            com.garbevia.bestring.models.TabProduct product = new com.garbevia.bestring.models.TabProduct();
            product.setStatus(item.getStatus());
            product.setProduct(item.getProduct());
            product.setQuantity(item.getQuantity());
            product.setUnitPrice(item.getUnitPrice());
            product.setAddingTimestamps(item.getAddingTimestamps());
            products.add(product);
        }
        tab.setTabProducts(products);
        tab.setName("TABLE 7");
        tab.setMenuId(ShoppingCart.getInstance().getMenu().getId());
        tab.setLocationId(ShoppingCart.getInstance().getMenu().getLocationId());
        tab.setServiceFeeTaxRate(ShoppingCart.getInstance().getMenu().getServiceFeeTaxRate());
        tab.setOpenTimestamp(System.currentTimeMillis());
        new com.garbevia.bestring.daos.TabDao(menu).save(tab);
        ShoppingCart.getInstance().addTab(storedTab(tab.getId()));
        return startCart(new Intent(menu, ShoppingCartActivity.class));
    }

    static com.garbevia.bestring.models.Tab storedTab(long id) {
        com.garbevia.bestring.models.Tab example = new com.garbevia.bestring.models.Tab();
        example.setId(id);
        return new com.garbevia.bestring.daos.TabDao(TestSupport.context(), com.garbevia.bestring.enums.FetchType.EAGER).findOneByExample(example);
    }

    /** Draws a stroke on the signature pad and presses OK. */
    static void sign(Activity activity) {
        Dialog signature = dialog(activity, "SignatureDialog");
        View pad = ((android.view.ViewGroup) signature.findViewById(R.id.signature_pad)).getChildAt(0);
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 40, 20, 0));
        click(signature, R.id.btn_ok);
    }

    /** Waits for the order the stand-in order server received, by count. */
    static JsonObject receivedOrder(StandInServer server, int count) {
        TestSupport.idleUntil(() -> server.getOrders().size() >= count, 10000);
        assertTrue("orders received: " + server.getOrders().size(), server.getOrders().size() >= count);
        return server.getOrders().get(count - 1);
    }

    /** Runs the wristband sync the menu screen asked for (CashlessTagListService) to its end. */
    static void syncWristbands(MenuActivity menu) {
        Intent service;
        do {
            service = shadowOf(menu).getNextStartedService();
            assertNotNull("the menu starts the wristband sync", service);
        } while (!com.garbevia.bestring.services.CashlessTagListService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildService(com.garbevia.bestring.services.CashlessTagListService.class, service).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> new com.garbevia.bestring.daos.CashlessTagDao(menu).getCashlessTagCountByLocationGroupId(
                TestSupport.prefs().getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0)) > 0, 10000);
    }

    /** The wristband as the app stores it locally (balances, tokens), read eagerly by uid. */
    static com.garbevia.bestring.models.cashless.CashlessTag localTag(String uid) {
        com.garbevia.bestring.models.cashless.CashlessTag example = new com.garbevia.bestring.models.cashless.CashlessTag();
        example.setUid(uid);
        example.setLocationGroupId(TestSupport.prefs().getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        return new com.garbevia.bestring.daos.CashlessTagDao(TestSupport.context(), com.garbevia.bestring.enums.FetchType.EAGER).findOneByExample(example);
    }
}
