/*
 * Maps menus to and from the MENU table, storing booleans as 0 or 1, enums as their ordinals and
 * tip values and cash drawer tenders as JSON-style text. The base DAO drives the flow: it compiles
 * the statements these hooks return, fills them from a Menu, reads rows back through getObject and
 * then calls loadChildren or saveChildren to cover the receipt options, traits, modifiers,
 * categories, products, product groups, attribute sets and attributes tied to the menu by its id.
 * On save, each child type gets one compiled insert statement that is reused for every child of
 * that type and closed afterwards. The two finder methods at the end select menus through location
 * link tables using raw SQL.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.enums.TipDisplayType;
import com.garbevia.bestring.models.Attribute;
import com.garbevia.bestring.models.AttributeSet;
import com.garbevia.bestring.models.Category;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Modifier;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ProductGroup;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.TipSettings;
import com.garbevia.bestring.models.Trait;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Responsible for querying {@link Menu}s from the local SQLite DB
 */
public class MenuDao extends BaseDao<Menu> {

    /**
     * Column names shared by the insert SQL, the update SQL and getObject, so renaming one
     * constant changes all three at once; the bind positions in the fill methods must still follow
     * the column order in the SQL strings.
     */
    private static final String NAME_COLUMN = "name";

    private static final String TIP_ENABLED_COLUMN = "tip_enabled";

    private static final String TIP_DISPLAY_TYPE_COLUMN = "tip_display_type";

    private static final String MENU_CURRENCY_COLUMN = "currency";

    private static final String TAB_ENABLED_COLUMN = "tab_enabled";

    private static final String CLOUD_TAB_ENABLED_COLUMN = "cloud_tab_enabled";

    private static final String SERVICE_FEE_ENABLED_COLUMN = "service_fee_enabled";

    private static final String SERVICE_FEE_TAX_RATE_COLUMN = "service_fee_tax_rate";

    private static final String EMPLOYEE_DISCOUNT_PERCENTAGE_COLUMN = "employee_discount_percentage";

    private static final String TAX_BY_PAYMENT_TYPE_ENABLED_COLUMN = "tax_by_payment_enabled";

    private static final String MENU_TAX_TYPE_COLUMN = "menu_tax_type";

    private static final String CASH_TAX_CALCULATION_TYPE_COLUMN = "cash_tax_calculation_type";

    private static final String DIGITAL_TAX_CALCULATION_TYPE = "digital_tax_calculation_type";

    private static final String ORDER_SENDING_TYPE_COLUMN = "order_sending_type";

    /**
     * Holds the open-cash-drawer tender list as Gson JSON text, written with toJson and read back
     * as an ArrayList of TenderType.
     */
    private static final String OPEN_CASH_DRAWER_PAYMENT_TYPE_COLUMN = "open_cash_drawer_payment_type";

    /**
     * The admin code columns take text through bindString, so the matching getters must not return
     * null, since SQLiteStatement.bindString rejects null.
     */
    private static final String ADMIN_CODE_COLUMN = "admin_code";

    private static final String CASHLESS_ADMIN_CODE_COLUMN = "cashless_admin_code";

    /**
     * Despite its name, this column is written from getManagerCode and read back into
     * setManagerCode.
     */
    private static final String VOID_ADMIN_CODE_COLUMN = "void_admin_code";

    private static final String PAST_ORDERS_MANAGER_CODE_REQUIRED_COLUMN = "past_orders_manager_code_required";

    /**
     * Tip button and percentage values are written with Arrays.toString and parsed back with Gson,
     * which works because "[10, 15, 20]" is also a valid JSON int array.
     */
    private static final String TIP_BUTTON_VALUES = "tip_button_values";

    private static final String TIP_PERCENTAGE_VALUES = "tip_percentage_values";

    private static final String STANDALONE_ENABLED_COLUMN = "standalone_enabled";

    /**
     * Uses the base DAO's default fetch type; the second constructor lets callers pick one.
     */
    public MenuDao(Context context) {
        super(context);
    }

