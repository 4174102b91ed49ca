/*
 * Keeps the funds rows of cashless tags in PATRON_LOADED_FUNDS. An insert writes id, tag id and
 * balance, and an update rewrites only the balance of the row with the given id. Balances travel
 * as BigDecimal text in both directions, and getObject parses them back. getQueryRestrictions lets
 * callers look a row up by its id, its tag, or both.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.cashless.PatronLoadedFunds;

import java.math.BigDecimal;

/**
 * Data Access Object for {@link PatronLoadedFunds}, the patron's own funds on a cashless tag. Rows
 * are written by {@link CashlessTagDao} with the tag, and their balance is lowered after a payment.
 */
public class PatronLoadedFundsDao extends BaseDao<PatronLoadedFunds> {

    /**
     * These column names are shared by the statements, getObject and the restrictions, so they
     * must match the table.
     */
    private static final String CASHLESS_TAG_ID_COLUMN = "cashless_tag_id";
    private static final String BALANCE_COLUMN = "balance";

    public PatronLoadedFundsDao(Context context) {
        super(context);
    }

    public PatronLoadedFundsDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "PATRON_LOADED_FUNDS";
    }

    /**
     * The server id is kept; a row with the same id is replaced.
     */
    @Override
    protected String getInsertStatementString() {
        return "INSERT OR REPLACE INTO " + getTableName()
                + " (id," + CASHLESS_TAG_ID_COLUMN + "," + BALANCE_COLUMN + ") VALUES (?,?,?)";
    }

    /**
     * An id of 0 is bound as null, so SQLite gives the row a new id. The balance is stored as the
     * BigDecimal's text.
     */
    @Override
    protected void fillInInsertStatement(PatronLoadedFunds funds, SQLiteStatement statement) {
        if (funds.getId() > 0) {
            statement.bindLong(1, funds.getId());
        } else {
            statement.bindNull(1);
        }
        statement.bindLong(2, funds.getCashlessTagId());
        // The balance must not be null, because getBalance().toString() would throw
        // NullPointerException before anything is bound.
        statement.bindString(3, funds.getBalance().toString());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + BALANCE_COLUMN + " = ? WHERE id = ?";
    }

    /**
     * Only the balance changes after the row is written.
     */
    @Override
    protected void fillInUpdateStatement(PatronLoadedFunds funds, SQLiteStatement statement) {
        // The id must be the one already stored; if it matches no row, the update changes nothing.
        statement.bindString(1, funds.getBalance().toString());
        statement.bindLong(2, funds.getId());
    }

    @Override
    protected PatronLoadedFunds getObject(Cursor cursor) {
        PatronLoadedFunds funds = new PatronLoadedFunds();
        funds.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        funds.setCashlessTagId(cursor.getLong(cursor.getColumnIndexOrThrow(CASHLESS_TAG_ID_COLUMN)));
        // The balance column must hold text, since new BigDecimal(String) throws on null. A stored
        // "12.50" comes back as 12.50, with its scale intact.
        funds.setBalance(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(BALANCE_COLUMN))));
        return funds;
    }

    @Override
    protected void loadChildren(PatronLoadedFunds funds) {
        // No children to load.
    }

    @Override
    protected void saveChildren(PatronLoadedFunds funds, SQLiteDatabase db) throws SQLiteException {
        // No children to save.
    }

    /**
     * Restricts by id and by tag when they are above 0; an example with only a tag id finds the
     * funds of that tag.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(PatronLoadedFunds funds) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Only positive values add a filter, so with both ids at 0 no filter is added.
        if (funds.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(funds.getId()));
        }
        if (funds.getCashlessTagId() > 0) {
            restrictions.addRestriction(CASHLESS_TAG_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(funds.getCashlessTagId()));
        }
        return restrictions;
    }
}
