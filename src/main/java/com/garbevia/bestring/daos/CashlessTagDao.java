/*
 * Reads and writes a cashless tag as one object graph: the tag row, one optional patron row, one
 * optional open loop row, and its closed loop funds and item tokens. The patron and open loop rows
 * are handled directly with SQL here. The closed loop rows go through PatronLoadedFundsDao,
 * SponsorLoadedFundsDao and ItemTokenDao: findByExample when loading, and their three-argument
 * save on the same database when saving. Every child row is linked by the tag's id, so that id has
 * to be final before saveChildren runs. saveList stamps a page of tags with a location group,
 * saves it, and then broadcasts the group's tag count.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.CashlessTagStatus;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.OpenLoopStatus;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.models.cashless.ClosedLoop;
import com.garbevia.bestring.models.cashless.ItemToken;
import com.garbevia.bestring.models.cashless.OpenLoop;
import com.garbevia.bestring.models.cashless.Patron;
import com.garbevia.bestring.models.cashless.PatronLoadedFunds;
import com.garbevia.bestring.models.cashless.SponsorLoadedFunds;
import com.garbevia.bestring.utils.Constants;

import java.util.List;

/**
 * Data Access Object for {@link CashlessTag}. The tag row is in CASHLESS_TAG; its patron and open
 * loop are one row each in CASHLESS_TAG_PATRON and CASHLESS_TAG_OPEN_LOOP, and its closed loop is
 * spread over PATRON_LOADED_FUNDS, SPONSOR_LOADED_FUNDS and ITEM_TOKEN. Saving a tag replaces the
 * stored tag and all of its children.
 */
public class CashlessTagDao extends BaseDao<CashlessTag> {

    /**
     * CASHLESS_TAG_ID_COLUMN is the link column in all five child tables, and STATUS_COLUMN is
     * used by both the tag table and the open loop table.
     */
    private static final String UID_COLUMN = "uid";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";
    private static final String STATUS_COLUMN = "status";
    private static final String HUMAN_READABLE_NUMBER_COLUMN = "human_readable_number";
    private static final String PIN_COLUMN = "pin";
    private static final String CASHLESS_TAG_ID_COLUMN = "cashless_tag_id";
    private static final String EMAIL_COLUMN = "email";
    private static final String PATRON_PAYMENT_PROFILE_ID_COLUMN = "patron_payment_profile_id";

    /**
     * These two child tables have no DAO of their own; the other three tables are named through
     * their DAOs' getTableName.
     */
    private static final String PATRON_TABLE = "CASHLESS_TAG_PATRON";
    private static final String OPEN_LOOP_TABLE = "CASHLESS_TAG_OPEN_LOOP";

    public CashlessTagDao(Context context) {
        super(context);
    }

