/*
 * Runs the shared SQLite work for every model DAO: subclasses give the table name, the insert and
 * update SQL with their bindings, the row-to-object mapping, the child hooks and the query
 * restrictions. Saves run in one transaction per call, with saveList reusing one compiled insert
 * for the whole list; updates and deletes run without one. Every operation takes its own
 * reference-counted database handle and closes it before returning. The fetch type decides whether
 * rows read back get their children loaded.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common SQLite access for the DAOs: each subclass gives its table, its statements and the mapping
 * of one row; this class runs the queries and the transactions.
 */
public abstract class BaseDao<T extends BaseModel> {

    private final Context context;
    /**
     * EAGER makes getList call loadChildren on every row read; any other value leaves children
     * unloaded.
     */
    private final FetchType fetchType;

    public BaseDao(Context context) {
        // Lazy by default, so finds return rows without their children.
        this(context, FetchType.LAZY);
    }

    public BaseDao(Context context, FetchType fetchType) {
        this.context = context;
        this.fetchType = fetchType;
    }

    protected abstract String getTableName();

    protected abstract String getInsertStatementString();

    /**
     * Binds the instance into a statement compiled from getInsertStatementString.
     */
    protected abstract void fillInInsertStatement(T instance, SQLiteStatement statement);

    protected abstract String getUpdateStatementString();

    /**
     * Binds the instance into a statement compiled from getUpdateStatementString.
     */
    protected abstract void fillInUpdateStatement(T instance, SQLiteStatement statement);

    /**
     * Maps the cursor's current row; it must not move the cursor, since getList advances it.
     */
    protected abstract T getObject(Cursor cursor);

    protected abstract void loadChildren(T instance);

    /**
     * Runs inside the save transaction with its database, so a throw here rolls back the parent
     * row too.
     */
    protected abstract void saveChildren(T instance, SQLiteDatabase db) throws SQLiteException;

    /** By default an example restricts by its id when it has one. */
    protected SqlRestrictionsWrapper getQueryRestrictions(T example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        return restrictions;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Every caller closes the handle it gets; the shared connection stays open because each handle
     * holds a reference of its own.
     */
    protected SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        database.acquireReference();
        return database;
    }

    protected SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Same counted reference as the readable handle; callers close it when done.
        database.acquireReference();
        return database;
    }

    /** Reads the rows from the cursor's current position to its end. */
    protected List<T> getList(Cursor cursor) {
        List<T> list = new ArrayList<>();
        // The loop stops at the end of the cursor, and an empty cursor reads nothing.
        while (!cursor.isAfterLast() && cursor.getCount() > 0) {
            T instance = getObject(cursor);
            if (fetchType == FetchType.EAGER) {
                loadChildren(instance);
            }
            list.add(instance);
            cursor.moveToNext();
        }
        return list;
    }

    public void save(T instance) throws SQLiteException {
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.beginTransaction();
            try {
                // Any throw skips setTransactionSuccessful, so endTransaction rolls back the
                // insert and its children.
                save(database.compileStatement(getInsertStatementString()), instance, database);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            database.close();
        }
    }

    /** Saves with a statement compiled from getInsertStatementString, inside the caller's transaction. */
    void save(SQLiteStatement statement, T instance, SQLiteDatabase database) throws SQLiteException {
        // Clears what the previous instance bound, since saveList reuses the statement.
        statement.clearBindings();
        fillInInsertStatement(instance, statement);
        long rowId = statement.executeInsert();
        // Id 0 marks a new instance, which takes the row id the insert returns; a nonzero id is
        // kept.
        if (instance.getId() == 0) {
            instance.setId(rowId);
        }
        saveChildren(instance, database);
    }

    public void saveList(List<T> list) throws SQLiteException {
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.beginTransaction();
            try {
                // Compiled once and reused for each item; for a list of three where the third
                // throws, none of the three is kept.
                SQLiteStatement statement = database.compileStatement(getInsertStatementString());
                for (T instance : list) {
                    save(statement, instance, database);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            database.close();
        }
    }

    public void update(T instance) throws SQLiteException {
        SQLiteDatabase database = getWritableDatabase();
        try {
            // No transaction and no saveChildren: only the instance's own row is updated.
            SQLiteStatement statement = database.compileStatement(getUpdateStatementString());
            fillInUpdateStatement(instance, statement);
            statement.executeUpdateDelete();
        } finally {
            database.close();
        }
    }

    public void delete(T example) {
        SqlRestrictionsWrapper restrictions = getQueryRestrictions(example);
        SQLiteDatabase database = getWritableDatabase();
        try {
            // Uses the same restrictions as findByExample, so an example matches the same rows
            // here as there.
            database.delete(getTableName(), restrictions.getWhereClause(), restrictions.getRestrictionValues());
        } finally {
            database.close();
        }
    }

    public void deleteList(List<T> list) {
        // Each delete opens its own handle and commits alone, so a throw midway leaves earlier
        // deletions done.
        for (T instance : list) {
            delete(instance);
        }
    }

    public void clearTable() {
        SQLiteDatabase database = getWritableDatabase();
        try {
            // A null where clause deletes every row.
            database.delete(getTableName(), null, null);
        } finally {
            database.close();
        }
    }

    public List<T> findByExample(T example) {
        SqlRestrictionsWrapper restrictions = getQueryRestrictions(example);
        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.query(getTableName(), null, restrictions.getWhereClause(),
                    restrictions.getRestrictionValues(), null, null, null);
            // Positions on the first row so getList can read from there.
            cursor.moveToFirst();
            List<T> list = getList(cursor);
            cursor.close();
            return list;
        } finally {
            database.close();
        }
    }

    public T findOneByExample(T example) {
        List<T> list = findByExample(example);
        // No ORDER BY is given, so which matching row comes first is left to SQLite.
        return list.isEmpty() ? null : list.get(0);
    }

    public Map<Long, T> findMapByExample(T example) {
        Map<Long, T> map = new HashMap<>();
        for (T instance : findByExample(example)) {
            // Rows sharing an id overwrite each other and the last one read wins; with
            // AttributeDao, the same id under two menus keeps only one.
            map.put(instance.getId(), instance);
        }
        return map;
    }

    /** The row with the lowest id, or null when the table is empty. */
    protected T findFirst() {
        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.query(getTableName(), null, null, null, null, null, "id ASC", "1");
            cursor.moveToFirst();
            List<T> list = getList(cursor);
            cursor.close();
            return list.isEmpty() ? null : list.get(0);
        } finally {
            database.close();
        }
    }

    /** The number of rows in the table. */
    protected long count() {
        SQLiteDatabase database = getReadableDatabase();
        try {
            // Counts with DatabaseUtils without loading any rows.
            return DatabaseUtils.queryNumEntries(database, getTableName());
        } finally {
            database.close();
        }
    }

    public List<T> findAll() {
        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.query(getTableName(), null, null, null, null, null, null);
            cursor.moveToFirst();
            List<T> list = getList(cursor);
            cursor.close();
            return list;
        } finally {
            database.close();
        }
    }
}
