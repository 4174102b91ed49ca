/*
 * Keeps the sync dates for users, the credit-card list and the cashless-tag list as
 * LAST_UPDATED_DATE rows, one per company and location group. BaseDao drives the class. The insert
 * and update fill methods bind the same five data columns by position, getObject rebuilds a row by
 * column name, and getQueryRestrictions lets a caller look up the row of a company and group.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.LastUpdatedDate;

/**
 * Maps LastUpdatedDate to the LAST_UPDATED_DATE table, one row per company and location group.
 */
public class LastUpdatedDateDao extends BaseDao<LastUpdatedDate> {

    /**
     * Together with location_group_id this identifies a row, but the table itself does not make
     * the pair unique.
     */
    private static final String COMPANY_ID_COLUMN = "company_id";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";
    /**
     * The dates are kept as the strings the model holds and are never parsed here, so their format
     * is whatever the caller supplies.
     */
    private static final String USERS_DATE_COLUMN = "users_date";
    private static final String CREDIT_CARD_LIST_DATE_COLUMN = "credit_card_list_date";
    private static final String CASHLESS_TAG_LIST_DATE_COLUMN = "cashless_tag_list_date";

    public LastUpdatedDateDao(Context context) {
        super(context);
    }

    public LastUpdatedDateDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "LAST_UPDATED_DATE";
    }

    @Override
    protected String getInsertStatementString() {
        // The id is generated; BaseDao puts it into the instance after the insert.
        return "INSERT INTO " + getTableName() + " (" + COMPANY_ID_COLUMN + "," + LOCATION_GROUP_ID_COLUMN + ","
                + USERS_DATE_COLUMN + "," + CREDIT_CARD_LIST_DATE_COLUMN + "," + CASHLESS_TAG_LIST_DATE_COLUMN + ")"
                + " VALUES (?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(LastUpdatedDate date, SQLiteStatement statement) {
        // Ids are always bound as numbers, so a company or group id of 0 is stored as 0, not NULL.
        statement.bindLong(1, date.getCompanyId());
        statement.bindLong(2, date.getLocationGroupId());
        bindNullableString(statement, 3, date.getUsersDate());
        bindNullableString(statement, 4, date.getCreditCardListDate());
        bindNullableString(statement, 5, date.getCashlessTagListDate());
    }

    @Override
    protected String getUpdateStatementString() {
        // Rewrites every column, including company and group, so updating from a partly filled
        // model writes NULL over any stored date the model lacks.
        return "UPDATE " + getTableName() + " SET "
                + COMPANY_ID_COLUMN + " = ?, "
                + LOCATION_GROUP_ID_COLUMN + " = ?, "
                + USERS_DATE_COLUMN + " = ?, "
                + CREDIT_CARD_LIST_DATE_COLUMN + " = ?, "
                + CASHLESS_TAG_LIST_DATE_COLUMN + " = ? "
                + "WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(LastUpdatedDate date, SQLiteStatement statement) {
        statement.bindLong(1, date.getCompanyId());
        statement.bindLong(2, date.getLocationGroupId());
        bindNullableString(statement, 3, date.getUsersDate());
        bindNullableString(statement, 4, date.getCreditCardListDate());
        bindNullableString(statement, 5, date.getCashlessTagListDate());
        // The row id binds last to match the WHERE placeholder; with id 0 no row changes, since
        // AUTOINCREMENT ids begin at 1.
        statement.bindLong(6, date.getId());
    }

    @Override
    protected LastUpdatedDate getObject(Cursor cursor) {
        LastUpdatedDate date = new LastUpdatedDate();
        date.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        date.setCompanyId(cursor.getLong(cursor.getColumnIndexOrThrow(COMPANY_ID_COLUMN)));
        date.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        // Dates stored as NULL come back as null in the model.
        date.setUsersDate(cursor.getString(cursor.getColumnIndexOrThrow(USERS_DATE_COLUMN)));
        date.setCreditCardListDate(cursor.getString(cursor.getColumnIndexOrThrow(CREDIT_CARD_LIST_DATE_COLUMN)));
        date.setCashlessTagListDate(cursor.getString(cursor.getColumnIndexOrThrow(CASHLESS_TAG_LIST_DATE_COLUMN)));
        return date;
    }

    @Override
    protected void loadChildren(LastUpdatedDate date) {
        // No children to load.
    }

    @Override
    protected void saveChildren(LastUpdatedDate date, SQLiteDatabase db) throws SQLiteException {
        // No children to save.
    }

    /**
     * Restricts by id, company id and location group id when above 0. The dates never restrict,
     * so an example carrying dates still finds the row of its company and group.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(LastUpdatedDate date) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Example: company 3 with group 0 restricts on the company only, so every row of company 3
        // matches, whatever its group.
        if (date.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(date.getId()));
        }
        if (date.getCompanyId() > 0) {
            restrictions.addRestriction(COMPANY_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(date.getCompanyId()));
        }
        if (date.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(date.getLocationGroupId()));
        }
        return restrictions;
    }

    /**
     * Android's bindString throws on null, so optional dates are bound through here and stored as
     * SQL NULL.
     */
    private static void bindNullableString(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }
}
