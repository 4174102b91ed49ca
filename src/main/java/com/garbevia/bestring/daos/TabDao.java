/*
 * Maps Tab objects to rows of the TAB table through the BaseDao hooks: SQL text for insert and
 * update, binders that fill those statements by position, a cursor-to-object mapper, and the
 * restrictions used for lookups by example. Rows share one encoding that getObject reverses:
 * status as the TabStatus ordinal, money as BigDecimal text, and the two payment objects as Gson
 * JSON, with an empty string meaning none. The tab's products live in TAB_PRODUCTS and are loaded
 * and saved through TabProductDao, linked by tab id. getDisplayTabs and getTabsCount query the
 * table directly, filtered by menu and location.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for {@link com.garbevia.bestring.models.Tab}
 */
public class TabDao extends BaseDao<Tab> {
    /**
     * Log tag, used when saveChildren finds a tab with no product list.
     */
    private static final String TAG = TabDao.class.getName();
    /**
     * Column names shared by the SQL strings and the cursor reads below; each must match the table
     * schema, and a rename has to be made in both places.
     */
    private static final String TAB_TOTAL_COLUMN = "tab_total";
    private static final String ITEMS_TOTAL_COUNT_COLUMN = "items_total_count";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String STATUS_COLUMN = "status";
    private static final String NAME_COLUMN = "name";
    private static final String TIPS_COLUMN = "tips";
    private static final String OPEN_TIMESTAMP_COLUMN = "open_timestamp";
    private static final String CLOSE_TIMESTAMP_COLUMN = "close_timestamp";
    private static final String MAGTEK_PAYMENT_COLUMN = "magtek_payment";
    private static final String EMV_PAYMENT_COLUMN = "emv_payment";
    private static final String SERVICE_FEE_RATE_COLUMN = "service_fee_rate";
    private static final String SERVICE_FEE_TAX_RATE_COLUMN = "service_fee_tax_rate";

    /**
     * Table name concatenated into every SQL string built in this class.
     */
    @Override
    protected String getTableName() {
        return "TAB";
    }

    public TabDao(Context context) {
        super(context);
    }

    public TabDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    /**
     * Neither id nor close_timestamp is listed, so a new row gets both from the table itself; the
     * column order here fixes bind positions 1 to 12 in fillInInsertStatement.
     */
    @Override
    protected String getInsertStatementString() {
        return "INSERT INTO " + getTableName()
                + " (" + NAME_COLUMN + ","
                + STATUS_COLUMN + ","
                + TIPS_COLUMN + ","
                + SERVICE_FEE_RATE_COLUMN + ","
                + SERVICE_FEE_TAX_RATE_COLUMN + ","
                + TAB_TOTAL_COLUMN + ","
                + ITEMS_TOTAL_COUNT_COLUMN + ","
                + LOCATION_ID_COLUMN + ","
                + MENU_ID_COLUMN + ","
                + OPEN_TIMESTAMP_COLUMN + ","
                + MAGTEK_PAYMENT_COLUMN + ","
                + EMV_PAYMENT_COLUMN
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Tab tab, SQLiteStatement statement) {
        // SQLiteStatement.bindString rejects null, so a missing name is stored as an empty string,
        // which getObject turns back into null.
        statement.bindString(1, tab.getName() == null ? "" : tab.getName());
        // The ordinal is what gets stored and getObject indexes TabStatus.values() with it, so
        // reordering the enum constants changes the meaning of existing rows.
        statement.bindLong(2, tab.getStatus().ordinal());
        // Tips and the grand total are stored as BigDecimal text so the exact decimal value
        // survives the round trip through new BigDecimal(String).
        statement.bindString(3, tab.getTips().toString());
        statement.bindLong(4, tab.getServiceFeeRate());
        statement.bindDouble(5, tab.getServiceFeeTaxRate());
        statement.bindString(6, tab.getGrandTotal().toString());
        statement.bindLong(7, tab.getProductsCounter());
        statement.bindLong(8, tab.getLocationId());
        statement.bindLong(9, tab.getMenuId());
        statement.bindLong(10, tab.getOpenTimestamp());
        // A missing payment is written as an empty string; getObject and getDisplayTabs skip
        // parsing when they read one.
        Gson gson = new Gson();
        statement.bindString(11, tab.getMagtekPayment() != null ? gson.toJson(tab.getMagtekPayment()) : "");
        statement.bindString(12, tab.getEmvPayment() != null ? gson.toJson(tab.getEmvPayment()) : "");
    }

