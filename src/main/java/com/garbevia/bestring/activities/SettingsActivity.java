/*
 * Builds a read-only settings screen once, in buildScreen, from the menu held by the ShoppingCart
 * singleton. Each tender option fills its row, and a row is hidden together with its divider when
 * the option is off. Coupon, sponsor and promotion names are looked up through DAOs for the
 * location group id stored in shared preferences. While the screen is resumed and cashless is on,
 * the tag count is read from CashlessTagDao and then kept current by broadcasts. Two spinners
 * appear only after the menu's admin code is accepted; they store integer codes through saveSetup,
 * which also sets the activity result.
 */
package com.garbevia.bestring.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.daos.CouponPromotionDao;
import com.garbevia.bestring.daos.LoadedFundsSponsorDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.PromotionDao;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.models.CashTenderType;
import com.garbevia.bestring.models.ClosedLoopTenderType;
import com.garbevia.bestring.models.Coupon;
import com.garbevia.bestring.models.CouponTenderType;
import com.garbevia.bestring.models.CreditTenderType;
import com.garbevia.bestring.models.LoadedFundsSponsor;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.OpenLoopTenderType;
import com.garbevia.bestring.models.Promotion;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.TenderTypeOptions;
import com.garbevia.bestring.utils.BrandingUtils;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.SecurityUtils;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Read-only view of the current menu's tender options for this location, plus the tablet's local
 * overrides. The advanced settings (EMV and order sending), behind the menu's admin code, write
 * pref EMV_SETUP and pref ORDER_SENDING_SETUP; any change is reported to MenuActivity through the
 * result extra "menu_updated".
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Passed to SecurityUtils.openPastOrdersScreen and matched in onActivityResult, where it
     * switches the reader-lights flag back off.
     */
    private static final int REQUEST_CODE_PAST_ORDERS = 3;

    @BindView(R.id.order_sending_type)
    TextView orderSendingTypeView;

    @BindView(R.id.coin_rounding_row)
    TableRow coinRoundingRow;
    @BindView(R.id.coin_rounding)
    TextView coinRoundingView;
    @BindView(R.id.coin_rounding_divider)
    View coinRoundingDivider;

    @BindView(R.id.cash_discount_row)
    TableRow cashDiscountRow;
    @BindView(R.id.label_cash_discount)
    TextView cashDiscountLabel;
    @BindView(R.id.cash_discount)
    TextView cashDiscountView;
    @BindView(R.id.cash_discount_divider)
    View cashDiscountDivider;

    @BindView(R.id.credit_card_surcharge_row)
    TableRow creditCardSurchargeRow;
    @BindView(R.id.label_credit_card_surcharge)
    TextView creditCardSurchargeLabel;
    @BindView(R.id.credit_card_surcharge)
    TextView creditCardSurchargeView;
    @BindView(R.id.credit_card_surcharge_divider)
    View creditCardSurchargeDivider;

    @BindView(R.id.coupon_enabled)
    TextView couponEnabledView;
    @BindView(R.id.coupons_divider)
    View couponsDivider;
    @BindView(R.id.coupons_row)
    TableRow couponsRow;
    @BindView(R.id.coupons)
    TextView couponsView;

    @BindView(R.id.cashless_ol_enabled)
    TextView openLoopEnabledView;
    @BindView(R.id.cashless_ol_surcharge_row)
    TableRow openLoopSurchargeRow;
    @BindView(R.id.label_cashless_ol_surcharge)
    TextView openLoopSurchargeLabel;
    @BindView(R.id.cashless_ol_surcharge)
    TextView openLoopSurchargeView;
    @BindView(R.id.cashless_ol_surcharge_divider)
    View openLoopSurchargeDivider;

    @BindView(R.id.cashless_cl_sponsor_enabled)
    TextView cashlessSponsorEnabledView;
    @BindView(R.id.sponsors_row)
    TableRow sponsorsRow;
    @BindView(R.id.sponsors)
    TextView sponsorsView;
    @BindView(R.id.sponsors_divider)
    View sponsorsDivider;

    @BindView(R.id.cashless_cl_item_tokens_enabled)
    TextView cashlessItemTokensEnabledView;
    @BindView(R.id.item_tokens_row)
    TableRow itemTokensRow;
    @BindView(R.id.item_tokens)
    TextView itemTokensView;
    @BindView(R.id.item_tokens_divider)
    View itemTokensDivider;

    @BindView(R.id.cashless_tag_count_row)
    TableRow cashlessTagCountRow;
    @BindView(R.id.cashless_tag_count)
    TextView cashlessTagCountView;
    @BindView(R.id.cashless_tag_count_divider)
    View cashlessTagCountDivider;

    @BindView(R.id.reverse_uid_row)
    TableRow reverseUidRow;
    @BindView(R.id.reverse_uid)
    TextView reverseUidView;
    @BindView(R.id.reverse_uid_divider)
    View reverseUidDivider;

    @BindView(R.id.cashless_lookup_row)
    TableRow cashlessLookupRow;
    @BindView(R.id.cashless_lookup_divider)
    View cashlessLookupDivider;

    @BindView(R.id.advanced_settings_row)
    TableRow advancedSettingsRow;
    @BindView(R.id.emv_setup_row)
    TableRow emvSetupRow;
    @BindView(R.id.emv_setup_divider)
    View emvSetupDivider;
    @BindView(R.id.order_sending_type_row)
    TableRow orderSendingTypeRow;
    @BindView(R.id.emv_setup_spinner)
    Spinner emvSetupSpinner;
    @BindView(R.id.order_sending_type_spinner)
    Spinner orderSendingTypeSpinner;

    @BindView(R.id.scroll_view)
    ScrollView scrollView;

    /**
     * Set in buildScreen and read later by the click handlers for the admin and cashless codes, so
     * those handlers use the menu as it was when the screen was built.
     */
    private Menu menu;
    /**
     * Written only in buildScreen and read by both onResume and onPause, so the receiver's
     * register and unregister always follow the same value. It is false until buildScreen runs.
     */
    private boolean cashlessEnabled;

    /**
     * Shows the tag count sent with the broadcast; a broadcast without the extra shows 0.
     */
    private BroadcastReceiver cashlessTagCountListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long tagCount = intent.getLongExtra("com.garbevia.bestring.extra.CASHLESS_TAGS_COUNT", 0L);
            // The receiver is registered without a handler, so onReceive runs on the main thread
            // and can set the view directly.
            cashlessTagCountView.setText(String.valueOf(tagCount));
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected void buildScreen() {
        // Must come first: every @BindView field below is null and no @OnClick handler is attached
        // until this call.
        ButterKnife.bind(this);

        // Precondition: the cart must already hold a menu with tender options, because both are
        // dereferenced with no null check.
        menu = ShoppingCart.getInstance().getMenu();
        TenderTypeOptions tenderTypes = menu.getTenderTypes();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_settings);
            actionBar.setSubtitle(menu.getName());
        }

        // The same file and keys are opened again in onResume and saveSetup. A missing location
        // group id reads as 0, and every DAO lookup below then runs with 0.
        SharedPreferences preferences =
                getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);

        // Fills the order-sending label now. The spinner that changes that setting is set up at
        // the end of this method.
        showOrderSendingType();

        // Cash: coin rounding and cash discount
        CashTenderType cash = tenderTypes.getCash();
        // The denomination shows only when cash itself is enabled as well as coin rounding, and it
        // is formatted in the cart's currency.
        if (cash.isEnabled() && cash.isCoinRoundingEnabled()) {
            coinRoundingView.setText(DisplayPriceFormatter.format(cash.getCoinRoundingType().getDenomination(),
                    ShoppingCart.getInstance().getShoppingCartCurrency()));
            showRow(coinRoundingRow, coinRoundingDivider, true);
        } else {
            showRow(coinRoundingRow, coinRoundingDivider, false);
        }

        if (cash.isEnabled() && cash.isCashDiscountEnabled()) {
            // Query by example: a LocationGroup carrying only the id finds the stored group. When
            // none matches, the result is null and the layout's default label stays.
            LocationGroupDao locationGroupDao = new LocationGroupDao(this);
            LocationGroup locationGroup = new LocationGroup();
            locationGroup.setId(locationGroupId);
            locationGroup = locationGroupDao.findOneByExample(locationGroup);
            // The group's own name for the cash discount replaces the default label.
            if (locationGroup != null && locationGroup.isCashDiscountDisplayNameEnabled()) {
                cashDiscountLabel.setText(locationGroup.getCashDiscountDisplayName());
            }
            // For example, a percentage of 3.50 shows as 3.5 inside the settings_percentage text.
            cashDiscountView.setText(formatPercentage(cash.getCashDiscountPercentage()));
            showRow(cashDiscountRow, cashDiscountDivider, true);
        } else {
            showRow(cashDiscountRow, cashDiscountDivider, false);
        }

        // Credit: surcharge
        CreditTenderType credit = tenderTypes.getCredit();
        // Unlike cash and open loop, this checks only the surcharge flag, not whether credit
        // itself is enabled.
        if (credit.isSurchargeEnabled()) {
            creditCardSurchargeLabel.setText(BrandingUtils.getSurchargeLabel(this));
            creditCardSurchargeView.setText(formatPercentage(credit.getSurchargePercentage()));
            showRow(creditCardSurchargeRow, creditCardSurchargeDivider, true);
        } else {
            showRow(creditCardSurchargeRow, creditCardSurchargeDivider, false);
        }

        // Coupons: the menu's coupon ids that are stored for this location group
        CouponTenderType coupon = tenderTypes.getCoupon();
        // The enabled or disabled text is set in both cases; only the list row is hidden when
        // coupons are off.
        couponEnabledView.setText(coupon.isEnabled() ? R.string.settings_enabled : R.string.settings_disabled);
        if (coupon.isEnabled()) {
            CouponPromotionDao couponPromotionDao = new CouponPromotionDao(this);
            // Map from coupon id to coupon, holding only the coupons stored for this location
            // group.
            Map<Long, Coupon> couponsMap = couponPromotionDao.getCouponsByLocationGroupIdAsMap(locationGroupId);
            List<String> names = new ArrayList<>();
            // Names come out in the menu's id order. An id with no stored coupon in this group is
            // skipped, so a menu whose ids all miss shows the none text. A duplicate id gives a
            // duplicate name.
            for (Long couponId : coupon.getCouponIds()) {
                Coupon c = couponsMap.get(couponId);
                if (c != null) {
                    names.add(c.getName());
                }
            }
            couponsView.setText(joinNames(names));
            showRow(couponsRow, couponsDivider, true);
        } else {
            showRow(couponsRow, couponsDivider, false);
        }

        // Open loop: enabled and surcharge
        OpenLoopTenderType openLoop = tenderTypes.getOpenLoop();
        openLoopEnabledView.setText(openLoop.isEnabled() ? R.string.settings_enabled : R.string.settings_disabled);
        // The surcharge label wraps the branded surcharge word in the open-loop format string.
        if (openLoop.isEnabled() && openLoop.isSurchargeEnabled()) {
            openLoopSurchargeLabel.setText(getString(R.string.label_settings_open_loop_surcharge,
                    BrandingUtils.getSurchargeLabel(this)));
            openLoopSurchargeView.setText(formatPercentage(openLoop.getSurchargePercentage()));
            showRow(openLoopSurchargeRow, openLoopSurchargeDivider, true);
        } else {
            showRow(openLoopSurchargeRow, openLoopSurchargeDivider, false);
        }

        // Closed loop: sponsor funds and item tokens
        ClosedLoopTenderType closedLoop = tenderTypes.getClosedLoop();
        boolean sponsorsEnabled = closedLoop.getSponsorLoadedFunds().isEnabled();
        cashlessSponsorEnabledView.setText(sponsorsEnabled ? R.string.settings_enabled : R.string.settings_disabled);
        if (sponsorsEnabled) {
            LoadedFundsSponsorDao loadedFundsSponsorDao = new LoadedFundsSponsorDao(this);
            // Same resolution as coupons: the menu's sponsor ids are matched against the sponsors
            // stored for this group, and any id without a match is dropped.
            Map<Long, LoadedFundsSponsor> sponsorsMap = loadedFundsSponsorDao.getSponsorByLocationGroupIdAsMap(locationGroupId);
            List<String> names = new ArrayList<>();
            for (Long sponsorId : closedLoop.getSponsorLoadedFunds().getSponsorIds()) {
                LoadedFundsSponsor sponsor = sponsorsMap.get(sponsorId);
                if (sponsor != null) {
                    names.add(sponsor.getName());
                }
            }
            sponsorsView.setText(joinNames(names));
            showRow(sponsorsRow, sponsorsDivider, true);
        } else {
            showRow(sponsorsRow, sponsorsDivider, false);
        }

        boolean itemTokensEnabled = closedLoop.getItemTokens().isEnabled();
        cashlessItemTokensEnabledView.setText(itemTokensEnabled ? R.string.settings_enabled : R.string.settings_disabled);
        if (itemTokensEnabled) {
            PromotionDao promotionDao = new PromotionDao(this);
            // Item tokens resolve through promotions rather than coupons, keyed the same way by
            // location group.
            Map<Long, Promotion> promotionsMap = promotionDao.getPromotionsByLocationGroupIdAsMap(locationGroupId);
            List<String> names = new ArrayList<>();
            for (Long promotionId : closedLoop.getItemTokens().getPromotionIds()) {
                Promotion promotion = promotionsMap.get(promotionId);
                if (promotion != null) {
                    names.add(promotion.getName());
                }
            }
            itemTokensView.setText(joinNames(names));
            showRow(itemTokensRow, itemTokensDivider, true);
        } else {
            showRow(itemTokensRow, itemTokensDivider, false);
        }

        // Cashless tag count, reverse UID and the look-up only matter when cashless is on. The
        // count itself is loaded in onResume.
        cashlessEnabled = tenderTypes.isCashlessEnabled();
        // All three cashless rows follow this one flag, including the row holding the look-up
        // button.
        showRow(cashlessTagCountRow, cashlessTagCountDivider, cashlessEnabled);
        showRow(reverseUidRow, reverseUidDivider, cashlessEnabled);
        showRow(cashlessLookupRow, cashlessLookupDivider, cashlessEnabled);
        if (cashlessEnabled) {
            // This local tablet flag defaults to off when it was never stored. It is only shown
            // here, never changed.
            boolean reverseUid = preferences.getBoolean("com.garbevia.bestring.pref.REVERSE_UID_ENABLED", false);
            reverseUidView.setText(reverseUid ? R.string.settings_enabled : R.string.settings_disabled);
        }

        // Advanced settings stay hidden until the admin code is entered.
        advancedSettingsRow.setVisibility(View.VISIBLE);
        // The EMV row has a divider and the order-sending row does not, so they are hidden in two
        // different ways. The admin-code callback reveals them in the same two ways.
        showRow(emvSetupRow, emvSetupDivider, false);
        orderSendingTypeRow.setVisibility(View.GONE);

        // Restores both spinners from preferences while their rows are still hidden.
        setupSpinners(preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The count is read fresh on every resume, so it is current after returning from another
        // screen; broadcasts then keep it up to date.
        if (cashlessEnabled) {
            SharedPreferences preferences =
                    getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
            CashlessTagDao cashlessTagDao = new CashlessTagDao(this);
            // Uses the same stored group id as buildScreen, which is 0 when absent.
            cashlessTagCountView.setText(String.valueOf(cashlessTagDao.getCashlessTagCountByLocationGroupId(locationGroupId)));

            // Paired with the unregister in onPause under the same condition.
            ContextCompat.registerReceiver(this, cashlessTagCountListener,
                    new IntentFilter("com.garbevia.bestring.broadcast.CASHLESS_TAG_COUNT_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (cashlessEnabled) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so this condition must match the one in onResume exactly.
            unregisterReceiver(cashlessTagCountListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SecurityUtils keeps the reader lights on while past orders are open.
        if (requestCode == REQUEST_CODE_PAST_ORDERS) {
            // Runs whatever the result code is, including when the past-orders screen is
            // cancelled.
            FCSDeviceManager.setKeepACSLightsOn(false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The app-bar back item does the same as the system back key.
        if (item.getItemId() == R.id.action_back) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.advanced_settings_row)
    void onAdvancedSettingsClick() {
        // The callback runs only when the dialog accepts the admin code. The rows it reveals stay
        // visible only until buildScreen runs again, because buildScreen hides them.
        AdminCodeEntryDialog.newInstance(menu.getAdminCode(),
                R.string.dlg_title_admin_code,
                getString(R.string.admin_code),
                dialogFragment -> {
                    // Hiding the entry row stops the code from being asked for a second time on
                    // this screen.
                    advancedSettingsRow.setVisibility(View.GONE);
                    showRow(emvSetupRow, emvSetupDivider, true);
                    orderSendingTypeRow.setVisibility(View.VISIBLE);
                    // The revealed rows are at the bottom of the screen.
                    scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
                })
                .show(getFragmentManager(), "AdminCodeEntryDialog");
    }

    @OnClick(R.id.btn_printer_settings)
    void onPrinterSettingsClick() {
        Intent intent = new Intent(this, PrinterSetupActivity.class);
        // No result is expected back from printer setup.
        startActivity(intent);
    }

    @OnClick(R.id.btn_cashless_lookup)
    void onCashlessLookupClick() {
        // As in MenuActivity, a null or empty cashless code opens the lookup without asking.
        if (menu.getCashlessAdminCode() != null && !menu.getCashlessAdminCode().isEmpty()) {
            AdminCodeEntryDialog.newInstance(menu.getCashlessAdminCode(),
                    R.string.dlg_title_cashless_code,
                    getString(R.string.cashless_code),
                    dialogFragment -> {
                        Intent intent = new Intent(SettingsActivity.this, CashlessTagLookupActivity.class);
                        startActivity(intent);
                    })
                    .show(getFragmentManager(), "AdminCodeEntryDialog");
        } else {
            Intent intent = new Intent(this, CashlessTagLookupActivity.class);
            startActivity(intent);
        }
    }

    @OnClick(R.id.btn_past_orders)
    void onPastOrdersClick() {
        // The outcome comes back to onActivityResult under REQUEST_CODE_PAST_ORDERS.
        SecurityUtils.openPastOrdersScreen(this, REQUEST_CODE_PAST_ORDERS);
    }

    /**
     * Spinner positions are the stored codes: EMV_SETUP 0 = menu, 1 = on, 2 = off;
     * ORDER_SENDING_SETUP 0 = menu, 1 = REAL_TIME, 2 = AUTO, 3 = BATCH (see
     * CreditChipTenderAttributes#isLocallyEnabled and Menu#getLocalOrderSendingType).
     */
    private void setupSpinners(SharedPreferences preferences) {
        // The code stored for each position depends on the order of entries in this array
        // resource, so reordering the entries changes what the stored codes mean.
        ArrayAdapter<CharSequence> emvAdapter = ArrayAdapter.createFromResource(this,
                R.array.settings_emv_setup_options, android.R.layout.simple_spinner_item);
        emvAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        emvSetupSpinner.setAdapter(emvAdapter);
        // A missing preference selects position 0. Android may still call onItemSelected once
        // after layout with this restored position, and saveSetup then finds the same code and
        // writes nothing.
        emvSetupSpinner.setSelection(preferences.getInt("com.garbevia.bestring.pref.EMV_SETUP", 0), false);
        emvSetupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An EMV change needs no label refresh on this screen, so the return value is
                // ignored.
                saveSetup("com.garbevia.bestring.pref.EMV_SETUP", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<CharSequence> sendingAdapter = ArrayAdapter.createFromResource(this,
                R.array.settings_order_sending_options, android.R.layout.simple_spinner_item);
        sendingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orderSendingTypeSpinner.setAdapter(sendingAdapter);
        orderSendingTypeSpinner.setSelection(preferences.getInt("com.garbevia.bestring.pref.ORDER_SENDING_SETUP", 0), false);
        orderSendingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label is refreshed only when the stored code actually changed.
                if (saveSetup("com.garbevia.bestring.pref.ORDER_SENDING_SETUP", position)) {
                    showOrderSendingType();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Stores the code when it differs from the stored one and tells MenuActivity that the menu
     * settings changed.
     *
     * @return whether the stored code changed
     */
    private boolean saveSetup(String key, int code) {
        SharedPreferences preferences =
                getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        // Example: with nothing stored, picking position 0 compares 0 == 0 and returns false, so
        // the default is never written; picking 2 writes 2 and returns true.
        if (preferences.getInt(key, 0) == code) {
            return false;
        }

        // apply writes to disk in the background, but the in-memory preferences are updated at
        // once, so later reads in this process see the new code.
        preferences.edit().putInt(key, code).apply();
        // Once set, the result stays for the rest of the activity's life. Switching back to the
        // earlier code still writes the new value, and the result remains set.
        setResult(RESULT_OK, new Intent().putExtra(MenuActivity.ARG_MENU_UPDATED, true));
        return true;
    }

    private void showOrderSendingType() {
        // Called from buildScreen and again after each stored order-sending change, so the label
        // shows the menu's local sending type at that moment.
        orderSendingTypeView.setText(menu.getLocalOrderSendingType(this).getStringResourceId());
    }

    private void showRow(TableRow row, View divider, boolean visible) {
        // GONE takes the row out of the layout, so no gap is left where it was.
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
        divider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private String formatPercentage(double percentage) {
        // BigDecimal.valueOf goes through Double.toString, so 2.50 becomes 2.5. For 10.0,
        // stripTrailingZeros gives 1E+1, and toPlainString prints it as 10.
        return getString(R.string.settings_percentage,
                BigDecimal.valueOf(percentage).stripTrailingZeros().toPlainString());
    }

    private String joinNames(List<String> names) {
        // An empty list shows the none text, so the row is never blank.
        if (names.isEmpty()) {
            return getString(R.string.settings_none);
        }
        // One name per line in the row's text view.
        return TextUtils.join("\n", names);
    }
}
