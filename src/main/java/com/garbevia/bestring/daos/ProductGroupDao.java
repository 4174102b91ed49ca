/*
 * Stores product groups as one row per id and menu id, with the attribute set ids and product ids
 * flattened into JSON text columns. Writes use the insert or update string, and each binder must
 * fill the placeholders in the same order as that string's column list. Reads turn each row into a
 * group through getObject. loadChildren then looks up each stored id through AttributeSetDao and
 * ProductDao, scoped to the group's own menu. findMapByExample reuses findByExample and wraps each
 * result as a DisplayProduct cell keyed by group id.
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
import com.garbevia.bestring.models.AttributeSet;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ProductGroup;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps {@link ProductGroup}s to the PRODUCT_GROUP table. A row is keyed by its id and its menu id
 * and keeps the attribute set ids and product ids as JSON arrays; loading children resolves them
 * into the menu's attribute sets (with their attributes) and products (with their modifiers).
 */
public class ProductGroupDao extends BaseDao<ProductGroup> {

    /**
     * Column names shared by the SQL strings, the binders and getObject. Renaming one here changes
     * all three but not the table itself.
     */
    private static final String MENU_ID_COLUMN = "menu_id";

    private static final String DISPLAY_NAME_COLUMN = "display_name";

    private static final String ATTRIBUTE_SET_IDS_COLUMN = "attribute_set_ids";

    private static final String PRODUCT_IDS_COLUMN = "product_ids";

    public ProductGroupDao(Context context) {
        super(context);
    }