    public MenuDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getInsertStatementString() {

        return "INSERT OR REPLACE INTO " + this.getTableName() + " (" + "id,"
                + NAME_COLUMN + "," + TIP_ENABLED_COLUMN + ","
                + TIP_DISPLAY_TYPE_COLUMN + "," + MENU_CURRENCY_COLUMN + "," + TAB_ENABLED_COLUMN
                + "," + CLOUD_TAB_ENABLED_COLUMN + "," + SERVICE_FEE_ENABLED_COLUMN
                + "," + SERVICE_FEE_TAX_RATE_COLUMN + "," + EMPLOYEE_DISCOUNT_PERCENTAGE_COLUMN
                + "," + TAX_BY_PAYMENT_TYPE_ENABLED_COLUMN + "," + MENU_TAX_TYPE_COLUMN + ","
                + CASH_TAX_CALCULATION_TYPE_COLUMN + "," + DIGITAL_TAX_CALCULATION_TYPE + ","
                + ORDER_SENDING_TYPE_COLUMN + "," + OPEN_CASH_DRAWER_PAYMENT_TYPE_COLUMN + ","
                + ADMIN_CODE_COLUMN + "," + CASHLESS_ADMIN_CODE_COLUMN + ","
                + VOID_ADMIN_CODE_COLUMN + "," + PAST_ORDERS_MANAGER_CODE_REQUIRED_COLUMN + ","
                + TIP_BUTTON_VALUES + "," + TIP_PERCENTAGE_VALUES + "," + STANDALONE_ENABLED_COLUMN
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(Menu object, SQLiteStatement insertStatement) {

        // Booleans below are bound as 1 or 0, which getObject turns back into true only when the
        // stored value is exactly 1.
        insertStatement.bindLong(1, object.getId());
        insertStatement.bindString(2, object.getName());
        insertStatement.bindLong(3, object.getTipSettings().isEnabled() ? 1 : 0);
        // Enums are stored by ordinal, so reordering or inserting constants in TipDisplayType,
        // MenuCurrency, TaxType or OrderSendingType changes the meaning of rows that are already
        // stored.
        insertStatement.bindLong(4, object.getTipSettings().getDisplayType().ordinal());
        insertStatement.bindLong(5, object.getCurrency().ordinal());
        insertStatement.bindLong(6, object.isTabEnabled() ? 1 : 0);
        insertStatement.bindLong(7, object.isCloudTabEnabled() ? 1 : 0);
        insertStatement.bindLong(8, object.isServiceFeeEnabled() ? 1 : 0);
        insertStatement.bindDouble(9, object.getServiceFeeTaxRate());
        insertStatement.bindDouble(10, object.getEmployeeDiscountPercentage());
        insertStatement.bindLong(11, object.isTaxByPaymentTypeEnabled() ? 1 : 0);
        // A null menu tax type is stored as 0, so it is read back as the first TaxType constant
        // rather than as null.
        insertStatement.bindLong(12, object.getMenuTaxType() == null ? 0 : object.getMenuTaxType().ordinal());
        // Cash and digital tax types use -1 for null, which getObject treats as "leave unset", so
        // unlike the menu tax type these two round-trip a null.
        insertStatement.bindLong(13, object.getCashTaxType() == null ? -1 : object.getCashTaxType().ordinal());
        insertStatement
                .bindLong(14, object.getDigitalTaxType() == null ? -1 : object.getDigitalTaxType().ordinal());
        insertStatement.bindLong(15, object.getOrderSendingType().ordinal());
        // A fresh Gson serializes the tender list to JSON text; a null list becomes the text
        // "null", which Gson reads back as null.
        insertStatement.bindString(16, new Gson().toJson(object.getOpenCashDrawerTenders()));
        insertStatement.bindString(17, object.getAdminCode());
        insertStatement.bindString(18, object.getCashlessAdminCode());
        insertStatement.bindString(19, object.getManagerCode());
        insertStatement.bindLong(20, object.isPastOrdersManagerCodeRequired() ? 1 : 0);
        // For example, button values {10, 15, 20} are stored as "[10, 15, 20]"; a null array is
        // stored as "null" and read back as null.
        insertStatement.bindString(21, Arrays.toString(object.getTipSettings().getButtonValues()));
        insertStatement.bindString(22, Arrays.toString(object.getTipSettings().getPercentageValues()));
        insertStatement.bindLong(23, object.isStandaloneEnabled() ? 1 : 0);
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + this.getTableName() + " SET " + NAME_COLUMN
                + " = ?, " + TIP_ENABLED_COLUMN + " = ?, " + TIP_DISPLAY_TYPE_COLUMN
                + " = ?, " + MENU_CURRENCY_COLUMN + " = ?, " + TAB_ENABLED_COLUMN + " = ?, "
                + CLOUD_TAB_ENABLED_COLUMN + " = ?, " + SERVICE_FEE_ENABLED_COLUMN + " = ?, "
                + SERVICE_FEE_TAX_RATE_COLUMN + " = ?, "
                + EMPLOYEE_DISCOUNT_PERCENTAGE_COLUMN + " = ?, "
                + TAX_BY_PAYMENT_TYPE_ENABLED_COLUMN + " = ?, " + MENU_TAX_TYPE_COLUMN + " = ?, "
                + CASH_TAX_CALCULATION_TYPE_COLUMN + " = ?, " + DIGITAL_TAX_CALCULATION_TYPE + " = ?, "
                + ORDER_SENDING_TYPE_COLUMN + " = ?, " + OPEN_CASH_DRAWER_PAYMENT_TYPE_COLUMN
                + " = ?, " + ADMIN_CODE_COLUMN + " = ?, " + CASHLESS_ADMIN_CODE_COLUMN + " = ?, "
                + VOID_ADMIN_CODE_COLUMN + " = ?, " + PAST_ORDERS_MANAGER_CODE_REQUIRED_COLUMN
                + " = ?, " + TIP_BUTTON_VALUES + " = ?, " + TIP_PERCENTAGE_VALUES + " = ?, "
                + STANDALONE_ENABLED_COLUMN + " = ? "
                + " WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(Menu object, SQLiteStatement updateStatement) {

        updateStatement.bindString(1, object.getName());
        updateStatement.bindLong(2, object.getTipSettings().isEnabled() ? 1 : 0);
        updateStatement.bindLong(3, object.getTipSettings().getDisplayType().ordinal());
        updateStatement.bindLong(4, object.getCurrency().ordinal());
        updateStatement.bindLong(5, object.isTabEnabled() ? 1 : 0);
        updateStatement.bindLong(6, object.isCloudTabEnabled() ? 1 : 0);
        updateStatement.bindLong(7, object.isServiceFeeEnabled() ? 1 : 0);
        updateStatement.bindDouble(8, object.getServiceFeeTaxRate());
        updateStatement.bindDouble(9, object.getEmployeeDiscountPercentage());
        updateStatement.bindLong(10, object.isTaxByPaymentTypeEnabled() ? 1 : 0);
        // Uses the same null encoding as the insert: 0 for the menu tax type and -1 for the cash
        // and digital tax types.
        updateStatement.bindLong(11, object.getMenuTaxType() == null ? 0 : object.getMenuTaxType().ordinal());
        updateStatement.bindLong(12, object.getCashTaxType() == null ? -1 : object.getCashTaxType().ordinal());
        updateStatement
                .bindLong(13, object.getDigitalTaxType() == null ? -1 : object.getDigitalTaxType().ordinal());
        updateStatement.bindLong(14, object.getOrderSendingType().ordinal());
        updateStatement.bindString(15, new Gson().toJson(object.getOpenCashDrawerTenders()));
        updateStatement.bindString(16, object.getAdminCode());
        updateStatement.bindString(17, object.getCashlessAdminCode());
        updateStatement.bindString(18, object.getManagerCode());
        updateStatement.bindLong(19, object.isPastOrdersManagerCodeRequired() ? 1 : 0);
        updateStatement.bindString(20, Arrays.toString(object.getTipSettings().getButtonValues()));
        updateStatement.bindString(21, Arrays.toString(object.getTipSettings().getPercentageValues()));
        updateStatement.bindLong(22, object.isStandaloneEnabled() ? 1 : 0);
        // Binding the id last matches the final "WHERE id = ?" placeholder; the update changes no
        // row when no menu has this id.
        updateStatement.bindLong(23, object.getId());
    }

    @Override
    protected Menu getObject(Cursor cursor) {

        Menu menu = new Menu();

        menu.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        menu.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)));

        // Tip settings are not a separate table; a new TipSettings is built from the tip columns
        // of this same row.
        menu.setTipSettings(new TipSettings());
        menu.getTipSettings()
                .setEnabled(
                        1 == cursor.getInt(cursor.getColumnIndexOrThrow(TIP_ENABLED_COLUMN)));
        menu.getTipSettings()
                .setDisplayType(
                        TipDisplayType.values()[cursor.getInt(cursor
                                .getColumnIndexOrThrow(TIP_DISPLAY_TYPE_COLUMN))]);
        // One Gson instance parses the tip value arrays and the tender list.
        Gson gson = new Gson();
        menu.getTipSettings().setButtonValues(gson.fromJson(cursor.getString(cursor
                .getColumnIndexOrThrow(TIP_BUTTON_VALUES)), int[].class));
        menu.getTipSettings().setPercentageValues(gson.fromJson(cursor.getString(cursor
                .getColumnIndexOrThrow(TIP_PERCENTAGE_VALUES)), int[].class));


        menu.setCurrency(MenuCurrency.values()[cursor.getInt(cursor
                .getColumnIndexOrThrow(MENU_CURRENCY_COLUMN))]);

        menu.setTabEnabled(1 == cursor.getInt(cursor.getColumnIndexOrThrow(TAB_ENABLED_COLUMN)));
        menu.setCloudTabEnabled(1 == cursor.getInt(cursor.getColumnIndexOrThrow(CLOUD_TAB_ENABLED_COLUMN)));
        menu.setServiceFeeEnabled(1 == cursor.getInt(cursor
                .getColumnIndexOrThrow(SERVICE_FEE_ENABLED_COLUMN)));
        menu.setServiceFeeTaxRate(cursor.getDouble
                (cursor.getColumnIndexOrThrow(SERVICE_FEE_TAX_RATE_COLUMN)));
        menu.setEmployeeDiscountPercentage(cursor.getDouble
                (cursor.getColumnIndexOrThrow(EMPLOYEE_DISCOUNT_PERCENTAGE_COLUMN)));
        menu.setTaxByPaymentTypeEnabled(
                1 == cursor.getInt(cursor.getColumnIndexOrThrow(TAX_BY_PAYMENT_TYPE_ENABLED_COLUMN)));

        // A stored 0 maps to the first TaxType here, which is also how a null menu tax type was
        // written.
        menu.setMenuTaxType(TaxType.values()[cursor.getInt(cursor
                .getColumnIndexOrThrow(MENU_TAX_TYPE_COLUMN))]);
        // A negative ordinal means no tax type was stored
        int cashTaxTypeOrdinal = cursor.getInt(cursor.getColumnIndexOrThrow(CASH_TAX_CALCULATION_TYPE_COLUMN));
        // Values of -1 leave the cash tax type unset on the new Menu, restoring the null that
        // fillInInsertStatement encoded.
        if (cashTaxTypeOrdinal >= 0) {
            menu.setCashTaxType(TaxType.values()[cashTaxTypeOrdinal]);
        }
        int digitalTaxTypeOrdinal = cursor.getInt(cursor.getColumnIndexOrThrow(DIGITAL_TAX_CALCULATION_TYPE));
        if (digitalTaxTypeOrdinal >= 0) {
            menu.setDigitalTaxType(TaxType.values()[digitalTaxTypeOrdinal]);
        }
        menu.setOrderSendingType(OrderSendingType.values()[cursor.getInt(cursor
                .getColumnIndexOrThrow(ORDER_SENDING_TYPE_COLUMN))]);
        // A TypeToken is needed because a generic list type cannot be passed as a plain Class; it
        // makes Gson build an ArrayList of TenderType instead of a list of untyped values.
        menu.setOpenCashDrawerTenders(gson.fromJson(cursor.getString(cursor
                .getColumnIndexOrThrow(OPEN_CASH_DRAWER_PAYMENT_TYPE_COLUMN)), new TypeToken<ArrayList<TenderType>>(){}.getType()));
        menu.setAdminCode(cursor.getString(cursor.getColumnIndexOrThrow(ADMIN_CODE_COLUMN)));
        menu.setCashlessAdminCode(cursor.getString(cursor.getColumnIndexOrThrow(CASHLESS_ADMIN_CODE_COLUMN)));
        // Reads the void admin code column into the manager code, matching how both fill methods
        // write it.
        menu.setManagerCode(cursor.getString(cursor.getColumnIndexOrThrow(VOID_ADMIN_CODE_COLUMN)));
        menu.setPastOrdersManagerCodeRequired(1 == cursor.getInt(cursor.getColumnIndexOrThrow(PAST_ORDERS_MANAGER_CODE_REQUIRED_COLUMN)));
        menu.setStandaloneEnabled(1 == cursor.getInt(cursor.getColumnIndexOrThrow(STANDALONE_ENABLED_COLUMN)));

        return menu;
    }

    @Override
    protected void loadChildren(Menu object) {

        ReceiptOptionsDao receiptOptionsDao = new ReceiptOptionsDao(this.getContext());
        ReceiptOptions receiptOptions = new ReceiptOptions();
        receiptOptions.setMenuId(object.getId());
        // Receipt options are fetched as a single match; the other lookups return maps or lists.
        object.setReceiptOptions(receiptOptionsDao.findOneByExample(receiptOptions));

        AttributeDao attributeDao = new AttributeDao(this.getContext());
        Attribute attributeExample = new Attribute();
        attributeExample.setMenuId(object.getId());
        object.setAttributeMap(attributeDao.findMapByExample(attributeExample));

        AttributeSetDao attributeSetDao = new AttributeSetDao(this.getContext());
        AttributeSet attributeSetExample = new AttributeSet();
        attributeSetExample.setMenuId(object.getId());
        object.setAttributeSetMap(attributeSetDao.findMapByExample(attributeSetExample));

        // Product groups and products are loaded eagerly before categories because the category
        // DAO is handed both maps below.
        ProductGroupDao productGroupDao = new ProductGroupDao(this.getContext(), FetchType.EAGER);
        ProductGroup productGroupExample = new ProductGroup();
        productGroupExample.setMenuId(object.getId());
        object.setProductGroupMap(productGroupDao.findMapByExample(productGroupExample));

        ProductDao productDao = new ProductDao(this.getContext(), FetchType.EAGER);
        Product productExample = new Product();
        productExample.setMenuId(object.getId());
        // Uses findDisplayProductMapByExample, not a plain map lookup, so the product map holds
        // what ProductDao returns for display.
        object.setProductMap(productDao.findDisplayProductMapByExample(productExample));

        CategoryDao categoryDao = new CategoryDao(this.getContext(), FetchType.EAGER);
        // These maps must be set before findByExample runs so the category lookup can draw on the
        // already loaded groups and products instead of querying them again.
        categoryDao.setDisplayProductGroups(object.getProductGroupMap());
        categoryDao.setDisplayProducts(object.getProductMap());
        Category categoryExample = new Category();
        categoryExample.setMenuId(object.getId());
        object.setCategories(categoryDao.findByExample(categoryExample));
    }

    @Override
    protected void saveChildren(Menu object, SQLiteDatabase readWriteDb) throws SQLiteException {

        if (null != object.getReceiptOptions()) {
            ReceiptOptionsDao receiptOptionsDao = new ReceiptOptionsDao(this.getContext());
            // Compiles the child's insert SQL on the caller's database so the save runs on the
            // same connection as the menu itself.
            SQLiteStatement receiptOptionsInsertStatement =
                    readWriteDb.compileStatement(receiptOptionsDao.getInsertStatementString());
            object.getReceiptOptions().setMenuId(object.getId());
            receiptOptionsDao.save(receiptOptionsInsertStatement, object.getReceiptOptions(),
                    readWriteDb);
            // Each compiled statement is closed once its children are written, releasing it on
            // this connection.
            receiptOptionsInsertStatement.close();
        } else {
            // Missing receipt options are only recorded as a Crashlytics log line; the save goes
            // on.
            FirebaseCrashlytics.getInstance().log("Menu " + object.getId() + " missing receipt options");
        }

        if (null != object.getTraits()) {
            TraitDao traitDao = new TraitDao(this.getContext());
            SQLiteStatement traitInsertStatement =
                    readWriteDb.compileStatement(traitDao.getInsertStatementString());

            // One compiled statement serves every trait; save rebinds it for each item, so the SQL
            // is compiled once per child type rather than once per child.
            for (Trait nextTrait : object.getTraits()) {
                nextTrait.setMenuId(object.getId());
                traitDao.save(traitInsertStatement, nextTrait, readWriteDb);
            }
            traitInsertStatement.close();
        }

        if (null != object.getModifiers()) {
            ModifierDao modifierDao = new ModifierDao(this.getContext());
            SQLiteStatement modifierInsertStatement =
                    readWriteDb.compileStatement(modifierDao.getInsertStatementString());
            for (Modifier nextModifier : object.getModifiers()) {
                nextModifier.setMenuId(object.getId());
                modifierDao.save(modifierInsertStatement, nextModifier, readWriteDb);
            }
            modifierInsertStatement.close();
        }

        if (null != object.getCategories()) {
            CategoryDao categoryDao = new CategoryDao(this.getContext());
            // Existing categories for this menu are deleted before the new ones are inserted, so
            // categories no longer in the list do not remain; this happens only when a category
            // list is present.
            categoryDao.deleteByMenuId(readWriteDb, object.getId());
            SQLiteStatement categoryInsertStatement =
                    readWriteDb.compileStatement(categoryDao.getInsertStatementString());
            for (Category nextCategory : object.getCategories()) {
                nextCategory.setMenuId(object.getId());
                categoryDao.save(categoryInsertStatement, nextCategory, readWriteDb);
            }
            categoryInsertStatement.close();
        } else {
            FirebaseCrashlytics.getInstance().log("Menu " + object.getId() + " missing categories");
        }

        if (null != object.getProducts()) {
            ProductDao productDao = new ProductDao(this.getContext());
            SQLiteStatement productInsertStatement =
                    readWriteDb.compileStatement(productDao.getInsertStatementString());
            for (Product nextProduct : object.getProducts()) {
                nextProduct.setMenuId(object.getId());
                productDao.save(productInsertStatement, nextProduct, readWriteDb);
            }
            productInsertStatement.close();
        } else {
            FirebaseCrashlytics.getInstance().log("Menu " + object.getId() + " missing products");
        }

        // An empty product group list is treated like a null one: nothing is written and a log
        // line is recorded.
        if (null != object.getProductGroups() && object.getProductGroups().size() > 0) {
            ProductGroupDao productGroupDao = new ProductGroupDao(this.getContext());
            SQLiteStatement productGroupInsertStatement =
                    readWriteDb.compileStatement(productGroupDao.getInsertStatementString());
            for (ProductGroup nextProductGroup : object.getProductGroups()) {
                nextProductGroup.setMenuId(object.getId());
                productGroupDao.save(productGroupInsertStatement, nextProductGroup, readWriteDb);
            }
            productGroupInsertStatement.close();
        } else {
            FirebaseCrashlytics.getInstance().log("Menu " + object.getId() + " missing productGroups");
        }

        if (null != object.getAttributeSets()) {
            AttributeSetDao attributeSetDao = new AttributeSetDao(this.getContext());
            SQLiteStatement attributeSetInsertStatement =
                    readWriteDb.compileStatement(attributeSetDao.getInsertStatementString());
            for (AttributeSet nextAttributeSet : object.getAttributeSets()) {
                nextAttributeSet.setMenuId(object.getId());
                attributeSetDao.save(attributeSetInsertStatement, nextAttributeSet, readWriteDb);
            }
            attributeSetInsertStatement.close();
        } else {
            FirebaseCrashlytics.getInstance().log("Menu " + object.getId() + " missing attributeSets");
        }

        if (null != object.getAttributes()) {
            AttributeDao attributeDao = new AttributeDao(this.getContext());
            SQLiteStatement attributeInsertStatement =
                    readWriteDb.compileStatement(attributeDao.getInsertStatementString());
            for (Attribute nextAttribute : object.getAttributes()) {
                nextAttribute.setMenuId(object.getId());
                attributeDao.save(attributeInsertStatement, nextAttribute, readWriteDb);
            }
            attributeInsertStatement.close();
        } else {
            FirebaseCrashlytics.getInstance().log("Menu " + object.getId() + " missing attributes");
        }
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(Menu example) {

        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // An example id of 0 or below adds no restriction, so the returned wrapper holds no
        // filter; for example, an example with id 7 yields "id = ?" bound to "7".
        if (0 < example.getId()) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }

        return restrictions;
    }

    @Override
    protected String getTableName() {
        // This name is used by both statement builders; the two finders below write MENU into
        // their SQL directly.
        return "MENU";
    }

    /**
     * Retrieves all menus associated with a given location
     *
     * @param locationId the locationId used to lookup menus
     * @return menus associated with the given location
     */
    public List<Menu> findByLocationId(long locationId) {
        List<Menu> menus = new ArrayList<Menu>();

        // The location id is passed as a bound argument rather than joined into the SQL text.
        String[] args = new String[1];
        args[0] = String.valueOf(locationId);

        String queryString =
                "select * from MENU where id in (select menu_id from LOCATIONS_MENUS  where location_id = ?);";
        SQLiteDatabase readableDatabase = this.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.rawQuery(queryString, args);
            // Moves the cursor to the first row before it is handed to getList.
            cursor.moveToFirst();
            menus = this.getList(cursor);
            cursor.close();
        } finally {
            // The database is closed in finally so it is released even when the query or getList
            // throws.
            readableDatabase.close();
        }

        return menus;
    }

    /**
     * Retrieves all menus associated with a given location group
     *
     * @param locationGroupId the locationGroupId used to lookup menus
     * @return menus associated with the given location group
     */
    public List<Menu> findByLocationGroupId(long locationGroupId) {
        List<Menu> menus = new ArrayList<Menu>();

        String[] args = new String[1];
        args[0] = String.valueOf(locationGroupId);

        // Because it matches with nested IN subqueries rather than joins, a menu linked to several
        // locations in the group appears once; for example, one menu used by three of the group's
        // locations yields one row.
        String queryString =
                "select * from MENU where id in (select menu_id from LOCATIONS_MENUS  where location_id in (select location_id from LOCATION_GROUPS_LOCATIONS where location_group_id = ?));";
        SQLiteDatabase readableDatabase = this.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.rawQuery(queryString, args);
            // Positions the cursor at its first row before getList reads it.
            cursor.moveToFirst();
            menus = this.getList(cursor);
            cursor.close();
        } finally {
            // Closed in finally so the database is released whether or not the query succeeds.
            readableDatabase.close();
        }

        return menus;
    }
}
