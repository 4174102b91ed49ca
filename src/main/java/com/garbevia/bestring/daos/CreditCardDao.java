/*
 * Persists payment card records of a location group in CREDIT_CARD and finds them by example.
 * Insert and update bind the same seven data columns through bindNullableString and a nullable
 * status ordinal. They differ only in the id: the insert puts it first and may leave it NULL,
 * while the update binds it last for the WHERE clause. getQueryRestrictions turns whichever fields
 * are set into equality tests, so a partly filled card works as a search key.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.CreditCard;

/**
 * Maps CreditCard to the CREDIT_CARD table. Cards from the server keep their server id and replace
 * their row when sent again; cards saved locally (id 0) get a generated id.
 */
public class CreditCardDao extends BaseDao<CreditCard> {

    /**
     * Column names used by the statements, the cursor reads and the restrictions; they must match
     * CREDIT_CARD.
     */
    private static final String FIRST_SIX_COLUMN = "first_six";
    private static final String LAST_FOUR_COLUMN = "last_four";
    private static final String EXPIRY_MONTH_COLUMN = "expiry_month";
    private static final String EXPIRY_YEAR_COLUMN = "expiry_year";
    private static final String EMAIL_COLUMN = "email";
    private static final String STATUS_COLUMN = "status";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";

    public CreditCardDao(Context context) {
        super(context);
    }

    public CreditCardDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "CREDIT_CARD";
    }

    @Override
    protected String getInsertStatementString() {
        return "INSERT OR REPLACE INTO " + getTableName() + " (id,"
                + FIRST_SIX_COLUMN + ","
                + LAST_FOUR_COLUMN + ","
                + EXPIRY_MONTH_COLUMN + ","
                + EXPIRY_YEAR_COLUMN + ","
                + EMAIL_COLUMN + ","
                + STATUS_COLUMN + ","
                + LOCATION_GROUP_ID_COLUMN
                + ") VALUES (?,?,?,?,?,?,?,?)";
    }

    /**
     * A null id makes SQLite generate one. Status is stored as its ordinal, NULL when unset.
     */
    @Override
    protected void fillInInsertStatement(CreditCard card, SQLiteStatement statement) {
        // Only a positive id is kept; 0 and negative ids both bind NULL, so such a card is
        // inserted as a new row rather than replacing one.
        if (card.getId() > 0) {
            statement.bindLong(1, card.getId());
        } else {
            statement.bindNull(1);
        }
        // Digits, expiry and email are stored as text, so a leading zero, such as '03' for the
        // month, is kept.
        bindNullableString(statement, 2, card.getFirstSix());
        bindNullableString(statement, 3, card.getLastFour());
        bindNullableString(statement, 4, card.getExpiryMonth());
        bindNullableString(statement, 5, card.getExpiryYear());
        bindNullableString(statement, 6, card.getEmail());
        if (card.getStatus() != null) {
            // Status is stored by ordinal, so the stored value depends on CreditCardStatus's
            // declaration order.
            statement.bindLong(7, card.getStatus().ordinal());
        } else {
            statement.bindNull(7);
        }
        statement.bindLong(8, card.getLocationGroupId());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET "
                + FIRST_SIX_COLUMN + " = ?, "
                + LAST_FOUR_COLUMN + " = ?, "
                + EXPIRY_MONTH_COLUMN + " = ?, "
                + EXPIRY_YEAR_COLUMN + " = ?, "
                + EMAIL_COLUMN + " = ?, "
                + STATUS_COLUMN + " = ?, "
                + LOCATION_GROUP_ID_COLUMN + " = ? "
                + "WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(CreditCard card, SQLiteStatement statement) {
        bindNullableString(statement, 1, card.getFirstSix());
        bindNullableString(statement, 2, card.getLastFour());
        bindNullableString(statement, 3, card.getExpiryMonth());
        bindNullableString(statement, 4, card.getExpiryYear());
        bindNullableString(statement, 5, card.getEmail());
        if (card.getStatus() != null) {
            statement.bindLong(6, card.getStatus().ordinal());
        } else {
            statement.bindNull(6);
        }
        // Bind positions follow the SET list: the five strings at 1 to 5, status at 6, location
        // group at 7 and the id at 8 for WHERE.
        statement.bindLong(7, card.getLocationGroupId());
        statement.bindLong(8, card.getId());
    }

    @Override
    protected CreditCard getObject(Cursor cursor) {
        CreditCard card = new CreditCard();
        card.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        card.setFirstSix(cursor.getString(cursor.getColumnIndexOrThrow(FIRST_SIX_COLUMN)));
        card.setLastFour(cursor.getString(cursor.getColumnIndexOrThrow(LAST_FOUR_COLUMN)));
        card.setExpiryMonth(cursor.getString(cursor.getColumnIndexOrThrow(EXPIRY_MONTH_COLUMN)));
        card.setExpiryYear(cursor.getString(cursor.getColumnIndexOrThrow(EXPIRY_YEAR_COLUMN)));
        card.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(EMAIL_COLUMN)));
        int statusIndex = cursor.getColumnIndexOrThrow(STATUS_COLUMN);
        // A NULL status leaves the card's status unset; any other value must be a valid index into
        // CreditCardStatus.values().
        if (!cursor.isNull(statusIndex)) {
            card.setStatus(CreditCardStatus.values()[cursor.getInt(statusIndex)]);
        }
        card.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        return card;
    }

    @Override
    protected void loadChildren(CreditCard card) {
        // No children to load.
    }

    @Override
    protected void saveChildren(CreditCard card, SQLiteDatabase db) throws SQLiteException {
        // No children to save.
    }

    /**
     * Restricts by the fields that are set (id and location group id above 0, non-null digits and
     * expiry), so a card can be looked up by its location group, first six and last four digits
     * and expiry.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(CreditCard card) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Only positive ids and location groups restrict the search, so an unsaved card with id 0
        // is matched on its other fields.
        if (card.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(card.getId()));
        }
        if (card.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(card.getLocationGroupId()));
        }
        // Text fields compare by exact string equality, so an expiry month of '3' will not match a
        // stored '03'.
        if (card.getFirstSix() != null) {
            restrictions.addRestriction(FIRST_SIX_COLUMN + " = ?");
            restrictions.addRestrictionValue(card.getFirstSix());
        }
        if (card.getLastFour() != null) {
            restrictions.addRestriction(LAST_FOUR_COLUMN + " = ?");
            restrictions.addRestrictionValue(card.getLastFour());
        }
        if (card.getExpiryMonth() != null) {
            restrictions.addRestriction(EXPIRY_MONTH_COLUMN + " = ?");
            restrictions.addRestrictionValue(card.getExpiryMonth());
        }
        if (card.getExpiryYear() != null) {
            restrictions.addRestriction(EXPIRY_YEAR_COLUMN + " = ?");
            restrictions.addRestrictionValue(card.getExpiryYear());
        }
        // Each set field adds one restriction and one value in the same order, so placeholders and
        // values stay aligned; a card with nothing set adds none.
        return restrictions;
    }

    /**
     * Binds the value as text, or NULL when it is null, so absent fields are stored as NULL rather
     * than as an empty string.
     */
    private static void bindNullableString(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }
}
