/*
 * Stores users with their username, password and company, and hands their location links to
 * LocationDao. Writes bind the two texts through bindNullableString, so a missing value stays
 * null. saveChildren rewrites the links using the same database handle as the user row. Queries
 * filter on whichever of id, company and username are set.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.User;

/**
 * Maps User to the USER table. The user's locations are stored as USERS_LOCATIONS link rows
 * through LocationDao.
 */
public class UserDao extends BaseDao<User> {

    /**
     * Column names shared by the SQL strings, the binders and getObject.
     */
    private static final String USERNAME_COLUMN = "username";
    private static final String PASSWORD_COLUMN = "password";
    private static final String COMPANY_ID_COLUMN = "company_id";

    public UserDao(Context context) {
        super(context);
    }

    public UserDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "USER";
    }

    @Override
    protected String getInsertStatementString() {
        // The server id is the key, so a user sent again replaces its row.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + USERNAME_COLUMN + "," + PASSWORD_COLUMN + ","
                + COMPANY_ID_COLUMN + ") VALUES (?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(User user, SQLiteStatement statement) {
        // Positions follow (id, username, password, company_id) in the insert string.
        statement.bindLong(1, user.getId());
        // Null is kept as SQL NULL instead of being turned into an empty string, so getObject
        // returns null for it.
        bindNullableString(statement, 2, user.getUsername());
        bindNullableString(statement, 3, user.getPassword());
        statement.bindLong(4, user.getCompanyId());
    }

    @Override
    protected String getUpdateStatementString() {
        // Only id is matched, so an update can change a user's company.
        return "UPDATE " + getTableName() + " SET " + USERNAME_COLUMN + " = ?, " + PASSWORD_COLUMN + " = ?, "
                + COMPANY_ID_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(User user, SQLiteStatement statement) {
        bindNullableString(statement, 1, user.getUsername());
        bindNullableString(statement, 2, user.getPassword());
        statement.bindLong(3, user.getCompanyId());
        // The id fills the WHERE placeholder after the three SET values.
        statement.bindLong(4, user.getId());
    }

    @Override
    protected User getObject(Cursor cursor) {
        User user = new User();
        user.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        user.setUsername(cursor.getString(cursor.getColumnIndexOrThrow(USERNAME_COLUMN)));
        user.setPassword(cursor.getString(cursor.getColumnIndexOrThrow(PASSWORD_COLUMN)));
        user.setCompanyId(cursor.getLong(cursor.getColumnIndexOrThrow(COMPANY_ID_COLUMN)));
        return user;
    }

    /**
     * A user's locations are read through LocationDao#findByCompanyByLocationGroupByUserId.
     */
    @Override
    protected void loadChildren(User user) {
    }

    /**
     * A user that carries a location list gets its links rewritten from it; a user without one
     * keeps the links it has.
     */
    @Override
    protected void saveChildren(User user, SQLiteDatabase db) throws SQLiteException {
        // Checking for null, not for emptiness, matters: an empty list is still passed on, while
        // null leaves the stored links alone.
        if (user.getLocations() != null) {
            // The caller's db is passed on, so the link rows are written through the same handle
            // as the user row.
            new LocationDao(getContext()).saveUserLinks(user.getId(), user.getLocations(), db);
        }
    }

    /**
     * Restricts by the fields that are set: id above 0, company id above 0, non-null username.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(User user) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        if (user.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(user.getId()));
        }
        if (user.getCompanyId() > 0) {
            restrictions.addRestriction(COMPANY_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(user.getCompanyId()));
        }
        // Unlike id and company, where 0 means unset, an empty username is still a real filter;
        // only null is skipped.
        if (user.getUsername() != null) {
            restrictions.addRestriction(USERNAME_COLUMN + " = ?");
            restrictions.addRestrictionValue(user.getUsername());
        }
        return restrictions;
    }

    /**
     * Both binders use this so a null column stays NULL, since bindString throws on null.
     */
    private static void bindNullableString(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }
}
