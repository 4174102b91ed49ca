/*
 * Persists sponsor-funded balances per cashless tag, with both amounts kept as decimal text so
 * they round-trip as BigDecimal values. An insert either keeps a server id or leaves the id to
 * SQLite. An update rewrites the sponsor, the amounts and the e-mail by id. getObject rebuilds the
 * BigDecimals from their text, and the id and tag filters let a caller fetch every sponsor fund on
 * one tag.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.cashless.SponsorLoadedFunds;

import java.math.BigDecimal;

/**
 * Data Access Object for {@link SponsorLoadedFunds}, the sponsor funds on a cashless tag. Rows are
 * written by {@link CashlessTagDao} with the tag, and their balance is lowered after a payment.
 */
public class SponsorLoadedFundsDao extends BaseDao<SponsorLoadedFunds> {

    /**
     * Column names shared by the SQL strings, the binders and getObject.
     */
    private static final String CASHLESS_TAG_ID_COLUMN = "cashless_tag_id";
    private static final String SPONSOR_ID_COLUMN = "sponsor_id";
    private static final String ORIGINAL_AMOUNT_COLUMN = "original_amount";
    private static final String BALANCE_COLUMN = "balance";
    private static final String EMAIL_COLUMN = "email";

    public SponsorLoadedFundsDao(Context context) {
        super(context);
    }

    public SponsorLoadedFundsDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "SPONSOR_LOADED_FUNDS";
    }

    /**
     * The server id is kept; a row with the same id is replaced.
     */
    @Override
    protected String getInsertStatementString() {
        return "INSERT OR REPLACE INTO " + getTableName()
                + " (id," + CASHLESS_TAG_ID_COLUMN + "," + SPONSOR_ID_COLUMN + "," + ORIGINAL_AMOUNT_COLUMN + ","
                + BALANCE_COLUMN + "," + EMAIL_COLUMN + ") VALUES (?,?,?,?,?,?)";
    }

    /**
     * An id of 0 is bound as null, so SQLite gives the row a new id. Amounts are stored as the
     * BigDecimal's text; a missing e-mail is stored as null.
     */
    @Override
    protected void fillInInsertStatement(SponsorLoadedFunds funds, SQLiteStatement statement) {
        // A funds object created locally with id 0 gets a generated id; one carrying a server id
        // keeps it, which lets OR REPLACE match it.
        if (funds.getId() > 0) {
            statement.bindLong(1, funds.getId());
        } else {
            statement.bindNull(1);
        }
        statement.bindLong(2, funds.getCashlessTagId());
        statement.bindLong(3, funds.getSponsorId());
        // toString keeps the scale, so 5.00 is stored as 5.00 and reads back with the same scale.
        // Neither amount may be null here, or the call throws.
        statement.bindString(4, funds.getOriginalAmount().toString());
        statement.bindString(5, funds.getBalance().toString());
        // A missing e-mail stays SQL NULL instead of becoming an empty string, so getObject
        // returns null for it.
        if (funds.getEmail() != null) {
            statement.bindString(6, funds.getEmail());
        } else {
            statement.bindNull(6);
        }
    }

    @Override
    protected String getUpdateStatementString() {
        // cashless_tag_id is missing from the SET list, which is how an update leaves the owning
        // tag alone.
        return "UPDATE " + getTableName() + " SET "
                + SPONSOR_ID_COLUMN + " = ?, "
                + ORIGINAL_AMOUNT_COLUMN + " = ?, "
                + BALANCE_COLUMN + " = ?, "
                + EMAIL_COLUMN + " = ? "
                + "WHERE id = ?";
    }

    /**
     * The tag a row belongs to is not updated.
     */
    @Override
    protected void fillInUpdateStatement(SponsorLoadedFunds funds, SQLiteStatement statement) {
        // Positions 1 to 4 follow the SET list, and position 5 is the id in the WHERE clause.
        statement.bindLong(1, funds.getSponsorId());
        statement.bindString(2, funds.getOriginalAmount().toString());
        statement.bindString(3, funds.getBalance().toString());
        if (funds.getEmail() != null) {
            statement.bindString(4, funds.getEmail());
        } else {
            statement.bindNull(4);
        }
        statement.bindLong(5, funds.getId());
    }

    @Override
    protected SponsorLoadedFunds getObject(Cursor cursor) {
        SponsorLoadedFunds funds = new SponsorLoadedFunds();
        funds.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        funds.setCashlessTagId(cursor.getLong(cursor.getColumnIndexOrThrow(CASHLESS_TAG_ID_COLUMN)));
        funds.setSponsorId(cursor.getLong(cursor.getColumnIndexOrThrow(SPONSOR_ID_COLUMN)));
        // new BigDecimal also parses forms such as 1E+3 that toString can produce. It throws on
        // text it cannot parse and on a null column.
        funds.setOriginalAmount(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(ORIGINAL_AMOUNT_COLUMN))));
        // A lowered balance written by an update is read back here with its exact digits.
        funds.setBalance(new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow(BALANCE_COLUMN))));
        funds.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(EMAIL_COLUMN)));
        return funds;
    }

    @Override
    protected void loadChildren(SponsorLoadedFunds funds) {
        // No children to load.
    }

    @Override
    protected void saveChildren(SponsorLoadedFunds funds, SQLiteDatabase db) throws SQLiteException {
        // No children to save.
    }

    /**
     * Restricts by id and by tag when they are above 0; an example with only a tag id finds all
     * sponsor funds of that tag.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(SponsorLoadedFunds funds) {
        // With neither id nor tag set, nothing is added to the wrapper.
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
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
