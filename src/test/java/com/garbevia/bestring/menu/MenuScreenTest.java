/*
 * Drives MenuActivity under Robolectric over seeded MenuFixtures data, checking what opening a
 * menu shows, how the tabs button counts local and cloud tabs, how category and page controls swap
 * the product grid, how an unloadable menu is reported, and how tapping products fills the cart.
 * Each test seeds before it opens a menu, because the screen reads the stored location and menu
 * when it is created. Cart assertions go through ShoppingCart.getInstance(), so they see whatever
 * the opened screen put into that shared singleton.
 */
package com.garbevia.bestring.menu;

import static com.garbevia.bestring.menu.MenuFixtures.cell;
import static com.garbevia.bestring.menu.MenuFixtures.cellNames;
import static com.garbevia.bestring.menu.MenuFixtures.category;
import static com.garbevia.bestring.menu.MenuFixtures.openMenu;
import static com.garbevia.bestring.menu.MenuFixtures.seed;
import static com.garbevia.bestring.menu.MenuFixtures.tap;
import static com.garbevia.bestring.menu.MenuFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.Category;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.services.CashlessTagListService;
import com.garbevia.bestring.services.CloudTabService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 7: the menu screen (O-J1..O-J3). */
@RunWith(RobolectricTestRunner.class)
public class MenuScreenTest {

    @Test
    public void openingAMenuShowsItsTitleCategoriesFirstPageAndTabs() {
        // Seeding must come first so the stored menu exists when openMenu creates the activity.
        seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);

