/*
 * Maps TabProduct objects to rows of the TAB_PRODUCTS table through the BaseDao hooks. Each row
 * holds its own copy of the product's id, display name, price and tax rate, so getObject rebuilds
 * the Product from the row alone, and loadChildren and saveChildren have nothing to do. Discounts
 * and adding timestamps are stored as Gson JSON arrays, and the status as the ProductStatus
 * ordinal. When rows are read back, missing timestamps are filled in, and four legacy statuses are
 * converted into a DISCOUNTED status with a single discount built from the row. TabDao reads these
 * rows by tab id and reuses this class's insert statement when it saves a tab.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Data Access Object for {@link com.garbevia.bestring.models.TabProduct}
 */
public class TabProductDao extends BaseDao<TabProduct> {
    /**
     * Column names used by the SQL strings and cursor reads below; discount_percentage is only
     * read, for the legacy statuses in getObject, and never written by this class.
     */
    private static final String TAB_ID_COLUMN = "tab_id";
    private static final String PRODUCT_ID_COLUMN = "product_id";
    private static final String UNIT_PRICE_COLUMN = "unit_price";
    private static final String DISCOUNT_PERCENTAGE_COLUMN = "discount_percentage";
    private static final String COUNTER_COLUMN = "counter";
    private static final String STATUS_COLUMN = "status";
    private static final String DISCOUNTS_COLUMN = "discounts";
    private static final String PRODUCT_TAX_RATE_COLUMN = "product_tax_rate";
    private static final String PRODUCT_DISPLAY_NAME = "product_display_name";
    private static final String ADDING_TIMESTAMPS_COLUMN = "adding_timestamps";
    private static final String PRODUCT_PRICE = "product_price";

