/*
 * Keeps one receipt configuration per menu, flattening its tender list into JSON and its receipt
 * type into an ordinal. Inserts bind menu_id first and updates bind it last. Both reuse bindValues
 * with a start index, so the ten option columns are always written in one order. getObject
 * reverses the encoding, and queries filter by row id or menu id.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.ReceiptOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Maps {@link ReceiptOptions} to the RECEIPT_OPTIONS table, one row per menu. The row id is
 * generated; saving options for a menu that has some replaces them.
 */
public class ReceiptOptionsDao extends BaseDao<ReceiptOptions> {

    private static final String MENU_ID_COLUMN = "menu_id";

    private static final String ENABLED_COLUMN = "enabled";

    private static final String PRINTABLE_TENDERS_COLUMN = "printable_tenders";

    private static final String DEFAULT_RECEIPT_TYPE_COLUMN = "default_receipt_type";

    private static final String CUSTOMER_COPIES_COLUMN = "customer_copies";

    private static final String MERCHANT_COPIES_COLUMN = "merchant_copies";

    private static final String HEADER_COLUMN = "header";

    private static final String FOOTER_COLUMN = "footer";

    private static final String ADDRESS1_COLUMN = "address1";

    private static final String ADDRESS2_COLUMN = "address2";

    private static final String LOGO_COLUMN = "logo";

    public ReceiptOptionsDao(Context context) {
        super(context);
    }

    public ReceiptOptionsDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "RECEIPT_OPTIONS";
    }

    @Override
    protected String getInsertStatementString() {
        // menu_id is unique, so OR REPLACE swaps out the menu's earlier options.
        return "INSERT OR REPLACE INTO " + getTableName() + " (" + MENU_ID_COLUMN + "," + ENABLED_COLUMN + ","
                + PRINTABLE_TENDERS_COLUMN + "," + DEFAULT_RECEIPT_TYPE_COLUMN + "," + CUSTOMER_COPIES_COLUMN + ","
                + MERCHANT_COPIES_COLUMN + "," + HEADER_COLUMN + "," + FOOTER_COLUMN + "," + ADDRESS1_COLUMN + ","
                + ADDRESS2_COLUMN + "," + LOGO_COLUMN + ") VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(ReceiptOptions instance, SQLiteStatement statement) {
        // Insert layout: menu_id at 1, then the ten option values at positions 2 to 11.
        statement.bindLong(1, instance.getMenuId());
        bindValues(instance, statement, 2);
    }

    @Override
    protected String getUpdateStatementString() {
        // menu_id is the only key in the WHERE clause; the generated id is neither set nor
        // matched.
        return "UPDATE " + getTableName() + " SET " + ENABLED_COLUMN + " = ?, " + PRINTABLE_TENDERS_COLUMN + " = ?, "
                + DEFAULT_RECEIPT_TYPE_COLUMN + " = ?, " + CUSTOMER_COPIES_COLUMN + " = ?, "
                + MERCHANT_COPIES_COLUMN + " = ?, " + HEADER_COLUMN + " = ?, " + FOOTER_COLUMN + " = ?, "
                + ADDRESS1_COLUMN + " = ?, " + ADDRESS2_COLUMN + " = ?, " + LOGO_COLUMN + " = ? WHERE "
                + MENU_ID_COLUMN + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(ReceiptOptions instance, SQLiteStatement statement) {
        // Update layout: the options at 1 to 10, then menu_id at 11 for the WHERE clause. Changing
        // the column order in either string needs the matching index here and in bindValues.
        bindValues(instance, statement, 1);
        statement.bindLong(11, instance.getMenuId());
    }

    /**
     * Binds the ten columns after menu_id from the given index on. The tenders are stored as a
     * JSON list of TenderType codes, the default receipt type by ordinal (-1 for null), and the
     * texts as '' for null, so the receipt printer always gets non-null texts back.
     */
    private void bindValues(ReceiptOptions instance, SQLiteStatement statement, int index) {
        // The flag is stored as 1 or 0, and getObject treats only 1 as enabled.
        statement.bindLong(index, instance.isEnabled() ? 1 : 0);
        // A null tender list is stored as the text null and reads back as a null list.
        statement.bindString(index + 1, new Gson().toJson(instance.getPrintableTenders()));
        // For a type at ordinal 2 this stores 2. Reordering or inserting ReceiptType constants
        // changes what the stored numbers mean.
        statement.bindLong(index + 2,
                instance.getDefaultReceiptType() == null ? -1 : instance.getDefaultReceiptType().ordinal());
        // The copy counts are stored as plain integers, with no range check here.
        statement.bindLong(index + 3, instance.getCustomerCopies());
        statement.bindLong(index + 4, instance.getMerchantCopies());
        // The index offsets 5 to 9 put the header, footer, both address lines and the logo in the
        // last five columns of both statements.
        statement.bindString(index + 5, instance.getHeader() != null ? instance.getHeader() : "");
        statement.bindString(index + 6, instance.getFooter() != null ? instance.getFooter() : "");
        statement.bindString(index + 7, instance.getAddress1() != null ? instance.getAddress1() : "");
        statement.bindString(index + 8, instance.getAddress2() != null ? instance.getAddress2() : "");
        statement.bindString(index + 9, instance.getLogo() != null ? instance.getLogo() : "");
    }

    @Override
    protected ReceiptOptions getObject(Cursor cursor) {
        ReceiptOptions receiptOptions = new ReceiptOptions();
        receiptOptions.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        receiptOptions.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        // Any stored value other than 1 reads as disabled.
        receiptOptions.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(ENABLED_COLUMN)) == 1);
        receiptOptions.setPrintableTenders(new Gson().fromJson(cursor.getString(cursor.getColumnIndexOrThrow(PRINTABLE_TENDERS_COLUMN)),
                new TypeToken<ArrayList<TenderType>>(){}.getType()));
        // Any negative value, such as the -1 written for null, skips the setter and leaves the
        // type as the new object holds it. A value at or past the number of constants throws
        // ArrayIndexOutOfBoundsException.
        int defaultReceiptType = cursor.getInt(cursor.getColumnIndexOrThrow(DEFAULT_RECEIPT_TYPE_COLUMN));
        if (defaultReceiptType >= 0) {
            receiptOptions.setDefaultReceiptType(ReceiptOptions.ReceiptType.values()[defaultReceiptType]);
        }
        receiptOptions.setCustomerCopies(cursor.getInt(cursor.getColumnIndexOrThrow(CUSTOMER_COPIES_COLUMN)));
        receiptOptions.setMerchantCopies(cursor.getInt(cursor.getColumnIndexOrThrow(MERCHANT_COPIES_COLUMN)));
        receiptOptions.setHeader(cursor.getString(cursor.getColumnIndexOrThrow(HEADER_COLUMN)));
        receiptOptions.setFooter(cursor.getString(cursor.getColumnIndexOrThrow(FOOTER_COLUMN)));
        receiptOptions.setAddress1(cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS1_COLUMN)));
        receiptOptions.setAddress2(cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS2_COLUMN)));
        receiptOptions.setLogo(cursor.getString(cursor.getColumnIndexOrThrow(LOGO_COLUMN)));
        return receiptOptions;
    }

    @Override
    protected void loadChildren(ReceiptOptions instance) {
        // Receipt options have no children.
    }

    @Override
    protected void saveChildren(ReceiptOptions instance, SQLiteDatabase db) throws SQLiteException {
        // Receipt options have no children.
    }

    /**
     * Restricts by id and by menu id, each only when it is positive.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(ReceiptOptions example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // Either filter alone is enough. An example with only menu id set finds that menu's
        // options row.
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
