/*
 * Persists the coupons of a location group in COUPON and reads them back, either through the
 * restriction-based lookups or as a map keyed by id. Insert and update share bindValues, which
 * places name, amount and location group at consecutive positions from a given start. The amount
 * is stored as the BigDecimal's string form so that its scale survives the round trip.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.Coupon;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps {@link Coupon}s to the COUPON table. They are saved as children of their location group.
 */
public class CouponPromotionDao extends BaseDao<Coupon> {

    /**
     * Column names shared by the statements, the cursor reads, the restrictions and the raw map
     * query.
     */
    private static final String NAME_COLUMN = "name";

    private static final String AMOUNT_COLUMN = "amount";

    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";

    public CouponPromotionDao(Context context) {
        super(context);
    }

    public CouponPromotionDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "COUPON";
    }

    @Override
    protected String getInsertStatementString() {
        // Saving a coupon that is already stored replaces its row.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + NAME_COLUMN + "," + AMOUNT_COLUMN + ","
                + LOCATION_GROUP_ID_COLUMN + ") VALUES (?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Coupon instance, SQLiteStatement statement) {
        statement.bindLong(1, instance.getId());
        // Starting at 2, name goes to 2, amount to 3 and location group to 4.
        bindValues(instance, statement, 2);
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ?, " + AMOUNT_COLUMN + " = ?, "
                + LOCATION_GROUP_ID_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Coupon instance, SQLiteStatement statement) {
        // From 1 the three columns fill 1 to 3, so the id takes 4 for the WHERE clause; this
        // update also rewrites the location group, so it can move a coupon to another group.
        bindValues(instance, statement, 1);
        statement.bindLong(4, instance.getId());
    }

    /**
     * Binds name, amount and location group id from the given index on. A null name is stored as
     * '' and a null amount as NULL.
     */
    private void bindValues(Coupon instance, SQLiteStatement statement, int index) {
        // Because a null name is written as '', getObject reads it back as an empty string rather
        // than null.
        statement.bindString(index, instance.getName() != null ? instance.getName() : "");
        if (instance.getAmount() == null) {
            statement.bindNull(index + 1);
        } else {
            // toString keeps the scale, so 5.50 is stored as '5.50', not 5.5.
            statement.bindString(index + 1, instance.getAmount().toString());
        }
        statement.bindLong(index + 2, instance.getLocationGroupId());
    }

    @Override
    protected Coupon getObject(Cursor cursor) {
        Coupon coupon = new Coupon();
        coupon.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        coupon.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        String amount = cursor.getString(cursor.getColumnIndexOrThrow(AMOUNT_COLUMN));
        if (amount != null) {
            // new BigDecimal parses that string, so '5.50' comes back with scale 2; a NULL amount
            // leaves the coupon's amount unset.
            coupon.setAmount(new BigDecimal(amount));
        }
        coupon.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        return coupon;
    }

    @Override
    protected void loadChildren(Coupon instance) {
        // A coupon has no children.
    }

    @Override
    protected void saveChildren(Coupon instance, SQLiteDatabase db) throws SQLiteException {
        // A coupon has no children.
    }

    /**
     * Restricts by id and by location group id, each only when it is positive.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Coupon example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // An example with id 0 and location group 3 restricts only by location_group_id = 3,
        // matching all of that group's coupons.
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        if (example.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getLocationGroupId()));
        }
        return restrictions;
    }

    /**
     * Returns the location group's coupons keyed by id; empty when it has none.
     */
    public Map<Long, Coupon> getCouponsByLocationGroupIdAsMap(long locationGroupId) {
        Map<Long, Coupon> map = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("select * from " + getTableName() + " where " + LOCATION_GROUP_ID_COLUMN
                    + " = ?;", new String[]{String.valueOf(locationGroupId)});
            // The cursor is moved to its first row before getList reads it.
            cursor.moveToFirst();
            for (Coupon coupon : getList(cursor)) {
                // A coupon whose id is already in the map overwrites the earlier entry.
                map.put(coupon.getId(), coupon);
            }
            cursor.close();
        } finally {
            // The database is closed in the finally block even when the query fails.
            db.close();
        }
        return map;
    }
}
