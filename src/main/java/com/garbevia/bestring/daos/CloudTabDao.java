/*
 * Stores and reads the locally held summaries of cloud tabs in CLOUD_TAB, one row per server tab
 * id. The insert and update strings and their fill-in methods share bindTabColumns, so the six tab
 * columns sit at fixed positions in both. getObject rebuilds a full tab from a row, while
 * getDisplayTabs reads a narrower set of columns straight into DisplayTab objects for the tab
 * list. Icon and status are kept as ordinals, so stored rows depend on the declaration order of
 * CloudTabIcon and TabStatus.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for {@link SummarizedCloudTab}, the local copies of the open cloud tabs of a
 * menu and location group. The id is the server's tab id, so saving a tab that is already stored
 * replaces it.
 */
public class CloudTabDao extends BaseDao<SummarizedCloudTab> {

    /**
     * Column names shared by the insert and update strings, the cursor reads, the restrictions and
     * the list and count queries; each must name a CLOUD_TAB column.
     */
    private static final String ORDER_ID_COLUMN = "order_id";
    private static final String NAME_COLUMN = "name";
    private static final String ICON_COLUMN = "icon";
    private static final String GRAND_TOTAL_COLUMN = "grand_total";
    private static final String TOTAL_ITEMS_COUNT_COLUMN = "total_items_count";
    private static final String STATUS_COLUMN = "status";
    private static final String LOCKED_COLUMN = "locked";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";

    public CloudTabDao(Context context) {
        super(context);
    }

