/*
 * Stores promotions as flat rows of id, name and location group id, with no child objects. The
 * insert and update strings pair with their binders by placeholder position, and getObject reads a
 * row back. getQueryRestrictions turns an example into id and location group filters.
 * getPromotionsByLocationGroupIdAsMap runs its own query for one location group and keys the
 * resulting promotions by id.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.Promotion;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps {@link Promotion}s to the PROMOTION table. They are saved as children of their location
 * group.
 */
public class PromotionDao extends BaseDao<Promotion> {

    private static final String NAME_COLUMN = "name";

    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";

    public PromotionDao(Context context) {
        super(context);
    }

    public PromotionDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "PROMOTION";
    }

    @Override
    protected String getInsertStatementString() {
        // Saving a promotion that is already stored replaces its row.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + NAME_COLUMN + "," + LOCATION_GROUP_ID_COLUMN
                + ") VALUES (?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Promotion instance, SQLiteStatement statement) {
        // The promotion's own id is written, so a promotion saved again lands on the same row.
        statement.bindLong(1, instance.getId());
        // bindString rejects null, so a missing name is stored as an empty string.
        statement.bindString(2, instance.getName() != null ? instance.getName() : "");
        // Position 3 matches location_group_id in the column list.
        statement.bindLong(3, instance.getLocationGroupId());
    }

    @Override
    protected String getUpdateStatementString() {
        // Only id is in the WHERE clause, so an update can move a promotion to another location
        // group.
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ?, " + LOCATION_GROUP_ID_COLUMN
                + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Promotion instance, SQLiteStatement statement) {
        statement.bindString(1, instance.getName() != null ? instance.getName() : "");
        statement.bindLong(2, instance.getLocationGroupId());
        // The id is bound last because it fills the WHERE placeholder after the two SET values.
        statement.bindLong(3, instance.getId());
    }

    @Override
    protected Promotion getObject(Cursor cursor) {
        Promotion promotion = new Promotion();
        promotion.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        // Read back as stored, so a promotion saved with a null name comes back with an empty one.
        promotion.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        promotion.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        return promotion;
    }

    @Override
    protected void loadChildren(Promotion instance) {
        // A promotion has no children.
    }

    @Override
    protected void saveChildren(Promotion instance, SQLiteDatabase db) throws SQLiteException {
        // A promotion has no children.
    }

    /**
     * Restricts by id and by location group id, each only when it is positive.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Promotion example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        // An example with only a location group id set restricts to that group alone and so
        // selects all of its promotions.
        if (example.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getLocationGroupId()));
        }
        return restrictions;
    }

    /**
     * Returns the location group's promotions keyed by id; empty when it has none.
     */
    public Map<Long, Promotion> getPromotionsByLocationGroupIdAsMap(long locationGroupId) {
        Map<Long, Promotion> map = new HashMap<>();
        // The database is closed in the finally block, so it is released even when the query
        // throws.
        SQLiteDatabase db = getReadableDatabase();
        try {
            // The id is passed as a bound argument, and its text form matches the integer column.
            // For 12, the argument is "12".
            Cursor cursor = db.rawQuery("select * from " + getTableName() + " where " + LOCATION_GROUP_ID_COLUMN
                    + " = ?;", new String[]{String.valueOf(locationGroupId)});
            // The cursor is handed to getList already moved to its first row. The result of
            // moveToFirst is not checked, so an empty result reaches getList as it is.
            cursor.moveToFirst();
            for (Promotion promotion : getList(cursor)) {
                // Keyed by id, so callers can look a promotion up directly.
                map.put(promotion.getId(), promotion);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return map;
    }
}
