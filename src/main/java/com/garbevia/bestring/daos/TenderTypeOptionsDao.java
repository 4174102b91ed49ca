/*
 * Maps a tender-options record, with its cash, credit, open-loop, closed-loop and coupon settings,
 * onto one row of the MENU_TENDER_TYPES table and back. The base class is handed SQL text by
 * getInsertStatementString and getUpdateStatementString. The matching fill methods bind one value
 * per placeholder, so each string and its fill method must change together. Booleans are written
 * as 1 or 0, enums as their ordinal and id lists as comma-separated text, and getObject reverses
 * each of these when it reads a cursor row. getQueryRestrictions builds a location and menu id
 * filter for the base class.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.CashCalculatorDisplayType;
import com.garbevia.bestring.enums.ChipCardValidationType;
import com.garbevia.bestring.enums.CoinRoundingType;
import com.garbevia.bestring.models.CashTenderType;
import com.garbevia.bestring.models.ClosedLoopTenderType;
import com.garbevia.bestring.models.CouponTenderType;
import com.garbevia.bestring.models.CreditChipTenderAttributes;
import com.garbevia.bestring.models.CreditTenderType;
import com.garbevia.bestring.models.ItemTokenTenderType;
import com.garbevia.bestring.models.OpenLoopTenderType;
import com.garbevia.bestring.models.SignedTenderAttributes;
import com.garbevia.bestring.models.SponsorLoadedFundsTenderType;
import com.garbevia.bestring.models.TenderTypeOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores one row per location and menu pair. INSERT OR REPLACE lets an insert that conflicts with
 * a unique constraint overwrite the earlier row instead of failing, and the update matches on both
 * ids.
 */
public class TenderTypeOptionsDao extends BaseDao<TenderTypeOptions> {
    /**
     * Together with MENU_ID_COLUMN this picks out the row in the update WHERE clause and in the
     * query restrictions.
     */
    private static final String LOCATION_ID_COLUMN = "location_id";
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String CASH_ENABLED_COLUMN = "cash_enabled";
    private static final String FAST_CASH_ENABLED_COLUMN = "fast_cash_enabled";
    /**
     * Holds the ordinal of a CashCalculatorDisplayType, so reordering or inserting constants in
     * that enum changes how rows already stored are read back; the coin rounding type column works
     * the same way.
     */
    private static final String CASH_CALCULATOR_DISPLAY_TYPE_COLUMN = "cash_calculator_display_type";
    private static final String CASH_COIN_ROUNDING_ENABLED_COLUMN = "cash_coin_rounding_enabled";
    private static final String CASH_COIN_ROUNDING_TYPE_COLUMN = "cash_coin_rounding_type";
    private static final String CASH_DISCOUNT_ENABLED_COLUMN = "cash_discount_enabled";
    /**
     * Percentage columns are bound and read as doubles with no scaling, so the model's value is
     * stored exactly as given, whatever unit it uses.
     */
    private static final String CASH_DISCOUNT_PERCENTAGE_COLUMN = "cash_discount_percentage";
    private static final String CREDIT_SURCHARGE_ENABLED_COLUMN = "credit_surcharge_enabled";
    private static final String CREDIT_SURCHARGE_PERCENTAGE_COLUMN = "credit_surcharge_percentage";
    private static final String CREDIT_MANUAL_ENABLED_COLUMN = "credit_manual_enabled";
    private static final String CREDIT_MANUAL_SIGNATURE_ENABLED_COLUMN = "credit_manual_signature_enabled";
    private static final String CREDIT_SWIPE_ENABLED_COLUMN = "credit_swipe_enabled";
    private static final String CREDIT_SWIPE_SIGNATURE_ENABLED_COLUMN = "credit_swipe_signature_enabled";
    private static final String CREDIT_CHIP_ENABLED_COLUMN = "credit_chip_enabled";
    /**
     * Holds the ordinal of a ChipCardValidationType, with the same reordering rule as the other
     * enum columns.
     */
    private static final String CREDIT_CHIP_VALIDATION_METHOD_COLUMN = "credit_chip_validation_method";
    private static final String OPEN_LOOP_ENABLED_COLUMN = "open_loop_enabled";
    private static final String OPEN_LOOP_SIGNATURE_ENABLED_COLUMN = "open_loop_signature_enabled";
    private static final String OPEN_LOOP_SURCHARGE_ENABLED_COLUMN = "open_loop_surcharge_enabled";
    private static final String OPEN_LOOP_SURCHARGE_PERCENTAGE_COLUMN = "open_loop_surcharge_percentage";
    private static final String SPONSOR_LOADED_FUNDS_ENABLED_COLUMN = "sponsor_loaded_funds_enabled";
    /**
     * Comma-separated list of numeric ids, such as 12,40, where an empty string means no ids; the
     * other two ALLOWED_ columns use the same format.
     */
    private static final String ALLOWED_SPONSOR_IDS_COLUMN = "allowed_sponsor_ids";
    private static final String PATRON_LOADED_FUNDS_ENABLED_COLUMN = "patron_loaded_funds_enabled";
    private static final String ITEM_TOKEN_ENABLED_COLUMN = "item_token_enabled";
    private static final String ALLOWED_ITEM_TOKEN_PROMO_IDS_COLUMN = "allowed_item_token_promo_ids";
    private static final String COUPON_ENABLED_COLUMN = "coupon_enabled";
    private static final String ALLOWED_COUPON_IDS_COLUMN = "allowed_coupon_ids";

