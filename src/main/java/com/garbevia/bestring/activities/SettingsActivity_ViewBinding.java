/*
 * Wires SettingsActivity to its inflated layout. The constructor looks up each required view by
 * resource id, stores it in the matching activity field, and attaches debounced click listeners
 * that forward taps to the activity's handler methods. unbind reverses this: it clears every field
 * the constructor set and detaches the four listeners it installed. The binding must be created
 * after the activity's content view exists, because every lookup is required, and unbind may run
 * only once per instance.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * One instance serves one activity. The private View fields exist only so unbind can reach the
 * clickable views again, including three buttons the activity keeps no field for.
 */
public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. Afterwards unbind treats null here as the sign that
   * the bindings were already cleared.
   */
  private SettingsActivity target;

  /**
   * Kept so unbind can remove the row's click listener. The activity's own field for this row is
   * nulled before listeners are detached, so it cannot be used for that.
   */
  private View advancedSettingsRowView;

  /**
   * The printer settings, cashless lookup and past orders buttons have no activity field, so these
   * references are unbind's only way to detach their listeners.
   */
  private View btnPrinterSettingsView;

  private View btnCashlessLookupView;

  private View btnPastOrdersView;

  /**
   * Uses the window's decor view as the lookup root, so the whole window hierarchy is searched.
   * Call it only after the layout has been inflated into the window; otherwise the required
   * lookups throw.
   */
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Binds against any root view. Each lookup is required: a missing id or a view of the wrong
   * class raises an exception whose message quotes the field or method text. Construction then
   * stops partway, with the earlier activity fields already assigned.
   */
  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    // Rows, labels and value views are checked against TableRow or TextView. Dividers are fetched
    // as plain View with no class check.
    target.orderSendingTypeView = Utils.findRequiredViewAsType(source, R.id.order_sending_type, "field 'orderSendingTypeView'", TextView.class);
    target.coinRoundingRow = Utils.findRequiredViewAsType(source, R.id.coin_rounding_row, "field 'coinRoundingRow'", TableRow.class);
    target.coinRoundingView = Utils.findRequiredViewAsType(source, R.id.coin_rounding, "field 'coinRoundingView'", TextView.class);
    target.coinRoundingDivider = Utils.findRequiredView(source, R.id.coin_rounding_divider, "field 'coinRoundingDivider'");
    target.cashDiscountRow = Utils.findRequiredViewAsType(source, R.id.cash_discount_row, "field 'cashDiscountRow'", TableRow.class);
    target.cashDiscountLabel = Utils.findRequiredViewAsType(source, R.id.label_cash_discount, "field 'cashDiscountLabel'", TextView.class);
    target.cashDiscountView = Utils.findRequiredViewAsType(source, R.id.cash_discount, "field 'cashDiscountView'", TextView.class);
    target.cashDiscountDivider = Utils.findRequiredView(source, R.id.cash_discount_divider, "field 'cashDiscountDivider'");
    target.creditCardSurchargeRow = Utils.findRequiredViewAsType(source, R.id.credit_card_surcharge_row, "field 'creditCardSurchargeRow'", TableRow.class);
    target.creditCardSurchargeLabel = Utils.findRequiredViewAsType(source, R.id.label_credit_card_surcharge, "field 'creditCardSurchargeLabel'", TextView.class);
    target.creditCardSurchargeView = Utils.findRequiredViewAsType(source, R.id.credit_card_surcharge, "field 'creditCardSurchargeView'", TextView.class);
    target.creditCardSurchargeDivider = Utils.findRequiredView(source, R.id.credit_card_surcharge_divider, "field 'creditCardSurchargeDivider'");
    target.couponEnabledView = Utils.findRequiredViewAsType(source, R.id.coupon_enabled, "field 'couponEnabledView'", TextView.class);
    target.couponsDivider = Utils.findRequiredView(source, R.id.coupons_divider, "field 'couponsDivider'");
    target.couponsRow = Utils.findRequiredViewAsType(source, R.id.coupons_row, "field 'couponsRow'", TableRow.class);
    target.couponsView = Utils.findRequiredViewAsType(source, R.id.coupons, "field 'couponsView'", TextView.class);
    target.openLoopEnabledView = Utils.findRequiredViewAsType(source, R.id.cashless_ol_enabled, "field 'openLoopEnabledView'", TextView.class);
    target.openLoopSurchargeRow = Utils.findRequiredViewAsType(source, R.id.cashless_ol_surcharge_row, "field 'openLoopSurchargeRow'", TableRow.class);
    target.openLoopSurchargeLabel = Utils.findRequiredViewAsType(source, R.id.label_cashless_ol_surcharge, "field 'openLoopSurchargeLabel'", TextView.class);
    target.openLoopSurchargeView = Utils.findRequiredViewAsType(source, R.id.cashless_ol_surcharge, "field 'openLoopSurchargeView'", TextView.class);
    target.openLoopSurchargeDivider = Utils.findRequiredView(source, R.id.cashless_ol_surcharge_divider, "field 'openLoopSurchargeDivider'");
    target.cashlessSponsorEnabledView = Utils.findRequiredViewAsType(source, R.id.cashless_cl_sponsor_enabled, "field 'cashlessSponsorEnabledView'", TextView.class);
    target.sponsorsRow = Utils.findRequiredViewAsType(source, R.id.sponsors_row, "field 'sponsorsRow'", TableRow.class);
    target.sponsorsView = Utils.findRequiredViewAsType(source, R.id.sponsors, "field 'sponsorsView'", TextView.class);
    target.sponsorsDivider = Utils.findRequiredView(source, R.id.sponsors_divider, "field 'sponsorsDivider'");
    target.cashlessItemTokensEnabledView = Utils.findRequiredViewAsType(source, R.id.cashless_cl_item_tokens_enabled, "field 'cashlessItemTokensEnabledView'", TextView.class);
    target.itemTokensRow = Utils.findRequiredViewAsType(source, R.id.item_tokens_row, "field 'itemTokensRow'", TableRow.class);
    target.itemTokensView = Utils.findRequiredViewAsType(source, R.id.item_tokens, "field 'itemTokensView'", TextView.class);
    target.itemTokensDivider = Utils.findRequiredView(source, R.id.item_tokens_divider, "field 'itemTokensDivider'");
    target.cashlessTagCountRow = Utils.findRequiredViewAsType(source, R.id.cashless_tag_count_row, "field 'cashlessTagCountRow'", TableRow.class);
    target.cashlessTagCountView = Utils.findRequiredViewAsType(source, R.id.cashless_tag_count, "field 'cashlessTagCountView'", TextView.class);
    target.cashlessTagCountDivider = Utils.findRequiredView(source, R.id.cashless_tag_count_divider, "field 'cashlessTagCountDivider'");
    target.reverseUidRow = Utils.findRequiredViewAsType(source, R.id.reverse_uid_row, "field 'reverseUidRow'", TableRow.class);
    target.reverseUidView = Utils.findRequiredViewAsType(source, R.id.reverse_uid, "field 'reverseUidView'", TextView.class);
    target.reverseUidDivider = Utils.findRequiredView(source, R.id.reverse_uid_divider, "field 'reverseUidDivider'");
    target.cashlessLookupRow = Utils.findRequiredViewAsType(source, R.id.cashless_lookup_row, "field 'cashlessLookupRow'", TableRow.class);
    target.cashlessLookupDivider = Utils.findRequiredView(source, R.id.cashless_lookup_divider, "field 'cashlessLookupDivider'");
    // A view that is both a field and a click target is looked up once, untyped, so the same
    // instance gets the field and the listener. The description names both uses, so a failure
    // message mentions each.
    view = Utils.findRequiredView(source, R.id.advanced_settings_row, "field 'advancedSettingsRow' and method 'onAdvancedSettingsClick'");
    // castView checks the class after the lookup. If the row is not a TableRow it throws before
    // any listener is attached.
    target.advancedSettingsRow = Utils.castView(view, R.id.advanced_settings_row, "field 'advancedSettingsRow'", TableRow.class);
    advancedSettingsRowView = view;
    // The anonymous listener captures target, so this view keeps the activity reachable until
    // unbind removes the listener. ButterKnife's debouncing listeners share one enabled flag, so a
    // tap arriving before the main thread re-enables it after an earlier debounced tap on any of
    // these views is dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAdvancedSettingsClick();
      }
    });
    target.emvSetupRow = Utils.findRequiredViewAsType(source, R.id.emv_setup_row, "field 'emvSetupRow'", TableRow.class);
    target.emvSetupDivider = Utils.findRequiredView(source, R.id.emv_setup_divider, "field 'emvSetupDivider'");
    target.orderSendingTypeRow = Utils.findRequiredViewAsType(source, R.id.order_sending_type_row, "field 'orderSendingTypeRow'", TableRow.class);
    target.emvSetupSpinner = Utils.findRequiredViewAsType(source, R.id.emv_setup_spinner, "field 'emvSetupSpinner'", Spinner.class);
    target.orderSendingTypeSpinner = Utils.findRequiredViewAsType(source, R.id.order_sending_type_spinner, "field 'orderSendingTypeSpinner'", Spinner.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ScrollView.class);
    // Only the click target is needed, so there is no cast and no activity field. The handler is
    // called without the View argument.
    view = Utils.findRequiredView(source, R.id.btn_printer_settings, "method 'onPrinterSettingsClick'");
    btnPrinterSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPrinterSettingsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cashless_lookup, "method 'onCashlessLookupClick'");
    btnCashlessLookupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCashlessLookupClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_past_orders, "method 'onPastOrdersClick'");
    btnPastOrdersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPastOrdersClick();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the field before clearing anything makes a second call fail the check above with
    // IllegalStateException instead of touching the views again.
    this.target = null;

    // Every activity field the constructor assigned is reset to null, so the activity no longer
    // points at views of a discarded layout. Any field added to the constructor needs a matching
    // line here.
    target.orderSendingTypeView = null;
    target.coinRoundingRow = null;
    target.coinRoundingView = null;
    target.coinRoundingDivider = null;
    target.cashDiscountRow = null;
    target.cashDiscountLabel = null;
    target.cashDiscountView = null;
    target.cashDiscountDivider = null;
    target.creditCardSurchargeRow = null;
    target.creditCardSurchargeLabel = null;
    target.creditCardSurchargeView = null;
    target.creditCardSurchargeDivider = null;
    target.couponEnabledView = null;
    target.couponsDivider = null;
    target.couponsRow = null;
    target.couponsView = null;
    target.openLoopEnabledView = null;
    target.openLoopSurchargeRow = null;
    target.openLoopSurchargeLabel = null;
    target.openLoopSurchargeView = null;
    target.openLoopSurchargeDivider = null;
    target.cashlessSponsorEnabledView = null;
    target.sponsorsRow = null;
    target.sponsorsView = null;
    target.sponsorsDivider = null;
    target.cashlessItemTokensEnabledView = null;
    target.itemTokensRow = null;
    target.itemTokensView = null;
    target.itemTokensDivider = null;
    target.cashlessTagCountRow = null;
    target.cashlessTagCountView = null;
    target.cashlessTagCountDivider = null;
    target.reverseUidRow = null;
    target.reverseUidView = null;
    target.reverseUidDivider = null;
    target.cashlessLookupRow = null;
    target.cashlessLookupDivider = null;
    target.advancedSettingsRow = null;
    target.emvSetupRow = null;
    target.emvSetupDivider = null;
    target.orderSendingTypeRow = null;
    target.emvSetupSpinner = null;
    target.orderSendingTypeSpinner = null;
    target.scrollView = null;

    // Removing each listener drops the view-to-activity reference held by the listener closure.
    // The binding's own View references are then nulled as well.
    advancedSettingsRowView.setOnClickListener(null);
    advancedSettingsRowView = null;
    btnPrinterSettingsView.setOnClickListener(null);
    btnPrinterSettingsView = null;
    btnCashlessLookupView.setOnClickListener(null);
    btnCashlessLookupView = null;
    btnPastOrdersView.setOnClickListener(null);
    btnPastOrdersView = null;
  }
}
