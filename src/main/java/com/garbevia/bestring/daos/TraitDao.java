/*
 * Stores menu traits as rows of id, menu id and name, with no child objects. The insert and update
 * strings each pair with a binder by placeholder position. getObject rebuilds a trait from a row,
 * and getQueryRestrictions builds id and menu filters from an example.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.Trait;

/**
 * Maps {@link Trait}s to the TRAIT table. A row is keyed by its id and its menu id.
 */
public class TraitDao extends BaseDao<Trait> {

    private static final String MENU_ID_COLUMN = "menu_id";

    private static final String NAME_COLUMN = "name";

    public TraitDao(Context context) {
        super(context);
    }

    public TraitDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "TRAIT";
    }

    @Override
    protected String getInsertStatementString() {
        // Saving a trait the menu already has replaces its row.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + MENU_ID_COLUMN + "," + NAME_COLUMN
                + ") VALUES (?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Trait instance, SQLiteStatement statement) {
        // Positions follow (id, menu_id, name). The trait's own id is written, not a generated
        // one.
        statement.bindLong(1, instance.getId());
        statement.bindLong(2, instance.getMenuId());
        // bindString rejects null, so a missing name is stored as an empty string.
        statement.bindString(3, instance.getName() != null ? instance.getName() : "");
    }

    @Override
    protected String getUpdateStatementString() {
        // Both id and menu id are matched, so a trait with the same id in another menu is left
        // untouched.
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ? WHERE id = ? AND "
                + MENU_ID_COLUMN + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(Trait instance, SQLiteStatement statement) {
        // The SET value comes first, then id and menu id for the WHERE clause.
        statement.bindString(1, instance.getName() != null ? instance.getName() : "");
        statement.bindLong(2, instance.getId());
        statement.bindLong(3, instance.getMenuId());
    }

    @Override
    protected Trait getObject(Cursor cursor) {
        Trait trait = new Trait();
        trait.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        trait.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        // A trait stored without a name reads back with an empty string.
        trait.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        return trait;
    }

    @Override
    protected void loadChildren(Trait instance) {
        // A trait has no children.
    }

    @Override
    protected void saveChildren(Trait instance, SQLiteDatabase db) throws SQLiteException {
        // A trait has no children.
    }

    /**
     * Restricts by id and by menu id, each only when it is positive.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Trait example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // An example with only menu id set returns all traits of that menu. One with id alone can
        // match traits with that id in several menus.
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        if (example.getMenuId() > 0) {
            restrictions.addRestriction(MENU_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getMenuId()));
        }
        return restrictions;
    }
}