    public ProductGroupDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "PRODUCT_GROUP";
    }

    @Override
    protected String getInsertStatementString() {
        // Saving a group the menu already has replaces its row.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + MENU_ID_COLUMN + "," + DISPLAY_NAME_COLUMN + ","
                + ATTRIBUTE_SET_IDS_COLUMN + "," + PRODUCT_IDS_COLUMN + ") VALUES (?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(ProductGroup instance, SQLiteStatement statement) {
        // Positions 1 and 2 follow the column order (id, menu_id, ...) in
        // getInsertStatementString. The id is the group's own, not a generated one.
        statement.bindLong(1, instance.getId());
        statement.bindLong(2, instance.getMenuId());
        // bindString rejects null, so a missing name is stored as an empty string.
        statement.bindString(3, instance.getDisplayName() != null ? instance.getDisplayName() : "");
        // A null id list is written as the text "null", which reads back as none.
        Gson gson = new Gson();
        // For ids [3, 7] this stores the text [3,7], which getObject reads back as an ArrayList of
        // Long.
        statement.bindString(4, gson.toJson(instance.getAttributeSetIds()));
        statement.bindString(5, gson.toJson(instance.getProductIds()));
    }

    @Override
    protected String getUpdateStatementString() {
        // The id and menu id pair sits in the WHERE clause, so an update changes only the name and
        // the id lists and never moves a group to another menu.
        return "UPDATE " + getTableName() + " SET " + DISPLAY_NAME_COLUMN + " = ?, " + ATTRIBUTE_SET_IDS_COLUMN
                + " = ?, " + PRODUCT_IDS_COLUMN + " = ? WHERE id = ? AND " + MENU_ID_COLUMN + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(ProductGroup instance, SQLiteStatement statement) {
        // The binding order differs from the insert: the three SET values come first, then id at 4
        // and menu id at 5 to match the WHERE clause.
        statement.bindString(1, instance.getDisplayName() != null ? instance.getDisplayName() : "");
        Gson gson = new Gson();
        statement.bindString(2, gson.toJson(instance.getAttributeSetIds()));
        statement.bindString(3, gson.toJson(instance.getProductIds()));
        statement.bindLong(4, instance.getId());
        statement.bindLong(5, instance.getMenuId());
    }

    @Override
    protected ProductGroup getObject(Cursor cursor) {
        ProductGroup productGroup = new ProductGroup();
        productGroup.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        productGroup.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        // The name comes back as stored, so a group saved with no name reads back with an empty
        // string, not null.
        productGroup.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(DISPLAY_NAME_COLUMN)));
        Gson gson = new Gson();
        // The TypeToken is needed because of type erasure; with a raw List, Gson would build
        // Double values. A column holding the text null yields a null list, which loadChildren
        // treats as no ids.
        productGroup.setAttributeSetIds(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(ATTRIBUTE_SET_IDS_COLUMN)),
                new TypeToken<ArrayList<Long>>(){}.getType()));
        productGroup.setProductIds(gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_IDS_COLUMN)),
                new TypeToken<ArrayList<Long>>(){}.getType()));
        return productGroup;
    }

    /**
     * Resolves the attribute set ids and product ids of the group into the menu's objects, in the
     * same order. Both lists are ArrayLists; ids with no stored row are left out.
     */
    @Override
    protected void loadChildren(ProductGroup instance) {
        ArrayList<AttributeSet> attributeSets = new ArrayList<>();
        if (instance.getAttributeSetIds() != null) {
            // Built only when there are ids to resolve, and one DAO serves the whole loop.
            AttributeSetDao attributeSetDao = new AttributeSetDao(getContext(), FetchType.EAGER);
            for (Long attributeSetId : instance.getAttributeSetIds()) {
                // The example carries the group's menu id alongside the set id, so the lookup is
                // scoped to this group's menu.
                AttributeSet example = new AttributeSet();
                example.setId(attributeSetId);
                example.setMenuId(instance.getMenuId());
                AttributeSet attributeSet = attributeSetDao.findOneByExample(example);
                // A missing set is skipped. For ids [4, 9] with no row for 9, the group gets one
                // set but keeps both ids.
                if (attributeSet != null) {
                    attributeSets.add(attributeSet);
                }
            }
        }
        // Set even when the id list is null, so after loading the list is empty rather than null.
        instance.setAttributeSets(attributeSets);

        ArrayList<Product> products = new ArrayList<>();
        if (instance.getProductIds() != null) {
            ProductDao productDao = new ProductDao(getContext(), FetchType.EAGER);
            // Walks the ids in stored order, so the products come out in the order the ids were
            // saved.
            for (Long productId : instance.getProductIds()) {
                Product example = new Product();
                example.setId(productId);
                example.setMenuId(instance.getMenuId());
                // Same scoping as the attribute sets: the product id is matched within the group's
                // menu, and a product with no row is left out.
                Product product = productDao.findOneByExample(example);
                if (product != null) {
                    products.add(product);
                }
            }
        }
        instance.setProducts(products);
    }

    /**
     * Attribute sets and products are saved by the menu, so only their ids are kept here.
     */
    @Override
    protected void saveChildren(ProductGroup instance, SQLiteDatabase db) throws SQLiteException {

    }

    /**
     * Restricts by id and by menu id, each only when it is positive.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(ProductGroup example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Zero or negative means unset. An example with id 0 and menu id 5 matches every group of
        // menu 5; with both unset, nothing is added to the wrapper.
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
     * Finds the groups matching the example, each wrapped in a PRODUCT_GROUP
     * {@link DisplayProduct}, keyed by group id. The menu keeps product groups as display cells
     * (Menu#setProductGroupMap takes DisplayProduct values), so this override returns those in
     * place of the groups themselves; the raw return type is what lets it differ from
     * BaseDao#findMapByExample.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map findMapByExample(ProductGroup example) {
        // A HashMap, so the order in which findByExample returned the groups is not kept.
        Map<Long, DisplayProduct> displayProducts = new HashMap<>();
        List<ProductGroup> productGroups = findByExample(example);
        for (ProductGroup productGroup : productGroups) {
            DisplayProduct displayProduct = new DisplayProduct();
            displayProduct.setPageProductType(PageProductType.PRODUCT_GROUP);
            displayProduct.setProductGroup(productGroup);
            // Groups with equal ids replace each other here. That happens only when the example
            // leaves menu id unset and two menus hold a group with the same id.
            displayProducts.put(productGroup.getId(), displayProduct);
        }
        return displayProducts;
    }
}