    public TabProductDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "TAB_PRODUCTS";
    }

    /**
     * Adds "id = ?" only for ids above zero and "tab_id = ?" only for tab ids above zero, which is
     * how TabDao.loadChildren gets all products of one tab.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(TabProduct tabProduct) {
        SqlRestrictionsWrapper sqlRestrictions = new SqlRestrictionsWrapper();
        if (tabProduct.getId() > 0) {
            sqlRestrictions.addRestriction("id = ?");
            sqlRestrictions.addRestrictionValue(Long.toString(tabProduct.getId()));
        }
        if (tabProduct.getTabId() > 0) {
            sqlRestrictions.addRestriction(TAB_ID_COLUMN + " = ?");
            sqlRestrictions.addRestrictionValue(Long.toString(tabProduct.getTabId()));
        }
        return sqlRestrictions;
    }

    /**
     * The column order fixes bind positions 1 to 10 in fillInInsertStatement; TabDao.saveChildren
     * compiles this same string once for a whole tab.
     */
    @Override
    protected String getInsertStatementString() {
        return "INSERT INTO " + getTableName()
                + " (" + TAB_ID_COLUMN +","
                + PRODUCT_ID_COLUMN + ","
                + PRODUCT_DISPLAY_NAME + ","
                + PRODUCT_PRICE + ","
                + PRODUCT_TAX_RATE_COLUMN + ","
                + COUNTER_COLUMN + ","
                + UNIT_PRICE_COLUMN + ","
                + STATUS_COLUMN + ","
                + DISCOUNTS_COLUMN + ","
                + ADDING_TIMESTAMPS_COLUMN
                + ") VALUES (?,?,?,?,?,?,?,?,?,?);";
    }

    @Override
    protected void fillInInsertStatement(TabProduct tabProduct, SQLiteStatement statement) {
        statement.bindLong(1, tabProduct.getTabId());
        // The product must be set and its display name, price and tax rate present, since they are
        // copied into this row.
        statement.bindLong(2, tabProduct.getProduct().getId());
        statement.bindString(3, tabProduct.getProduct().getDisplayName());
        statement.bindString(4, tabProduct.getProduct().getDisplayPrice().toString());
        statement.bindDouble(5, tabProduct.getProduct().getTaxRate());
        // The quantity is stored in the counter column.
        statement.bindLong(6, tabProduct.getQuantity());
        statement.bindString(7, tabProduct.getUnitPrice().toString());
        statement.bindLong(8, tabProduct.getStatus().ordinal());
        Gson gson = new Gson();
        // Both lists are stored as JSON arrays; getObject parses them back with explicit generic
        // types.
        statement.bindString(9, gson.toJson(tabProduct.getDiscounts()));
        statement.bindString(10, gson.toJson(tabProduct.getAddingTimestamps()));
    }

    /**
     * Product id, name and price, and the tab id, are left out, so they keep their insert values;
     * the tax rate is copied again from the current product.
     */
    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET "
                + COUNTER_COLUMN + " = ?, "
                + STATUS_COLUMN + " = ?, "
                + DISCOUNTS_COLUMN + " = ?, "
                + UNIT_PRICE_COLUMN + " = ?, "
                + PRODUCT_TAX_RATE_COLUMN + " = ?, "
                + ADDING_TIMESTAMPS_COLUMN + " = ? "
                + "WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(TabProduct tabProduct, SQLiteStatement statement) {
        statement.bindLong(1, tabProduct.getQuantity());
        statement.bindLong(2, tabProduct.getStatus().ordinal());
        Gson gson = new Gson();
        statement.bindString(3, gson.toJson(tabProduct.getDiscounts()));
        statement.bindString(4, tabProduct.getUnitPrice().toString());
        statement.bindDouble(5, tabProduct.getProduct().getTaxRate());
        statement.bindString(6, gson.toJson(tabProduct.getAddingTimestamps()));
        statement.bindLong(7, tabProduct.getId());
    }

    /**
     * Rebuilds the product from the copied columns, then restores the quantity, prices, discounts
     * and timestamps, and finally rewrites legacy statuses, so its output never carries one of
     * those four statuses.
     */
    @Override
    protected TabProduct getObject(Cursor cursor) {
        TabProduct tabProduct = new TabProduct();

        Product product = new Product();
        product.setId(cursor.getLong(cursor.getColumnIndexOrThrow(PRODUCT_ID_COLUMN)));
        product.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_DISPLAY_NAME)));
        product.setDisplayPrice(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_PRICE))));
        product.setTaxRate(cursor.getDouble(cursor.getColumnIndexOrThrow(PRODUCT_TAX_RATE_COLUMN)));
        tabProduct.setProduct(product);
        tabProduct.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        tabProduct.setStatus(ProductStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        Gson gson = new Gson();
        // The full generic type is passed so Gson builds OrderItemDiscount elements rather than
        // generic maps.
        Type listType = new TypeToken<ArrayList<OrderItemDiscount>>(){}.getType();
        ArrayList<OrderItemDiscount> discounts = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(DISCOUNTS_COLUMN)), listType);
        // A null JSON value becomes an empty list, so the legacy branch below can clear it and add
        // to it.
        tabProduct.setDiscounts(discounts != null ? discounts : new ArrayList<OrderItemDiscount>());
        tabProduct.setQuantity(cursor.getInt(cursor.getColumnIndexOrThrow(COUNTER_COLUMN)));
        tabProduct.setTabId(cursor.getLong(cursor.getColumnIndexOrThrow(TAB_ID_COLUMN)));
        tabProduct.setUnitPrice(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(UNIT_PRICE_COLUMN))));
        Type listTimeStampsType = new TypeToken<ArrayList<Long>>(){}.getType();
        ArrayList<Long> timeStamps = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(ADDING_TIMESTAMPS_COLUMN)), listTimeStampsType);
        // Rows without timestamps (an empty list or a null column) get one current time per unit:
        // a quantity of 3 yields three entries of roughly the same instant, keeping the list
        // length equal to the quantity.
        if (timeStamps == null) {
            timeStamps = new ArrayList<Long>();
        }
        if (timeStamps.isEmpty()) {
            for (int i = 0; i < tabProduct.getQuantity(); i++) {
                timeStamps.add(Calendar.getInstance().getTimeInMillis());
            }
        }
        tabProduct.setAddingTimestamps(timeStamps);
        // Will not use such statuses anymore but should keep them for legacy
        // All these products will have single discount with type, percentage and amount
        if (tabProduct.getStatus() == ProductStatus.COMPLIMENTARY
                || tabProduct.getStatus() == ProductStatus.SPILLED
                || tabProduct.getStatus() == ProductStatus.EMPLOYEE_DISCOUNTED
                || tabProduct.getStatus() == ProductStatus.TAB_DISCOUNTED) {
            // The discounts parsed from JSON are dropped and replaced by one discount rebuilt from
            // the row; the cart item gives that discount the price basis of the product copy at
            // the stored quantity.
            tabProduct.getDiscounts().clear();
            OrderItemDiscount itemDiscount = new OrderItemDiscount();
            // Taken from discount_percentage; the complimentary and spilled cases overwrite it
            // with one hundred.
            itemDiscount.setPercentage(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow(DISCOUNT_PERCENTAGE_COLUMN))));
            ShoppingCartItem cartItem = new ShoppingCartItem();
            cartItem.setProduct(product);
            cartItem.setQuantity(tabProduct.getQuantity());

            switch (tabProduct.getStatus()) {
                case COMPLIMENTARY:
                    itemDiscount.setPercentage(Constants.BIG_DECIMAL_HUNDRED);
                    // For a full discount the amount and the redeemed amount both equal the cart
                    // item's total price.
                    itemDiscount.setAmountRedeemed(cartItem.getTotalPrice());
                    itemDiscount.setAmount(itemDiscount.getAmountRedeemed());
                    itemDiscount.setType(DiscountType.COMPLIMENTARY);
                    break;
                case SPILLED:
                    itemDiscount.setPercentage(Constants.BIG_DECIMAL_HUNDRED);
                    itemDiscount.setAmountRedeemed(cartItem.getTotalPrice());
                    itemDiscount.setAmount(itemDiscount.getAmountRedeemed());
                    itemDiscount.setType(DiscountType.SPILLED);
                    break;
                case EMPLOYEE_DISCOUNTED:
                    itemDiscount.setType(DiscountType.EMPLOYEE_DISCOUNTED);
                    // The discount is the cart total minus the tab product's total, rounded
                    // half-up to two places; for example 10.00 minus 7.505 gives 2.495, which is
                    // stored as 2.50.
                    BigDecimal amount = cartItem.getTotalPrice().subtract(tabProduct.getTotalPrice()).setScale(2, BigDecimal.ROUND_HALF_UP);
                    itemDiscount.setAmount(amount);
                    itemDiscount.setAmountRedeemed(amount);
                    break;
                case TAB_DISCOUNTED:
                    itemDiscount.setType(DiscountType.TAB_DISCOUNTED);
                    amount = cartItem.getTotalPrice().subtract(tabProduct.getTotalPrice()).setScale(2, BigDecimal.ROUND_HALF_UP);
                    itemDiscount.setAmount(amount);
                    itemDiscount.setAmountRedeemed(amount);
                    break;
                // Only the four statuses checked above reach this switch, so this branch is not
                // taken.
                default:
                    break;
            }
            // The rewritten status is what the next update stores, so the legacy ordinal
            // disappears from the row once it is saved again.
            tabProduct.setStatus(ProductStatus.DISCOUNTED);
            tabProduct.getDiscounts().add(itemDiscount);
        }
        return tabProduct;
    }

    /**
     * There are no child rows to load; the product is already rebuilt from this row's own columns.
     */
    @Override
    protected void loadChildren(TabProduct tabProduct) {
        // Products is already generalized object in the child
    }

    /**
     * There are no child rows to save; the product's fields are written as part of this row.
     */
    @Override
    protected void saveChildren(TabProduct tabProduct, SQLiteDatabase database) throws SQLiteException {
        // Products is already generalized object in the child
    }
}
