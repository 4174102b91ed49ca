/*
 * Drives the app as a user would for the printing and past-order tests: seed resets shared state
 * and syncs location groups, menus and locations against the running server, openMenu and ringUp
 * build real activities under Robolectric, and payCash works the cash calculator dialog. State is
 * shared across calls: the ShoppingCart singleton carries the rung-up lines from ringUp on to
 * localTab and cashSale, and the printer classes keep static simulated flags, so seed has to run
 * at the start of each test. Output checks read the file written for the StarIOPort printer and
 * count byte sequences in it.
 */
package com.garbevia.bestring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.seikoinstruments.sdk.thermalprinter.PrinterManager;
import com.starmicronics.stario.StarIOPort;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared by the printing and past-order tests: the seed's group, menus and locations synced the
 * way the set-up screens sync them, user alice signed in, orders rung up on the menu screen and
 * paid in cash in the cart, and the Star printer stand-in's output.
 */
public final class SalesFixtures {

    /**
     * Location group id, the same value seed writes as LOCATION_GROUP_ID and passes to the menu
     * and location syncs.
     */
    public static final long FESTIVAL = 10;
    public static final long MAIN_BAR = 101;
    public static final long FOOD_COURT = 102;
    public static final long BAR_MENU = 1000;
    public static final long FOOD_MENU = 1001;
    /** StarIO port name of the receipt printer the tests set up. */
    public static final String STAR_PORT = "TCP:127.0.0.1";

    private SalesFixtures() {
    }