    public CloudTabDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "CLOUD_TAB";
    }

    @Override
    protected String getInsertStatementString() {
        // The column order here fixes the bind positions: id 1, order 2, the six tab columns 3 to
        // 8, menu 9 and location group 10.
        return "INSERT OR REPLACE INTO " + getTableName()
                + " (id,"
                + ORDER_ID_COLUMN + ","
                + NAME_COLUMN + ","
                + ICON_COLUMN + ","
                + GRAND_TOTAL_COLUMN + ","
                + TOTAL_ITEMS_COUNT_COLUMN + ","
                + STATUS_COLUMN + ","
                + LOCKED_COLUMN + ","
                + MENU_ID_COLUMN + ","
                + LOCATION_GROUP_ID_COLUMN
                + ") VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Icon and status are stored as their ordinals; a null name or icon is stored as null.
     */
    @Override
    protected void fillInInsertStatement(SummarizedCloudTab tab, SQLiteStatement statement) {
        statement.bindLong(1, tab.getId());
        statement.bindLong(2, tab.getOrderId());
        // Starting at 3, bindTabColumns fills name 3, icon 4, grand total 5, items count 6, status
        // 7 and locked 8, which leaves 9 and 10 for menu and location group.
        bindTabColumns(tab, statement, 3);
        statement.bindLong(9, tab.getMenuId());
        statement.bindLong(10, tab.getLocationGroupId());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET "
                + NAME_COLUMN + " = ?, "
                + ICON_COLUMN + " = ?, "
                + GRAND_TOTAL_COLUMN + " = ?, "
                + TOTAL_ITEMS_COUNT_COLUMN + " = ?, "
                + STATUS_COLUMN + " = ?, "
                + LOCKED_COLUMN + " = ? "
                + "WHERE id = ?";
    }

    /**
     * Order, menu and location group keep the values written at insert.
     */
    @Override
    protected void fillInUpdateStatement(SummarizedCloudTab tab, SQLiteStatement statement) {
        // The same six columns land on 1 to 6 here, which is why the id is bound at 7, matching
        // the WHERE placeholder.
        bindTabColumns(tab, statement, 1);
        statement.bindLong(7, tab.getId());
    }

    /**
     * Binds name, icon, grand total, items count, status and locked from the given index on.
     */
    private void bindTabColumns(SummarizedCloudTab tab, SQLiteStatement statement, int first) {
        if (tab.getName() != null) {
            statement.bindString(first, tab.getName());
        } else {
            statement.bindNull(first);
        }
        if (tab.getIcon() != null) {
            statement.bindLong(first + 1, tab.getIcon().ordinal());
        } else {
            statement.bindNull(first + 1);
        }
        // Grand total is stored as a double; getDisplayTabs rounds it to two places only when it
        // builds list rows.
        statement.bindDouble(first + 2, tab.getGrandTotal());
        statement.bindLong(first + 3, tab.getTotalItemsCount());
        // Status has no null branch, so a tab must carry a status before it is saved.
        statement.bindLong(first + 4, tab.getStatus().ordinal());
        // Locked is stored as 1 or 0, and both readers treat only 1 as locked.
        statement.bindLong(first + 5, tab.isLocked() ? 1 : 0);
    }

    @Override
    protected SummarizedCloudTab getObject(Cursor cursor) {
        SummarizedCloudTab tab = new SummarizedCloudTab();
        tab.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        tab.setOrderId(cursor.getLong(cursor.getColumnIndexOrThrow(ORDER_ID_COLUMN)));
        // Name may come back null, since a null name is stored as NULL.
        tab.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        int iconIndex = cursor.getColumnIndexOrThrow(ICON_COLUMN);
        // A NULL icon leaves the tab's icon unset here, whereas getDisplayTabs substitutes CASH.
        if (!cursor.isNull(iconIndex)) {
            tab.setIcon(CloudTabIcon.values()[cursor.getInt(iconIndex)]);
        }
        tab.setGrandTotal(cursor.getDouble(cursor.getColumnIndexOrThrow(GRAND_TOTAL_COLUMN)));
        tab.setTotalItemsCount(cursor.getInt(cursor.getColumnIndexOrThrow(TOTAL_ITEMS_COUNT_COLUMN)));
        // The stored integer indexes TabStatus.values() directly, so it must be a valid ordinal of
        // the current enum.
        tab.setStatus(TabStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        tab.setLocked(cursor.getInt(cursor.getColumnIndexOrThrow(LOCKED_COLUMN)) == 1);
        tab.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        tab.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        return tab;
    }

    @Override
    protected void loadChildren(SummarizedCloudTab tab) {
        // The items of a cloud tab stay on the server.
    }

    @Override
    protected void saveChildren(SummarizedCloudTab tab, SQLiteDatabase db) throws SQLiteException {
        // The items of a cloud tab stay on the server.
    }

    /**
     * Restricts by id, menu and location group, each only when above 0.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(SummarizedCloudTab tab) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Unset fields add nothing: an example with id 0, menu 5 and location group 0 yields only
        // menu_id = ? bound to 5, matching that menu's tabs in every location group.
        if (tab.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(tab.getId()));
        }
        if (tab.getMenuId() > 0) {
            restrictions.addRestriction(MENU_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(tab.getMenuId()));
        }
        if (tab.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(tab.getLocationGroupId()));
        }
        return restrictions;
    }

    /**
     * The cloud tabs of the menu and location group as tab list rows, by name ignoring case. Rows
     * are never local, keep their lock flag, and show the cash icon when they have none.
     */
    public List<DisplayTab> getDisplayTabs(long menuId, long locationGroupId) {
        // Only the columns a list row needs are selected; COLLATE NOCASE sorts 'apple' before
        // 'Banana', which a plain binary sort would reverse.
        String tabsQuery = "SELECT id, "
                + NAME_COLUMN + ", "
                + ICON_COLUMN + ", "
                + GRAND_TOTAL_COLUMN + ", "
                + TOTAL_ITEMS_COUNT_COLUMN + ", "
                + STATUS_COLUMN + ", "
                + LOCKED_COLUMN
                + " FROM " + getTableName()
                + " WHERE " + MENU_ID_COLUMN + " = ?"
                + " AND " + LOCATION_GROUP_ID_COLUMN + " = ?"
                + " ORDER BY " + NAME_COLUMN + " COLLATE NOCASE ASC";

        List<DisplayTab> displayTabs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(tabsQuery, new String[]{String.valueOf(menuId), String.valueOf(locationGroupId)});
            // With no matching rows, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DisplayTab displayTab = new DisplayTab();
                displayTab.setLocal(false);
                displayTab.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                displayTab.setTabName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
                int iconIndex = cursor.getColumnIndexOrThrow(ICON_COLUMN);
                if (cursor.isNull(iconIndex)) {
                    displayTab.setIcon(CloudTabIcon.CASH);
                } else {
                    displayTab.setIcon(CloudTabIcon.values()[cursor.getInt(iconIndex)]);
                }
                // BigDecimal.valueOf goes through the double's shortest decimal string, so a
                // stored 12.345 becomes 12.345 and HALF_UP gives 12.35, while 7.5 becomes 7.50.
                displayTab.setGrandTotal(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow(GRAND_TOTAL_COLUMN)))
                        .setScale(2, RoundingMode.HALF_UP));
                displayTab.setTotalItemsCount(cursor.getInt(cursor.getColumnIndexOrThrow(TOTAL_ITEMS_COUNT_COLUMN)));
                displayTab.setStatus(TabStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
                displayTab.setLocked(cursor.getInt(cursor.getColumnIndexOrThrow(LOCKED_COLUMN)) == 1);
                displayTabs.add(displayTab);
                cursor.moveToNext();
            }
            cursor.close();
        } finally {
            // The database is closed in the finally block even when reading fails.
            db.close();
        }
        return displayTabs;
    }

    public long getTabsCount(long menuId, long locationGroupId) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // queryNumEntries counts the rows matching both ids and returns 0 when there are none;
            // the database is closed before the count reaches the caller.
            return DatabaseUtils.queryNumEntries(db, getTableName(),
                    MENU_ID_COLUMN + " = ? AND " + LOCATION_GROUP_ID_COLUMN + " = ?",
                    new String[]{String.valueOf(menuId), String.valueOf(locationGroupId)});
        } finally {
            db.close();
        }
    }
}
