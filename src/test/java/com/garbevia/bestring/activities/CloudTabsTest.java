/*
 * Drives cloud tab flows end to end on the Bar Menu: TabsHomeActivity and CloudTabActivity talk to
 * StandInServer, and each test checks the server's JSON for the tab from getCloudTab, the local
 * SummarizedCloudTab row through CloudTabDao, and the ShoppingCart singleton. setUp puts the Bar
 * Menu in the cart and takes a freshly reset server, so tab ids and lock state never carry over
 * between tests. createCloudTab and swipeCloudTab create tabs through the UI and recover their ids
 * from the local summaries. openCloudTab reaches CloudTabActivity through the list's close button,
 * which fetches and locks the tab. Server replies arrive asynchronously, so every step that waits
 * on them goes through TestSupport.idleUntil with a timeout.
 */
package com.garbevia.bestring.activities;

import static com.garbevia.bestring.activities.TabsFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.ListView;

import com.android.volley.Request;
import com.garbevia.bestring.BackgroundFixtures;
import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;
import com.garbevia.bestring.services.CloudTabService;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FullCloudTabResponse;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** Issue 13: cloud tabs (jobs C1..C8 of tabs.md) on the Bar Menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudTabsTest {

    /**
     * Card reader data carrying a cardholder name; the swipe tests expect the tab created from it
     * to be named "DOE, JOHN - 1111", and the retry test delivers it twice.
     */
    private static final String NAMED_SWIPE =
            "%B4111111234621111^DOE/JOHN^30121010000000000000?;4111111234621111=30121010000000000000?";

    /**
     * Set in setUp from TestSupport.server(), which resets it to seed data before each test.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        menuInCart(BAR_MENU, BAR);
        server = TestSupport.server();
    }

    @Test
    public void tabCreatedFromTheCartIsKeptAtTheServerAndListedOnTheNextVisit() {
        long id = createCloudTab("ANNA", BEER, 2, SODA, 1);

        // Two products become two item lines, while totalItemsCount sums the quantities: 2 + 1 =
        // 3.
        JsonObject tab = server.getCloudTab(id);
        assertEquals("ANNA", tab.get("name").getAsString());
        assertEquals(2, tab.getAsJsonArray("items").size());
        assertEquals(3, tab.get("totalItemsCount").getAsInt());
        TabsHomeActivity activity = openTabList().get();
        assertEquals(Arrays.asList("ANNA"), rowNames(activity));
        DisplayTab row = (DisplayTab) list(activity).getAdapter().getItem(0);
        // A newly created cloud tab is expected neither local nor locked; locking happens only
        // when it is fetched for change.
        assertFalse(row.isLocal());
        assertFalse(row.isLocked());
    }

    @Test
    public void closingACloudTabLocksItAtTheServerAndOpensItInTheCloudTabCart() {
        long id = createCloudTab("ANNA", BEER, 2);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        // Closing a cloud tab fetches it for change, which takes the lock; next() waits until the
        // started intent exists.
        click(activity, R.id.btn_close_tab);
        Intent cart = next(activity);

        assertEquals(CloudTabActivity.class.getName(), cart.getComponent().getClassName());
        // lockedBy holds the locking tablet's id, so this tablet's BackgroundFixtures.TABLET_ID
        // shows the lock is this device's.
        assertEquals(BackgroundFixtures.TABLET_ID, server.getCloudTab(id).get("lockedBy").getAsLong());
        assertTrue(summary(id).isLocked());
        // The fetched tab is loaded into the ShoppingCart singleton with its quantity of 2.
        assertEquals(id, ShoppingCart.getInstance().getTab().getId());
        assertEquals(2, ShoppingCart.getInstance().getItemsCounter());
        CloudTabActivity screen = Robolectric.buildActivity(CloudTabActivity.class, cart).setup().get();
        assertTrue(screen.findViewById(R.id.btn_save_tab).isShown());
    }

    @Test
    public void changedLinesAreSavedAtTheServerAndTheTabUnlocked() {
        long id = createCloudTab("ANNA", BEER, 2, SODA, 1);
        CloudTabActivity screen = openCloudTab("ANNA");

        // Soda goes to 0 first and beer to 3 second; changeQuantityOfLine looks each product up
        // again by text, so removing the soda line does not shift the beer lookup.
        changeQuantityOfLine(screen, "Soda", 0);
        changeQuantityOfLine(screen, "Draft Beer", 3);
        click(screen, R.id.btn_save_tab);
        // Saving ends by finishing the screen, so waiting for isFinishing waits for the server
        // round trip to end.
        TestSupport.idleUntil(screen::isFinishing, 5000);

        JsonObject tab = server.getCloudTab(id);
        assertEquals(1, tab.getAsJsonArray("items").size());
        // Only the beer line is left, at quantity 3: the soda line at 0 was removed.
        assertEquals(3, tab.getAsJsonArray("items").get(0).getAsJsonObject().get("quantity").getAsInt());
        // A lockedBy of 0 is what this suite checks to mean the tab was unlocked after the save.
        assertEquals(0, tab.get("lockedBy").getAsLong());
        assertFalse(summary(id).isLocked());
        assertEquals(3, summary(id).getTotalItemsCount());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lineCompedWithTheAdminCodeIsSplitOffAndSavedAtTheServer() {
        long id = createCloudTab("ANNA", BEER, 2);
        CloudTabActivity screen = openCloudTab("ANNA");

        // Clicking the first line opens its modify dialog; the beer line of quantity 2 is the only
        // line.
        shadowOf((ListView) screen.findViewById(R.id.items_list)).performItemClick(0);
        DialogFragment dialog = dialog(screen, "ModifyCloudTabItemDialog");
        // The comp option needs the admin code typed into the same dialog before OK.
        type(dialog, R.id.admin_code, ADMIN_CODE);
        ((android.widget.RadioButton) dialog.getDialog().findViewById(R.id.option_comp)).setChecked(true);
        press(dialog, R.id.btn_ok);
        click(screen, R.id.btn_save_tab);
        TestSupport.idleUntil(screen::isFinishing, 5000);

        JsonObject tab = server.getCloudTab(id);
        // Comping one of the 2 beers splits the line: the original keeps quantity 1 at index 0,
        // and the comped unit becomes a second line at index 1.
        assertEquals(2, tab.getAsJsonArray("items").size());
        JsonObject comped = tab.getAsJsonArray("items").get(1).getAsJsonObject();
        assertEquals("10", comped.get("status").getAsString());
        assertEquals(1, comped.get("quantity").getAsInt());
        // compareTo rather than equals, because BigDecimal.equals also compares scale and 0 and
        // 0.00 would differ.
        assertEquals(0, BigDecimal.ZERO.compareTo(comped.get("totalPrice").getAsBigDecimal()));
        assertEquals(1, tab.getAsJsonArray("items").get(0).getAsJsonObject().get("quantity").getAsInt());
    }

    @Test
    public void paidOutTabIsClosedAtTheServerAndKeptInHistory() {
        long id = createCloudTab("ANNA", BEER, 1);
        CloudTabActivity screen = openCloudTab("ANNA");

        click(screen, R.id.btn_cash);
        // Answers the dialog raised by the cash button before the CashCalculatorInputDialog is
        // shown.
        pressPositive();
        press(dialog(screen, "CashCalculatorInputDialog"), R.id.btn_fast_cash);
        // Waits only for the fragment to be added; the dialog helper then waits for it to be
        // showing before OK is pressed.
        TestSupport.idleUntil(() -> screen.getFragmentManager().findFragmentByTag("PaymentCompleteDialog") != null, 5000);
        press(dialog(screen, "PaymentCompleteDialog"), R.id.btn_ok);

        JsonObject tab = server.getCloudTab(id);
        assertEquals("6", tab.get("tabStatus").getAsString());
        assertEquals(1, tab.getAsJsonArray("payouts").size());
        assertEquals(0, tab.get("lockedBy").getAsLong());
        // After payment the local summary is gone, even though the server still holds the closed
        // tab.
        assertNull(summary(id));
        HistoricalOrder example = new HistoricalOrder();
        // The local history row is matched on the order id generated on the tablet, as recorded by
        // the server.
        example.setOrderId(tab.get("orderTabletGeneratedId").getAsString());
        assertNotNull(new HistoricalOrderDao(TestSupport.context()).findOneByExample(example));
        assertTrue(screen.isFinishing());
        // The finished screen hands back ARG_CLOSE_TABS as true in its result intent.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(TabsHomeActivity.ARG_CLOSE_TABS, false));
    }

    @Test
    public void leavingTheCloudTabCartUnlocksTheTab() {
        long id = createCloudTab("ANNA", BEER, 1);
        CloudTabActivity screen = openCloudTab("ANNA");

        // Back from the cloud tab cart must release the lock the fetch took; the wait covers the
        // unlock request.
        screen.onBackPressed();
        TestSupport.idleUntil(screen::isFinishing, 5000);

        assertEquals(0, server.getCloudTab(id).get("lockedBy").getAsLong());
        assertFalse(summary(id).isLocked());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tabLockedByAnotherTabletIsRefusedAndShownLocked() {
        long id = createCloudTab("ANNA", BEER, 1);
        // Another tablet id takes the lock first, so this tablet's fetch for change meets a lock
        // it does not hold.
        fetchForChangeAsTablet(id, 9999);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_close_tab);
        // A refused fetch shows an appcompat AlertDialog instead of starting a screen, so the wait
        // is for the dialog.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 5000);

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The other tablet's lock is untouched by the refused attempt.
        assertEquals(9999, server.getCloudTab(id).get("lockedBy").getAsLong());
        assertTrue(summary(id).isLocked());
        // The visible row also shows the lock, not just the stored summary.
        assertTrue(((DisplayTab) list(activity).getAdapter().getItem(0)).isLocked());
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message text is also the failure message, so a mismatch prints what was shown.
        assertTrue(message.getText().toString(), message.getText().toString().contains("currently locked"));
    }

    @Test
    public void listFollowsTabsOpenedElsewhereThroughTheCloudTabService() {
        TabsHomeActivity activity = openTabList().get();
        assertTrue(rowNames(activity).isEmpty());
        long id = createCloudTab("ANNA", BEER, 1);
        // The local summary is deleted so that only CloudTabService can make the tab reappear in
        // the list.
        new CloudTabDao(TestSupport.context()).delete(summary(id));

        CloudTabService service = Robolectric.buildService(CloudTabService.class).create().startCommand(0, 1).get();
        // The service is expected to stop itself once it has synced; the 20 s limit allows for the
        // server round trip.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 20000));

        // The list opened before the tab existed now shows it without being reopened.
        assertEquals(Arrays.asList("ANNA"), rowNames(activity));
    }

    @Test
    public void cartAddedToACloudTabAddsItsItemsAtTheServerAndUnlocksIt() {
        long id = createCloudTab("ANNA", BEER, 1);
        // The tab already holds 1 beer; the new cart adds 1 beer and 2 sodas, so the server
        // expects 1 + 1 + 2 = 4 items in 2 lines, the two beers sharing one line.
        cartWith(BEER, 1, SODA, 2);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_add_cart_tab);
        TestSupport.idleUntil(activity::isFinishing, 5000);

        JsonObject tab = server.getCloudTab(id);
        // Adding to a cloud tab also locks it for the change, and lockedBy 0 afterwards shows it
        // was released.
        assertEquals(4, tab.get("totalItemsCount").getAsInt());
        assertEquals(2, tab.getAsJsonArray("items").size());
        assertEquals(0, tab.get("lockedBy").getAsLong());
        assertEquals(4, summary(id).getTotalItemsCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localTabMergedIntoACloudTabMovesItsItemsToTheServer() {
        Tab anna = localTab("ANNA", SODA, 2);
        long ben = createCloudTab("BEN", BEER, 1);

        // merge() needs rows named ANNA and BEN; choosing BEN makes the cloud tab the destination.
        merge(openTabList().get(), "BEN");

        JsonObject tab = server.getCloudTab(ben);
        assertEquals("the destination stays open", "0", tab.get("tabStatus").getAsString());
        // 2 sodas from the local tab plus 1 beer already there give 3 items at the server.
        assertEquals(3, tab.get("totalItemsCount").getAsInt());
        assertEquals(0, tab.get("lockedBy").getAsLong());
        // The local source is removed once its items have moved.
        assertNull(loadLocal(anna.getId()));
    }

    @Test
    public void cloudTabMergedIntoALocalTabLeavesItsItemsOnTheLocalTab() {
        Tab anna = localTab("ANNA", SODA, 2);
        long ben = createCloudTab("BEN", BEER, 1);

        merge(openTabList().get(), "ANNA");

        Tab merged = loadLocal(anna.getId());
        // The local destination holds 2 + 1 = 3 products in two lines, soda and beer.
        assertEquals(3, merged.getProductsCounter());
        assertEquals(2, merged.getTabProducts().size());
        // The cloud source gets the same status value the delete test expects, and its summary is
        // removed locally.
        assertEquals("7", server.getCloudTab(ben).get("tabStatus").getAsString());
        assertNull(summary(ben));
    }

    @Test
    public void renamingOrMergingLocalTabsKeepsTheCloudTabsListed() {
        createCloudTab("CARL", BEER, 1);
        localTab("ANNA", SODA, 1);
        localTab("BEN", SODA, 1);
        TabsHomeActivity activity = openTabList().get();

        ListView list = activity.findViewById(R.id.tab_list);
        shadowOf(list).populateItems();
        // The long-press listener is called directly with position 0; rows are sorted by name, so
        // that row is ANNA.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        DialogFragment rename = dialog(activity, "RenameTabDialog");
        // Typed lowercase, stored uppercase, as the asserted row names show.
        type(rename, R.id.tab_name_input, "anna marie");
        press(rename, R.id.btn_ok);
        // Renamed local tabs and the cloud tab share one list sorted by name.
        assertEquals(Arrays.asList("ANNA MARIE", "BEN", "CARL"), rowNames(activity));

        tapRow(activity, "ANNA MARIE");
        tapRow(activity, "BEN");
        click(activity, R.id.btn_merge_tabs);
        DialogFragment merge = dialog(activity, "MergeTabsDialog");
        ListView choices = merge.getDialog().findViewById(R.id.merge_tabs_list);
        // The destination is found by its text, not its position, because the dialog's order is
        // not asserted.
        shadowOf(choices).performItemClick(shadowOf(choices).findIndexOfItemContainingText("ANNA MARIE"));
        press(merge, R.id.btn_ok);
        // Merging the two local tabs leaves the cloud tab listed.
        assertEquals(Arrays.asList("ANNA MARIE", "CARL"), rowNames(activity));
    }

    @Test
    public void discountedCloudTabIsLoweredAtTheServer() {
        long id = createCloudTab("ANNA", BEER, 2);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_tab_discount);
        DialogFragment dialog = dialog(activity, "TabDiscountDialog");
        // A 50 percent discount on the two-beer line, whose total the server should then hold as
        // 7.00.
        type(dialog, R.id.discount_percentage, "50");
        press(dialog, R.id.btn_ok);
        // The discount is sent to the server, and the list screen finishes when it is done.
        TestSupport.idleUntil(activity::isFinishing, 5000);

        JsonObject tab = server.getCloudTab(id);
        assertEquals("1", tab.get("tabStatus").getAsString());
        JsonObject beers = tab.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(0, new BigDecimal("7.00").compareTo(beers.get("totalPrice").getAsBigDecimal()));
        assertEquals(0, tab.get("lockedBy").getAsLong());
        // The server's status string and the local summary's DISCOUNTED enum must agree.
        assertEquals(TabStatus.DISCOUNTED, summary(id).getStatus());
    }

    @Test
    public void deletedCloudTabIsDeletedAtTheServerAfterTheManagerCode() {
        long id = createCloudTab("ANNA", BEER, 1);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_delete_tab);
        // ADMIN_CODE is the wrong code for delete: the tab must still be open at the server
        // afterwards.
        enterCode(activity, "AdminCodeDeleteTabDialog", ADMIN_CODE);
        assertEquals("wrong code: still open", "0", server.getCloudTab(id).get("tabStatus").getAsString());
        enterCode(activity, "AdminCodeDeleteTabDialog", MANAGER_CODE);
        TestSupport.idleUntil(activity::isFinishing, 5000);

        assertEquals("7", server.getCloudTab(id).get("tabStatus").getAsString());
        // startedServices drains the recorded service starts, so it can only be checked once per
        // activity.
        assertTrue(startedServices(activity).contains(CloudTabService.class.getName()));
    }

    @Test
    public void compedCloudTabIsClosedAtTheServerAndKeptInHistory() {
        long id = createCloudTab("ANNA", BEER, 1);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_comp_tab);
        enterCode(activity, "AdminCodeCompTabDialog", ADMIN_CODE);
        TestSupport.idleUntil(activity::isFinishing, 5000);

        JsonObject tab = server.getCloudTab(id);
        assertEquals("2", tab.get("tabStatus").getAsString());
        assertEquals(0, tab.get("lockedBy").getAsLong());
        assertNull(summary(id));
        HistoricalOrder example = new HistoricalOrder();
        example.setOrderId(tab.get("orderTabletGeneratedId").getAsString());
        assertNotNull(new HistoricalOrderDao(TestSupport.context()).findOneByExample(example));
    }

    @Test
    public void printingACloudTabReadsItWithoutLockingIt() {
        // Gives the print path a stored printer model and port so printing goes ahead.
        TestSupport.prefs().edit().putInt("com.garbevia.bestring.pref.PRINTER_MODEL", 1)
                .putString("com.garbevia.bestring.pref.PRINTER_PORT_MODEL", "TCP:127.0.0.9").commit();
        long id = createCloudTab("ANNA", BEER, 1);
        TabsHomeActivity activity = openTabList().get();

        tapRow(activity, "ANNA");
        click(activity, R.id.btn_print_tab);
        DialogFragment dialog = dialog(activity, "SelectPrintItemsDialog");
        // Selects the first line to print before confirming.
        shadowOf((ListView) dialog.getDialog().findViewById(R.id.print_items_list)).performItemClick(0);
        press(dialog, R.id.btn_ok);
        TestSupport.idleUntil(activity::isFinishing, 5000);

        // The server records requests as text lines; matching the start and end ignores the query
        // parameters in between.
        String fetch = String.format(Locale.US, "GET /pos/api/v3/tabs/%d?", id);
        // A read-only fetch must leave lockedBy at 0 and the summary unlocked, as the asserts
        // below check.
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith(fetch) && r.endsWith("&readOnly=true")));
        assertEquals(0, server.getCloudTab(id).get("lockedBy").getAsLong());
        assertFalse(summary(id).isLocked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipedCardOpensACloudTabWithTheCardStoredAtTheServer() {
        long id = swipeCloudTab();

        JsonObject tab = server.getCloudTab(id);
        // The tab name is built from the card's name and last four digits, and the card is stored
        // as a payment on the tab.
        assertEquals("DOE, JOHN - 1111", tab.get("name").getAsString());
        JsonObject card = tab.getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("1111", card.get("lastFourDigits").getAsString());
        assertEquals("JOHN DOE", card.get("nameOnCard").getAsString());
        // The icon comes from the card brand, so a 4-prefixed number here gives VISA.
        assertEquals(CloudTabIcon.VISA, summary(id).getIcon());
    }

    @Test
    public void aSwipeWhoseTabFailsOrWhoseNameIsCancelledLetsTheNextSwipeThrough() {
        cartWith(BEER, 1);
        TabsHomeActivity activity = openTabList().get();
        // With the orders endpoint down, creating the tab fails and an AlertDialog is shown; the
        // wait requires it to be showing, not just created.
        server.setServerDown(StandInServer.ORDERS, true);
        FCSDeviceManager.deliverCardSwipe(activity, NAMED_SWIPE);
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        // Brought back up before the next swipe so that only the app's swipe state can block the
        // later swipes.
        server.setServerDown(StandInServer.ORDERS, false);

        FCSDeviceManager.deliverCardSwipe(activity, ";4111111234621111=30121010000000000000?");
        // A swipe without a name asks for a tab name; cancelling it must not leave the reader
        // blocked.
        press(dialog(activity, TabsHomeActivity.TAG_CREATE_TAB_MAGTEK_NO_NAME), R.id.btn_cancel);

        FCSDeviceManager.deliverCardSwipe(activity, NAMED_SWIPE);
        assertTrue("created", TestSupport.idleUntil(activity::isFinishing, 5000));
        // findAll().get(0) relies on this being the only summary, since the earlier attempts
        // created none.
        assertEquals("DOE, JOHN - 1111", new CloudTabDao(TestSupport.context()).findAll().get(0).getName());
    }

    @Test
    public void cloudTabIsPaidWithItsStoredCard() {
        long id = swipeCloudTab();
        // The id of the card stored on the tab, which the payout must reuse.
        long storedId = server.getCloudTab(id).getAsJsonArray("payments").get(0).getAsJsonObject().get("id").getAsLong();
        CloudTabActivity screen = openCloudTab("DOE, JOHN - 1111");

        click(screen, R.id.btn_credit);
        // Accepting the tip dialog as shown charges the stored card.
        press(dialog(screen, "TipDialog"), R.id.btn_ok);
        TestSupport.idleUntil(() -> screen.getFragmentManager().findFragmentByTag("PaymentCompleteDialog") != null, 5000);

        JsonObject tab = server.getCloudTab(id);
        assertEquals("6", tab.get("tabStatus").getAsString());
        JsonObject payout = tab.getAsJsonArray("payouts").get(0).getAsJsonObject();
        // The payout carries the stored card's id, so no new card was read.
        assertEquals(storedId, payout.get("id").getAsLong());
        assertEquals("999", payout.get("type").getAsString());
        assertEquals("1", tab.getAsJsonArray("payments").get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void savingWhileTheOrderServerIsDownKeepsTheTabOpenInTheCart() {
        long id = createCloudTab("ANNA", BEER, 1);
        CloudTabActivity screen = openCloudTab("ANNA");
        // Taken down after the fetch, so the tab is already locked by this tablet when the save
        // fails.
        server.setServerDown(StandInServer.ORDERS, true);

        click(screen, R.id.btn_save_tab);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 5000);

        // The failed save keeps the screen open with an error dialog, the lock still held and save
        // enabled for another try.
        assertFalse(screen.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(BackgroundFixtures.TABLET_ID, server.getCloudTab(id).get("lockedBy").getAsLong());
        assertTrue(screen.findViewById(R.id.btn_save_tab).isEnabled());
    }

    /** Opens the list with a beer in the cart and swipes a named card (no tab of that name yet). */
    private long swipeCloudTab() {
        // The cart must be non-empty before the list opens, because the swipe puts the cart on the
        // new tab.
        cartWith(BEER, 1);
        TabsHomeActivity activity = openTabList().get();
        assertTrue(FCSDeviceManager.deliverCardSwipe(activity, NAMED_SWIPE));
        assertTrue("created", TestSupport.idleUntil(activity::isFinishing, 5000));
        // Assumes no other summary exists, so the first one is the new tab.
        return new CloudTabDao(TestSupport.context()).findAll().get(0).getId();
    }

    /** Checks both rows, merges them into the destination and waits for the screen to close. */
    private static void merge(TabsHomeActivity activity, String destination) {
        // Works only when the list has rows named ANNA and BEN; the destination must be one of
        // them.
        tapRow(activity, "ANNA");
        tapRow(activity, "BEN");
        click(activity, R.id.btn_merge_tabs);
        DialogFragment dialog = dialog(activity, "MergeTabsDialog");
        ListView choices = dialog.getDialog().findViewById(R.id.merge_tabs_list);
        shadowOf(choices).performItemClick(shadowOf(choices).findIndexOfItemContainingText(destination));
        press(dialog, R.id.btn_ok);
        assertTrue("merged", TestSupport.idleUntil(activity::isFinishing, 5000));
    }

    private static java.util.List<String> startedServices(TabsHomeActivity activity) {
        // Each getNextStartedService call removes an entry, so the loop empties the queue.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Intent intent = shadowOf(activity).getNextStartedService(); intent != null;
                intent = shadowOf(activity).getNextStartedService()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private static Tab loadLocal(long id) {
        Tab example = new Tab();
        example.setId(id);
        // EAGER loads the tab's products as well; null means the tab is gone.
        return new TabDao(TestSupport.context(), FetchType.EAGER).findOneByExample(example);
    }

    /**
     * productsAndTaps alternates product ids and quantities, as passed on to cartWith; the name is
     * matched case-sensitively, so pass it in uppercase as the app stores it.
     */
    private long createCloudTab(String name, long... productsAndTaps) {
        cartWith(productsAndTaps);
        TabsHomeActivity activity = openTabList().get();
        click(activity, R.id.btn_create_tab);
        DialogFragment dialog = dialog(activity, TabsHomeActivity.TAG_CREATE_TAB_DIALOG);
        type(dialog, R.id.tab_name_input, name);
        press(dialog, R.id.btn_ok);
        // Creating a tab finishes the list screen; a timeout here fails the test as "created".
        assertTrue("created", TestSupport.idleUntil(activity::isFinishing, 5000));
        // The server assigns the id, so it is found through the local summary with the same name.
        for (SummarizedCloudTab tab : new CloudTabDao(TestSupport.context()).findAll()) {
            if (name.equals(tab.getName())) {
                return tab.getId();
            }
        }
        throw new AssertionError("no summary of " + name);
    }

    private CloudTabActivity openCloudTab(String name) {
        // A fresh list activity each time, so earlier selections do not interfere.
        TabsHomeActivity activity = openTabList().get();
        tapRow(activity, name);
        click(activity, R.id.btn_close_tab);
        // Builds CloudTabActivity from the intent the list started; the tab is locked by then.
        return Robolectric.buildActivity(CloudTabActivity.class, next(activity)).setup().get();
    }

    private static Intent next(TabsHomeActivity activity) {
        // peek does not consume the intent, so the wait leaves it for getNextStartedActivity
        // below.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        return intent;
    }

    /** Opens the line's change dialog and sets its quantity with the -/+ buttons. */
    private static void changeQuantityOfLine(CloudTabActivity screen, String product, int quantity) {
        ListView items = screen.findViewById(R.id.items_list);
        // Rows must be populated before text search and clicks work on the ListView.
        shadowOf(items).populateItems();
        int position = shadowOf(items).findIndexOfItemContainingText(product);
        assertTrue(product, position >= 0);
        shadowOf(items).performItemClick(position);
        DialogFragment dialog = dialog(screen, "ModifyCloudTabItemDialog");
        // Assumes list position and cart index match, so the row's current quantity comes from the
        // cart line at the same index.
        int current = ShoppingCart.getInstance().getShoppingCartItems().get(position).getQuantity();
        // Only one loop runs: from 2 to 3 takes one increase, from 1 to 0 one decrease.
        for (int i = current; i > quantity; i--) {
            press(dialog, R.id.btn_decrease);
        }
        for (int i = current; i < quantity; i++) {
            press(dialog, R.id.btn_increase);
        }
        press(dialog, R.id.btn_ok);
    }

    /** Another tablet fetches the tab for change, which locks it there. */
    private static void fetchForChangeAsTablet(long id, long tabletId) {
        // Both the success and error listeners store into the same reference, so the wait ends on
        // either outcome and never tells them apart.
        AtomicReference<Object> answer = new AtomicReference<>();
        VolleyManager.executeNewGsonRequest(Request.Method.GET,
                String.format(Locale.US, "/api/v3/tabs/%d?tabletId=%d&userId=502&timestamp=1&readOnly=false", id, tabletId),
                FullCloudTabResponse.class, answer::set, answer::set);
        assertTrue(TestSupport.idleUntil(() -> answer.get() != null, 10000));
    }

    private static SummarizedCloudTab summary(long id) {
        SummarizedCloudTab example = new SummarizedCloudTab();
        example.setId(id);
        // Null when no local summary has this id, which the closing tests rely on.
        return new CloudTabDao(TestSupport.context()).findOneByExample(example);
    }

    private static ListView list(TabsHomeActivity activity) {
        return activity.findViewById(R.id.tab_list);
    }
}
