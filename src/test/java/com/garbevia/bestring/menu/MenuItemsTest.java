/*
 * Robolectric tests for products that need a choice before they reach the cart: combos, their
 * modifiers, product groups picked by attributes, and products with a typed price. Combos are
 * driven by building ComboSelectionsAdapter holders by hand over the selections of the menu's
 * DisplayProduct. A pick is written into that product, and then ShoppingCart.addProductItem copies
 * the current choices into a cart line. The other cases tap a cell, which opens a dialog that
 * TestSupport.dialog finds by tag. The test works that dialog and then reads the cart lines and
 * the bar's totals, priced with the 8% tax the comments trace.
 */
package com.garbevia.bestring.menu;

import static com.garbevia.bestring.menu.MenuFixtures.category;
import static com.garbevia.bestring.menu.MenuFixtures.cell;
import static com.garbevia.bestring.menu.MenuFixtures.cellNames;
import static com.garbevia.bestring.menu.MenuFixtures.click;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.menu.MenuFixtures.openMenu;
import static com.garbevia.bestring.menu.MenuFixtures.seed;
import static com.garbevia.bestring.TestSupport.showing;
import static com.garbevia.bestring.menu.MenuFixtures.tap;
import static com.garbevia.bestring.menu.MenuFixtures.text;
import static com.garbevia.bestring.menu.MenuFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.adapters.ComboSelectionsAdapter;
import com.garbevia.bestring.models.ComboProduct;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 7: products that need a choice (O-J4..O-J7). The menu screen draws combo cells blank and
 * has no modifiers control; what the code offers for both is the combo selections adapter (with
 * the modifiers dialog it opens), hosted here on the menu screen and added through the cart the
 * way the adapter's host would.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuItemsTest {

    /**
     * Id of the burger combo in the food menu's product map.
     */
    private static final long BURGER_COMBO = 10104;

    /** Picks the entry showing this text in a laid-out list. */
    private static void pick(AbsListView list, String text) {
        // The list is laid out at 600 by 1200 so getChildAt(i) returns row i; this holds only
        // while position 0 is the first row shown and every row fits. A row matches on its item's
        // string form or on its text1 label.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))
                    || text.equals(MenuFixtures.text(list.getChildAt(i), android.R.id.text1))) {
                // Clicked as a user tap would click it, with the row view, position and id; the
                // idle lets any dialog the click opens appear.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                TestSupport.idle(20);
                return;
            }
        }
        throw new AssertionError("No entry " + text);
    }

    /** The combo's selections bound as its host would bind them. */
    private static List<ComboSelectionsAdapter.ViewHolder> comboSelections(MenuActivity menu, DisplayProduct combo) {
        // The adapter is given the combo's own selections list, so picks made through it are
        // written into the product the cart later reads; the change callback does nothing.
        ComboSelectionsAdapter adapter = new ComboSelectionsAdapter(menu, combo.getProduct().getSelections(), () -> { });
        FrameLayout parent = new FrameLayout(menu);
        List<ComboSelectionsAdapter.ViewHolder> holders = new ArrayList<>();
        // One holder is created and bound per selection, without a RecyclerView, so holder i is
        // always bound to selection i.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ComboSelectionsAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
        }
        return holders;
    }

    private static AlertDialog modifiersDialog(MenuActivity menu) {
        // Cast to AlertDialog so its list and buttons can be reached; any other dialog under that
        // tag fails with a ClassCastException.
        return (AlertDialog) dialog(menu, "ModifiersDialog");
    }

    @Test
    public void aComboComponentCarriesTheModifiersTickedInTheModifiersDialog() {
        seed(MenuFixtures.FOOD_COURT);
        MenuActivity menu = openMenu(MenuFixtures.FOOD_MENU);
        DisplayProduct combo = ShoppingCart.getInstance().getMenu().getProductMap().get(BURGER_COMBO);
        List<ComboSelectionsAdapter.ViewHolder> selections = comboSelections(menu, combo);

        // Picking a burger in the first selection opens the modifiers dialog for it.
        pick(selections.get(0).selectionItemsView, "Burger");
        AlertDialog modifiers = modifiersDialog(menu);
        ListView list = modifiers.getListView();
        // The dialog lists three modifiers, and row 1 is the cheese priced at $1.00.
        assertEquals(3, list.getCount());
        assertEquals("Extra Cheese +$1.00", String.valueOf(list.getItemAtPosition(1)));
        pick(list, "Extra Cheese +$1.00");
        modifiers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(20);
        // OK stores the ticked modifier on the product picked for selection 0.
        assertEquals(1, combo.getProduct().getSelections().get(0).getSelectedProduct().getSelectedModifiers().size());

        // Picked again, the dialog starts with the accepted modifier ticked; cancel keeps it.
        pick(selections.get(0).selectionItemsView, "Burger");
        modifiers = modifiersDialog(menu);
        assertTrue(modifiers.getListView().isItemChecked(1));
        modifiers.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(20);

        pick(selections.get(1).selectionItemsView, "Fries");
        // The cart is changed outside the screen, so the screen's refresh is called by hand before
        // its bar is read.
        ShoppingCart.getInstance().addProductItem(combo);
        menu.onShoppingCartChange();
        ComboProduct burger = ShoppingCart.getInstance().getShoppingCartItems().get(0).getComboProducts().get(0);
        // The total is 15.00 + 1.00 = 16.00, and 16.00 × 1.08 = 17.28.
        assertEquals("Extra Cheese", burger.getModifiers().get(0).toDescriptionString().trim());
        // (15.00 + 1.00 cheese) + 8% tax
        assertEquals("$17.28", text(menu, R.id.btn_pay_here_total));
    }

    @Test
    public void aComboIsAddedWithItsSelectionsPricedAndDrawnBlankInTheGrid() {
        seed(MenuFixtures.FOOD_COURT);
        MenuActivity menu = openMenu(MenuFixtures.FOOD_MENU);
        // The grid draws the burger in cell 0 and the combo in cell 1, whose layout is INVISIBLE,
        // so it keeps its space but shows nothing.
        assertEquals("Burger", cellNames(menu).get(0));
        assertEquals("the combo cell is blank", "", cellNames(menu).get(1));
        assertEquals(View.INVISIBLE, MenuFixtures.cells(menu).get(1).findViewById(R.id.product_layout).getVisibility());

        DisplayProduct combo = ShoppingCart.getInstance().getMenu().getProductMap().get(BURGER_COMBO);
        List<ComboSelectionsAdapter.ViewHolder> selections = comboSelections(menu, combo);
        assertEquals("Choose a burger", selections.get(0).textView.getText().toString());
        assertEquals("Choose a side", selections.get(1).textView.getText().toString());
        pick(selections.get(0).selectionItemsView, "Burger");
        modifiersDialog(menu).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pick(selections.get(1).selectionItemsView, "Side Salad");

        ShoppingCart.getInstance().addProductItem(combo);
        // Adding the combo twice with unchanged choices merges into one line of quantity 2: 2 ×
        // 15.00 = 30.00, and 30.00 × 1.08 = 32.40.
        ShoppingCart.getInstance().addProductItem(combo);
        menu.onShoppingCartChange();

        List<ShoppingCartItem> lines = ShoppingCart.getInstance().getShoppingCartItems();
        assertEquals("the same combo merges", 1, lines.size());
        assertEquals(2, lines.get(0).getQuantity());
        assertEquals("Burger", lines.get(0).getComboProducts().get(0).getProduct().getDisplayName());
        assertEquals("Side Salad", lines.get(0).getComboProducts().get(1).getProduct().getDisplayName());
        assertNull(lines.get(0).getComboProducts().get(0).getModifiers());
        assertEquals("Pay here: 2 items", text(menu, R.id.btn_pay_here_items));
        // 2 x 15.00 + 8% tax
        assertEquals("$32.40", text(menu, R.id.btn_pay_here_total));

        // Changing the side to Fries makes the next add a separate line. `lines` was read before
        // this add, so the test relies on it being the cart's live list.
        pick(selections.get(1).selectionItemsView, "Fries");
        ShoppingCart.getInstance().addProductItem(combo);
        assertEquals("another side is another line", 2, lines.size());
    }

    @Test
    public void aProductGroupItemIsFoundByItsAttributes() {
        seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        // Switches the grid to the Merch category so the T-shirt cell is shown.
        category(menu, "Merch").findViewById(R.id.btn_category).performClick();
        tap(menu, "T-Shirt", 1);

        // Tapping the T-shirt opens the attribute dialog instead of adding it. The dialog asks for
        // Size and then Color, closes after the last pick, and adds the group item matching both,
        // id 10014.
        Dialog attributes = dialog(menu, "ProductAttributeSetDialog");
        assertEquals("Size", text(attributes, R.id.attribute_set_name));
        pick(attributes.findViewById(R.id.attribute_list), "M");
        assertEquals("Color", text(attributes, R.id.attribute_set_name));
        pick(attributes.findViewById(R.id.attribute_list), "White");

        assertFalse(showing(menu, "ProductAttributeSetDialog"));
        List<ShoppingCartItem> lines = ShoppingCart.getInstance().getShoppingCartItems();
        assertEquals(1, lines.size());
        assertEquals(10014, lines.get(0).getProduct().getId());
        assertEquals(1, lines.get(0).getQuantity());
        // The chosen attributes are kept in the order they were picked.
        assertEquals("[Pair{Size M}, Pair{Color White}]", lines.get(0).getProduct().getAttributesSelected().toString());
        assertEquals("Pay here: 1 item", text(menu, R.id.btn_pay_here_items));
        // 22.00 + 8% tax
        assertEquals("$23.76", text(menu, R.id.btn_pay_here_total));
    }

    @Test
    public void aCustomPriceProductTakesTheEnteredPriceAndRefusesAnEmptyOne() {
        seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        // An open-price cell hides its counter with GONE, so the counter takes no space at all.
        assertEquals("no counter on an open-price cell", View.GONE,
                cell(menu, "Open Item").findViewById(R.id.product_count).getVisibility());
        tap(menu, "Open Item", 1);

        Dialog custom = dialog(menu, "CustomProductDialog");
        // OK with an empty price sets an error on the field, keeps the dialog open and adds
        // nothing.
        click(custom, R.id.btn_ok);
        assertNotNull(((EditText) custom.findViewById(R.id.custom_product_price)).getError());
        assertTrue(custom.isShowing());
        assertTrue(ShoppingCart.getInstance().getShoppingCartItems().isEmpty());

        // With a price and a description typed in, the line gets product 10004 named "Corkage" at
        // 4.50, and 4.50 × 1.08 = 4.86.
        type(custom, R.id.custom_product_price, "4.50");
        type(custom, R.id.custom_product_description, "Corkage");
        click(custom, R.id.btn_ok);

        assertFalse(showing(menu, "CustomProductDialog"));
        ShoppingCartItem line = ShoppingCart.getInstance().getShoppingCartItems().get(0);
        assertEquals(10004, line.getProduct().getId());
        assertEquals("Corkage", line.getProduct().getDisplayName());
        assertEquals(0, new BigDecimal("4.50").compareTo(line.getProduct().getDisplayPrice()));
        // 4.50 + 8% tax
        assertEquals("$4.86", text(menu, R.id.btn_pay_here_total));
        // The menu's copy still reads "Open Item", so the cart line holds a different product
        // object from the one in the menu's map.
        assertEquals("the menu's product is unchanged", "Open Item",
                ShoppingCart.getInstance().getMenu().getProductMap().get(10004L).getProduct().getDisplayName());
    }
}