        // The title joins the menu's name and the signed-in user's name with a dash; the subtitle
        // is the location's name.
        assertEquals("Bar Menu - alice", menu.getSupportActionBar().getTitle().toString());
        assertEquals("Main Bar", menu.getSupportActionBar().getSubtitle().toString());
        // Opening the menu binds it into the ShoppingCart singleton, which the pay-here controls
        // and the cart screen read.
        assertEquals(MenuFixtures.BAR_MENU, ShoppingCart.getInstance().getMenu().getId());
        // cellNames gives the grid's product names in display order; at first only the first
        // category's first page is shown.
        assertEquals(Arrays.asList("Draft Beer", "House Wine", "Soda", "Open Item"), cellNames(menu));
        assertEquals("$7.00", text(cell(menu, "Draft Beer"), R.id.product_price));
        assertEquals("Drinks", text(category(menu, "Drinks"), R.id.category_name));
        // No tab has been saved yet, so the count is zero, and pay-here stays disabled while the
        // cart is empty.
        assertEquals("Tabs (0)", text(menu, R.id.btn_tab));
        assertTrue(menu.findViewById(R.id.btn_tab).isShown());
        assertEquals("Pay here: 0 items", text(menu, R.id.btn_pay_here_items));
        assertFalse(menu.findViewById(R.id.btn_pay_here).isEnabled());
        List<String> services = new ArrayList<>();
        Intent service;
        // Drains the activity's queue of started services; getNextStartedService returns null once
        // the queue is empty, and contains is used because start order is not fixed.
        while ((service = shadowOf(menu).getNextStartedService()) != null) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(CashlessTagListService.class.getName()));
        assertTrue(services.toString(), services.contains(CloudTabService.class.getName()));
    }

    @Test
    public void theTabsButtonCountsLocalAndCloudTabsAndFollowsTheCloudCount() {
        seed(MenuFixtures.MAIN_BAR);
        Intent intent = new Intent(TestSupport.context(), MenuActivity.class)
                .putExtra("com.garbevia.bestring.extra.MENU_ID", MenuFixtures.BAR_MENU);
        // Built with a controller instead of openMenu so the test can pause and resume this same
        // activity instance.
        ActivityController<MenuActivity> screen = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        MenuActivity menu = screen.get();
        Tab tab = new Tab();
        tab.setName("TABLE 7");
        tab.setMenuId(MenuFixtures.BAR_MENU);
        tab.setLocationId(MenuFixtures.MAIN_BAR);
        tab.setTabProducts(new ArrayList<>());
        tab.setOpenTimestamp(System.currentTimeMillis());
        // The tab is written straight through the DAO after setup, so the button keeps its old
        // count until the screen refreshes.
        new TabDao(menu).save(tab);

        // Pausing and resuming is enough to make the screen recount the local tabs.
        screen.pause().resume();
        assertEquals("Tabs (1)", text(menu, R.id.btn_tab));

        SummarizedCloudTab cloudTab = new SummarizedCloudTab();
        cloudTab.setId(55);
        cloudTab.setName("BOOTH 2");
        cloudTab.setMenuId(MenuFixtures.BAR_MENU);
        cloudTab.setLocationGroupId(MenuFixtures.FESTIVAL);
        cloudTab.setStatus(TabStatus.REGULAR_PRICE);
        new CloudTabDao(menu).save(cloudTab);
        // Here the cloud-count broadcast, not a resume, updates the button; idle lets the receiver
        // run on the main looper. One local tab plus one cloud tab gives Tabs (2).
        menu.sendBroadcast(new Intent("com.garbevia.bestring.broadcast.CLOUD_TABS_COUNT"));
        TestSupport.idle(20);
        assertEquals("Tabs (2)", text(menu, R.id.btn_tab));
    }

    @Test
    public void categoriesAndPagesSwitchTheProductGrid() {
        seed(MenuFixtures.FOOD_COURT);
        MenuActivity menu = openMenu(MenuFixtures.FOOD_MENU);
        // category returns the category-list row whose name matches; that row holds the page name
        // and the page buttons.
        View food = category(menu, "Food");
        assertEquals("Mains", text(food, R.id.page_name));
        assertFalse("no page before the first", food.findViewById(R.id.btn_page_back).isEnabled());

        // Food has two pages, Mains then Sides, so one step forward reaches the last page and
        // disables next.
        food.findViewById(R.id.btn_page_next).performClick();
        assertEquals(Arrays.asList("Fries", "Side Salad"), cellNames(menu));
        assertEquals("Sides", text(food, R.id.page_name));
        assertFalse("no page after the last", food.findViewById(R.id.btn_page_next).isEnabled());

        food.findViewById(R.id.btn_page_back).performClick();
        assertEquals("Burger", cellNames(menu).get(0));

        // A second seed and a second activity in the same test; the Merch and Drinks checks run on
        // the new screen.
        seed(MenuFixtures.MAIN_BAR);
        menu = openMenu(MenuFixtures.BAR_MENU);
        // Choosing a category replaces the grid with that category's products, and choosing Drinks
        // again shows its first page.
        category(menu, "Merch").findViewById(R.id.btn_category).performClick();
        assertEquals(Arrays.asList("T-Shirt"), cellNames(menu));
        category(menu, "Drinks").findViewById(R.id.btn_category).performClick();
        assertEquals("Draft Beer", cellNames(menu).get(0));
    }

    @Test
    public void aRowReboundToAMiddlePageEnablesBothPageButtons() {
        // The server's copy is edited before it is stored: the Food category's second page is
        // copied onto the end, so there are three pages with Sides in the middle.
        seed(MenuFixtures.FOOD_COURT, server -> server.editMenu(MenuFixtures.FOOD_MENU, menu -> {
            JsonArray pages = menu.getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("pages");
            pages.add(pages.get(1).deepCopy());
        }));
        MenuActivity menu = openMenu(MenuFixtures.FOOD_MENU);
        View food = category(menu, "Food");
        // Two steps forward reach the copied third page, where next is disabled.
        food.findViewById(R.id.btn_page_next).performClick();
        food.findViewById(R.id.btn_page_next).performClick();
        assertFalse(food.findViewById(R.id.btn_page_next).isEnabled());

        ListView categories = menu.findViewById(R.id.category_list);
        Category category = (Category) categories.getAdapter().getItem(0);
        // The model's page index is set directly and the row is rebound through the adapter, with
        // the old row passed as convertView. This checks that getView recomputes both buttons from
        // the index rather than keeping the disabled state the recycled view had.
        category.setSelectedPageIndex(1);
        View row = categories.getAdapter().getView(0, food, categories);
        assertTrue(row.findViewById(R.id.btn_page_back).isEnabled());
        assertTrue(row.findViewById(R.id.btn_page_next).isEnabled());
    }

    @Test
    public void aMenuThatCannotBeLoadedShowsAnErrorAndCloses() {
        seed(MenuFixtures.MAIN_BAR);
        // 999 is an id the seed does not hold. FOOD_MENU is opened elsewhere only after FOOD_COURT
        // is seeded, yet here only MAIN_BAR is seeded. Both ids must give the same database error.
        for (long menuId : new long[] {999, MenuFixtures.FOOD_MENU}) {
            MenuActivity menu = openMenu(menuId);
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(menu.getString(R.string.dialog_error_database_menu),
                    ((TextView) error.findViewById(android.R.id.message)).getText().toString());
            // Confirming the error is what finishes the activity; idle lets that run before
            // isFinishing is checked.
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle(20);
            assertTrue(menu.isFinishing());
        }
    }

    @Test
    public void productsAddAndRemoveWithTheCountAndTotalShown() {
        seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);

        // Each tap adds one unit of the product, so the beer's count badge reads 2.
        tap(menu, "Draft Beer", 2);
        tap(menu, "Soda", 1);
        assertEquals("2", text(cell(menu, "Draft Beer"), R.id.product_count));
        assertEquals("Pay here: 3 items", text(menu, R.id.btn_pay_here_items));
        // (2 x 7.00 + 3.00) + 8% tax
        assertEquals("$18.36", text(menu, R.id.btn_pay_here_total));
        assertTrue(menu.findViewById(R.id.btn_pay_here).isEnabled());
        // Three units of two products make two cart lines, one for each product.
        List<ShoppingCartItem> lines = ShoppingCart.getInstance().getShoppingCartItems();
        assertEquals(2, lines.size());

        // Clicking the count badge takes one unit off instead of adding one.
        cell(menu, "Draft Beer").findViewById(R.id.product_count).performClick();
        assertEquals("1", text(cell(menu, "Draft Beer"), R.id.product_count));
        assertEquals("Pay here: 2 items", text(menu, R.id.btn_pay_here_items));
        // With one beer removed, (7.00 + 3.00) × 1.08 = 10.80.
        assertEquals("$10.80", text(menu, R.id.btn_pay_here_total));

        cell(menu, "Soda").findViewById(R.id.product_count).performClick();
        // Soda drops from 1 to 0, so its badge is disabled and its cart line is gone, leaving only
        // the beer's line.
        assertFalse("nothing left to take off", cell(menu, "Soda").findViewById(R.id.product_count).isEnabled());
        assertEquals(1, ShoppingCart.getInstance().getShoppingCartItems().size());
    }
}