    /** Stand-in reset, printer flags cleared, prefs of alice at the location, data synced. */
    public static StandInServer seed(long locationId) {
        StandInServer server = TestSupport.server();
        // The cart is a singleton, so lines left by an earlier test would otherwise be paid again.
        ShoppingCart.getInstance().clear();
        // Both printer classes keep these flags as statics, so a cover-open, paper-empty or
        // offline failure simulated by one test would leak into the next without this reset.
        StarIOPort.simulatedCoverOpen = false;
        StarIOPort.simulatedPaperEmpty = false;
        StarIOPort.simulatedOffline = false;
        PrinterManager.simulatedCoverOpen = false;
        PrinterManager.simulatedPaperEmpty = false;
        PrinterManager.simulatedOffline = false;
        // Clearing first removes any printer set-up or other prefs of an earlier test;
        // ORDER_COUNTER starts at 1 for every test.
        TestSupport.prefs().edit().clear()
                .putLong("com.garbevia.bestring.pref.COMPANY_ID", 1)
                .putString("com.garbevia.bestring.pref.COMPANY_NAME", "Demo Events")
                .putLong("com.garbevia.bestring.pref.TABLET_ID", 7001)
                .putLong("com.garbevia.bestring.pref.TIMESTAMP", 1000)
                .putLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", FESTIVAL)
                .putLong("com.garbevia.bestring.pref.LOCATION_ID", locationId)
                .putLong("com.garbevia.bestring.pref.USER_ID", 501)
                .putString("com.garbevia.bestring.pref.USER_NAME", "alice")
                .putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1)
                .commit();
        // Groups, then menus, then locations, each run to completion: sync fails the test through
        // its assertion unless the listener reports OK.
        sync(listener -> DownloadUtils.syncLocationGroups(TestSupport.context(), 1, listener));
        sync(listener -> DownloadUtils.syncMenus(TestSupport.context(), 1, FESTIVAL, listener));
        sync(listener -> DownloadUtils.syncLocations(TestSupport.context(), 1, FESTIVAL, listener));
        return server;
    }

    /** A Star receipt printer in the prefs, as the printer set-up screen stores it. */
    public static void starReceiptPrinter() {
        // No clear() here, so these entries are added on top of what seed wrote; call it after
        // seed, since seed clears all prefs.
        TestSupport.prefs().edit()
                .putInt("com.garbevia.bestring.pref.PRINTER_MODEL", 1)
                .putString("com.garbevia.bestring.pref.PRINTER_PORT_MODEL", STAR_PORT)
                .commit();
    }

    /**
     * Lets sync take any DownloadUtils call as a lambda that starts one download with the listener
     * it is given.
     */
    private interface Step {
        void run(DownloadUtils.DownloadListener listener);
    }

    private static void sync(Step step) {
        // Null until a listener method runs; then "OK" or the failure text.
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
        // The result of idleUntil is ignored; on timeout outcome is still null and the
        // assertEquals below fails showing null.
        TestSupport.idleUntil(() -> outcome.get() != null, 10000);
        assertEquals("sync", "OK", outcome.get());
    }

    /** Opens the menu screen on the menu, as the menu list does. */
    public static MenuActivity openMenu(long menuId) {
        Intent intent = new Intent(TestSupport.context(), MenuActivity.class);
        intent.putExtra("com.garbevia.bestring.extra.MENU_ID", menuId);
        // setup() drives the activity to resumed, so its views exist by the time the activity is
        // returned.
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        TestSupport.idle(20);
        return activity;
    }

    /** On the menu screen, taps each named product of name/units pairs, then "pay here". */
    public static ShoppingCartActivity ringUp(MenuActivity menu, Object... products) {
        // Products are tapped before pay here, so the cart opened next holds them.
        tap(menu, products);
        menu.findViewById(R.id.btn_pay_here).performClick();
        // Robolectric does not launch the started activity; it is read from the shadow and built
        // by hand with the same intent, so its extras reach the cart screen.
        Intent next = shadowOf(menu).getNextStartedActivity();
        // Fails if pay here opened any other screen.
        assertEquals(ShoppingCartActivity.class.getName(), next.getComponent().getClassName());
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, next).setup().get();
        TestSupport.idle(20);
        return cart;
    }

    /** On the menu screen, taps each named product of name/units pairs. */
    public static void tap(MenuActivity menu, Object... products) {
        GridView grid = menu.findViewById(R.id.product_list);
        // products alternates names and counts: ("A", 2, "B", 1) taps A twice and B once; with an
        // odd length the last name throws at products[p + 1] once it is found.
        for (int p = 0; p < products.length; p += 2) {
            boolean found = false;
            // Only cells the grid has created as children are searched, so a product scrolled out
            // of view counts as not found.
            for (int i = 0; i < grid.getChildCount() && !found; i++) {
                View cell = grid.getChildAt(i);
                if (products[p].equals(((TextView) cell.findViewById(R.id.product_name)).getText().toString())) {
                    // The count must be an Integer; the cast throws for any other type.
                    for (int u = 0; u < (Integer) products[p + 1]; u++) {
                        cell.findViewById(R.id.btn_product).performClick();
                    }
                    // Stops at the first cell with the name, so a duplicated name is tapped on one
                    // cell only.
                    found = true;
                }
            }
            // Fails naming the product that no cell showed.
            assertTrue("product " + products[p], found);
        }
    }

    /**
     * The cart's lines kept as a local tab of this name through TabDao, as the tab screen keeps
     * them; returns the tab as read back (eagerly) from the database.
     */
    public static Tab localTab(String name) {
        // Copies each cart line into a TabProduct field by field; the cart itself is left
        // unchanged.
        Tab tab = new Tab();
        List<TabProduct> products = new ArrayList<>();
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
        tab.setName(name);
        tab.setLocal(true);
        // Menu and location come from the cart's menu, so the cart must already hold a menu, as it
        // does after ringUp.
        tab.setMenuId(ShoppingCart.getInstance().getMenu().getId());
        tab.setLocationId(ShoppingCart.getInstance().getMenu().getLocationId());
        tab.setOpenTimestamp(System.currentTimeMillis());
        new TabDao(TestSupport.context()).save(tab);
        // An example with only the id set selects the row just saved; a fresh DAO with EAGER fetch
        // reads it back with its products loaded rather than returning the objects built here.
        Tab example = new Tab();
        example.setId(tab.getId());
        return new TabDao(TestSupport.context(), FetchType.EAGER).findOneByExample(example);
    }

    /**
     * Pays the cart in cash with the menu's calculator (the cash typed in, or on the buttons
     * calculator its first amount, the exact total), a printed receipt when asked for, and waits
     * for the payment-complete dialog.
     */
    public static void payCash(ShoppingCartActivity cart, String cash, boolean printReceipt) {
        // click asserts each button is enabled before pressing it, so a disabled cash button fails
        // the test here.
        click(cart.findViewById(R.id.btn_cash));
        Dialog calculator = TestSupport.dialog(cart, "CashCalculatorInputDialog");
        EditText input = calculator.findViewById(R.id.amount_entry);
        // The calculator comes in two layouts: with an amount entry field the cash is typed,
        // otherwise the first amount button is pressed and the cash argument is ignored.
        if (input != null) {
            input.setText(cash);
        } else {
            click(calculator.findViewById(R.id.btn_amount_1));
        }
        // printReceipt picks between the print and no-receipt buttons; the choice is clicked
        // before OK.
        click(calculator.findViewById(printReceipt ? R.id.btn_print : R.id.btn_no_receipt));
        click(calculator.findViewById(R.id.btn_ok));
        // Called only to wait for the dialog; its returned value is not needed.
        TestSupport.dialog(cart, "PaymentCompleteDialog");
    }

    /** Rings up and pays an order in cash on a fresh menu screen; returns its stored history. */
    public static HistoricalOrder cashSale(long menuId, String cash, Object... products) {
        // Pays without a receipt.
        ShoppingCartActivity cart = ringUp(openMenu(menuId), products);
        payCash(cart, cash, false);
        // Takes the first entry returned for the cart's location and this menu; an empty result
        // throws IndexOutOfBoundsException.
        return new HistoricalOrderDao(cart).getPastOrders(ShoppingCart.getInstance().getMenu().getLocationId(),
                menuId, 1, 0).get(0);
    }

    public static void click(View view) {
        // The enabled check makes a button the screen has disabled fail the test at this point.
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        TestSupport.idle(20);
    }

    /** The alert of DialogHelper showing this message, waited for; fails if none shows. */
    public static AlertDialog alert(int messageId) {
        // Resolves the string resource so the comparison uses the same text the dialog shows.
        String expected = TestSupport.context().getString(messageId);
        // Polls up to 10000 ms for the newest dialog to be a showing AlertDialog with this text;
        // the assertEquals after it turns a timeout into a failure showing the actual message.
        TestSupport.idleUntil(() -> expected.equals(message(ShadowDialog.getLatestDialog())), 10000);
        assertEquals(expected, message(ShadowDialog.getLatestDialog()));
        // The cast holds because message only returns non-null for an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // Null for a dialog that is not an AlertDialog, is not showing, or is null itself, since
        // instanceof is false for null.
        TextView message = dialog instanceof AlertDialog && dialog.isShowing()
                ? dialog.findViewById(android.R.id.message) : null;
        return message == null ? null : message.getText().toString();
    }

    public static void press(AlertDialog alert, int button) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE; getButton returns null for
        // a button the alert lacks, and the click then throws.
        alert.getButton(button).performClick();
        TestSupport.idle(20);
    }

    public static void positive(AlertDialog alert) {
        press(alert, DialogInterface.BUTTON_POSITIVE);
    }

    /** What the Star stand-in received on the test printer's port so far (empty if nothing). */
    public static byte[] starOutput() {
        // The path is fixed to the STAR_PORT printer; output for any other port is not read here.
        File file = new File(TestSupport.context().getFilesDir(), "printer-output/star-TCP_127.0.0.1.bin");
        try {
            // A missing file means nothing was printed yet and yields an empty array; a read
            // failure becomes an AssertionError so it fails the test.
            return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** How often the byte sequence occurs in the data. */
    public static int count(byte[] data, byte... sequence) {
        int count = 0;
        // Tries every start index where the sequence still fits: data of length 5 and a sequence
        // of 2 checks i = 0 to 3; an empty sequence matches at all 6 indexes 0 to 5.
        for (int i = 0; i + sequence.length <= data.length; i++) {
            boolean match = true;
            // Stops comparing at the first mismatch; overlapping matches all count, so {1,1,1}
            // holds {1,1} twice.
            for (int j = 0; j < sequence.length && match; j++) {
                match = data[i + j] == sequence[j];
            }
            if (match) {
                count++;
            }
        }
        return count;
    }
}
