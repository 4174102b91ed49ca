/*
 * Stores locations in the LOCATION table through BaseDao's hooks. Each insert or update string is
 * paired with a fill-in method that binds the same columns in the same order, and getObject reads
 * a row back. getQueryRestrictions turns an example into filters. saveChildren and saveUserLinks
 * write link rows with the database handle the caller passes in, so those writes fall inside the
 * caller's work. The two finders select through the link tables with IN subqueries and share the
 * private query helper, which opens and closes the database on every call.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.Location;

import java.util.List;

/**
 * Maps Location to the LOCATION table. A location's group and menus are stored as link rows in
 * LOCATION_GROUPS_LOCATIONS and LOCATIONS_MENUS, and users are linked to their locations in
 * USERS_LOCATIONS.
 */
public class LocationDao extends BaseDao<Location> {

    /**
     * These column names are shared by the statement strings, getObject and the restrictions, so
     * renaming one here changes all of them and must still match the schema.
     */
    private static final String NAME_COLUMN = "name";
    private static final String COMPANY_ID_COLUMN = "company_id";

    public LocationDao(Context context) {
        super(context);
    }

    public LocationDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "LOCATION";
    }

    @Override
    protected String getInsertStatementString() {
        // The server id is the key, so a location sent again replaces its row.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + NAME_COLUMN + "," + COMPANY_ID_COLUMN + ")"
                + " VALUES (?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Location location, SQLiteStatement statement) {
        // Bind indexes follow the column order of the insert string: id is 1, name is 2 and
        // company_id is 3.
        statement.bindLong(1, location.getId());
        if (location.getName() != null) {
            statement.bindString(2, location.getName());
        } else {
            // A null name is bound as SQL NULL explicitly, because SQLiteStatement.bindString
            // rejects a null value.
            statement.bindNull(2);
        }
        // The company id is bound as it stands, so an unset company is stored as 0.
        statement.bindLong(3, location.getCompanyId());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ?, " + COMPANY_ID_COLUMN + " = ?"
                + " WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Location location, SQLiteStatement statement) {
        if (location.getName() != null) {
            statement.bindString(1, location.getName());
        } else {
            statement.bindNull(1);
        }
        statement.bindLong(2, location.getCompanyId());
        // The id goes last because its placeholder in the WHERE clause comes after the two SET
        // values.
        statement.bindLong(3, location.getId());
    }

    @Override
    protected Location getObject(Cursor cursor) {
        Location location = new Location();
        // getColumnIndexOrThrow throws when the cursor lacks a column, so every query feeding
        // getObject must select id, name and company_id, as SELECT * does.
        location.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        // A NULL name comes back from getString as null, which reverses the bindNull used on save.
        location.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        location.setCompanyId(cursor.getLong(cursor.getColumnIndexOrThrow(COMPANY_ID_COLUMN)));
        return location;
    }

    /**
     * Menus are read through MenuDao#findByLocationId.
     */
    @Override
    protected void loadChildren(Location location) {
    }

    /**
     * Links the location to its location group (when set) and rewrites its menu links from
     * menuIds (when present). The group's old links are removed by the caller
     * (LocationGroupDao#removeLocationLinks) before a sync; the one for this pair is removed here
     * too, so saving the same location twice leaves a single link.
     */
    @Override
    protected void saveChildren(Location location, SQLiteDatabase db) throws SQLiteException {
        // A group id of 0 or below means no group, and the group link rows are then left as they
        // are.
        if (location.getLocationGroupId() > 0) {
            SQLiteStatement deleteGroupLink = db.compileStatement(
                    "DELETE FROM LOCATION_GROUPS_LOCATIONS WHERE location_group_id = ? AND location_id = ?");
            deleteGroupLink.bindLong(1, location.getLocationGroupId());
            deleteGroupLink.bindLong(2, location.getId());
            // The delete runs before the insert so the insert cannot add a second row for the same
            // group and location.
            deleteGroupLink.executeUpdateDelete();

            SQLiteStatement groupLink = db.compileStatement(
                    "INSERT INTO LOCATION_GROUPS_LOCATIONS (location_group_id, location_id) VALUES (?,?)");
            groupLink.bindLong(1, location.getLocationGroupId());
            groupLink.bindLong(2, location.getId());
            groupLink.executeInsert();
        }

        // A null menu list leaves the existing menu links untouched. An empty list still runs the
        // delete and inserts nothing, so the location ends up with no menus.
        if (location.getMenuIds() != null) {
            SQLiteStatement deleteMenuLinks = db.compileStatement("DELETE FROM LOCATIONS_MENUS WHERE location_id = ?");
            deleteMenuLinks.bindLong(1, location.getId());
            deleteMenuLinks.executeUpdateDelete();

            // The insert is compiled once and reused for every menu id. clearBindings drops the
            // previous pair before the next one is bound.
            SQLiteStatement menuLink = db.compileStatement(
                    "INSERT INTO LOCATIONS_MENUS (location_id, menu_id) VALUES (?,?)");
            for (Long menuId : location.getMenuIds()) {
                menuLink.clearBindings();
                menuLink.bindLong(1, location.getId());
                // menuId is unboxed for bindLong, so the list must not hold a null element, or
                // this line throws NullPointerException.
                menuLink.bindLong(2, menuId);
                menuLink.executeInsert();
            }
        }
    }

    /**
     * Restricts by the fields that are set: id above 0, company id above 0.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Location location) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Only positive values add a filter, so an example with id 0 and company id 0 adds none.
        if (location.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(location.getId()));
        }
        if (location.getCompanyId() > 0) {
            restrictions.addRestriction(COMPANY_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(location.getCompanyId()));
        }
        return restrictions;
    }

    /**
     * Replaces the user's location links with the given locations, inside the caller's
     * transaction (UserDao#saveChildren).
     */
    void saveUserLinks(long userId, List<Location> locations, SQLiteDatabase db) throws SQLiteException {
        // All of the user's links are deleted first, so an empty list leaves the user with no
        // locations. Only the location ids are used, and the LOCATION rows themselves are not
        // written here.
        SQLiteStatement deleteLinks = db.compileStatement("DELETE FROM USERS_LOCATIONS WHERE user_id = ?");
        deleteLinks.bindLong(1, userId);
        deleteLinks.executeUpdateDelete();

        SQLiteStatement link = db.compileStatement("INSERT INTO USERS_LOCATIONS (user_id, location_id) VALUES (?,?)");
        for (Location location : locations) {
            link.clearBindings();
            link.bindLong(1, userId);
            link.bindLong(2, location.getId());
            link.executeInsert();
        }
    }

    /**
     * The company's locations linked to the location group.
     */
    public List<Location> findByCompanyByLocationGroup(long companyId, long locationGroupId) {
        // The company filter applies to the LOCATION row, and the subquery keeps only ids linked
        // to the group. For company 5 and group 2, the args are "5" and "2", in placeholder order.
        String query = "SELECT * FROM " + getTableName() + " WHERE " + COMPANY_ID_COLUMN + " = ? AND id IN ("
                + "SELECT location_id FROM LOCATION_GROUPS_LOCATIONS WHERE location_group_id = ?)";
        return query(query, new String[]{String.valueOf(companyId), String.valueOf(locationGroupId)});
    }

    /**
     * The company's locations linked both to the location group and to the user.
     */
    public List<Location> findByCompanyByLocationGroupByUserId(long companyId, long locationGroupId, long userId) {
        // Both subqueries must hold, so a location linked to the group but not to the user is left
        // out.
        String query = "SELECT * FROM " + getTableName() + " WHERE " + COMPANY_ID_COLUMN + " = ? AND id IN ("
                + "SELECT location_id FROM LOCATION_GROUPS_LOCATIONS WHERE location_group_id = ?) AND id IN ("
                + "SELECT location_id FROM USERS_LOCATIONS WHERE user_id = ?)";
        return query(query, new String[]{String.valueOf(companyId), String.valueOf(locationGroupId),
                String.valueOf(userId)});
    }

    private List<Location> query(String query, String[] args) {
        // A readable database is opened for each call and closed in the finally block, even when
        // rawQuery or getList throws.
        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, args);
            // The cursor is moved to its first row before getList reads it. On an empty result,
            // moveToFirst returns false and that return value is not checked.
            cursor.moveToFirst();
            List<Location> list = getList(cursor);
            cursor.close();
            return list;
        } finally {
            database.close();
        }
    }
}
