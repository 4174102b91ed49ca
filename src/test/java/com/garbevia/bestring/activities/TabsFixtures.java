/*
 * Helpers for the tab screen tests that build the app state and then drive the screen. menuInCart
 * signs the device in and syncs the seed's menus, locations and tender options. It then puts one
 * menu into the singleton ShoppingCart, which every later helper reads. cartWith and localTab fill
 * that cart through addToCart and can save its lines as a tab. The remaining helpers start
 * TabsHomeActivity with Robolectric and press its buttons, list rows and dialogs, idling the main
 * looper after each action so that posted work has run before a test asserts.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garbevia.bestring.BackgroundFixtures;
import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.daos.TenderTypeOptionsDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TenderTypeOptions;
import com.garbevia.tools.devices.FCSDeviceManager;

import com.android.volley.VolleyError;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared set-up of the tab screen tests: a signed-in tablet with the seed's menus synced, the
 * cart holding a menu the way MenuActivity loads it, products added as the product grid adds
 * them, and the tab list screen driven through its buttons, rows and dialogs.
 */
final class TabsFixtures {

    /** Seed: "Bar Menu" (cloud tabs on) at "Main Bar"; "Food Menu" (local tabs only) at "Food Court". */
    static final long BAR_MENU = 1000;
    /**
     * Ids of the seed's locations, menus and products, and the signed-in user; the tests pass
     * these to menuInCart, cartWith and localTab.
     */
    static final long BAR = 101;
    static final long FOOD_MENU = 1001;
    static final long FOOD_COURT = 102;
    static final long BURGER = 10101;
    static final long FRIES = 10102;
    static final long BURGER_COMBO = 10104;
    static final long BEER = 10001;
    static final long SODA = 10003;
    static final long USER_ID = 501;
    /** Seed codes of every menu: admin (comp, spill/walked) and manager (delete, void). */
    static final String ADMIN_CODE = "1111";
    static final String MANAGER_CODE = "3333";

    private TabsFixtures() {
    }

    /** A tablet signed in as alice at the location, the group's menus synced, the menu in the cart. */
    static Menu menuInCart(long menuId, long locationId) {
        TestSupport.server();
        BackgroundFixtures.signedInToGroup();
        // commit() rather than apply() writes the prefs synchronously, so the syncs and DAO
        // lookups that follow see this location and user.
        TestSupport.prefs().edit()
                .putLong("com.garbevia.bestring.pref.LOCATION_ID", locationId)
                .putLong("com.garbevia.bestring.pref.USER_ID", USER_ID)
                .putString("com.garbevia.bestring.pref.USER_NAME", "alice")
                .putLong("com.garbevia.bestring.pref.TIMESTAMP", 1700000000000L)
                .commit();
        BackgroundFixtures.syncMenus();
        Context context = TestSupport.context();
        // Each sync blocks until its listener reports; a refusal or network error fails the test
        // inside sync.
        sync(listener -> DownloadUtils.syncLocationGroups(context, BackgroundFixtures.COMPANY_ID, listener));
        sync(listener -> DownloadUtils.syncLocations(context, BackgroundFixtures.COMPANY_ID,
                BackgroundFixtures.GROUP_ID, listener));
        Menu example = new Menu();
        example.setId(menuId);
        // findOneByExample matches on the id set above; the EAGER fetch loads the menu with its
        // related data, and the product map that addToCart reads comes from this menu.
        Menu menu = new MenuDao(context, FetchType.EAGER).findOneByExample(example);
        TenderTypeOptions options = new TenderTypeOptions();
        options.setMenuId(menuId);
        options.setLocationId(locationId);
        // The menu's location and its tender types are set by hand to the location under test,
        // because one menu can serve several locations.
        menu.setLocationId(locationId);
        menu.setTenderTypes(new TenderTypeOptionsDao(context).findOneByExample(options));
        // The cart is a singleton shared by every test, so it is cleared before the new menu goes
        // in.
        ShoppingCart.getInstance().clear();
        ShoppingCart.getInstance().setMenu(menu);
        return menu;
    }

