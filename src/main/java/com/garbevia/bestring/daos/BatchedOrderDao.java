/*
 * Stores batched orders as flat rows in BATCHED_ORDER with no child tables, overriding BaseDao's
 * hooks for SQL strings, statement bindings, row mapping and query restrictions. The public save
 * and delete wrap the inherited ones, so each change made through them is followed by a broadcast
 * of the new row count. peek and moveOrderToEnd let a caller work through the queue from the head
 * and push an order back behind all the others.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.utils.Constants;


/**
 * Maps BatchedOrder to the BATCHED_ORDER table, used as a FIFO queue: ids are generated in
 * increasing order (AUTOINCREMENT never reuses one), so the lowest id is the head and a row saved
 * again with a new id goes to the end.
 */
public class BatchedOrderDao extends BaseDao<BatchedOrder> {

    /**
     * Column names shared by the SQL strings, getObject and getQueryRestrictions; the row id
     * column is written as the literal "id".
     */
    private static final String ORDER_ID_COLUMN = "order_id";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String ORDER_JSON_COLUMN = "order_json";

    public BatchedOrderDao(Context context) {
        super(context);
    }

    public BatchedOrderDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "BATCHED_ORDER";
    }

    @Override
    protected String getInsertStatementString() {
        // The id is not inserted, so every save gets a new one at the end of the queue.
        return "INSERT INTO " + getTableName() + " (" + ORDER_ID_COLUMN + "," + MENU_ID_COLUMN + ","
                + LOCATION_ID_COLUMN + "," + ORDER_JSON_COLUMN + ") VALUES (?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(BatchedOrder order, SQLiteStatement statement) {
        // bindString rejects null with IllegalArgumentException, so the order id and the JSON must
        // be set before an order is saved.
        statement.bindString(1, order.getOrderId());
        statement.bindLong(2, order.getMenuId());
        statement.bindLong(3, order.getLocationId());
        statement.bindString(4, order.getOrderJson());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + ORDER_ID_COLUMN + " = ?, " + MENU_ID_COLUMN + " = ?, "
                + LOCATION_ID_COLUMN + " = ?, " + ORDER_JSON_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(BatchedOrder order, SQLiteStatement statement) {
        // The bind indexes follow the SET list, and the row id comes last at index 5 for the WHERE
        // clause.
        statement.bindString(1, order.getOrderId());
        statement.bindLong(2, order.getMenuId());
        statement.bindLong(3, order.getLocationId());
        statement.bindString(4, order.getOrderJson());
        statement.bindLong(5, order.getId());
    }

    @Override
    protected BatchedOrder getObject(Cursor cursor) {
        BatchedOrder order = new BatchedOrder();
        // getColumnIndexOrThrow fails at once with IllegalArgumentException if the cursor lacks a
        // column, rather than reading a wrong index.
        order.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        order.setOrderId(cursor.getString(cursor.getColumnIndexOrThrow(ORDER_ID_COLUMN)));
        order.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        order.setLocationId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
        order.setOrderJson(cursor.getString(cursor.getColumnIndexOrThrow(ORDER_JSON_COLUMN)));
        return order;
    }

    @Override
    protected void loadChildren(BatchedOrder order) {
        // No children to load.
    }

    @Override
    protected void saveChildren(BatchedOrder order, SQLiteDatabase db) throws SQLiteException {
        // No children to save.
    }

    /**
     * Restricts by id when above 0 and by order id when set, so an example holding only the order
     * id matches that order's row.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(BatchedOrder order) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // An id of 0, as on an order that was never saved, adds no id condition.
        if (order.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(order.getId()));
        }
        if (order.getOrderId() != null) {
            restrictions.addRestriction(ORDER_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(order.getOrderId());
        }
        return restrictions;
    }

    /**
     * Queues the order, then tells the open screens the new queue length.
     */
    @Override
    public void save(BatchedOrder order) throws SQLiteException {
        // The count is broadcast after the write, so it already includes the new row; if
        // super.save throws, no broadcast is sent.
        super.save(order);
        sendCount();
    }

    /**
     * Removes the order from the queue, then tells the open screens the new queue length.
     */
    @Override
    public void delete(BatchedOrder order) {
        super.delete(order);
        sendCount();
    }

    /**
     * Broadcasts com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED with the queue length as
     * the long extra BATCHED_ORDERS_COUNT (the toolbar badge of BaseActivity and
     * CompanyLoginActivity).
     */
    private void sendCount() {
        Intent intent = new Intent(Constants.BROADCAST_BATCHED_ORDERS);
        // The count is queried again here rather than adjusted by one, so it matches the table
        // even when several DAOs write to it.
        intent.putExtra(Constants.EXTRA_BATCHED_ORDERS_COUNT, getBatchedOrdersCount());
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

    /**
     * The head of the queue (lowest id) without removing it, or null when the queue is empty.
     */
    public BatchedOrder peek() {
        return findFirst();
    }

    public long getBatchedOrdersCount() {
        return count();
    }

    /**
     * Deletes the order's row and inserts it again in one transaction, so it gets a new id at the
     * end of the queue; the instance takes the new id.
     */
    public void moveOrderToEnd(BatchedOrder order) throws SQLiteException {
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.beginTransaction();
            try {
                // The row is deleted directly rather than through delete, so no broadcast goes out
                // for the moment when the order is missing.
                SQLiteStatement delete = database.compileStatement("DELETE FROM " + getTableName() + " WHERE id = ?");
                delete.bindLong(1, order.getId());
                delete.executeUpdateDelete();

                // Resetting the id keeps the instance from pointing at the deleted row while the
                // insert runs.
                order.setId(0);
                // Uses the three-argument save on the open database, so the insert joins this
                // transaction. Unlike the public save, it sends no count broadcast, which is fine
                // because the count ends up unchanged.
                save(database.compileStatement(getInsertStatementString()), order, database);
                // If the delete or the insert throws, this is never reached, and endTransaction
                // rolls both back, so the order cannot disappear from the queue.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            // The database closes only after endTransaction, because the finally blocks are
            // nested.
            database.close();
        }
    }
}
