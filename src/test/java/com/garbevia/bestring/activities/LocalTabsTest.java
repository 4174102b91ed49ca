/*
 * Drives local tab flows through TabsHomeActivity on the Food Menu, without the server: tabs live
 * in the device database and are read back through TabDao, with EAGER to include their products.
 * setUp puts the Food Menu in the cart; fixture helpers create tabs, fill the cart and click
 * through dialogs. Each test checks the stored tabs, the ShoppingCart singleton, the list rows
 * and, for comped, voided, spilled and walked tabs, the orders queued in BatchedOrderDao. Card
 * swipes go through FCSDeviceManager.deliverCardSwipe with track() building the reader data.
 */
package com.garbevia.bestring.activities;

import static com.garbevia.bestring.activities.TabsFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.ListView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.ComboSelection;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.services.CreditCardInfoService;
import com.garbevia.tools.devices.FCSDeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/** Issue 12: local tabs (jobs T1..T15 of tabs.md) through the tab list screen, on the Food Menu. */
@RunWith(RobolectricTestRunner.class)
public class LocalTabsTest {

    @Before
    public void setUp() {
        menuInCart(FOOD_MENU, FOOD_COURT);
    }

    @Test
    public void listShowsTheLocalTabsOfTheMenuByNameWithTheirCountAndTotal() {
        localTab("ZOE", BURGER, 1);
        localTab("ADAM", FRIES, 3);
        Activity activity = openTabList().get();

        // Rows are sorted by name, so ADAM comes first though created second.
        assertEquals(Arrays.asList("ADAM", "ZOE"), rowNames(activity));
        ListView list = activity.findViewById(R.id.tab_list);
        shadowOf(list).populateItems();
        // ADAM's row, at index 0, shows its 3 fries as "3 items".
        assertEquals(0, shadowOf(list).findIndexOfItemContainingText("3 items"));
    }

    @Test
    public void searchNarrowsTheListByNameAndShowAllBringsEveryTabBack() {
        localTab("ANNA", BURGER, 1);
        localTab("JOHANNA", BURGER, 1);
        localTab("BEN", BURGER, 1);
        Activity activity = openTabList().get();

        ((android.widget.EditText) activity.findViewById(R.id.tab_name_entry)).setText("anna");
        click(activity, R.id.btn_search_tabs);
        assertEquals(Arrays.asList("ANNA", "JOHANNA"), rowNames(activity));

        // Show all restores every tab, again sorted by name.
        click(activity, R.id.btn_show_all_tabs);
        assertEquals(Arrays.asList("ANNA", "BEN", "JOHANNA"), rowNames(activity));
    }

    @Test
    public void buttonsFollowTheNumberOfCheckedTabs() {
        localTab("ANNA", BURGER, 1);
        localTab("BEN", BURGER, 1);
        cartWith(FRIES, 1);
        Activity activity = openTabList().get();
        // Actions that need exactly one checked tab; merge needs two and create needs none.
        int[] single = {R.id.btn_add_cart_tab, R.id.btn_close_tab, R.id.btn_delete_tab, R.id.btn_comp_tab,
                R.id.btn_void_tab, R.id.btn_spill_tab, R.id.btn_tab_discount, R.id.btn_print_tab};
        assertTrue(isEnabled(activity, R.id.btn_create_tab));
        for (int id : single) {
            assertFalse(isEnabled(activity, id));
        }
        assertFalse(isEnabled(activity, R.id.btn_merge_tabs));

        // One checked tab enables every single-tab action and disables create and merge.
        tapRow(activity, "ANNA");
        for (int id : single) {
            assertTrue(activity.getResources().getResourceEntryName(id), isEnabled(activity, id));
        }
        assertFalse(isEnabled(activity, R.id.btn_create_tab));
        assertFalse(isEnabled(activity, R.id.btn_merge_tabs));

        // A second checked tab enables only merge.
        tapRow(activity, "BEN");
        assertTrue(isEnabled(activity, R.id.btn_merge_tabs));
        for (int id : single) {
            assertFalse(isEnabled(activity, id));
        }
        assertFalse(isEnabled(activity, R.id.btn_create_tab));
    }

