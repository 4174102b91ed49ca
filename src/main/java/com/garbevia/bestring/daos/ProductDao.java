/*
 * Stores menu products in the PRODUCT table through BaseDao's hooks. Insert binds id and menu id,
 * then bindValues fills indexes 3 to 13. Update has bindValues fill 1 to 11 and puts id and menu
 * id at 12 and 13 for its WHERE clause, so both statement strings must list the eleven value
 * columns in bindValues' order. getObject reverses the encoding: amount text becomes BigDecimal,
 * ordinals become enums, and JSON becomes arrays and lists through Gson. loadChildren turns the
 * stored modifier ids into Modifier objects through ModifierDao. findDisplayProductMapByExample
 * builds on findByExample.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.PageProductType;
import com.garbevia.bestring.enums.PrinterType;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.models.ComboSelection;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.Modifier;
import com.garbevia.bestring.models.Product;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps {@link Product}s to the PRODUCT table. A row is keyed by its id and its menu id. The
 * attribute ids, the combo selections and the modifier ids are kept as JSON; loading children
 * resolves the modifier ids into the menu's modifiers.
 */
public class ProductDao extends BaseDao<Product> {

    /**
     * These column names are shared by both statements, getObject and the restrictions, so they
     * must match the table's schema.
     */
    private static final String MENU_ID_COLUMN = "menu_id";

    private static final String DISPLAY_NAME_COLUMN = "display_name";

    private static final String DESCRIPTION_COLUMN = "description";

    private static final String PRICE_COLUMN = "price";

    private static final String TAX_RATE_COLUMN = "tax_rate";

    private static final String PRINTER_TYPE_COLUMN = "printer_type";

    private static final String PRICE_CHANGE_COLUMN = "price_change";

    private static final String SUGGESTED_PRICE_COLUMN = "product_catalog_suggested_price";

    private static final String ATTRIBUTES_COLUMN = "attributes";

    private static final String SELECTIONS_COLUMN = "selections";

    private static final String MODIFIER_IDS_COLUMN = "modifier_ids";

    private static final String PRODUCT_CLASS_COLUMN = "product_class";

    public ProductDao(Context context) {
        super(context);
    }