    /**
     * Menu, location and open timestamp are left out, so they keep their insert values; the close
     * timestamp is written only here, and the id for the WHERE clause is bound last, at position
     * 11.
     */
    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET "
                + NAME_COLUMN + " = ?, "
                + STATUS_COLUMN + " = ?, "
                + TIPS_COLUMN + " = ?, "
                + SERVICE_FEE_RATE_COLUMN + " = ?, "
                + SERVICE_FEE_TAX_RATE_COLUMN + " = ?, "
                + TAB_TOTAL_COLUMN + " = ?, "
                + ITEMS_TOTAL_COUNT_COLUMN + " = ?, "
                + CLOSE_TIMESTAMP_COLUMN + " = ?, "
                + MAGTEK_PAYMENT_COLUMN + " = ?, "
                + EMV_PAYMENT_COLUMN + " = ? "
                + "WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Tab tab, SQLiteStatement statement) {
        statement.bindString(1, tab.getName() == null ? "" : tab.getName());
        statement.bindLong(2, tab.getStatus().ordinal());
        statement.bindString(3, tab.getTips().toString());
        statement.bindDouble(4, tab.getServiceFeeRate());
        statement.bindDouble(5, tab.getServiceFeeTaxRate());
        statement.bindString(6, tab.getGrandTotal().toString());
        statement.bindLong(7, tab.getProductsCounter());
        statement.bindLong(8, tab.getCloseTimestamp());
        Gson gson = new Gson();
        statement.bindString(9, tab.getMagtekPayment() != null ? gson.toJson(tab.getMagtekPayment()) : "");
        statement.bindString(10, tab.getEmvPayment() != null ? gson.toJson(tab.getEmvPayment()) : "");
        // Must be the row id the tab got at insert; an id matching no row makes the update change
        // nothing.
        statement.bindLong(11, tab.getId());
    }

    /**
     * Rebuilds a full Tab from a row that includes every column, including close_timestamp;
     * products are not read here and are attached separately by loadChildren.
     */
    @Override
    protected Tab getObject(Cursor cursor) {
        Tab tab = new Tab();
        tab.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        String name = cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN));
        // Reverses the empty-string encoding used by both binders.
        tab.setName(name.isEmpty() ? null :name);
        // A stored ordinal outside the current TabStatus range makes this array lookup throw.
        tab.setStatus(TabStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        tab.setTips(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(TIPS_COLUMN))));
        tab.setServiceFeeRate(cursor.getInt(cursor.getColumnIndexOrThrow(SERVICE_FEE_RATE_COLUMN)));
        tab.setServiceFeeTaxRate(cursor.getDouble(cursor.getColumnIndexOrThrow(SERVICE_FEE_TAX_RATE_COLUMN)));
        tab.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        tab.setLocationId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
        tab.setOpenTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(OPEN_TIMESTAMP_COLUMN)));
        tab.setCloseTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(CLOSE_TIMESTAMP_COLUMN)));
        Gson gson = new Gson();
        String magtekPayment = cursor.getString(cursor.getColumnIndexOrThrow(MAGTEK_PAYMENT_COLUMN));
        // A null or empty column leaves the payment unset on the tab.
        if (magtekPayment != null && !magtekPayment.isEmpty()) {
            tab.setMagtekPayment(gson.fromJson(magtekPayment, CreditCardInfo.class));
        }
        String emvPayment = cursor.getString(cursor.getColumnIndexOrThrow(EMV_PAYMENT_COLUMN));
        if (emvPayment != null && !emvPayment.isEmpty()) {
            tab.setEmvPayment(gson.fromJson(emvPayment, EmvSwipeData.class));
        }

        // Marks the tab as one read from this local table.
        tab.setLocal(true);
        return tab;
    }

    /**
     * Builds an example TabProduct carrying only the tab id; because TabProductDao adds
     * restrictions only for ids above zero, the lookup becomes "tab_id = ?" and returns every
     * product of this tab.
     */
    @Override
    protected void loadChildren(Tab tab) {
        TabProductDao dao = new TabProductDao(getContext());
        TabProduct anExample = new TabProduct();
        anExample.setTabId(tab.getId());
        tab.setTabProducts(dao.findByExample(anExample));
    }

    /**
     * One insert statement is compiled and reused for each product, then closed after the loop;
     * each product takes the parent's id first, so the tab must already have its row id. A null
     * list only logs a warning, while an empty list compiles and closes the statement without
     * inserting anything.
     */
    @Override
    protected void saveChildren(Tab tab, SQLiteDatabase database) throws SQLiteException {
        if (tab.getTabProducts() != null) {
            TabProductDao dao = new TabProductDao(getContext());
            SQLiteStatement insertStatement = database.compileStatement(dao.getInsertStatementString());

            for (TabProduct tabProduct : tab.getTabProducts()) {
                tabProduct.setTabId(tab.getId());
                dao.save(insertStatement, tabProduct, database);
            }
            insertStatement.close();
        } else {
            Log.w(TAG, "Tab " + tab.getId() + " has no products");
        }
    }

    /**
     * Adds "id = ?" only for ids above zero and "name = ?" only for a non-null name; an example
     * with neither yields no restrictions at all.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Tab tab) {
        SqlRestrictionsWrapper sqlRestrictions = new SqlRestrictionsWrapper();
        if (tab.getId() > 0) {
            sqlRestrictions.addRestriction("id = ?");
            sqlRestrictions.addRestrictionValue(Long.toString(tab.getId()));
        }
        if (tab.getName() != null) {
            sqlRestrictions.addRestriction(NAME_COLUMN + " = ?");
            sqlRestrictions.addRestrictionValue(tab.getName());
        }
        return sqlRestrictions;
    }

    /**
     * Reads only the columns a tab list needs, for one menu and location, sorted by name with
     * NOCASE collation. Empty names sort first because they are stored as empty strings. The
     * method opens its own readable database and closes it before returning.
     */
    public  List<DisplayTab> getDisplayTabs(long menuID, long locationID) {
        String orderByClause = " ORDER BY " + NAME_COLUMN + " COLLATE NOCASE ASC";
        String tabsQuery =
                "SELECT id, "
                        + NAME_COLUMN + ", "
                        + STATUS_COLUMN + ", "
                        + TAB_TOTAL_COLUMN + ", "
                        + ITEMS_TOTAL_COUNT_COLUMN + ", "
                        + MAGTEK_PAYMENT_COLUMN + ", "
                        + EMV_PAYMENT_COLUMN
                        + " FROM " + getTableName()
                        + " WHERE " + MENU_ID_COLUMN + " = ?"
                        + " AND " + LOCATION_ID_COLUMN + " = ?"
                        + orderByClause;

        SQLiteDatabase db = getReadableDatabase();
        List<DisplayTab> displayTabs = new ArrayList<>();
        Cursor cursor = db.rawQuery(tabsQuery, new String[] {String.valueOf(menuID), String.valueOf(locationID)});
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DisplayTab displayTab = new DisplayTab();
            // Every entry built here is flagged local and unlocked regardless of the row.
            displayTab.setLocal(true);
            displayTab.setLocked(false);
            displayTab.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN));
            displayTab.setTabName(name.isEmpty() ? null :name);
            displayTab.setStatus(TabStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
            displayTab.setGrandTotal(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(TAB_TOTAL_COLUMN))));
            displayTab.setTotalItemsCount(cursor.getInt(cursor.getColumnIndexOrThrow(ITEMS_TOTAL_COUNT_COLUMN)));
            Gson gson = new Gson();
            String magtekPayment = cursor.getString(cursor.getColumnIndexOrThrow(MAGTEK_PAYMENT_COLUMN));
            if (magtekPayment != null && !magtekPayment.isEmpty()) {
                displayTab.setMagtekPayment(gson.fromJson(magtekPayment, CreditCardInfo.class));
            }
            String emvPayment = cursor.getString(cursor.getColumnIndexOrThrow(EMV_PAYMENT_COLUMN));
            if (emvPayment != null && !emvPayment.isEmpty()) {
                displayTab.setEmvPayment(gson.fromJson(emvPayment, EmvSwipeData.class));
            }
            displayTabs.add(displayTab);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return displayTabs;
    }

    /**
     * Counts the rows for one menu and location with DatabaseUtils.queryNumEntries, binding both
     * ids as arguments. The block locks on the TabDao class object, so count calls from different
     * TabDao instances run one at a time.
     */
    public long getTabsCount(long menuID, long locationID) {
        synchronized (TabDao.class) {
            SQLiteDatabase db = getReadableDatabase();
            long count = DatabaseUtils.queryNumEntries(db, getTableName(), MENU_ID_COLUMN + " = ? AND " + LOCATION_ID_COLUMN + " = ?",
                    new String[]{String.valueOf(menuID), String.valueOf(locationID)});
            db.close();
            return count;
        }
    }

}