    public CashlessTagDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "CASHLESS_TAG";
    }

    /**
     * The server id is kept; a tag with the same id is replaced.
     */
    @Override
    protected String getInsertStatementString() {
        return "INSERT OR REPLACE INTO " + getTableName()
                + " (id," + UID_COLUMN + "," + LOCATION_GROUP_ID_COLUMN + "," + STATUS_COLUMN + ","
                + HUMAN_READABLE_NUMBER_COLUMN + "," + PIN_COLUMN + ") VALUES (?,?,?,?,?,?)";
    }

    /**
     * An id of 0 is bound as null, so SQLite gives the row a new id. The status is stored as its
     * ordinal; null values are stored as null.
     */
    @Override
    protected void fillInInsertStatement(CashlessTag tag, SQLiteStatement statement) {
        if (tag.getId() > 0) {
            statement.bindLong(1, tag.getId());
        } else {
            statement.bindNull(1);
        }
        bindTagColumns(tag, statement);
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET "
                + UID_COLUMN + " = ?, "
                + LOCATION_GROUP_ID_COLUMN + " = ?, "
                + STATUS_COLUMN + " = ?, "
                + HUMAN_READABLE_NUMBER_COLUMN + " = ?, "
                + PIN_COLUMN + " = ? "
                + "WHERE id = ?";
    }

    /**
     * Updates the tag row only; the children are left as they are.
     */
    @Override
    protected void fillInUpdateStatement(CashlessTag tag, SQLiteStatement statement) {
        // The indexes sit one lower than in the insert because the id moves to the WHERE clause at
        // index 6, which is why bindTagColumns cannot be reused here.
        bindString(statement, 1, tag.getUid());
        statement.bindLong(2, tag.getLocationGroupId());
        if (tag.getStatus() != null) {
            statement.bindLong(3, tag.getStatus().ordinal());
        } else {
            statement.bindNull(3);
        }
        bindString(statement, 4, tag.getHumanReadableNumber());
        bindString(statement, 5, tag.getPin());
        statement.bindLong(6, tag.getId());
    }

    /**
     * Binds uid, location group, status, human readable number and pin at indexes 2 to 6, after
     * the id.
     */
    private void bindTagColumns(CashlessTag tag, SQLiteStatement statement) {
        bindString(statement, 2, tag.getUid());
        statement.bindLong(3, tag.getLocationGroupId());
        if (tag.getStatus() != null) {
            statement.bindLong(4, tag.getStatus().ordinal());
        } else {
            statement.bindNull(4);
        }
        bindString(statement, 5, tag.getHumanReadableNumber());
        bindString(statement, 6, tag.getPin());
    }

    /**
     * Every nullable string goes through this helper, because SQLiteStatement.bindString throws on
     * null.
     */
    private static void bindString(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }

    @Override
    protected CashlessTag getObject(Cursor cursor) {
        CashlessTag tag = new CashlessTag();
        tag.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        tag.setUid(cursor.getString(cursor.getColumnIndexOrThrow(UID_COLUMN)));
        tag.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        // The status is stored as its ordinal, so reordering the CashlessTagStatus constants
        // changes what stored rows mean; for example, a stored 2 always reads back as whichever
        // constant is third.
        int statusIndex = cursor.getColumnIndexOrThrow(STATUS_COLUMN);
        if (!cursor.isNull(statusIndex)) {
            tag.setStatus(CashlessTagStatus.values()[cursor.getInt(statusIndex)]);
        }
        tag.setHumanReadableNumber(cursor.getString(cursor.getColumnIndexOrThrow(HUMAN_READABLE_NUMBER_COLUMN)));
        tag.setPin(cursor.getString(cursor.getColumnIndexOrThrow(PIN_COLUMN)));
        return tag;
    }

    /**
     * Patron and open loop stay null when the tag has none. The closed loop is always set: its
     * patron funds are null when there are none, and its sponsor funds and item tokens are empty
     * lists.
     */
    @Override
    protected void loadChildren(CashlessTag tag) {
        // Selection arguments for query must be strings, so the id is converted once and used by
        // both queries.
        String[] tagId = new String[]{String.valueOf(tag.getId())};
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Only the first row is read; saveChildren deletes before it inserts, so there is at
            // most one patron row per tag.
            Cursor cursor = db.query(PATRON_TABLE, null, CASHLESS_TAG_ID_COLUMN + " = ?", tagId,
                    null, null, null);
            if (cursor.moveToFirst()) {
                Patron patron = new Patron();
                patron.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(EMAIL_COLUMN)));
                tag.setPatron(patron);
            }
            // The cursor variable is reused for the next query, so the first cursor is closed
            // before it is replaced.
            cursor.close();

            cursor = db.query(OPEN_LOOP_TABLE, null, CASHLESS_TAG_ID_COLUMN + " = ?", tagId,
                    null, null, null);
            if (cursor.moveToFirst()) {
                OpenLoop openLoop = new OpenLoop();
                int statusIndex = cursor.getColumnIndexOrThrow(STATUS_COLUMN);
                if (!cursor.isNull(statusIndex)) {
                    openLoop.setStatus(OpenLoopStatus.values()[cursor.getInt(statusIndex)]);
                }
                openLoop.setPatronPaymentProfileId(cursor.getString(cursor.getColumnIndexOrThrow(PATRON_PAYMENT_PROFILE_ID_COLUMN)));
                tag.setOpenLoop(openLoop);
            }
            cursor.close();
        } finally {
            // This connection is closed before the child DAOs run their own queries below.
            db.close();
        }

        ClosedLoop closedLoop = new ClosedLoop();
        PatronLoadedFunds patronLoadedFunds = new PatronLoadedFunds();
        patronLoadedFunds.setCashlessTagId(tag.getId());
        // Each child DAO is queried by example with only the cashless tag id set on the example.
        closedLoop.setPatronLoadedFunds(new PatronLoadedFundsDao(getContext()).findOneByExample(patronLoadedFunds));
        SponsorLoadedFunds sponsorLoadedFunds = new SponsorLoadedFunds();
        sponsorLoadedFunds.setCashlessTagId(tag.getId());
        closedLoop.setSponsorLoadedFunds(new SponsorLoadedFundsDao(getContext()).findByExample(sponsorLoadedFunds));
        ItemToken itemToken = new ItemToken();
        itemToken.setCashlessTagId(tag.getId());
        closedLoop.setItemTokens(new ItemTokenDao(getContext()).findByExample(itemToken));
        tag.setClosedLoop(closedLoop);
    }

    /**
     * The tag id must already be set. Children stored earlier for this tag are deleted first, so
     * the stored children are exactly the ones the tag holds now.
     */
    @Override
    protected void saveChildren(CashlessTag tag, SQLiteDatabase db) throws SQLiteException {
        // All deletes run on the passed database before any insert. If that database is in a
        // transaction, the old and new children therefore swap together.
        String[] tagId = new String[]{String.valueOf(tag.getId())};
        db.delete(PATRON_TABLE, CASHLESS_TAG_ID_COLUMN + " = ?", tagId);
        db.delete(OPEN_LOOP_TABLE, CASHLESS_TAG_ID_COLUMN + " = ?", tagId);
        // These DAOs supply table names, insert SQL and the three-argument save; all of their
        // writes here go to the passed db.
        PatronLoadedFundsDao patronLoadedFundsDao = new PatronLoadedFundsDao(getContext());
        SponsorLoadedFundsDao sponsorLoadedFundsDao = new SponsorLoadedFundsDao(getContext());
        ItemTokenDao itemTokenDao = new ItemTokenDao(getContext());
        db.delete(patronLoadedFundsDao.getTableName(), CASHLESS_TAG_ID_COLUMN + " = ?", tagId);
        db.delete(sponsorLoadedFundsDao.getTableName(), CASHLESS_TAG_ID_COLUMN + " = ?", tagId);
        db.delete(itemTokenDao.getTableName(), CASHLESS_TAG_ID_COLUMN + " = ?", tagId);

        if (tag.getPatron() != null) {
            // The statement is compiled on the spot, because at most one patron row is written.
            SQLiteStatement statement = db.compileStatement("INSERT INTO " + PATRON_TABLE
                    + " (" + CASHLESS_TAG_ID_COLUMN + "," + EMAIL_COLUMN + ") VALUES (?,?)");
            statement.bindLong(1, tag.getId());
            bindString(statement, 2, tag.getPatron().getEmail());
            statement.executeInsert();
        }
        if (tag.getOpenLoop() != null) {
            SQLiteStatement statement = db.compileStatement("INSERT INTO " + OPEN_LOOP_TABLE
                    + " (" + CASHLESS_TAG_ID_COLUMN + "," + STATUS_COLUMN + "," + PATRON_PAYMENT_PROFILE_ID_COLUMN
                    + ") VALUES (?,?,?)");
            statement.bindLong(1, tag.getId());
            // The open loop status is stored as an ordinal too, so the order of the OpenLoopStatus
            // constants fixes what stored values mean.
            if (tag.getOpenLoop().getStatus() != null) {
                statement.bindLong(2, tag.getOpenLoop().getStatus().ordinal());
            } else {
                statement.bindNull(2);
            }
            bindString(statement, 3, tag.getOpenLoop().getPatronPaymentProfileId());
            statement.executeInsert();
        }
        ClosedLoop closedLoop = tag.getClosedLoop();
        if (closedLoop != null) {
            if (closedLoop.getPatronLoadedFunds() != null) {
                // The child is stamped with the tag's id before saving, so it links to this tag
                // even when the tag's id was generated during this save.
                closedLoop.getPatronLoadedFunds().setCashlessTagId(tag.getId());
                patronLoadedFundsDao.save(db.compileStatement(patronLoadedFundsDao.getInsertStatementString()),
                        closedLoop.getPatronLoadedFunds(), db);
            }
            if (closedLoop.getSponsorLoadedFunds() != null && !closedLoop.getSponsorLoadedFunds().isEmpty()) {
                // The insert statement is compiled once and passed to save for every sponsor funds
                // item; an empty list compiles nothing.
                SQLiteStatement statement = db.compileStatement(sponsorLoadedFundsDao.getInsertStatementString());
                for (SponsorLoadedFunds sponsorLoadedFunds : closedLoop.getSponsorLoadedFunds()) {
                    sponsorLoadedFunds.setCashlessTagId(tag.getId());
                    sponsorLoadedFundsDao.save(statement, sponsorLoadedFunds, db);
                }
            }
            if (closedLoop.getItemTokens() != null && !closedLoop.getItemTokens().isEmpty()) {
                // The same pattern as the sponsor funds: one compiled statement for all item
                // tokens, each stamped with the tag id first.
                SQLiteStatement statement = db.compileStatement(itemTokenDao.getInsertStatementString());
                for (ItemToken itemToken : closedLoop.getItemTokens()) {
                    itemToken.setCashlessTagId(tag.getId());
                    itemTokenDao.save(statement, itemToken, db);
                }
            }
        }
    }

    /**
     * Restricts by id when above 0, by uid when set, and by location group when above 0, so a
     * uid plus a location group finds that group's tag.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(CashlessTag tag) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // An id of 0 and a location group of 0 add no condition. For example, uid "A" with group 7
        // matches only group 7's tag, while uid "A" with group 0 matches that uid in any group.
        if (tag.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(tag.getId()));
        }
        if (tag.getUid() != null) {
            restrictions.addRestriction(UID_COLUMN + " = ?");
            restrictions.addRestrictionValue(tag.getUid());
        }
        if (tag.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(tag.getLocationGroupId()));
        }
        return restrictions;
    }

    /**
     * Saves a page of tags downloaded for the location group, with their children, in one
     * transaction. Then the new tag count of the group is broadcast as
     * com.garbevia.bestring.broadcast.CASHLESS_TAG_COUNT_CHANGED.
     */
    public void saveList(List<CashlessTag> list, long locationGroupId) throws SQLiteException {
        // The caller's group overwrites whatever group each tag carried, so the count below and
        // later group lookups include these tags.
        for (CashlessTag tag : list) {
            tag.setLocationGroupId(locationGroupId);
        }
        // The broadcast comes only after this returns, so if saving throws, no count is sent.
        saveList(list);

        Intent intent = new Intent(Constants.BROADCAST_CASHLESS_TAG_COUNT_CHANGED);
        intent.putExtra(Constants.EXTRA_CASHLESS_TAGS_COUNT,
                getCashlessTagCountByLocationGroupId(locationGroupId));
        getContext().sendBroadcast(intent);
    }

    public long getCashlessTagCountByLocationGroupId(long locationGroupId) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // queryNumEntries runs a SELECT COUNT(*) with this selection and returns the result as
            // a long.
            return DatabaseUtils.queryNumEntries(db, getTableName(), LOCATION_GROUP_ID_COLUMN + " = ?",
                    new String[]{String.valueOf(locationGroupId)});
        } finally {
            db.close();
        }
    }
}
