/*
 * Builds and hands out the single SQLite helper for the app's database file. getInstance keeps one
 * helper per application context. Every connection the helper opens first turns on foreign-key
 * enforcement in onConfigure, so the ON DELETE CASCADE links in the schema take effect. When the
 * file is new, onCreate runs every statement in TABLES in array order, creating the tables and
 * their indexes, and the DAOs then read and write those tables through this helper.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's SQLite tables; one instance is shared by every DAO.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name inside the app's private database directory; changing it makes the helper open or
     * create a different file, and existing data stays behind in the old one.
     */
    private static final String DATABASE_NAME = "bestring.db";
    /**
     * SQLiteOpenHelper stores this number in the file's user_version. onCreate runs only for a
     * file that has no version yet, so edits to TABLES reach a device only when its database is
     * created afresh. A higher number sends existing files to onUpgrade instead.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * onCreate runs these in array order, so each CREATE INDEX comes after its table; none use IF
     * NOT EXISTS, so the list only suits an empty file. A plain INTEGER PRIMARY KEY keeps
     * caller-supplied ids (ItemTokenDao binds server ids), while AUTOINCREMENT ids are never
     * reused. Keys like (id, menu_id) allow one id per menu; MENU_TENDER_TYPES allows one row per
     * menu and location. With foreign keys on, deleting a CASHLESS_TAG or TAB row removes its
     * child rows. Money is TEXT so DAOs can round-trip BigDecimal strings, as HistoricalOrderDao
     * does.
     */
    private static final String[] TABLES = {
            // set-up and order tables
            "CREATE TABLE COMPANY (id INTEGER PRIMARY KEY, name TEXT, tablet_id INTEGER)",
            "CREATE TABLE LOCATION_GROUP (id INTEGER PRIMARY KEY, name TEXT, type INTEGER, logo TEXT,"
                    + " reverse_uid_enabled INTEGER, user_creation_enabled INTEGER, active INTEGER,"
                    + " surcharge_display_name_enabled INTEGER, surcharge_display_name TEXT,"
                    + " cash_discount_display_name_enabled INTEGER, cash_discount_display_name TEXT,"
                    + " fixed_tip_enabled INTEGER, fixed_tip_percentage REAL, force_disable_signature INTEGER)",
            "CREATE TABLE COMPANIES_LOCATION_GROUPS (company_id INTEGER, location_group_id INTEGER)",
            "CREATE TABLE LOCATION_GROUPS_LOCATIONS (location_group_id INTEGER, location_id INTEGER)",
            "CREATE TABLE LOCATIONS_MENUS (location_id INTEGER, menu_id INTEGER)",
            "CREATE TABLE MENU (id INTEGER PRIMARY KEY, name TEXT NOT NULL, tip_enabled INTEGER,"
                    + " tip_display_type INTEGER, currency INTEGER, tab_enabled INTEGER, cloud_tab_enabled INTEGER,"
                    + " service_fee_enabled INTEGER, service_fee_tax_rate REAL, employee_discount_percentage REAL,"
                    + " tax_by_payment_enabled INTEGER, menu_tax_type INTEGER, cash_tax_calculation_type INTEGER,"
                    + " digital_tax_calculation_type INTEGER, order_sending_type INTEGER,"
                    + " open_cash_drawer_payment_type TEXT, admin_code TEXT, cashless_admin_code TEXT,"
                    + " void_admin_code TEXT, past_orders_manager_code_required INTEGER, tip_button_values TEXT,"
                    + " tip_percentage_values TEXT, standalone_enabled INTEGER)",
            "CREATE TABLE MENU_TENDER_TYPES (location_id INTEGER, menu_id INTEGER, cash_enabled INTEGER,"
                    + " fast_cash_enabled INTEGER, cash_calculator_display_type INTEGER,"
                    + " cash_coin_rounding_enabled INTEGER, cash_coin_rounding_type INTEGER,"
                    + " cash_discount_enabled INTEGER, cash_discount_percentage REAL, credit_manual_enabled INTEGER,"
                    + " credit_manual_signature_enabled INTEGER, credit_swipe_enabled INTEGER,"
                    + " credit_swipe_signature_enabled INTEGER, credit_chip_enabled INTEGER,"
                    + " credit_chip_validation_method INTEGER, credit_surcharge_enabled INTEGER,"
                    + " credit_surcharge_percentage REAL, open_loop_enabled INTEGER, open_loop_signature_enabled INTEGER,"
                    + " open_loop_surcharge_enabled INTEGER, open_loop_surcharge_percentage REAL,"
                    + " sponsor_loaded_funds_enabled INTEGER, allowed_sponsor_ids TEXT,"
                    + " patron_loaded_funds_enabled INTEGER, item_token_enabled INTEGER,"
                    + " allowed_item_token_promo_ids TEXT, coupon_enabled INTEGER, allowed_coupon_ids TEXT,"
                    + " UNIQUE (menu_id, location_id))",
            "CREATE TABLE TAB (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, status INTEGER, tips TEXT,"
                    + " service_fee_rate INTEGER, service_fee_tax_rate REAL, tab_total TEXT, items_total_count INTEGER,"
                    + " location_id INTEGER, menu_id INTEGER, open_timestamp INTEGER, close_timestamp INTEGER DEFAULT 0,"
                    + " magtek_payment TEXT, emv_payment TEXT)",
            "CREATE TABLE TAB_PRODUCTS (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " tab_id INTEGER REFERENCES TAB(id) ON DELETE CASCADE, product_id INTEGER,"
                    + " product_display_name TEXT, product_price TEXT, product_tax_rate REAL, counter INTEGER,"
                    + " unit_price TEXT, status INTEGER, discounts TEXT, adding_timestamps TEXT,"
                    + " discount_percentage REAL DEFAULT 0)",
            "CREATE TABLE LOADED_FUNDS_SPONSOR (id INTEGER PRIMARY KEY, name TEXT NOT NULL, location_group_id INTEGER)",
            "CREATE TABLE USER (id INTEGER PRIMARY KEY, username TEXT, password TEXT, company_id INTEGER)",
            "CREATE TABLE USERS_LOCATIONS (user_id INTEGER, location_id INTEGER)",
            "CREATE TABLE LOCATION (id INTEGER PRIMARY KEY, name TEXT, company_id INTEGER)",
            "CREATE TABLE LAST_UPDATED_DATE (id INTEGER PRIMARY KEY AUTOINCREMENT, company_id INTEGER,"
                    + " location_group_id INTEGER, users_date TEXT, credit_card_list_date TEXT,"
                    + " cashless_tag_list_date TEXT)",
            "CREATE TABLE BATCHED_ORDER (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT, menu_id INTEGER,"
                    + " location_id INTEGER, order_json TEXT)",
            "CREATE TABLE VOIDED_ORDER (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT, menu_id INTEGER,"
                    + " location_id INTEGER, order_json TEXT, void_reason INTEGER)",
            "CREATE TABLE HISTORICAL_ORDER (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT, menu_id INTEGER,"
                    + " location_id INTEGER, order_json TEXT, total TEXT, status INTEGER, timestamp INTEGER,"
                    + " type INTEGER)",
            "CREATE TABLE HISTORICAL_ORDER_PAYMENT (id INTEGER PRIMARY KEY AUTOINCREMENT, historical_order_id TEXT,"
                    + " type INTEGER, amount TEXT, email TEXT, signature TEXT, credit_card_name TEXT,"
                    + " credit_card_last_four TEXT, uid TEXT, sponsor_id INTEGER, sponsor_name TEXT)",
            "CREATE TABLE CREDIT_CARD (id INTEGER PRIMARY KEY, first_six TEXT, last_four TEXT, expiry_month TEXT,"
                    + " expiry_year TEXT, email TEXT, status INTEGER, location_group_id INTEGER)",
            // cashless and cloud tab tables
            "CREATE TABLE CASHLESS_TAG (id INTEGER PRIMARY KEY, uid TEXT, location_group_id INTEGER, status INTEGER,"
                    + " human_readable_number TEXT, pin TEXT)",
            "CREATE INDEX CASHLESS_TAG_UID_INDEX ON CASHLESS_TAG (uid, location_group_id)",
            "CREATE TABLE CASHLESS_TAG_PATRON (cashless_tag_id INTEGER PRIMARY KEY"
                    + " REFERENCES CASHLESS_TAG(id) ON DELETE CASCADE, email TEXT)",
            "CREATE TABLE CASHLESS_TAG_OPEN_LOOP (cashless_tag_id INTEGER PRIMARY KEY"
                    + " REFERENCES CASHLESS_TAG(id) ON DELETE CASCADE, status INTEGER, patron_payment_profile_id TEXT)",
            "CREATE TABLE PATRON_LOADED_FUNDS (id INTEGER PRIMARY KEY,"
                    + " cashless_tag_id INTEGER REFERENCES CASHLESS_TAG(id) ON DELETE CASCADE, balance TEXT)",
            "CREATE INDEX PATRON_LOADED_FUNDS_TAG_INDEX ON PATRON_LOADED_FUNDS (cashless_tag_id)",
            "CREATE TABLE SPONSOR_LOADED_FUNDS (id INTEGER PRIMARY KEY,"
                    + " cashless_tag_id INTEGER REFERENCES CASHLESS_TAG(id) ON DELETE CASCADE, sponsor_id INTEGER,"
                    + " original_amount TEXT, balance TEXT, email TEXT)",
            "CREATE INDEX SPONSOR_LOADED_FUNDS_TAG_INDEX ON SPONSOR_LOADED_FUNDS (cashless_tag_id)",
            "CREATE TABLE ITEM_TOKEN (id INTEGER PRIMARY KEY,"
                    + " cashless_tag_id INTEGER REFERENCES CASHLESS_TAG(id) ON DELETE CASCADE, promotion_id INTEGER,"
                    + " quantity INTEGER, email TEXT)",
            "CREATE INDEX ITEM_TOKEN_TAG_INDEX ON ITEM_TOKEN (cashless_tag_id)",
            "CREATE TABLE CLOUD_TAB (id INTEGER PRIMARY KEY, order_id INTEGER, name TEXT, icon INTEGER,"
                    + " grand_total REAL, total_items_count INTEGER, status INTEGER, locked INTEGER, menu_id INTEGER,"
                    + " location_group_id INTEGER)",
            // menu tables
            "CREATE TABLE RECEIPT_OPTIONS (id INTEGER PRIMARY KEY AUTOINCREMENT, menu_id INTEGER UNIQUE,"
                    + " enabled INTEGER, printable_tenders TEXT, default_receipt_type INTEGER, customer_copies INTEGER,"
                    + " merchant_copies INTEGER, header TEXT, footer TEXT, address1 TEXT, address2 TEXT, logo TEXT)",
            "CREATE TABLE TRAIT (id INTEGER, menu_id INTEGER, name TEXT, PRIMARY KEY (id, menu_id))",
            "CREATE TABLE MODIFIER (id INTEGER, menu_id INTEGER, trait_id INTEGER, action INTEGER, price TEXT,"
                    + " placement INTEGER, PRIMARY KEY (id, menu_id))",
            "CREATE TABLE CATEGORY (id INTEGER PRIMARY KEY, menu_id INTEGER, name TEXT, position INTEGER)",
            "CREATE TABLE PAGE (id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER, position INTEGER, name TEXT)",
            "CREATE TABLE PAGE_PRODUCT (page_id INTEGER, position INTEGER, page_product_type INTEGER, product_id INTEGER)",
            "CREATE TABLE PRODUCT (id INTEGER, menu_id INTEGER, display_name TEXT, description TEXT, price TEXT,"
                    + " tax_rate REAL, printer_type INTEGER, price_change TEXT, product_catalog_suggested_price TEXT,"
                    + " attributes TEXT, selections TEXT, modifier_ids TEXT, product_class INTEGER,"
                    + " PRIMARY KEY (id, menu_id))",
            "CREATE TABLE PRODUCT_GROUP (id INTEGER, menu_id INTEGER, display_name TEXT, attribute_set_ids TEXT,"
                    + " product_ids TEXT, PRIMARY KEY (id, menu_id))",
            "CREATE TABLE ATTRIBUTE_SET (id INTEGER, menu_id INTEGER, name TEXT, attribute_ids TEXT,"
                    + " PRIMARY KEY (id, menu_id))",
            "CREATE TABLE ATTRIBUTE (id INTEGER, menu_id INTEGER, name TEXT, PRIMARY KEY (id, menu_id))",
            "CREATE TABLE PROMOTION (id INTEGER PRIMARY KEY, name TEXT, location_group_id INTEGER)",
            "CREATE TABLE COUPON (id INTEGER PRIMARY KEY, name TEXT, amount TEXT, location_group_id INTEGER)",
    };

    /**
     * The shared helper; it is replaced only when getInstance receives a different application
     * context.
     */
    private static DatabaseHelper instance;

    /**
     * Synchronized so concurrent first calls cannot build two helpers over the same file. Any
     * Context may be passed, but only its application context is kept, so the static field never
     * holds an Activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Compared by reference: calls from the same application context reuse the cached helper,
        // and a new one is built only when the application context object differs.
        if (instance == null || instance.application != application) {
            instance = new DatabaseHelper(application);
        }
        return instance;
    }

    /**
     * Held so getInstance can tell whether the cached helper belongs to the current application
     * context.
     */
    private final Context application;

    private DatabaseHelper(Context application) {
        // No cursor factory is given, so default cursors are used. The file is not opened here but
        // on the first getReadableDatabase or getWritableDatabase call.
        super(application, DATABASE_NAME, null, DATABASE_VERSION);
        this.application = application;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite starts every connection with foreign keys off, so this runs each time one is
        // opened, before onCreate. Without it the REFERENCES ... ON DELETE CASCADE clauses would
        // be ignored, and child rows of a deleted tag or tab would stay behind. With it, inserting
        // a child whose parent id is missing fails.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate inside a transaction, so if one statement throws, none
        // of the tables are kept and the file still has no version on the next open.
        for (String table : TABLES) {
            db.execSQL(table);
        }
    }

    /**
     * Called when the file's stored version is below DATABASE_VERSION; the body makes no schema
     * changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
