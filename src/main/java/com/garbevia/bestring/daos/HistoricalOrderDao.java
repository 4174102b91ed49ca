/*
 * Stores finished orders in HISTORICAL_ORDER and their payments in HISTORICAL_ORDER_PAYMENT, on
 * top of BaseDao's generic insert, update and lookup. The fill methods and getObject convert
 * between model and row, keeping enums as ordinals and amounts as BigDecimal text. saveChildren
 * writes the payments on the database handle it is given, and loadChildren reads them back by
 * order id. getPastOrders and getSearchPastOrders build restriction lists, the search adding
 * EXISTS subqueries over payments for its filters, and both share getPage for newest-first paging.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.HistoricalOrderType;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.HistoricalOrderPayment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps HistoricalOrder to the HISTORICAL_ORDER table. Its payments are child rows of
 * HISTORICAL_ORDER_PAYMENT, linked by the order id (not the row id), saved with the order and
 * loaded when EAGER.
 */
public class HistoricalOrderDao extends BaseDao<HistoricalOrder> {

    /**
     * The order id text, which is also the key that payment rows point to through
     * historical_order_id.
     */
    private static final String ORDER_ID_COLUMN = "order_id";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String ORDER_JSON_COLUMN = "order_json";
    private static final String TOTAL_COLUMN = "total";
    private static final String STATUS_COLUMN = "status";
    private static final String TIMESTAMP_COLUMN = "timestamp";
    private static final String TYPE_COLUMN = "type";

    /**
     * Payment rows reference orders by the text order id rather than the numeric row id, so the
     * order id must be set and must stay unchanged once payments exist.
     */
    private static final String PAYMENT_TABLE = "HISTORICAL_ORDER_PAYMENT";
    private static final String PAYMENT_HISTORICAL_ORDER_ID_COLUMN = "historical_order_id";
    /**
     * Same name as the order table's type column; inside addPaymentRestriction every payment
     * column carries the alias p, so the two never clash.
     */
    private static final String PAYMENT_TYPE_COLUMN = "type";
    private static final String PAYMENT_AMOUNT_COLUMN = "amount";
    private static final String PAYMENT_EMAIL_COLUMN = "email";
    private static final String PAYMENT_SIGNATURE_COLUMN = "signature";
    private static final String PAYMENT_CREDIT_CARD_NAME_COLUMN = "credit_card_name";
    private static final String PAYMENT_CREDIT_CARD_LAST_FOUR_COLUMN = "credit_card_last_four";
    private static final String PAYMENT_UID_COLUMN = "uid";
    private static final String PAYMENT_SPONSOR_ID_COLUMN = "sponsor_id";
    private static final String PAYMENT_SPONSOR_NAME_COLUMN = "sponsor_name";

    public HistoricalOrderDao(Context context) {
        super(context);
    }

