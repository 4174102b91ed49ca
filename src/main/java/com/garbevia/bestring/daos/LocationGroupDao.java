/*
 * Maps LocationGroup objects to and from the LOCATION_GROUP SQLite table for the generic BaseDao,
 * supplying the insert and update SQL, binding each field to positional parameters and rebuilding
 * an object from a cursor row. Booleans are stored as 0/1 integers and the group type as its enum
 * ordinal, so the binders and getObject must agree on column order and encoding. Promotions are
 * read back through PromotionDao, while saving writes both promotions and coupons on the caller's
 * open database, stamping each child with the group's id. Two extra queries list a company's
 * active groups and delete a group's location links.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.LocationGroupType;
import com.garbevia.bestring.models.Coupon;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Promotion;

import java.util.List;

public class LocationGroupDao extends BaseDao<LocationGroup> {

    /**
     * Column names shared by the SQL builders and getObject; the id column is written as a literal
     * "id" throughout rather than through a constant.
     */
    private static final String NAME_COLUMN = "name";
    private static final String TYPE_COLUMN = "type";
    private static final String ACTIVE_COLUMN = "active";
    private static final String LOGO_COLUMN = "logo";
    private static final String UID_REVERSED_COLUMN = "reverse_uid_enabled";
    private static final String USER_CREATION_ENABLED_COLUMN = "user_creation_enabled";
    private static final String SURCHARGE_DISPLAY_NAME_ENABLED_COLUMN = "surcharge_display_name_enabled";
    private static final String SURCHARGE_DISPLAY_NAME_COLUMN = "surcharge_display_name";
    private static final String CASH_DISCOUNT_DISPLAY_NAME_ENABLED_COLUMN = "cash_discount_display_name_enabled";
    private static final String CASH_DISCOUNT_DISPLAY_NAME_COLUMN = "cash_discount_display_name";
    private static final String FIXED_TIP_ENABLED_COLUMN = "fixed_tip_enabled";
    private static final String FIXED_TIP_PERCENTAGE_COLUMN = "fixed_tip_percentage";
    private static final String FORCE_DISABLE_SIGNATURE_COLUMN = "force_disable_signature";

    public LocationGroupDao(Context context) {
        super(context);
    }

    public LocationGroupDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "LOCATION_GROUP";
    }

    @Override
    protected String getInsertStatementString() {
        // INSERT OR REPLACE makes SQLite delete and replace any row that clashes on a unique or
        // primary-key constraint instead of failing. The fourteen placeholders line up with the
        // fourteen listed columns, and fillInInsertStatement binds them in exactly that order.
        return "INSERT OR REPLACE INTO " + getTableName() + " (" +
                "id" + "," + NAME_COLUMN + "," + TYPE_COLUMN + "," + LOGO_COLUMN + ","
                + UID_REVERSED_COLUMN + "," + USER_CREATION_ENABLED_COLUMN + "," + ACTIVE_COLUMN
                + "," + SURCHARGE_DISPLAY_NAME_ENABLED_COLUMN + "," + SURCHARGE_DISPLAY_NAME_COLUMN
                + "," + CASH_DISCOUNT_DISPLAY_NAME_ENABLED_COLUMN + "," + CASH_DISCOUNT_DISPLAY_NAME_COLUMN
                + "," + FIXED_TIP_ENABLED_COLUMN + "," + FIXED_TIP_PERCENTAGE_COLUMN + "," + FORCE_DISABLE_SIGNATURE_COLUMN + ") VALUES (" +
                "?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(LocationGroup instance, SQLiteStatement sqLiteStatement) {
        // Parameter indexes are 1-based and follow the column list of the insert string: id first,
        // force_disable_signature fourteenth.
        sqLiteStatement.bindLong(1, instance.getId());
        sqLiteStatement.bindString(2, instance.getName());
        // The type is persisted as its ordinal, so reordering or inserting LocationGroupType
        // constants changes the meaning of rows already stored.
        sqLiteStatement.bindLong(3, instance.getType().ordinal());
        // A null logo is written as an empty string, so after a round trip getLogo returns ""
        // rather than null; the same applies to both display names below.
        sqLiteStatement.bindString(4, instance.getLogo() != null ? instance.getLogo() : "");
        sqLiteStatement.bindLong(5, instance.isReverseUIDEnabled()? 1 : 0);
        sqLiteStatement.bindLong(6, instance.isUserCreationEnabled() ? 1 : 0);
        sqLiteStatement.bindLong(7, instance.isActive() ? 1 : 0);
        sqLiteStatement.bindLong(8, instance.isSurchargeDisplayNameEnabled() ? 1 : 0);
        sqLiteStatement.bindString(9, instance.getSurchargeDisplayName() != null ? instance.getSurchargeDisplayName() : "");
        sqLiteStatement.bindLong(10, instance.isCashDiscountDisplayNameEnabled()?  1 : 0);
        sqLiteStatement.bindString(11, instance.getCashDiscountDisplayName() != null ? instance.getCashDiscountDisplayName() : "");
        sqLiteStatement.bindLong(12, instance.isFixedTipEnabled() ? 1 : 0);
        sqLiteStatement.bindDouble(13, instance.getFixedTipPercentage());
        sqLiteStatement.bindLong(14, instance.isForceDisableSignature() ? 1 : 0);

    }

    @Override
    protected String getUpdateStatementString() {
        // The id moves to the WHERE clause at the end, so every SET parameter sits one index lower
        // than in the insert and the id takes the last slot.
        return "UPDATE " + getTableName() + " SET " +
                NAME_COLUMN + " = ?," +
                TYPE_COLUMN + " = ?," +
                LOGO_COLUMN + " = ?," +
                UID_REVERSED_COLUMN + " = ?," +
                USER_CREATION_ENABLED_COLUMN + " = ?," +
                ACTIVE_COLUMN + " = ?,"  +
                SURCHARGE_DISPLAY_NAME_ENABLED_COLUMN + " = ?,"  +
                SURCHARGE_DISPLAY_NAME_COLUMN + " = ?,"  +
                CASH_DISCOUNT_DISPLAY_NAME_ENABLED_COLUMN + " = ?,"  +
                CASH_DISCOUNT_DISPLAY_NAME_COLUMN + " = ?,"  +
                FIXED_TIP_ENABLED_COLUMN + " = ?,"  +
                FIXED_TIP_PERCENTAGE_COLUMN + " = ?,"  +
                FORCE_DISABLE_SIGNATURE_COLUMN + " = ? "  +
                " WHERE " +
                "id" + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(LocationGroup instance, SQLiteStatement sqLiteStatement) {
        // Same fields as fillInInsertStatement but shifted down by one, for example name binds at
        // 1 here and at 2 in the insert.
        sqLiteStatement.bindString(1, instance.getName());
        sqLiteStatement.bindLong(2, instance.getType().ordinal());
        sqLiteStatement.bindString(3, instance.getLogo() != null ? instance.getLogo() : "");
        sqLiteStatement.bindLong(4, instance.isReverseUIDEnabled()? 1 : 0);
        sqLiteStatement.bindLong(5,  instance.isUserCreationEnabled()? 1 : 0);
        sqLiteStatement.bindLong(6, instance.isActive() ? 1 : 0);
        sqLiteStatement.bindLong(7, instance.isSurchargeDisplayNameEnabled() ? 1 : 0);
        sqLiteStatement.bindString(8, instance.getSurchargeDisplayName() != null ? instance.getSurchargeDisplayName() : "");
        sqLiteStatement.bindLong(9, instance.isCashDiscountDisplayNameEnabled() ?  1 : 0);
        sqLiteStatement.bindString(10,  instance.getCashDiscountDisplayName() != null ? instance.getCashDiscountDisplayName() : "");
        sqLiteStatement.bindLong(11, instance.isFixedTipEnabled() ? 1 : 0);
        sqLiteStatement.bindDouble(12, instance.getFixedTipPercentage());
        sqLiteStatement.bindLong(13, instance.isForceDisableSignature() ? 1 : 0);
        // Index 14 is the WHERE id placeholder; binding it elsewhere would update the wrong row or
        // none.
        sqLiteStatement.bindLong(14, instance.getId());
    }

    @Override
    protected LocationGroup getObject(Cursor cursor) {
        LocationGroup locationGroup = new LocationGroup();
        // getColumnIndexOrThrow makes a query missing any of these columns fail with
        // IllegalArgumentException instead of reading a wrong index.
        locationGroup.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        locationGroup.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        // The stored ordinal indexes straight into values(); a value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        locationGroup.setType(LocationGroupType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(TYPE_COLUMN))]);
        locationGroup.setLogo(cursor.getString(cursor.getColumnIndexOrThrow(LOGO_COLUMN)));
        // Any nonzero integer reads as true, matching the 1/0 written by the binders.
        locationGroup.setReverseUIDEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(UID_REVERSED_COLUMN)) != 0);
        locationGroup.setUserCreationEnabled( cursor.getInt(cursor.getColumnIndexOrThrow(USER_CREATION_ENABLED_COLUMN)) != 0);
        locationGroup.setActive( cursor.getInt(cursor.getColumnIndexOrThrow(ACTIVE_COLUMN)) != 0);
        locationGroup.setSurchargeDisplayNameEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(SURCHARGE_DISPLAY_NAME_ENABLED_COLUMN)) != 0);
        locationGroup.setSurchargeDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(SURCHARGE_DISPLAY_NAME_COLUMN)));
        locationGroup.setCashDiscountDisplayNameEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CASH_DISCOUNT_DISPLAY_NAME_ENABLED_COLUMN)) != 0);
        locationGroup.setCashDiscountDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(CASH_DISCOUNT_DISPLAY_NAME_COLUMN)));
        locationGroup.setFixedTipEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(FIXED_TIP_ENABLED_COLUMN)) != 0);
        locationGroup.setFixedTipPercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(FIXED_TIP_PERCENTAGE_COLUMN)));
        locationGroup.setForceDisableSignature(cursor.getInt(cursor.getColumnIndexOrThrow(FORCE_DISABLE_SIGNATURE_COLUMN)) != 0);

        return locationGroup;
    }

    @Override
    protected void loadChildren(LocationGroup instance) {
        // Promotions are fetched with FetchType.EAGER; only promotions are loaded here, coupons
        // are not read back by this method.
        PromotionDao promotionDao = new PromotionDao(getContext(), FetchType.EAGER);
        // A blank Promotion carrying only this group's id serves as the query-by-example filter.
        Promotion example = new Promotion();
        example.setLocationGroupId(instance.getId());
        instance.setPromotions(promotionDao.findByExample(example));
    }

    @Override
    protected void saveChildren(LocationGroup instance, SQLiteDatabase db) throws SQLiteException{
        // Null or empty child lists are skipped, so saving a group never removes promotions or
        // coupons already stored for it.
        if(instance.getPromotions() != null && instance.getPromotions().size() > 0){
            PromotionDao promotionDao = new PromotionDao(getContext());
            // One insert statement is compiled and reused for every promotion, then closed after
            // the loop.
            SQLiteStatement stmt = db.compileStatement(promotionDao.getInsertStatementString());
            for (Promotion promotion : instance.getPromotions()) {
                // The group id is overwritten on each child before saving so the stored row points
                // at this group, whatever id it carried before.
                promotion.setLocationGroupId(instance.getId());
                // The caller's db is passed through so the child writes use the same connection as
                // the parent save.
                promotionDao.save(stmt, promotion, db);
            }
            stmt.close();
        }
        if(instance.getCoupons() != null && instance.getCoupons().size() > 0){
            // Coupons go through CouponPromotionDao with its own compiled insert statement,
            // following the same stamp-then-save pattern as promotions.
            CouponPromotionDao couponDao = new CouponPromotionDao(getContext());
            SQLiteStatement stmt = db.compileStatement(couponDao.getInsertStatementString());
            for(Coupon coupon : instance.getCoupons()){
                coupon.setLocationGroupId(instance.getId());
                couponDao.save(stmt, coupon, db);
            }
            stmt.close();
        }

    }

    /**
     * Returns groups that are active and linked to the company through the
     * COMPANIES_LOCATION_GROUPS join table; a company with no links yields whatever getList builds
     * from an empty cursor.
     */
    public List<LocationGroup> findActiveByCompanyId(long companyId) {
        SQLiteDatabase database = getReadableDatabase();
        try {
            String rawQuery = "select * from " + getTableName() + " where " + ACTIVE_COLUMN + " = 1 and " + "id" +" in ("+
                    "select location_group_id from COMPANIES_LOCATION_GROUPS where company_id = ?);";
            // The company id is passed as a bound string argument rather than concatenated into
            // the SQL.
            Cursor cursor = database.rawQuery(rawQuery, new String[]{String.valueOf(companyId)});
            // The cursor is positioned on its first row before being handed to getList.
            cursor.moveToFirst();
            List<LocationGroup> list = getList(cursor);
            cursor.close();
            return list;
        } finally {
            // The database is closed in finally, so it is released even when the query throws.
            database.close();
        }
    }

    /**
     * Deletes every LOCATION_GROUPS_LOCATIONS row for the given group id; the LOCATION_GROUP row
     * itself is left untouched.
     */
    public void removeLocationLinks(long id) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            SQLiteStatement stmt = database.compileStatement("DELETE FROM LOCATION_GROUPS_LOCATIONS WHERE location_group_id = ?");
            stmt.bindLong(1, id);
            // The number of deleted rows is returned by executeUpdateDelete but ignored, so zero
            // matches is not distinguished from success.
            stmt.executeUpdateDelete();
            stmt.close();
        } finally {
            database.close();
        }
    }
}
