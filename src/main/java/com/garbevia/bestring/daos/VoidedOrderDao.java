/*
 * Stores voided orders as rows of VOIDED_ORDER through the BaseDao hooks it overrides. Each SQL
 * string is paired with a fill method that binds values in the same placeholder order. getObject
 * rebuilds a VoidedOrder from a cursor row, and getQueryRestrictions turns an order's id and order
 * id into a WHERE clause. Voided orders have no child rows, so both child hooks do nothing. peek
 * and getBatchedVoidsCount let callers look at the queue without changing it.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.VoidReason;
import com.garbevia.bestring.models.VoidedOrder;


/**
 * Maps VoidedOrder to the VOIDED_ORDER table, used as a FIFO queue like BATCHED_ORDER: the lowest
 * id is the head, and an order saved with id 0 gets a new id at the end.
 */
public class VoidedOrderDao extends BaseDao<VoidedOrder> {

    /**
     * The insert, the update and the cursor mapping all use these names, so the three stay in
     * step; the id column is written as the literal "id".
     */
    private static final String ORDER_ID_COLUMN = "order_id";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String ORDER_JSON_COLUMN = "order_json";
    private static final String VOID_REASON_COLUMN = "void_reason";

    public VoidedOrderDao(Context context) {
        super(context);
    }

    public VoidedOrderDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "VOIDED_ORDER";
    }

    @Override
    protected String getInsertStatementString() {
        // The id is not inserted, so every save gets a new one at the end of the queue.
        return "INSERT INTO " + getTableName() + " (" + ORDER_ID_COLUMN + "," + MENU_ID_COLUMN + ","
                + LOCATION_ID_COLUMN + "," + ORDER_JSON_COLUMN + "," + VOID_REASON_COLUMN + ") VALUES (?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(VoidedOrder order, SQLiteStatement statement) {
        // SQLiteStatement.bindString throws IllegalArgumentException on null, so orderId and
        // orderJson must be set before a save; a null void reason fails at ordinal() below.
        statement.bindString(1, order.getOrderId());
        statement.bindLong(2, order.getMenuId());
        statement.bindLong(3, order.getLocationId());
        statement.bindString(4, order.getOrderJson());
        // Stored as the ordinal, the same number that is sent to the server.
        statement.bindLong(5, order.getVoidReason().ordinal());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + ORDER_ID_COLUMN + " = ?, " + MENU_ID_COLUMN + " = ?, "
                + LOCATION_ID_COLUMN + " = ?, " + ORDER_JSON_COLUMN + " = ?, " + VOID_REASON_COLUMN + " = ?"
                + " WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(VoidedOrder order, SQLiteStatement statement) {
        statement.bindString(1, order.getOrderId());
        statement.bindLong(2, order.getMenuId());
        statement.bindLong(3, order.getLocationId());
        statement.bindString(4, order.getOrderJson());
        statement.bindLong(5, order.getVoidReason().ordinal());
        // Index 6 fills the WHERE id placeholder that follows the five SET values.
        statement.bindLong(6, order.getId());
    }

    @Override
    protected VoidedOrder getObject(Cursor cursor) {
        VoidedOrder order = new VoidedOrder();
        order.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        order.setOrderId(cursor.getString(cursor.getColumnIndexOrThrow(ORDER_ID_COLUMN)));
        order.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        order.setLocationId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
        order.setOrderJson(cursor.getString(cursor.getColumnIndexOrThrow(ORDER_JSON_COLUMN)));
        // The stored ordinal is read back as an index into VoidReason.values(), so reordering or
        // removing enum constants changes the meaning of rows already saved; a stored number
        // outside the array's range throws ArrayIndexOutOfBoundsException.
        order.setVoidReason(VoidReason.values()[cursor.getInt(cursor.getColumnIndexOrThrow(VOID_REASON_COLUMN))]);
        return order;
    }

    @Override
    protected void loadChildren(VoidedOrder order) {
        // No children to load.
    }

    @Override
    protected void saveChildren(VoidedOrder order, SQLiteDatabase db) throws SQLiteException {
        // No children to save.
    }

    /**
     * Restricts by id when above 0 and by order id when set.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(VoidedOrder order) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // An id of 0 or below, as on an order not yet saved, adds no id condition. With both
        // conditions present the wrapper joins them with AND, so id 7 with order id "A" matches
        // only a row that has both; with neither, the WHERE clause is null.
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
     * The head of the queue (lowest id) without removing it, or null when the queue is empty.
     */
    public VoidedOrder peek() {
        return findFirst();
    }

    /**
     * Gives BatchesInfoDialog its voids total, using count() from BaseDao.
     */
    public long getBatchedVoidsCount() {
        return count();
    }
}