    public ProductDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "PRODUCT";
    }

    @Override
    protected String getInsertStatementString() {
        // Saving a product the menu already has replaces its row. The column order here decides
        // the bind indexes in fillInInsertStatement.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + MENU_ID_COLUMN + "," + DISPLAY_NAME_COLUMN + ","
                + DESCRIPTION_COLUMN + "," + PRICE_COLUMN + "," + TAX_RATE_COLUMN + "," + PRINTER_TYPE_COLUMN + ","
                + PRICE_CHANGE_COLUMN + "," + SUGGESTED_PRICE_COLUMN + "," + ATTRIBUTES_COLUMN + ","
                + SELECTIONS_COLUMN + "," + MODIFIER_IDS_COLUMN + "," + PRODUCT_CLASS_COLUMN
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Product instance, SQLiteStatement statement) {
        statement.bindLong(1, instance.getId());
        statement.bindLong(2, instance.getMenuId());
        // bindValues binds eleven values starting at 3, which fills the thirteen placeholders
        // exactly.
        bindValues(instance, statement, 3);
    }

    @Override
    protected String getUpdateStatementString() {
        // id and menu id come last, after the eleven SET placeholders, which is why
        // fillInUpdateStatement binds them at 12 and 13.
        return "UPDATE " + getTableName() + " SET " + DISPLAY_NAME_COLUMN + " = ?, " + DESCRIPTION_COLUMN + " = ?, "
                + PRICE_COLUMN + " = ?, " + TAX_RATE_COLUMN + " = ?, " + PRINTER_TYPE_COLUMN + " = ?, "
                + PRICE_CHANGE_COLUMN + " = ?, " + SUGGESTED_PRICE_COLUMN + " = ?, " + ATTRIBUTES_COLUMN + " = ?, "
                + SELECTIONS_COLUMN + " = ?, " + MODIFIER_IDS_COLUMN + " = ?, " + PRODUCT_CLASS_COLUMN + " = ? "
                + "WHERE id = ? AND " + MENU_ID_COLUMN + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(Product instance, SQLiteStatement statement) {
        // Starting at 1 puts the eleven SET values at indexes 1 to 11, leaving 12 and 13 for the
        // WHERE clause.
        bindValues(instance, statement, 1);
        statement.bindLong(12, instance.getId());
        statement.bindLong(13, instance.getMenuId());
    }

    /**
     * Binds the eleven columns after id and menu id, from the given index on. Texts and amounts
     * that are null are stored as NULL, enums by ordinal (-1 for null), and the lists as JSON,
     * where null becomes the text "null".
     */
    private void bindValues(Product instance, SQLiteStatement statement, int index) {
        bindText(statement, index, instance.getDisplayName());
        bindText(statement, index + 1, instance.getDescription());
        bindAmount(statement, index + 2, instance.getDisplayPrice());
        // The tax rate is bound as a REAL, unlike the amounts that are stored as text, so
        // getObject reads it back with getDouble.
        statement.bindDouble(index + 3, instance.getTaxRate());
        // Stored by ordinal, so reordering PrinterType constants changes what existing rows decode
        // to.
        statement.bindLong(index + 4, instance.getPrinterType() == null ? -1 : instance.getPrinterType().ordinal());
        bindAmount(statement, index + 5, instance.getPriceChange());
        bindAmount(statement, index + 6, instance.getProductCatalogSuggestedPrice());
        // One Gson instance serves the three JSON columns, and a new one is created on every bind.
        Gson gson = new Gson();
        // An attributes array of 3 and 7 is stored as the text [3,7], and getObject parses it back
        // into a Long array.
        statement.bindString(index + 7, gson.toJson(instance.getAttributes()));
        statement.bindString(index + 8, gson.toJson(instance.getSelections()));
        statement.bindString(index + 9, gson.toJson(instance.getModifierIds()));
        // The last of the eleven values, so it lands at 13 on insert and at 11 on update.
        statement.bindLong(index + 10, instance.getProductClass() == null ? -1 : instance.getProductClass().ordinal());
    }

    /**
     * SQLiteStatement.bindString rejects null, so null text goes through bindNull instead.
     */
    private static void bindText(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    /**
     * Amounts are stored as BigDecimal text so their scale survives; for example 4.50 is written
     * as "4.50".
     */
    private static void bindAmount(SQLiteStatement statement, int index, BigDecimal value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value.toString());
        }
    }

    /**
     * Reverses bindAmount: a NULL column gives null, and "4.50" gives 4.50.
     */
    private static BigDecimal getAmount(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? null : new BigDecimal(value);
    }

    @Override
    protected Product getObject(Cursor cursor) {
        Product product = new Product();
        product.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        product.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        product.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(DISPLAY_NAME_COLUMN)));
        product.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(DESCRIPTION_COLUMN)));
        product.setDisplayPrice(getAmount(cursor, PRICE_COLUMN));
        product.setTaxRate(cursor.getDouble(cursor.getColumnIndexOrThrow(TAX_RATE_COLUMN)));
        // A stored -1 skips the setter, so the printer type stays unset.
        int printerType = cursor.getInt(cursor.getColumnIndexOrThrow(PRINTER_TYPE_COLUMN));
        if (printerType >= 0) {
            product.setPrinterType(PrinterType.values()[printerType]);
        }
        product.setPriceChange(getAmount(cursor, PRICE_CHANGE_COLUMN));
        product.setProductCatalogSuggestedPrice(getAmount(cursor, SUGGESTED_PRICE_COLUMN));
        Gson gson = new Gson();
        // Both the stored text "null" and an SQL NULL make Gson return null, so attributes can
        // come back null.
        product.setAttributes(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(ATTRIBUTES_COLUMN)), Long[].class));
        // The TypeToken carries the ComboSelection element type, which a plain class literal
        // cannot express for a generic list.
        product.setSelections(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(SELECTIONS_COLUMN)),
                new TypeToken<ArrayList<ComboSelection>>(){}.getType()));
        product.setModifierIds(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(MODIFIER_IDS_COLUMN)),
                new TypeToken<ArrayList<Long>>(){}.getType()));
        // An ordinal at or past the number of ProductClass constants throws
        // ArrayIndexOutOfBoundsException.
        int productClass = cursor.getInt(cursor.getColumnIndexOrThrow(PRODUCT_CLASS_COLUMN));
        if (productClass >= 0) {
            product.setProductClass(ProductClass.values()[productClass]);
        }
        return product;
    }

    /**
     * Resolves the modifier ids into the menu's modifiers (each with its trait), in the same
     * order. The list is always an ArrayList, empty when there are none; ids with no stored
     * modifier are left out.
     */
    @Override
    protected void loadChildren(Product instance) {
        // A new list is built on every load and replaces whatever modifiers the product held
        // before.
        ArrayList<Modifier> modifiers = new ArrayList<>();
        if (instance.getModifierIds() != null) {
            // One EAGER ModifierDao serves every id, so each modifier is fetched with that fetch
            // type.
            ModifierDao modifierDao = new ModifierDao(getContext(), FetchType.EAGER);
            for (Long modifierId : instance.getModifierIds()) {
                Modifier example = new Modifier();
                example.setId(modifierId);
                // A modifier is keyed by id and menu id, so the product's menu id keeps the match
                // to its own menu.
                example.setMenuId(instance.getMenuId());
                // Each id runs its own lookup, so a product with five modifier ids makes five
                // queries.
                Modifier modifier = modifierDao.findOneByExample(example);
                if (modifier != null) {
                    modifiers.add(modifier);
                }
            }
        }
        instance.setModifiers(modifiers);
    }

    /**
     * Modifiers are saved by the menu, so only their ids are kept here.
     */
    @Override
    protected void saveChildren(Product instance, SQLiteDatabase db) throws SQLiteException {

    }

    /**
     * Restricts by id and by menu id, each only when it is positive.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Product example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Only positive values add a filter, so an example with both ids at 0 adds none.
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        if (example.getMenuId() > 0) {
            restrictions.addRestriction(MENU_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getMenuId()));
        }
        return restrictions;
    }

    /**
     * Finds the products matching the example, each wrapped in a PRODUCT {@link DisplayProduct}
     * with a counter of 0, keyed by product id.
     */
    public Map<Long, DisplayProduct> findDisplayProductMapByExample(Product example) {
        Map<Long, DisplayProduct> displayProducts = new HashMap<>();
        List<Product> products = findByExample(example);
        for (Product product : products) {
            DisplayProduct displayProduct = new DisplayProduct();
            displayProduct.setPageProductType(PageProductType.PRODUCT);
            displayProduct.setProduct(product);
            // Entries are keyed by product id alone. When the example has no menu id, the same id
            // on two menus shares one key, and the later product replaces the earlier one.
            displayProducts.put(product.getId(), displayProduct);
        }
        return displayProducts;
    }
}