    public TenderTypeOptionsDao(final Context context) {
        super(context);
    }

    @Override
    protected String getInsertStatementString() {
        // The column list fixes the placeholder positions: 28 columns and 28 question marks, in
        // this order, which fillInInsertStatement follows index by index. The credit manual, swipe
        // and chip columns come before the credit surcharge columns here, unlike the order the
        // constants are declared in.
        return "INSERT OR REPLACE INTO " + getTableName() + " ("
                + LOCATION_ID_COLUMN + ","
                + MENU_ID_COLUMN + ","
                + CASH_ENABLED_COLUMN + ","
                + FAST_CASH_ENABLED_COLUMN + ","
                + CASH_CALCULATOR_DISPLAY_TYPE_COLUMN + ","
                + CASH_COIN_ROUNDING_ENABLED_COLUMN + ","
                + CASH_COIN_ROUNDING_TYPE_COLUMN + ","
                + CASH_DISCOUNT_ENABLED_COLUMN + ","
                + CASH_DISCOUNT_PERCENTAGE_COLUMN + ","
                + CREDIT_MANUAL_ENABLED_COLUMN + ","
                + CREDIT_MANUAL_SIGNATURE_ENABLED_COLUMN + ","
                + CREDIT_SWIPE_ENABLED_COLUMN + ","
                + CREDIT_SWIPE_SIGNATURE_ENABLED_COLUMN + ","
                + CREDIT_CHIP_ENABLED_COLUMN + ","
                + CREDIT_CHIP_VALIDATION_METHOD_COLUMN + ","
                + CREDIT_SURCHARGE_ENABLED_COLUMN + ","
                + CREDIT_SURCHARGE_PERCENTAGE_COLUMN + ","
                + OPEN_LOOP_ENABLED_COLUMN + ","
                + OPEN_LOOP_SIGNATURE_ENABLED_COLUMN + ","
                + OPEN_LOOP_SURCHARGE_ENABLED_COLUMN + ","
                + OPEN_LOOP_SURCHARGE_PERCENTAGE_COLUMN + ","
                + SPONSOR_LOADED_FUNDS_ENABLED_COLUMN + ","
                + ALLOWED_SPONSOR_IDS_COLUMN + ","
                + PATRON_LOADED_FUNDS_ENABLED_COLUMN + ","
                + ITEM_TOKEN_ENABLED_COLUMN + ","
                + ALLOWED_ITEM_TOKEN_PROMO_IDS_COLUMN + ","
                + COUPON_ENABLED_COLUMN + ","
                + ALLOWED_COUPON_IDS_COLUMN + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(final TenderTypeOptions object, final SQLiteStatement insertStatement) {
        // Binding order mirrors the column list in getInsertStatementString; for example, index 9
        // is the cash discount percentage and index 17 the credit surcharge percentage. getCash(),
        // getCredit() and the nested manual, swipe and chip objects are dereferenced with no null
        // checks, so they must be set before saving.
        insertStatement.bindLong(1, object.getLocationId());
        insertStatement.bindLong(2, object.getMenuId());

        // Booleans become 1 for true and 0 for false, which getObject reads back by comparing with
        // 1.
        insertStatement.bindLong(3, object.getCash().isEnabled() ? 1 : 0);
        insertStatement.bindLong(4, object.getCash().isFastCashEnabled() ? 1 : 0);
        // Enums are stored by ordinal, so the constant at position 2 in CashCalculatorDisplayType
        // is written as 2.
        insertStatement.bindLong(5, object.getCash().getDisplayType().ordinal());
        insertStatement.bindLong(6, object.getCash().isCoinRoundingEnabled() ? 1 : 0);
        insertStatement.bindLong(7, object.getCash().getCoinRoundingType().ordinal());
        insertStatement.bindLong(8, object.getCash().isCashDiscountEnabled() ? 1 : 0);
        insertStatement.bindDouble(9, object.getCash().getCashDiscountPercentage());

        insertStatement.bindLong(10, object.getCredit().getManual().isEnabled() ? 1 : 0);
        insertStatement.bindLong(11, object.getCredit().getManual().isSignatureEnabled() ? 1 : 0);
        insertStatement.bindLong(12, object.getCredit().getSwipe().isEnabled() ? 1 : 0);
        insertStatement.bindLong(13, object.getCredit().getSwipe().isSignatureEnabled() ? 1 : 0);
        insertStatement.bindLong(14, object.getCredit().getChip().isEnabled() ? 1 : 0);
        insertStatement.bindLong(15, object.getCredit().getChip().getValidationMethod().ordinal());
        insertStatement.bindLong(16, object.getCredit().isSurchargeEnabled() ? 1 : 0);
        insertStatement.bindDouble(17, object.getCredit().getSurchargePercentage());

        // A missing open-loop section is written as disabled with a 0 percentage. Reading the row
        // back then yields a non-null OpenLoopTenderType with everything off rather than null.
        if (object.getOpenLoop() != null) {
            insertStatement.bindLong(18, object.getOpenLoop().isEnabled() ? 1 : 0);
            insertStatement.bindLong(19, object.getOpenLoop().isSignatureEnabled() ? 1 : 0);
            insertStatement.bindLong(20, object.getOpenLoop().isSurchargeEnabled() ? 1 : 0);
            insertStatement.bindDouble(21, object.getOpenLoop().getSurchargePercentage());
        } else {
            insertStatement.bindLong(18, 0);
            insertStatement.bindLong(19, 0);
            insertStatement.bindLong(20, 0);
            insertStatement.bindDouble(21, 0);
        }

        // When the closed-loop section is present, its sponsor, patron and item-token sub-objects
        // are not null-checked; only the id strings are. When the section is absent, all three
        // flags are written as 0 and both id lists as empty strings.
        if (object.getClosedLoop() != null) {
            insertStatement.bindLong(22, object.getClosedLoop().getSponsorLoadedFunds().isEnabled() ? 1 : 0);
            // A null allowed-sponsors string is written as an empty string so bindString never
            // receives null; getObject turns the empty string into an empty id list.
            insertStatement.bindString(23, object.getClosedLoop().getSponsorLoadedFunds().getAllowedSponsors() != null ? object.getClosedLoop().getSponsorLoadedFunds().getAllowedSponsors() : "");
            insertStatement.bindLong(24, object.getClosedLoop().getPatronLoadedFunds().isEnabled() ? 1 : 0);
            insertStatement.bindLong(25, object.getClosedLoop().getItemTokens().isEnabled() ? 1 : 0);
            insertStatement.bindString(26, object.getClosedLoop().getItemTokens().getAllowedPromotions() != null ? object.getClosedLoop().getItemTokens().getAllowedPromotions() : "");
        } else {
            insertStatement.bindLong(22, 0);
            insertStatement.bindString(23, "");
            insertStatement.bindLong(24, 0);
            insertStatement.bindLong(25, 0);
            insertStatement.bindString(26, "");
        }

        // An absent coupon section is stored as disabled with no allowed coupons.
        if (object.getCoupon() != null) {
            insertStatement.bindLong(27, object.getCoupon().isEnabled() ? 1 : 0);
            insertStatement.bindString(28, object.getCoupon().getAllowedCoupons() != null ? object.getCoupon().getAllowedCoupons() : "");
        } else {
            insertStatement.bindLong(27, 0);
            insertStatement.bindString(28, "");
        }
    }

    @Override
    protected String getUpdateStatementString() {
        // The SET list has 26 placeholders and the WHERE clause adds two more, menu id at 27 and
        // location id at 28. Location and menu id are not in SET, so an update never moves a row
        // to another key.
        return "UPDATE " + getTableName()
                + " SET " + CASH_ENABLED_COLUMN + " = ?, "
                + FAST_CASH_ENABLED_COLUMN + " = ?, "
                + CASH_CALCULATOR_DISPLAY_TYPE_COLUMN + " = ?, "
                + CASH_COIN_ROUNDING_ENABLED_COLUMN + " = ?, "
                + CASH_COIN_ROUNDING_TYPE_COLUMN + " = ?, "
                + CASH_DISCOUNT_ENABLED_COLUMN + " = ?, "
                + CASH_DISCOUNT_PERCENTAGE_COLUMN + " = ?, "
                + CREDIT_MANUAL_ENABLED_COLUMN + " = ?, "
                + CREDIT_MANUAL_SIGNATURE_ENABLED_COLUMN + " = ?, "
                + CREDIT_SWIPE_ENABLED_COLUMN + " = ?, "
                + CREDIT_SWIPE_SIGNATURE_ENABLED_COLUMN + " = ?, "
                + CREDIT_CHIP_ENABLED_COLUMN + " = ?, "
                + CREDIT_CHIP_VALIDATION_METHOD_COLUMN + " = ?, "
                + CREDIT_SURCHARGE_ENABLED_COLUMN + " = ?, "
                + CREDIT_SURCHARGE_PERCENTAGE_COLUMN + " = ?, "
                + OPEN_LOOP_ENABLED_COLUMN + " = ?, "
                + OPEN_LOOP_SIGNATURE_ENABLED_COLUMN + " = ?, "
                + OPEN_LOOP_SURCHARGE_ENABLED_COLUMN + " = ?, "
                + OPEN_LOOP_SURCHARGE_PERCENTAGE_COLUMN + " = ?, "
                + SPONSOR_LOADED_FUNDS_ENABLED_COLUMN + " = ?, "
                + ALLOWED_SPONSOR_IDS_COLUMN + " = ?, "
                + PATRON_LOADED_FUNDS_ENABLED_COLUMN + " = ?, "
                + ITEM_TOKEN_ENABLED_COLUMN + " = ?, "
                + ALLOWED_ITEM_TOKEN_PROMO_IDS_COLUMN + " = ?, "
                + COUPON_ENABLED_COLUMN + " = ?, "
                + ALLOWED_COUPON_IDS_COLUMN + " = ? WHERE " + MENU_ID_COLUMN + " = ? AND " + LOCATION_ID_COLUMN + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(final TenderTypeOptions object, final SQLiteStatement updateStatement) {
        // Same mapping as fillInInsertStatement shifted down by two, because the ids are not bound
        // first here: insert index 3 becomes update index 1, and so on up to insert index 28
        // becoming update index 26.
        updateStatement.bindLong(1, object.getCash().isEnabled() ? 1 : 0);
        updateStatement.bindLong(2, object.getCash().isFastCashEnabled() ? 1 : 0);
        updateStatement.bindLong(3, object.getCash().getDisplayType().ordinal());
        updateStatement.bindLong(4, object.getCash().isCoinRoundingEnabled() ? 1 : 0);
        updateStatement.bindLong(5, object.getCash().getCoinRoundingType().ordinal());
        updateStatement.bindLong(6, object.getCash().isCashDiscountEnabled() ? 1 : 0);
        updateStatement.bindDouble(7, object.getCash().getCashDiscountPercentage());

        updateStatement.bindLong(8, object.getCredit().getManual().isEnabled() ? 1 : 0);
        updateStatement.bindLong(9, object.getCredit().getManual().isSignatureEnabled() ? 1 : 0);
        updateStatement.bindLong(10, object.getCredit().getSwipe().isEnabled() ? 1 : 0);
        updateStatement.bindLong(11, object.getCredit().getSwipe().isSignatureEnabled() ? 1 : 0);
        updateStatement.bindLong(12, object.getCredit().getChip().isEnabled() ? 1 : 0);
        updateStatement.bindLong(13, object.getCredit().getChip().getValidationMethod().ordinal());
        updateStatement.bindLong(14, object.getCredit().isSurchargeEnabled() ? 1 : 0);
        updateStatement.bindDouble(15, object.getCredit().getSurchargePercentage());

        // Null handling matches the insert, so a missing section again stores all flags off and a
        // 0 percentage.
        if (object.getOpenLoop() != null) {
            updateStatement.bindLong(16, object.getOpenLoop().isEnabled() ? 1 : 0);
            updateStatement.bindLong(17, object.getOpenLoop().isSignatureEnabled() ? 1 : 0);
            updateStatement.bindLong(18, object.getOpenLoop().isSurchargeEnabled() ? 1 : 0);
            updateStatement.bindDouble(19, object.getOpenLoop().getSurchargePercentage());
        } else {
            updateStatement.bindLong(16, 0);
            updateStatement.bindLong(17, 0);
            updateStatement.bindLong(18, 0);
            updateStatement.bindDouble(19, 0);
        }

        // A present closed-loop section needs non-null sponsor, patron and item-token objects here
        // as well; null id strings still become empty strings.
        if (object.getClosedLoop() != null) {
            updateStatement.bindLong(20, object.getClosedLoop().getSponsorLoadedFunds().isEnabled() ? 1 : 0);
            updateStatement.bindString(21, object.getClosedLoop().getSponsorLoadedFunds().getAllowedSponsors() != null ? object.getClosedLoop().getSponsorLoadedFunds().getAllowedSponsors() : "");
            updateStatement.bindLong(22, object.getClosedLoop().getPatronLoadedFunds().isEnabled() ? 1 : 0);
            updateStatement.bindLong(23, object.getClosedLoop().getItemTokens().isEnabled() ? 1 : 0);
            updateStatement.bindString(24, object.getClosedLoop().getItemTokens().getAllowedPromotions() != null ? object.getClosedLoop().getItemTokens().getAllowedPromotions() : "");
        } else {
            updateStatement.bindLong(20, 0);
            updateStatement.bindString(21, "");
            updateStatement.bindLong(22, 0);
            updateStatement.bindLong(23, 0);
            updateStatement.bindString(24, "");
        }

        // Absent coupon settings are written as disabled with an empty id list, as in the insert.
        if (object.getCoupon() != null) {
            updateStatement.bindLong(25, object.getCoupon().isEnabled() ? 1 : 0);
            updateStatement.bindString(26, object.getCoupon().getAllowedCoupons() != null ? object.getCoupon().getAllowedCoupons() : "");
        } else {
            updateStatement.bindLong(25, 0);
            updateStatement.bindString(26, "");
        }

        // The WHERE clause names menu id before location id, so these two binds must stay in this
        // order.
        updateStatement.bindLong(27, object.getMenuId());
        updateStatement.bindLong(28, object.getLocationId());
    }

    @Override
    protected TenderTypeOptions getObject(final Cursor cursor) {
        // Rebuilds every nested section, so the returned object never has null cash, credit,
        // open-loop, closed-loop or coupon parts, even if they were null when saved. Columns are
        // looked up by name with getColumnIndexOrThrow, so a cursor that lacks any of them throws
        // IllegalArgumentException.
        final TenderTypeOptions object = new TenderTypeOptions();

        object.setLocationId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_ID_COLUMN)));
        object.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));

        object.setCash(new CashTenderType());
        // Only a stored 1 reads as true; any other integer, including 2, reads as false.
        object.getCash().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CASH_ENABLED_COLUMN)) == 1);
        object.getCash().setFastCashEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(FAST_CASH_ENABLED_COLUMN)) == 1);
        // Indexing values() undoes the ordinal written on save. A stored value outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        object.getCash().setDisplayType(CashCalculatorDisplayType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(CASH_CALCULATOR_DISPLAY_TYPE_COLUMN))]);
        object.getCash().setCoinRoundingEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CASH_COIN_ROUNDING_ENABLED_COLUMN)) == 1);
        object.getCash().setCoinRoundingType(CoinRoundingType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(CASH_COIN_ROUNDING_TYPE_COLUMN))]);
        object.getCash().setCashDiscountEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CASH_DISCOUNT_ENABLED_COLUMN)) == 1);
        object.getCash().setCashDiscountPercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(CASH_DISCOUNT_PERCENTAGE_COLUMN)));

        // Credit surcharge values sit on the credit object itself, while the manual, swipe and
        // chip settings are built below as separate objects and attached.
        object.setCredit(new CreditTenderType());
        object.getCredit().setSurchargeEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_SURCHARGE_ENABLED_COLUMN)) == 1);
        object.getCredit().setSurchargePercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(CREDIT_SURCHARGE_PERCENTAGE_COLUMN)));

        // Manual and swipe credit share SignedTenderAttributes, each with an enabled flag and a
        // signature flag, matching the getters the fill methods read.
        final SignedTenderAttributes manualCreditAttributes = new SignedTenderAttributes();
        manualCreditAttributes.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_MANUAL_ENABLED_COLUMN)) == 1);
        manualCreditAttributes.setSignatureEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_MANUAL_SIGNATURE_ENABLED_COLUMN)) == 1);
        object.getCredit().setManual(manualCreditAttributes);

        final SignedTenderAttributes swipeCreditAttributes = new SignedTenderAttributes();
        swipeCreditAttributes.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_SWIPE_ENABLED_COLUMN)) == 1);
        swipeCreditAttributes.setSignatureEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_SWIPE_SIGNATURE_ENABLED_COLUMN)) == 1);
        object.getCredit().setSwipe(swipeCreditAttributes);

        final CreditChipTenderAttributes chipCreditAttributes = new CreditChipTenderAttributes();
        chipCreditAttributes.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_CHIP_ENABLED_COLUMN)) == 1);
        // Validation method is decoded by ordinal, with the same range rule as the cash enums.
        chipCreditAttributes.setValidationMethod(ChipCardValidationType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(CREDIT_CHIP_VALIDATION_METHOD_COLUMN))]);
        object.getCredit().setChip(chipCreditAttributes);

        // Open-loop settings are always rebuilt, even for rows saved from an object whose
        // open-loop section was null; those rows come back with everything off.
        object.setOpenLoop(new OpenLoopTenderType());
        object.getOpenLoop().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(OPEN_LOOP_ENABLED_COLUMN)) == 1);
        object.getOpenLoop().setSignatureEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(OPEN_LOOP_SIGNATURE_ENABLED_COLUMN)) == 1);
        object.getOpenLoop().setSurchargeEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(OPEN_LOOP_SURCHARGE_ENABLED_COLUMN)) == 1);
        object.getOpenLoop().setSurchargePercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(OPEN_LOOP_SURCHARGE_PERCENTAGE_COLUMN)));

        // Patron-loaded funds keep only an enabled flag; no signature column is stored for them,
        // so their signature flag is left at whatever SignedTenderAttributes starts with.
        object.setClosedLoop(new ClosedLoopTenderType());
        object.getClosedLoop().setPatronLoadedFunds(new SignedTenderAttributes());
        object.getClosedLoop().getPatronLoadedFunds().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(PATRON_LOADED_FUNDS_ENABLED_COLUMN)) == 1);
        object.getClosedLoop().setSponsorLoadedFunds(new SponsorLoadedFundsTenderType());
        object.getClosedLoop().getSponsorLoadedFunds().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(SPONSOR_LOADED_FUNDS_ENABLED_COLUMN)) == 1);
        // A NULL column is treated as an empty string, so the raw id string set on the model is
        // never null.
        String sponsorIds = cursor.getString(cursor.getColumnIndexOrThrow(ALLOWED_SPONSOR_IDS_COLUMN));
        if (sponsorIds == null) {
            sponsorIds = "";
        }
        object.getClosedLoop().getSponsorLoadedFunds().setAllowedSponsors(sponsorIds);
        List<Long> sponsorIdsList = new ArrayList<>();
        // Parses the comma-separated text into ids: 5,17 gives [5, 17] and an empty string gives
        // an empty list. A blank piece, as in ,5, or a piece with spaces, as in 5, 17, makes
        // Long.parseLong throw NumberFormatException. String.split drops trailing empty pieces, so
        // 5,17, still gives [5, 17].
        if (!sponsorIds.isEmpty()) {
            for (final String str : sponsorIds.split(",")) {
                sponsorIdsList.add(Long.parseLong(str));
            }
        }
        // Both the raw string and the parsed list are kept on the model. Only the raw string is
        // written back by the fill methods, so a change made only to the list is not saved.
        object.getClosedLoop().getSponsorLoadedFunds().setSponsorIds(sponsorIdsList);
        object.getClosedLoop().setItemTokens(new ItemTokenTenderType());
        object.getClosedLoop().getItemTokens().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(ITEM_TOKEN_ENABLED_COLUMN)) == 1);
        // Item-token promotion ids follow the same null-to-empty and splitting rules as the
        // sponsor ids above.
        String promotions = cursor.getString(cursor.getColumnIndexOrThrow(ALLOWED_ITEM_TOKEN_PROMO_IDS_COLUMN));
        if (promotions == null) {
            promotions = "";
        }
        object.getClosedLoop().getItemTokens().setAllowedPromotions(promotions);
        List<Long> promotionIds = new ArrayList<>();
        if (!promotions.isEmpty()) {
            for (final String str : promotions.split(",")) {
                promotionIds.add(Long.parseLong(str));
            }
        }
        object.getClosedLoop().getItemTokens().setPromotionIds(promotionIds);

        object.setCoupon(new CouponTenderType());
        object.getCoupon().setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(COUPON_ENABLED_COLUMN)) == 1);
        // Coupon ids use the same null-to-empty handling and comma parsing as the two closed-loop
        // id lists.
        String couponIdString = cursor.getString(cursor.getColumnIndexOrThrow(ALLOWED_COUPON_IDS_COLUMN));
        if (couponIdString == null) {
            couponIdString = "";
        }
        object.getCoupon().setAllowedCoupons(couponIdString);
        List<Long> couponIds = new ArrayList<>();
        if (!couponIdString.isEmpty()) {
            for (final String str : couponIdString.split(",")) {
                couponIds.add(Long.parseLong(str));
            }
        }
        object.getCoupon().setCouponIds(couponIds);

        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(final TenderTypeOptions object) {
        // Each id adds a column = ? clause with its value as a string, but only when the id is
        // positive. With location 3 and menu 0, only location_id = ? with value 3 is added; with
        // both ids 0 or less, the wrapper has no restrictions at all.
        final SqlRestrictionsWrapper wrapper = new SqlRestrictionsWrapper();

        if (object.getLocationId() > 0) {
            wrapper.addRestriction(LOCATION_ID_COLUMN + " = ?");
            wrapper.addRestrictionValue(Long.toString(object.getLocationId()));
        }

        if (object.getMenuId() > 0) {
            wrapper.addRestriction(MENU_ID_COLUMN + " = ?");
            wrapper.addRestrictionValue(Long.toString(object.getMenuId()));
        }

        return wrapper;
    }

    /**
     * Every field lives in the one row bound by the fill methods, so there are no child rows to
     * write.
     */
    @Override
    protected void saveChildren(TenderTypeOptions object, SQLiteDatabase db) throws SQLiteException {

    }

    /**
     * Likewise, getObject rebuilds every nested section from the same row, so there is nothing
     * further to load.
     */
    @Override
    protected void loadChildren(TenderTypeOptions object) {

    }

    /**
     * Table name used by both statement strings; insert and update always target this one table.
     */
    @Override
    protected String getTableName() {
        return "MENU_TENDER_TYPES";
    }
}
