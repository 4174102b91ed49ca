/*
 * Exercises the app's DAOs against the local database under Robolectric. Rows are saved, then
 * matched by example objects in which only the set fields filter, so an empty example matches
 * every row. Eager DAOs also load child rows such as tab products, categories and wristband funds,
 * while lazy ones leave those lists null. Menus and wristbands come from the server through the
 * sync fixtures and the tag list service, which is why setUp starts the server and signs in first.
 */
package com.garbevia.bestring.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garbevia.bestring.BackgroundFixtures;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.Category;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.models.User;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.services.CashlessTagListService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 3: rows saved, found by example, updated and deleted through the app's own DAOs. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context context;

    @Before
    public void setUp() {
        // The server and sign-in must be in place before any test syncs, since menus and
        // wristbands are fetched from it.
        context = TestSupport.context();
        TestSupport.server();
        BackgroundFixtures.signedInToGroup();
    }

    @Test
    public void tabIsSavedWithItsProductsFoundByNameUpdatedAndDeletedWithThem() {
        Menu menu = syncedMenu(new MenuDao(context, FetchType.EAGER));
        ShoppingCart.getInstance().setMenu(menu);
        // Two product rows, 2 of 10001 and 1 of 10003, so the eager load below counts 3 units over
        // 2 rows.
        Tab tab = tab("Table 4", product(menu, 10001, 2), product(menu, 10003, 1));
        TabDao tabDao = new TabDao(context);
        // save gives the tab its id, which the lookups below compare against.
        tabDao.save(tab);
        tabDao.save(tab("Table 5", product(menu, 10002, 1)));

        Tab byName = new Tab();
        byName.setName("Table 4");
        // Only the name is set, so Table 5 is not matched.
        List<Tab> found = new TabDao(context, FetchType.EAGER).findByExample(byName);
        assertEquals(1, found.size());
        Tab stored = found.get(0);
        assertEquals(tab.getId(), stored.getId());
        assertEquals(2, stored.getTabProducts().size());
        assertEquals("Draft Beer", stored.getTabProducts().get(0).getProduct().getDisplayName());
        assertEquals(3, stored.getProductsCounter());
        // The plain TabDao is lazy and leaves the products null.
        assertNull("LAZY loads no products", tabDao.findOneByExample(byName).getTabProducts());

        stored.setStatus(TabStatus.PAID);
        stored.setCloseTimestamp(1234L);
        tabDao.update(stored);
        Tab updated = tabDao.findOneByExample(byName);
        assertEquals(TabStatus.PAID, updated.getStatus());
        assertEquals(1234L, updated.getCloseTimestamp());

        Tab byId = new Tab();
        byId.setId(tab.getId());
        // An example carrying only the id is enough to delete. The tab's product rows go with it,
        // and only Table 5 is left.
        tabDao.delete(byId);
        assertNull(tabDao.findOneByExample(byName));
        TabProduct ofTab = new TabProduct();
        ofTab.setTabId(tab.getId());
        assertTrue("products go with their tab", new TabProductDao(context).findByExample(ofTab).isEmpty());
        assertEquals(1, tabDao.findAll().size());
    }

    @Test
    public void aTabProductRowWithoutAddingTimestampsLoadsWithOnePerUnit() {
        Menu menu = syncedMenu(new MenuDao(context, FetchType.EAGER));
        ShoppingCart.getInstance().setMenu(menu);
        Tab tab = tab("Table 6", product(menu, 10001, 2));
        new TabDao(context).save(tab);
        // A row written before the column was filled in.
        DatabaseHelper.getInstance(context).getWritableDatabase()
                .execSQL("UPDATE TAB_PRODUCTS SET adding_timestamps = NULL WHERE tab_id = ?", new Object[] {tab.getId()});

        Tab example = new Tab();
        example.setId(tab.getId());
        // With the column cleared, the load still yields one adding timestamp per unit of
        // quantity, here 2.
        TabProduct stored = new TabDao(context, FetchType.EAGER).findOneByExample(example).getTabProducts().get(0);
        assertEquals(2, stored.getQuantity());
        assertEquals(2, stored.getAddingTimestamps().size());
    }

    @Test
    public void syncedMenuLoadsItsCategoriesAndProductsOnlyWhenEager() {
        MenuDao lazy = new MenuDao(context);
        Menu menu = syncedMenu(lazy);
        assertEquals("Bar Menu", menu.getName());
        // The default MenuDao is lazy, so no categories are loaded.
        assertNull(menu.getCategories());

        Menu full = syncedMenu(new MenuDao(context, FetchType.EAGER));
        List<String> categories = new ArrayList<>();
        for (Category category : full.getCategories()) {
            categories.add(category.getName());
        }
        assertEquals(Arrays.asList("Drinks", "Merch"), categories);
        // The product map is keyed by product id.
        assertEquals("Draft Beer", full.getProductMap().get(10001L).getProduct().getDisplayName());

        int menus = lazy.findAll().size();
        Menu food = new Menu();
        food.setId(1001);
        // Deleting by an example with only id 1001 removes exactly one menu.
        lazy.delete(food);
        assertNull(lazy.findOneByExample(food));
        assertEquals(menus - 1, lazy.findAll().size());
    }

    @Test
    public void usersAreFoundByTheFieldsTheirExampleSets() {
        UserDao dao = new UserDao(context);
        // Three users: alice and bob in company 1, and another alice in company 2.
        dao.saveList(Arrays.asList(user(1, "alice", 1), user(2, "bob", 1), user(3, "alice", 2)));

        User ofCompany = new User();
        ofCompany.setCompanyId(1);
        // Company 1 alone matches two users. Adding the username narrows the match to id 1.
        assertEquals(2, dao.findByExample(ofCompany).size());
        ofCompany.setUsername("alice");
        User alice = dao.findOneByExample(ofCompany);
        assertEquals(1, alice.getId());

        alice.setPassword("changed");
        dao.update(alice);
        User byId = new User();
        byId.setId(1);
        assertEquals("changed", dao.findOneByExample(byId).getPassword());

        dao.delete(byId);
        assertNull(dao.findOneByExample(byId));
        // An empty example sets no filter and returns the two remaining users.
        assertEquals(2, dao.findByExample(new User()).size());
    }

    @Test
    public void wristbandSavedAgainReplacesItsFundsInsteadOfAddingThem() {
        // The tag list service pulls the wristbands. The wait polls until three are stored or the
        // timeout passes.
        Robolectric.buildService(CashlessTagListService.class).create().startCommand(0, 1);
        CashlessTagDao dao = new CashlessTagDao(context, FetchType.EAGER);
        assertTrue(TestSupport.idleUntil(() -> dao.getCashlessTagCountByLocationGroupId(10) == 3, 20000));
        CashlessTag example = new CashlessTag();
        example.setUid("04A1B2C3D4E5F6");
        CashlessTag tag = dao.findOneByExample(example);
        assertEquals(1, tag.getClosedLoop().getSponsorLoadedFunds().size());

        tag.getClosedLoop().getPatronLoadedFunds().setBalance(new BigDecimal("40.00"));
        // Saving an existing band again with a changed own-funds balance must overwrite its funds.
        // Afterwards one sponsor entry, one token entry and three bands remain, with no
        // duplicates.
        dao.saveList(new ArrayList<>(List.of(tag)), BackgroundFixtures.GROUP_ID);

        CashlessTag saved = dao.findOneByExample(example);
        // compareTo is used because BigDecimal.equals also compares scale, so 40 and 40.00 would
        // differ.
        assertEquals(0, new BigDecimal("40").compareTo(saved.getClosedLoop().getPatronLoadedFunds().getBalance()));
        assertEquals(1, saved.getClosedLoop().getSponsorLoadedFunds().size());
        assertEquals(1, saved.getClosedLoop().getItemTokens().size());
        assertEquals(3, dao.getCashlessTagCountByLocationGroupId(BackgroundFixtures.GROUP_ID));
    }

    @Test
    public void batchedOrdersLeaveTheQueueFirstInFirstOut() {
        BatchedOrderDao dao = new BatchedOrderDao(context);
        for (String id : new String[] {"A", "B", "C"}) {
            BatchedOrder order = new BatchedOrder();
            order.setOrderId(id);
            order.setMenuId(BackgroundFixtures.MENU_ID);
            order.setLocationId(BackgroundFixtures.LOCATION_ID);
            order.setOrderJson("{\"orderId\":\"" + id + "\"}");
            dao.save(order);
        }
        BatchedOrder head = dao.peek();
        assertEquals("A", head.getOrderId());

        // Moving the head to the end keeps its row id, as the lookup by order id shows, and makes
        // B the head.
        dao.moveOrderToEnd(head);
        assertEquals("B", dao.peek().getOrderId());
        BatchedOrder byOrderId = new BatchedOrder();
        byOrderId.setOrderId("A");
        assertEquals(head.getId(), dao.findOneByExample(byOrderId).getId());

        BatchedOrder b = new BatchedOrder();
        b.setOrderId("B");
        // Deleting by an example that sets only the order id removes B, leaving C then A.
        dao.delete(b);
        assertEquals("C", dao.peek().getOrderId());
        assertEquals(2, dao.getBatchedOrdersCount());
        dao.delete(dao.peek());
        assertEquals("A", dao.peek().getOrderId());
    }

    private static Menu syncedMenu(MenuDao dao) {
        // Syncs on every call, so each call reads the menu as freshly stored from the server.
        BackgroundFixtures.syncMenus();
        Menu example = new Menu();
        example.setId(BackgroundFixtures.MENU_ID);
        Menu menu = dao.findOneByExample(example);
        assertNotNull(menu);
        return menu;
    }

    private static Tab tab(String name, TabProduct... products) {
        Tab tab = new Tab();
        tab.setName(name);
        tab.setMenuId(BackgroundFixtures.MENU_ID);
        tab.setLocationId(BackgroundFixtures.LOCATION_ID);
        tab.setOpenTimestamp(1000L);
        // Wrapped in a new ArrayList so the list can be changed later.
        tab.setTabProducts(new ArrayList<>(Arrays.asList(products)));
        return tab;
    }

    private static TabProduct product(Menu menu, long productId, int quantity) {
        TabProduct product = new TabProduct();
        product.setProduct(menu.getProductMap().get(productId).getProduct());
        product.setQuantity(quantity);
        for (int i = 0; i < quantity; i++) {
            // One adding timestamp per unit (1000, 1001, and so on), so the count matches the
            // quantity.
            product.getAddingTimestamps().add(1000L + i);
        }
        return product;
    }

    private static User user(long id, String username, long companyId) {
        User user = new User();
        user.setId(id);
        user.setUsername(username);
        user.setPassword("secret" + id);
        user.setCompanyId(companyId);
        return user;
    }
}
