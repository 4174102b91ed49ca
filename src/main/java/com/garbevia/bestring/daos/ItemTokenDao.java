/*
 * Maps the item tokens on a cashless tag to ITEM_TOKEN rows for BaseDao. Inserts keep the server
 * id when there is one and go through INSERT OR REPLACE, while updates rewrite every column except
 * the tag link. getObject reads a row back, and getQueryRestrictions turns an example token into
 * id and tag conditions; there are no child rows.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.cashless.ItemToken;

/**
 * Data Access Object for {@link ItemToken}, the item tokens on a cashless tag. Rows are written by
 * {@link CashlessTagDao} with the tag; saving a token that is already stored replaces it, which is
 * how the remaining quantity is written back after tokens are spent.
 */
public class ItemTokenDao extends BaseDao<ItemToken> {

    private static final String CASHLESS_TAG_ID_COLUMN = "cashless_tag_id";
    private static final String PROMOTION_ID_COLUMN = "promotion_id";
    private static final String QUANTITY_COLUMN = "quantity";
    private static final String EMAIL_COLUMN = "email";

    public ItemTokenDao(Context context) {
        super(context);
    }

    public ItemTokenDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "ITEM_TOKEN";
    }

    /**
     * The server id is kept; a row with the same id is replaced.
     */
    @Override
    protected String getInsertStatementString() {
        // REPLACE removes the row that holds the same id and inserts the new values, so saving
        // token 5 a second time leaves one row carrying the latest quantity.
        return "INSERT OR REPLACE INTO " + getTableName()
                + " (id," + CASHLESS_TAG_ID_COLUMN + "," + PROMOTION_ID_COLUMN + "," + QUANTITY_COLUMN + ","
                + EMAIL_COLUMN + ") VALUES (?,?,?,?,?)";
    }

    /**
     * An id of 0 is bound as null, so SQLite gives the row a new id. A missing e-mail is stored as
     * null.
     */
    @Override
    protected void fillInInsertStatement(ItemToken itemToken, SQLiteStatement statement) {
        if (itemToken.getId() > 0) {
            statement.bindLong(1, itemToken.getId());
        } else {
            statement.bindNull(1);
        }
        // With foreign keys on, this must be the id of a stored CASHLESS_TAG or the insert fails,
        // and deleting that tag later deletes the token through the cascade.
        statement.bindLong(2, itemToken.getCashlessTagId());
        statement.bindLong(3, itemToken.getPromotionId());
        statement.bindLong(4, itemToken.getQuantity());
        if (itemToken.getEmail() != null) {
            statement.bindString(5, itemToken.getEmail());
        } else {
            statement.bindNull(5);
        }
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET "
                + PROMOTION_ID_COLUMN + " = ?, "
                + QUANTITY_COLUMN + " = ?, "
                + EMAIL_COLUMN + " = ? "
                + "WHERE id = ?";
    }

    /**
     * The tag a row belongs to is not updated.
     */
    @Override
    protected void fillInUpdateStatement(ItemToken itemToken, SQLiteStatement statement) {
        // Binds in placeholder order: promotion, quantity, e-mail, then the id in the WHERE
        // clause. Id 0 matches no row, since this DAO's insert never binds a non-positive id.
        statement.bindLong(1, itemToken.getPromotionId());
        statement.bindLong(2, itemToken.getQuantity());
        if (itemToken.getEmail() != null) {
            statement.bindString(3, itemToken.getEmail());
        } else {
            statement.bindNull(3);
        }
        statement.bindLong(4, itemToken.getId());
    }

    @Override
    protected ItemToken getObject(Cursor cursor) {
        ItemToken itemToken = new ItemToken();
        // Columns are looked up by name, so the column order of the query does not matter.
        itemToken.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        itemToken.setCashlessTagId(cursor.getLong(cursor.getColumnIndexOrThrow(CASHLESS_TAG_ID_COLUMN)));
        itemToken.setPromotionId(cursor.getLong(cursor.getColumnIndexOrThrow(PROMOTION_ID_COLUMN)));
        itemToken.setQuantity(cursor.getInt(cursor.getColumnIndexOrThrow(QUANTITY_COLUMN)));
        itemToken.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(EMAIL_COLUMN)));
        return itemToken;
    }

    @Override
    protected void loadChildren(ItemToken itemToken) {
        // No children to load.
    }

    @Override
    protected void saveChildren(ItemToken itemToken, SQLiteDatabase db) throws SQLiteException {
        // No children to save.
    }

    /**
     * Restricts by id and by tag when they are above 0; an example with only a tag id finds all
     * tokens of that tag.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(ItemToken itemToken) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Ids are bound as decimal strings. Example: an example token with id 0 and tag 12 adds
        // only the tag condition, bound to "12".
        if (itemToken.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(itemToken.getId()));
        }
        if (itemToken.getCashlessTagId() > 0) {
            restrictions.addRestriction(CASHLESS_TAG_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(itemToken.getCashlessTagId()));
        }
        return restrictions;
    }
}