    @Test
    public void tabCreatedFromTheCartHoldsItsItemsAndTheCartIsEmptied() {
        cartWith(BURGER, 2, FRIES, 1);
        TabsHomeActivity activity = openTabList().get();

        click(activity, R.id.btn_create_tab);
        DialogFragment dialog = dialog(activity, TabsHomeActivity.TAG_CREATE_TAB_DIALOG);
        type(dialog, R.id.tab_name_input, "table 7");
        // Creating from the cart empties it and finishes the list.
        press(dialog, R.id.btn_ok);

        List<Tab> tabs = new TabDao(TestSupport.context(), FetchType.EAGER).findAll();
        assertEquals(1, tabs.size());
        // The typed name is stored uppercase; 2 burgers and 1 fries make 3 products in 2 lines.
        assertEquals("TABLE 7", tabs.get(0).getName());
        assertEquals(3, tabs.get(0).getProductsCounter());
        assertEquals(2, tabs.get(0).getTabProducts().size());
        assertTrue(ShoppingCart.getInstance().getShoppingCartItems().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createRefusesTheNameOfAnExistingTab() {
        localTab("TABLE 7", BURGER, 1);
        cartWith(FRIES, 1);
        TabsHomeActivity activity = openTabList().get();

        click(activity, R.id.btn_create_tab);
        DialogFragment dialog = dialog(activity, TabsHomeActivity.TAG_CREATE_TAB_DIALOG);
        // Differs from the existing TABLE 7 only in case, so the refusal ignores case.
        type(dialog, R.id.tab_name_input, "Table 7");
        press(dialog, R.id.btn_ok);

        // A refused name keeps the dialog open and stores no second tab.
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(1, new TabDao(TestSupport.context()).findAll().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void swipedCardWithANameOpensATabNamedAfterItHoldingTheCartAndTheCard() {
        cartWith(BURGER, 1);
        TabsHomeActivity activity = openTabList().get();

        assertTrue(FCSDeviceManager.deliverCardSwipe(activity, track("4111111234621111", "DOE/JOHN", "3012")));
        // The swipe is handled through the looper, so 100 ms of idling lets the tab be written
        // before it is read.
        TestSupport.idle(100);
        Tab tab = new TabDao(TestSupport.context(), FetchType.EAGER).findAll().get(0);
        // The name joins the card's last and first names with the last four digits.
        assertEquals("DOE, JOHN - 1111", tab.getName());
        assertEquals("1111", tab.getMagtekPayment().getLastFour());
        assertEquals(1, tab.getProductsCounter());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipedCardWithoutANameAsksForTheTabNameAndKeepsTheCard() {
        cartWith(BURGER, 1);
        TabsHomeActivity activity = openTabList().get();

        FCSDeviceManager.deliverCardSwipe(activity, ";4111111234621111=30121010000000000000?");
        // Track data without a name part opens the no-name dialog instead of creating the tab at
        // once.
        DialogFragment dialog = dialog(activity, TabsHomeActivity.TAG_CREATE_TAB_MAGTEK_NO_NAME);
        type(dialog, R.id.tab_name_input, "bar stool 3");
        press(dialog, R.id.btn_ok);

        Tab tab = new TabDao(TestSupport.context(), FetchType.EAGER).findAll().get(0);
        assertEquals("BAR STOOL 3", tab.getName());
        assertEquals("1111", tab.getMagtekPayment().getLastFour());
        assertEquals(1, tab.getProductsCounter());
    }

    @Test
    public void swipedCardOfAnOpenTabAddsTheCartToThatTab() {
        Tab tab = localTab("DOE, JOHN - 1111", FRIES, 1);
        cartWith(BURGER, 2);
        TabsHomeActivity activity = openTabList().get();

        // The swipe yields the name of the existing tab, so the cart goes to that tab instead of a
        // new one.
        FCSDeviceManager.deliverCardSwipe(activity, track("4111111234621111", "DOE/JOHN", "3012"));
        TestSupport.idle(100);

        assertEquals(1, new TabDao(TestSupport.context()).findAll().size());
        Tab stored = load(tab.getId());
        // 1 fries already on the tab plus 2 burgers from the cart gives 3.
        assertEquals(3, stored.getProductsCounter());
        assertEquals("1111", stored.getMagtekPayment().getLastFour());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipedCardKnownAsDeclinedIsRefusedAndNoTabIsOpened() {
        // The service runs until it stops itself before the swipe, so whatever it stores is in
        // place when the card is checked.
        CreditCardInfoService service =
                Robolectric.buildService(CreditCardInfoService.class).create().startCommand(0, 1).get();
        assertTrue(TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 20000));
        cartWith(BURGER, 1);
        TabsHomeActivity activity = openTabList().get();

        FCSDeviceManager.deliverCardSwipe(activity, track("4000001234630002", "ROE/JANE", "2901"));
        TestSupport.idle(100);

        assertTrue(new TabDao(TestSupport.context()).findAll().isEmpty());
        // The refusal shows a dialog and the list stays open with no tab stored.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cartAddedToATabAddsItsItemsToTheTab() {
        Tab tab = localTab("ANNA", BURGER, 1);
        cartWith(BURGER, 2, FRIES, 1);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_add_cart_tab);

        Tab stored = load(tab.getId());
        // 1 burger on the tab plus 2 burgers and 1 fries from the cart gives 4 products, the
        // burgers sharing one line, so 2 lines.
        assertEquals(4, stored.getProductsCounter());
        assertEquals(2, stored.getTabProducts().size());
        assertTrue(ShoppingCart.getInstance().getShoppingCartItems().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aComboAddedToATabHoldingTheSameComboIsAddedAsItsOwnLine() {
        // The combo's choices as its selections adapter leaves them: a burger with fries.
        List<ComboSelection> selections = ShoppingCart.getInstance().getMenu().getProductMap().get(BURGER_COMBO)
                .getProduct().getSelections();
        // Selection 0 gets the burger and selection 1 the fries.
        selections.get(0).setSelectedProduct(ShoppingCart.getInstance().getMenu().getProductMap().get(BURGER).getProduct());
        selections.get(1).setSelectedProduct(ShoppingCart.getInstance().getMenu().getProductMap().get(FRIES).getProduct());
        Tab tab = localTab("ANNA", BURGER_COMBO, 1);
        cartWith(BURGER_COMBO, 1);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_add_cart_tab);

        // The stored line keeps no combo choices, so it is not taken for the same combo.
        Tab stored = load(tab.getId());
        // 1 + 1 = 2 products, but in 2 lines: the combo is not merged into the existing line.
        assertEquals(2, stored.getProductsCounter());
        assertEquals(2, stored.getTabProducts().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressRenamesALocalTab() {
        Tab tab = localTab("ANNA", BURGER, 1);
        localTab("BEN", BURGER, 1);
        TabsHomeActivity activity = openTabList().get();

        ListView list = activity.findViewById(R.id.tab_list);
        shadowOf(list).populateItems();
        // Position 0 is ANNA, the first row by name.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        DialogFragment dialog = dialog(activity, "RenameTabDialog");
        // Renaming to another tab's name, in any case, is refused with the dialog still open.
        type(dialog, R.id.tab_name_input, "ben");
        press(dialog, R.id.btn_ok);
        assertTrue("the name of another tab is refused", dialog.getDialog().isShowing());
        type(dialog, R.id.tab_name_input, "anna marie");
        press(dialog, R.id.btn_ok);

        assertEquals("ANNA MARIE", load(tab.getId()).getName());
        assertEquals(Arrays.asList("ANNA MARIE", "BEN"), rowNames(activity));
    }

    @Test
    public void twoMergedTabsBecomeOneHoldingTheItemsOfBoth() {
        Tab anna = localTab("ANNA", BURGER, 1);
        Tab ben = localTab("BEN", BURGER, 2, FRIES, 1);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        tapRow(activity, "BEN");
        click(activity, R.id.btn_merge_tabs);
        DialogFragment dialog = dialog(activity, "MergeTabsDialog");
        ListView choices = dialog.getDialog().findViewById(R.id.merge_tabs_list);
        // Item 0 of the merge choices is the destination; the asserts show ANNA survives and BEN
        // is removed.
        shadowOf(choices).performItemClick(0);
        press(dialog, R.id.btn_ok);

        assertNull(load(ben.getId()));
        Tab merged = load(anna.getId());
        // 1 burger from ANNA plus 2 burgers and 1 fries from BEN gives 4.
        assertEquals(4, merged.getProductsCounter());
        assertEquals(Arrays.asList("ANNA"), rowNames(activity));
        // The list row shows the merged count too, not just the database.
        assertEquals(4, ((DisplayTab) list(activity).getAdapter().getItem(0)).getTotalItemsCount());
    }

    @Test
    public void discountLowersTheRegularPricedItemsOfTheTab() {
        Tab tab = localTab("ANNA", BURGER, 2);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_tab_discount);
        DialogFragment dialog = dialog(activity, "TabDiscountDialog");
        // 25 percent off the burger line, which the asserts below expect at 18.00.
        type(dialog, R.id.discount_percentage, "25");
        press(dialog, R.id.btn_ok);

        Tab stored = load(tab.getId());
        assertEquals(TabStatus.DISCOUNTED, stored.getStatus());
        TabProduct burgers = stored.getTabProducts().get(0);
        assertEquals(ProductStatus.DISCOUNTED, burgers.getStatus());
        // compareTo ignores BigDecimal scale, so 18.0 and 18.00 both pass.
        assertEquals(0, new BigDecimal("18.00").compareTo(burgers.getTotalPrice()));
        assertEquals(DiscountType.TAB_DISCOUNTED, burgers.getDiscounts().get(0).getType());
        DisplayTab row = (DisplayTab) list(activity).getAdapter().getItem(0);
        assertEquals(TabStatus.DISCOUNTED, row.getStatus());
        // Once discounted, the discount button stays disabled even with the tab checked.
        assertFalse("a discounted tab is not discounted again", isEnabled(activity, R.id.btn_tab_discount));
    }

    @Test
    public void deleteAsksForTheManagerCodeAndRefusesAWrongOne() {
        Tab tab = localTab("ANNA", BURGER, 1);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_delete_tab);
        // ADMIN_CODE is refused for delete and MANAGER_CODE accepted.
        enterCode(activity, "AdminCodeDeleteTabDialog", ADMIN_CODE);
        assertNotNull("wrong code: still there", load(tab.getId()));
        enterCode(activity, "AdminCodeDeleteTabDialog", MANAGER_CODE);

        assertNull(load(tab.getId()));
        assertTrue(rowNames(activity).isEmpty());
        // Show all reloads from storage, so an empty list proves the deletion was stored.
        click(activity, R.id.btn_show_all_tabs);
        assertTrue("a deleted tab stays gone", rowNames(activity).isEmpty());
    }

    @Test
    public void compedTabIsBatchedAsAFreeOrderAndRemoved() {
        Tab tab = localTab("ANNA", BURGER, 2);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_comp_tab);
        // For comp the codes are the other way round: MANAGER_CODE is refused and ADMIN_CODE
        // accepted.
        enterCode(activity, "AdminCodeCompTabDialog", MANAGER_CODE);
        assertNotNull("wrong code: still there", load(tab.getId()));
        enterCode(activity, "AdminCodeCompTabDialog", ADMIN_CODE);
        // Removal happens asynchronously, so the test waits until the tab is no longer found.
        TestSupport.idleUntil(() -> load(tab.getId()) == null, 5000);

        assertClosedAs(tab, "COMPLEMENTARY", activity);
    }

    @Test
    public void voidedTabIsBatchedAndRemovedAfterTheManagerCode() {
        Tab tab = localTab("ANNA", BURGER, 1);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_void_tab);
        enterCode(activity, "AdminCodeVoidTabDialog", ADMIN_CODE);
        assertNotNull("wrong code: still there", load(tab.getId()));
        // Void takes the manager code, like delete.
        enterCode(activity, "AdminCodeVoidTabDialog", MANAGER_CODE);
        TestSupport.idleUntil(() -> load(tab.getId()) == null, 5000);

        assertClosedAs(tab, "VOIDED", activity);
    }

    @Test
    public void spilledOrWalkedIsChosenAfterTheAdminCode() {
        Tab spilled = localTab("ANNA", BURGER, 1);
        Tab walked = localTab("BEN", FRIES, 1);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_spill_tab);
        enterCode(activity, "AdminCodeSpillTabDialog", ADMIN_CODE);
        // After the admin code a chooser decides between spilled and walked; each option closes
        // its tab the same way.
        choose(activity, R.id.option_spill);
        TestSupport.idleUntil(() -> load(spilled.getId()) == null, 5000);
        assertClosedAs(spilled, "SPILLED", activity);

        tapRow(activity, "BEN");
        click(activity, R.id.btn_spill_tab);
        enterCode(activity, "AdminCodeSpillTabDialog", ADMIN_CODE);
        choose(activity, R.id.option_walked);
        TestSupport.idleUntil(() -> load(walked.getId()) == null, 5000);
        assertClosedAs(walked, "WALKED", activity);
    }

    @Test
    public void printingChosenItemsOfATabDoesNotCrash() {
        // Gives the print path a stored printer model and port so printing goes ahead.
        TestSupport.prefs().edit().putInt("com.garbevia.bestring.pref.PRINTER_MODEL", 1)
                .putString("com.garbevia.bestring.pref.PRINTER_PORT_MODEL", "TCP:127.0.0.9").commit();
        localTab("ANNA", BURGER, 1, FRIES, 2);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_print_tab);
        DialogFragment dialog = dialog(activity, "SelectPrintItemsDialog");
        ListView items = dialog.getDialog().findViewById(R.id.print_items_list);
        // Prints only the second line, the fries, to cover a partial selection.
        shadowOf(items).performItemClick(1);
        press(dialog, R.id.btn_ok);
        TestSupport.idleUntil(activity::isFinishing, 5000);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedTabIsPaidInTheCartAndRemoved() {
        Tab tab = localTab("ANNA", BURGER, 1);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_close_tab);
        // Unlike the cloud flow, the cart intent is read at once without waiting.
        Intent cart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShoppingCartActivity.class.getName(), cart.getComponent().getClassName());
        // The closed tab is loaded into the ShoppingCart singleton for payment.
        assertEquals(tab.getId(), ShoppingCart.getInstance().getTab().getId());

        ShoppingCartActivity cartScreen = Robolectric.buildActivity(ShoppingCartActivity.class, cart).setup().get();
        click(cartScreen, R.id.btn_cash);
        pressPositive();
        press(dialog(cartScreen, "CashCalculatorInputDialog"), R.id.btn_fast_cash);
        TestSupport.idleUntil(() -> cartScreen.getFragmentManager().findFragmentByTag("PaymentCompleteDialog") != null, 5000);
        press(dialog(cartScreen, "PaymentCompleteDialog"), R.id.btn_ok);
        assertTrue(cartScreen.isFinishing());
        // The tab is deleted once payment completes.
        assertNull(load(tab.getId()));

        // The cart's result is handed to the list by hand; the list then finishes.
        shadowOf(activity).receiveResult(cart, shadowOf(cartScreen).getResultCode(), shadowOf(cartScreen).getResultIntent());
        assertTrue(activity.isFinishing());
    }