    public HistoricalOrderDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "HISTORICAL_ORDER";
    }

    @Override
    protected String getInsertStatementString() {
        // Leaves out id so that SQLite assigns the next AUTOINCREMENT value. The eight
        // placeholders are bound by position in fillInInsertStatement, so both lists must keep the
        // same order.
        return "INSERT INTO " + getTableName() + " ("
                + ORDER_ID_COLUMN + ","
                + MENU_ID_COLUMN + ","
                + LOCATION_ID_COLUMN + ","
                + ORDER_JSON_COLUMN + ","
                + TOTAL_COLUMN + ","
                + STATUS_COLUMN + ","
                + TIMESTAMP_COLUMN + ","
                + TYPE_COLUMN
                + ") VALUES (?,?,?,?,?,?,?,?)";
    }

    /**
     * The total is stored as BigDecimal text; status and type as their ordinals.
     */
    @Override
    protected void fillInInsertStatement(HistoricalOrder order, SQLiteStatement statement) {
        // Android's bindString rejects null, so an order without an order id or order JSON cannot
        // be inserted; status and type must also be non-null or the ordinal calls throw.
        statement.bindString(1, order.getOrderId());
        statement.bindLong(2, order.getMenuId());
        statement.bindLong(3, order.getLocationId());
        statement.bindString(4, order.getOrderJson());
        // Example: a total of 12.50 is stored as "12.50" and read back by getObject with the same
        // scale, while a null total becomes SQL NULL.
        bindNullableString(statement, 5, order.getTotal() != null ? order.getTotal().toString() : null);
        // Ordinals tie stored rows to the enum's declaration order, so reordering or inserting
        // constants in OrderStatus or HistoricalOrderType changes the meaning of rows already
        // saved.
        statement.bindLong(6, order.getStatus().ordinal());
        statement.bindLong(7, order.getTimestamp());
        statement.bindLong(8, order.getType().ordinal());
    }

    /**
     * Only the status changes after an order is stored (sent, voided...), so it is all that is
     * updated.
     */
    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + STATUS_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(HistoricalOrder order, SQLiteStatement statement) {
        // Binds in placeholder order, status first and then the row id. An order with id 0 updates
        // no row, because AUTOINCREMENT ids start at 1.
        statement.bindLong(1, order.getStatus().ordinal());
        statement.bindLong(2, order.getId());
    }

    @Override
    protected HistoricalOrder getObject(Cursor cursor) {
        HistoricalOrder order = new HistoricalOrder();
        // Columns are looked up by name, so the column order of SELECT * does not matter, and
        // getColumnIndexOrThrow fails at once if a column name is wrong.
        order.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        order.setOrderId(cursor.getString(cursor.getColumnIndexOrThrow(ORDER_ID_COLUMN)));
        order.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        order.setLocationId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
        order.setOrderJson(cursor.getString(cursor.getColumnIndexOrThrow(ORDER_JSON_COLUMN)));
        String total = cursor.getString(cursor.getColumnIndexOrThrow(TOTAL_COLUMN));
        order.setTotal(total != null ? new BigDecimal(total) : null);
        // A stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException while
        // the row is being read.
        order.setStatus(OrderStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_COLUMN))]);
        order.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(TIMESTAMP_COLUMN)));
        order.setType(HistoricalOrderType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(TYPE_COLUMN))]);
        return order;
    }

    /**
     * Loads the payments of the order, in the order they were saved.
     */
    @Override
    protected void loadChildren(HistoricalOrder order) {
        // Opens its own handle instead of taking one from the caller and closes it in finally, so
        // each order whose payments are loaded costs one extra query.
        SQLiteDatabase database = getReadableDatabase();
        try {
            // The order id is bound as an argument; sorting on id ASC reproduces insert order
            // because AUTOINCREMENT ids only grow.
            Cursor cursor = database.query(PAYMENT_TABLE, null, PAYMENT_HISTORICAL_ORDER_ID_COLUMN + " = ?",
                    new String[]{order.getOrderId()}, null, null, "id ASC");
            List<HistoricalOrderPayment> payments = new ArrayList<>();
            while (cursor.moveToNext()) {
                payments.add(getPayment(cursor));
            }
            cursor.close();
            // The list is set even when the cursor is empty, so a loaded order gets an empty list
            // rather than null.
            order.setPayments(payments);
        } finally {
            database.close();
        }
    }

    /**
     * Each payment is stamped with the order id before it is saved, in the caller's transaction.
     */
    @Override
    protected void saveChildren(HistoricalOrder order, SQLiteDatabase db) throws SQLiteException {
        // A null list means nothing to write; an empty list also writes nothing, because the loop
        // never runs.
        if (order.getPayments() == null) {
            return;
        }
        // Compiled once per save and reused for each payment, with all ten bindings cleared before
        // every row.
        SQLiteStatement statement = db.compileStatement("INSERT INTO " + PAYMENT_TABLE + " ("
                + PAYMENT_HISTORICAL_ORDER_ID_COLUMN + ","
                + PAYMENT_TYPE_COLUMN + ","
                + PAYMENT_AMOUNT_COLUMN + ","
                + PAYMENT_EMAIL_COLUMN + ","
                + PAYMENT_SIGNATURE_COLUMN + ","
                + PAYMENT_CREDIT_CARD_NAME_COLUMN + ","
                + PAYMENT_CREDIT_CARD_LAST_FOUR_COLUMN + ","
                + PAYMENT_UID_COLUMN + ","
                + PAYMENT_SPONSOR_ID_COLUMN + ","
                + PAYMENT_SPONSOR_NAME_COLUMN
                + ") VALUES (?,?,?,?,?,?,?,?,?,?)");
        for (HistoricalOrderPayment payment : order.getPayments()) {
            // Overwrites any historical order id already on the payment, so the model and the
            // stored row both point to this order.
            payment.setHistoricalOrderId(order.getOrderId());
            statement.clearBindings();
            statement.bindString(1, payment.getHistoricalOrderId());
            // Stored as the TenderType ordinal, like the other enum columns.
            statement.bindLong(2, payment.getType().ordinal());
            bindNullableString(statement, 3, payment.getAmount() != null ? payment.getAmount().toString() : null);
            bindNullableString(statement, 4, payment.getEmail());
            bindNullableString(statement, 5, payment.getSignature());
            bindNullableString(statement, 6, payment.getCreditCardName());
            bindNullableString(statement, 7, payment.getCreditCardLastFour());
            bindNullableString(statement, 8, payment.getUid());
            // Always bound as a number, so this column is never NULL, whatever tender the payment
            // uses.
            statement.bindLong(9, payment.getSponsorId());
            bindNullableString(statement, 10, payment.getSponsorName());
            // A failing insert throws SQLiteException out of the loop, and the payments after it
            // are not written in this call.
            statement.executeInsert();
        }
    }

    /**
     * Restricts by id when above 0 and by order id when set.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(HistoricalOrder order) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Example: id 7 with order id "A1" gives two conditions with the values "7" and "A1"; id 0
        // with a null order id adds none.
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
     * One page of the orders of a location and menu, newest first.
     */
    public List<HistoricalOrder> getPastOrders(long locationId, long menuId, int limit, int offset) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Only location and menu restrict here, so every order of that pair is a candidate for the
        // page.
        addLocationAndMenu(restrictions, locationId, menuId);
        return getPage(restrictions, limit, offset);
    }

    /**
     * One page of the orders of a location and menu that match every filter given, newest first.
     * A null text filter, a timestamp of 0 and a null type list mean no restriction. The email
     * and cardholder name match any part of a payment's value, the last four digits match its end
     * (some payments keep the whole masked number there), and the UID matches exactly. Each text
     * filter is met when any payment of the order matches it. The timestamps are inclusive.
     */
    public List<HistoricalOrder> getSearchPastOrders(long locationId, long menuId, String email, String creditCardName,
                                                     String creditCardLastFour, String uid, long startTimestamp,
                                                     long endTimestamp, int limit, int offset,
                                                     List<HistoricalOrderType> types) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        addLocationAndMenu(restrictions, locationId, menuId);
        // Each filter adds its condition and its value together, which keeps the bound values in
        // the same order as their placeholders in the WHERE clause.
        if (email != null) {
            // The value is wrapped as '%' || value || '%', so "smith" matches any email that
            // contains it. SQLite's LIKE ignores ASCII case, and a % or _ inside the value acts as
            // a wildcard.
            addPaymentRestriction(restrictions, PAYMENT_EMAIL_COLUMN + " LIKE '%' || ? || '%'", email);
        }
        if (creditCardName != null) {
            addPaymentRestriction(restrictions, PAYMENT_CREDIT_CARD_NAME_COLUMN + " LIKE '%' || ? || '%'", creditCardName);
        }
        if (creditCardLastFour != null) {
            // Only a leading wildcard: "1234" matches "1234" and a masked "************1234", but
            // not "12345".
            addPaymentRestriction(restrictions, PAYMENT_CREDIT_CARD_LAST_FOUR_COLUMN + " LIKE '%' || ?", creditCardLastFour);
        }
        if (uid != null) {
            // Exact comparison, so a partial UID finds nothing.
            addPaymentRestriction(restrictions, PAYMENT_UID_COLUMN + " = ?", uid);
        }
        // 0 stands for "no bound", so a search cannot begin exactly at timestamp 0.
        if (startTimestamp != 0) {
            restrictions.addRestriction(TIMESTAMP_COLUMN + " >= ?");
            restrictions.addRestrictionValue(Long.toString(startTimestamp));
        }
        if (endTimestamp != 0) {
            restrictions.addRestriction(TIMESTAMP_COLUMN + " <= ?");
            restrictions.addRestrictionValue(Long.toString(endTimestamp));
        }
        if (types != null) {
            // The values are added just before this condition, and no restriction follows it, so
            // they stay aligned with its placeholders. Example: two types give "type IN (?,?)"
            // with both ordinals. An empty list gives "type IN ()", which SQLite treats as false,
            // so no order is returned.
            StringBuilder placeholders = new StringBuilder();
            for (HistoricalOrderType type : types) {
                placeholders.append(placeholders.length() == 0 ? "?" : ",?");
                restrictions.addRestrictionValue(Integer.toString(type.ordinal()));
            }
            restrictions.addRestriction(TYPE_COLUMN + " IN (" + placeholders + ")");
        }
        return getPage(restrictions, limit, offset);
    }

    /**
     * Always called first, so every query getPage builds has at least these two conditions and its
     * WHERE clause is never empty.
     */
    private void addLocationAndMenu(SqlRestrictionsWrapper restrictions, long locationId, long menuId) {
        restrictions.addRestriction(LOCATION_ID_COLUMN + " = ?");
        restrictions.addRestrictionValue(Long.toString(locationId));
        restrictions.addRestriction(MENU_ID_COLUMN + " = ?");
        restrictions.addRestrictionValue(Long.toString(menuId));
    }

    private void addPaymentRestriction(SqlRestrictionsWrapper restrictions, String paymentCondition, String value) {
        // Correlated subquery: HISTORICAL_ORDER.order_id refers to the outer row, so the condition
        // holds when at least one payment of that order meets it. Only fixed column text is
        // spliced into the SQL; the user's value is bound.
        restrictions.addRestriction("EXISTS (SELECT 1 FROM " + PAYMENT_TABLE + " p WHERE p."
                + PAYMENT_HISTORICAL_ORDER_ID_COLUMN + " = " + getTableName() + "." + ORDER_ID_COLUMN
                + " AND p." + paymentCondition + ")");
        restrictions.addRestrictionValue(value);
    }

    private List<HistoricalOrder> getPage(SqlRestrictionsWrapper restrictions, int limit, int offset) {
        // Ties on timestamp are broken by id, which gives a fixed order, so successive offsets
        // neither skip nor repeat orders that share a timestamp.
        String query = "SELECT * FROM " + getTableName() + " WHERE " + restrictions.getWhereClause()
                + " ORDER BY " + TIMESTAMP_COLUMN + " DESC, id DESC LIMIT ? OFFSET ?";
        List<String> args = new ArrayList<>();
        for (String value : restrictions.getRestrictionValues()) {
            args.add(value);
        }
        // LIMIT and OFFSET are the last placeholders, so their values follow all restriction
        // values. Example: limit 20 with offset 40 returns the third page of 20; in SQLite a
        // negative limit means no limit.
        args.add(Integer.toString(limit));
        args.add(Integer.toString(offset));

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, args.toArray(new String[0]));
            cursor.moveToFirst();
            List<HistoricalOrder> list = getList(cursor);
            cursor.close();
            return list;
        } finally {
            database.close();
        }
    }

    private HistoricalOrderPayment getPayment(Cursor cursor) {
        HistoricalOrderPayment payment = new HistoricalOrderPayment();
        payment.setHistoricalOrderId(cursor.getString(cursor.getColumnIndexOrThrow(PAYMENT_HISTORICAL_ORDER_ID_COLUMN)));
        // The ordinal rule of the order enums applies here too: TenderType's declaration order
        // decides what a stored payment type means.
        payment.setType(TenderType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(PAYMENT_TYPE_COLUMN))]);
        String amount = cursor.getString(cursor.getColumnIndexOrThrow(PAYMENT_AMOUNT_COLUMN));
        // Amounts round-trip through BigDecimal text, so no binary floating-point rounding creeps
        // in, and null stays null.
        payment.setAmount(amount != null ? new BigDecimal(amount) : null);
        payment.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(PAYMENT_EMAIL_COLUMN)));
        payment.setSignature(cursor.getString(cursor.getColumnIndexOrThrow(PAYMENT_SIGNATURE_COLUMN)));
        payment.setCreditCardName(cursor.getString(cursor.getColumnIndexOrThrow(PAYMENT_CREDIT_CARD_NAME_COLUMN)));
        payment.setCreditCardLastFour(cursor.getString(cursor.getColumnIndexOrThrow(PAYMENT_CREDIT_CARD_LAST_FOUR_COLUMN)));
        payment.setUid(cursor.getString(cursor.getColumnIndexOrThrow(PAYMENT_UID_COLUMN)));
        payment.setSponsorId(cursor.getLong(cursor.getColumnIndexOrThrow(PAYMENT_SPONSOR_ID_COLUMN)));
        payment.setSponsorName(cursor.getString(cursor.getColumnIndexOrThrow(PAYMENT_SPONSOR_NAME_COLUMN)));
        return payment;
    }

    /**
     * Android's bindString throws on null, so nullable columns are bound through here and stored
     * as SQL NULL instead.
     */
    private static void bindNullableString(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }
}
