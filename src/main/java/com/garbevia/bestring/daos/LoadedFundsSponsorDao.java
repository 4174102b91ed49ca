/*
 * Maps LoadedFundsSponsor objects to rows of the LOADED_FUNDS_SPONSOR table through the hooks that
 * BaseDao calls. The two statement strings have matching fill methods, and each fill method binds
 * values in the same order as its statement's placeholders. getObject turns a cursor row back into
 * a sponsor. getQueryRestrictions builds a filter from the sponsor's fields that are set. The
 * public map lookup runs its own query and reuses getObject for each row.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.LoadedFundsSponsor;

import java.util.HashMap;
import java.util.Map;

public class LoadedFundsSponsorDao extends BaseDao<LoadedFundsSponsor> {

    private static final String NAME_COLUMN = "name";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";

    public LoadedFundsSponsorDao(Context applicationContext) {
        super(applicationContext);
    }

    public LoadedFundsSponsorDao(Context applicationContext, FetchType fetchType) {
        super(applicationContext, fetchType);
    }

    @Override
    protected void saveChildren(LoadedFundsSponsor sponsor, SQLiteDatabase db) throws SQLiteException {
        // Do nothing
    }

    @Override
    protected String getInsertStatementString() {
        // Uses OR REPLACE, so saving a sponsor whose row conflicts with an existing one overwrites
        // it instead of failing.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + NAME_COLUMN + "," + LOCATION_GROUP_ID_COLUMN + ") " +
                "VALUES (?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(LoadedFundsSponsor sponsor, SQLiteStatement insertStatement) {
        // Bind positions start at 1 and follow the column order id, name, location_group_id;
        // bindString rejects a null name.
        insertStatement.bindLong(1, sponsor.getId());
        insertStatement.bindString(2, sponsor.getName());
        insertStatement.bindLong(3, sponsor.getLocationGroupId());
    }

    @Override
    protected String getUpdateStatementString() {
        // Only the name is changed, so an update never moves a sponsor to another location group.
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ? " +
                "WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(LoadedFundsSponsor sponsor, SQLiteStatement updateStatement) {
        // The name fills the first placeholder and the id fills the WHERE placeholder.
        updateStatement.bindString(1, sponsor.getName());
        updateStatement.bindLong(2, sponsor.getId());
    }

    @Override
    protected LoadedFundsSponsor getObject(Cursor cursor) {
        LoadedFundsSponsor sponsor = new LoadedFundsSponsor();
        sponsor.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        sponsor.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        sponsor.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        return sponsor;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(LoadedFundsSponsor sponsor) {
        SqlRestrictionsWrapper sqlRestrictionsWrapper = new SqlRestrictionsWrapper();
        // Only positive values become restrictions, so 0 means "not set". For example, id 5 with
        // group 0 gives the single restriction "id = ?" with value "5", and a sponsor with both at
        // 0 gives no restrictions.
        if (sponsor.getId() > 0) {
            sqlRestrictionsWrapper.addRestriction("id = ?");
            sqlRestrictionsWrapper.addRestrictionValue(Long.toString(sponsor.getId()));
        }

        if (sponsor.getLocationGroupId() > 0) {
            sqlRestrictionsWrapper.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            sqlRestrictionsWrapper.addRestrictionValue(Long.toString(sponsor.getLocationGroupId()));
        }
        return sqlRestrictionsWrapper;
    }

    @Override
    protected String getTableName() {
        return "LOADED_FUNDS_SPONSOR";
    }

    @Override
    protected void loadChildren(LoadedFundsSponsor sponsor) {
        // No children to load.
    }

    public Map<Long, LoadedFundsSponsor> getSponsorByLocationGroupIdAsMap(long locationGroupId) {
        Map<Long, LoadedFundsSponsor> map = null;
        String query = "select * from " + getTableName() + " where " + LOCATION_GROUP_ID_COLUMN + " = ?;";
        String[] args = {String.valueOf(locationGroupId)};
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(query, args);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty map is returned.
            cursor.moveToFirst();

            map = new HashMap<>();
            while (!cursor.isAfterLast()) {
                LoadedFundsSponsor sponsor = getObject(cursor);
                // Keyed by sponsor id, so a later row with the same id replaces an earlier one.
                map.put(sponsor.getId(), sponsor);
                cursor.moveToNext();
            }

            cursor.close();
        } finally {
            // The database is closed in finally, so it is released even when the query throws.
            db.close();
        }
        return map;
    }
}