    private static void choose(Activity activity, int option) {
        DialogFragment chooser = dialog(activity, "ChooseTabActionDialog");
        ((android.widget.RadioButton) chooser.getDialog().findViewById(option)).setChecked(true);
        press(chooser, R.id.btn_ok);
    }

    private static void assertClosedAs(Tab tab, String status, Activity activity) {
        assertNull(load(tab.getId()));
        assertFalse(rowNames(activity).contains(tab.getName()));
        BatchedOrderDao dao = new BatchedOrderDao(TestSupport.context());
        boolean found = false;
        // Scans every batched order for JSON containing the tab's name; each match must be a tab
        // order with a grand total of 0.
        for (BatchedOrder order : dao.findAll()) {
            // The literal match requires the JSON to have no whitespace around the name key and
            // value.
            if (order.getOrderJson().contains("\"name\":\"" + tab.getName() + "\"")) {
                found = true;
                assertTrue(order.getOrderJson(), order.getOrderJson().contains("\"isTab\":true"));
                assertTrue(order.getOrderJson(), order.getOrderJson().contains("\"grandTotal\":0"));
            }
        }
        // The status only labels the failure message; the match itself is by name.
        assertTrue("order of " + tab.getName() + " batched as " + status, found);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.tab_list);
    }

    private static Tab load(long id) {
        Tab example = new Tab();
        example.setId(id);
        // EAGER also loads the tab's products and payment; null means the tab is gone.
        return new TabDao(TestSupport.context(), FetchType.EAGER).findOneByExample(example);
    }

    /** Track 1 and 2 of a card (expiry YYMM) as the reader head reports them. */
    private static String track(String pan, String name, String expiry) {
        // The number appears in both sections, so either one can identify the card; the expiry
        // must be four digits, YYMM.
        return "%B" + pan + "^" + name + "^" + expiry + "1010000000000000?;" + pan + "=" + expiry + "1010000000000000?";
    }
}
