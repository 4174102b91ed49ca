/*
 * Persists companies and, through saveChildren, the location groups they own together with the
 * company-to-group link rows. A save writes the COMPANY row through the insert or update string,
 * then rebuilds the links. The company's old links are deleted first. Each current group is then
 * saved with a single compiled LocationGroupDao insert statement, and a fresh link row is added
 * for it. Reading a company fills only its own three columns.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.Company;
import com.garbevia.bestring.models.LocationGroup;

/**
 * Maps Company to the COMPANY table. Saving a company also saves its location groups through
 * LocationGroupDao and links them to it in COMPANIES_LOCATION_GROUPS.
 */
public class CompanyDao extends BaseDao<Company> {

    /**
     * Column names used by the insert, update and read code; they must match COMPANY.
     */
    private static final String NAME_COLUMN = "name";
    private static final String TABLET_ID_COLUMN = "tablet_id";

    public CompanyDao(Context context) {
        super(context);
    }

    public CompanyDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "COMPANY";
    }

    @Override
    protected String getInsertStatementString() {
        // The server id is the key, so saving a company again replaces its row.
        return "INSERT OR REPLACE INTO " + getTableName() + " (id," + NAME_COLUMN + "," + TABLET_ID_COLUMN + ")"
                + " VALUES (?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Company company, SQLiteStatement statement) {
        statement.bindLong(1, company.getId());
        // A null name is stored as NULL and read back as null by getObject.
        if (company.getName() != null) {
            statement.bindString(2, company.getName());
        } else {
            statement.bindNull(2);
        }
        statement.bindLong(3, company.getTabletId());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + NAME_COLUMN + " = ?, " + TABLET_ID_COLUMN + " = ?"
                + " WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Company company, SQLiteStatement statement) {
        if (company.getName() != null) {
            statement.bindString(1, company.getName());
        } else {
            statement.bindNull(1);
        }
        statement.bindLong(2, company.getTabletId());
        // The id goes last, at 3, to match the WHERE placeholder after the two SET columns.
        statement.bindLong(3, company.getId());
    }

    @Override
    protected Company getObject(Cursor cursor) {
        Company company = new Company();
        company.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        company.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));
        company.setTabletId(cursor.getLong(cursor.getColumnIndexOrThrow(TABLET_ID_COLUMN)));
        return company;
    }

    /**
     * Location groups are read through LocationGroupDao#findActiveByCompanyId instead.
     */
    @Override
    protected void loadChildren(Company company) {
    }

    /**
     * The company's links are rewritten from its current list, so groups the server no longer
     * sends stop being listed for it. The group rows themselves are saved (replaced) with their
     * promotions and coupons, inside the caller's transaction.
     */
    @Override
    protected void saveChildren(Company company, SQLiteDatabase db) throws SQLiteException {
        // A null list returns before the delete, so existing links stay; an empty list deletes
        // them all and adds none.
        if (company.getLocationGroups() == null) {
            return;
        }
        // Deleting first means a group that is sent again gets one link rather than a duplicate.
        SQLiteStatement deleteLinks = db.compileStatement(
                "DELETE FROM COMPANIES_LOCATION_GROUPS WHERE company_id = ?");
        deleteLinks.bindLong(1, company.getId());
        deleteLinks.executeUpdateDelete();

        LocationGroupDao locationGroupDao = new LocationGroupDao(getContext());
        // One insert statement is compiled from LocationGroupDao's insert string and reused for
        // every group in the loop.
        SQLiteStatement groupStatement = db.compileStatement(locationGroupDao.getInsertStatementString());
        SQLiteStatement linkStatement = db.compileStatement(
                "INSERT INTO COMPANIES_LOCATION_GROUPS (company_id, location_group_id) VALUES (?,?)");
        for (LocationGroup locationGroup : company.getLocationGroups()) {
            locationGroupDao.save(groupStatement, locationGroup, db);
            // Bindings are cleared so that values from the previous group cannot carry over; both
            // values are then bound again for this group.
            linkStatement.clearBindings();
            linkStatement.bindLong(1, company.getId());
            linkStatement.bindLong(2, locationGroup.getId());
            linkStatement.executeInsert();
        }
    }
}