    /** Runs one of DownloadUtils' sync calls and waits for its success. */
    static void sync(java.util.function.Consumer<DownloadUtils.DownloadListener> call) {
        // Holds whichever outcome arrives first: an FCSResponse on success, a "refused: " string
        // for a server refusal, or the VolleyError.
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                result.set(response);
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                result.set("refused: " + response.message);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                result.set(error);
            }
        });
        // Waits up to 20000 ms for any outcome, so a sync that never answers fails here rather
        // than hanging.
        assertTrue(TestSupport.idleUntil(() -> result.get() != null, 20000));
        // Only an FCSResponse passes; a refusal or network error fails with its message in the
        // assertion text.
        assertTrue("synced: " + result.get(), result.get() instanceof FCSResponse);
    }

    /** Taps the product's cell the given number of times, as the product grid does. */
    static void addToCart(long productId, int taps) {
        // The product comes from the menu in the cart; an id missing from the map leaves it null,
        // and the first tap then fails.
        DisplayProduct product = ShoppingCart.getInstance().getMenu().getProductMap().get(productId);
        for (int i = 0; i < taps; i++) {
            // Bumping the product's own counter before each addProductItem copies what the product
            // grid does, so the counter and the cart lines stay in step.
            product.setCounter(product.getCounter() + 1);
            ShoppingCart.getInstance().addProductItem(product);
        }
    }

    /** Empties the cart and puts the products of the menu (id, taps, id, taps...) in it. */
    static void cartWith(long... productsAndTaps) {
        // A fresh cart starts from zero: clearing alone would keep the counters that earlier
        // addToCart calls raised.
        ShoppingCart.getInstance().clear();
        for (DisplayProduct product : ShoppingCart.getInstance().getMenu().getProductMap().values()) {
            product.setCounter(0);
        }
        // Arguments are read in pairs, for example (BEER, 2, SODA, 1) adds two beers and one soda;
        // an odd count reads past the end of the array.
        for (int i = 0; i < productsAndTaps.length; i += 2) {
            addToCart(productsAndTaps[i], (int) productsAndTaps[i + 1]);
        }
    }

    /** Saves a local tab of the cart's menu holding the cart's lines, as "Create tab" does. */
    static Tab localTab(String name, long... productsAndTaps) {
        cartWith(productsAndTaps);
        Tab tab = new Tab();
        tab.setName(name);
        tab.setMenuId(ShoppingCart.getInstance().getMenu().getId());
        tab.setLocationId(ShoppingCart.getInstance().getMenu().getLocationId());
        // A fixed open time keeps the tabs of a test in a fixed, repeatable state.
        tab.setOpenTimestamp(1000L);
        tab.setTabProducts(new java.util.ArrayList<>());
        tab.addCurrentShoppingCartItemsToTab(ShoppingCart.getInstance().getShoppingCartItems());
        new TabDao(TestSupport.context()).save(tab);
        // The cart is cleared once the tab is saved, so the next step of a test starts with an
        // empty cart and the same menu.
        ShoppingCart.getInstance().clear();
        return tab;
    }

    /** The tab list screen, resumed. */
    static ActivityController<TabsHomeActivity> openTabList() {
        // setup() takes the activity through create, start, post-create, resume and visible; the
        // idle then runs any work the screen posted.
        ActivityController<TabsHomeActivity> controller =
                Robolectric.buildActivity(TabsHomeActivity.class).setup();
        TestSupport.idle(50);
        return controller;
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick does not check whether the view is enabled, so this assertion makes a test
        // fail on a disabled button, naming it by its resource entry name.
        assertTrue("enabled: " + activity.getResources().getResourceEntryName(id), view.isEnabled());
        view.performClick();
        TestSupport.idle(50);
    }

    static boolean isEnabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    /** Taps the row of the tab with this name (checks or unchecks it). */
    static void tapRow(Activity activity, String tabName) {
        // Rows exist only after populateItems, so the list is populated before the name is
        // searched; a missing name gives -1 and fails the assertion.
        ListView list = activity.findViewById(R.id.tab_list);
        shadowOf(list).populateItems();
        int position = shadowOf(list).findIndexOfItemContainingText(tabName);
        assertTrue("row " + tabName, position >= 0);
        shadowOf(list).performItemClick(position);
        TestSupport.idle(50);
    }

    /** Names in the list as shown, top to bottom. */
    static java.util.List<String> rowNames(Activity activity) {
        // Reads the adapter's DisplayTab items rather than the row views, so the order is the
        // adapter's order even for rows not laid out.
        ListView list = activity.findViewById(R.id.tab_list);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((com.garbevia.bestring.models.DisplayTab) list.getAdapter().getItem(i)).getTabName());
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(Activity activity, String tag) {
        // The wait result is ignored; the assertNotNull below is what fails when no fragment with
        // this tag appeared within 5000 ms.
        TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(tag) != null, 5000);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag, fragment);
        return (T) fragment;
    }

    static void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getDialog().findViewById(id)).setText(text);
    }

    /**
     * The idle lets the dialog's click handler and whatever it posts finish before the test checks
     * the result.
     */
    static void press(DialogFragment dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        TestSupport.idle(50);
    }

    /** Enters the code in the admin/manager code dialog of this tag and presses OK. */
    static void enterCode(Activity activity, String tag, String code) {
        DialogFragment dialog = dialog(activity, tag);
        type(dialog, R.id.admin_code, code);
        press(dialog, R.id.btn_ok);
    }

    /** OK of the app's latest alert (DialogHelper builds androidx alerts). */
    static void pressPositive() {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after OK so the follow-up of the alert has run before the next assertion.
        TestSupport.idle(50);
    }
}
