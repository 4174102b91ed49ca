/*
 * Wires ShoppingCartActivity to its inflated layout. The constructor resolves each required view
 * by resource id into the activity's fields and attaches debounced click listeners that call the
 * activity's payment, fee, coupon, tip and display handlers. unbind undoes both steps: it nulls
 * every activity field it set and detaches all ten listeners. Construct the binding only once the
 * layout is inflated, since any missing or mistyped view throws, and call unbind at most once.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * One instance serves one activity. Each private View field mirrors a view that received a click
 * listener, so unbind can detach it later.
 */
public class ShoppingCartActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind. A null value means unbind has already run.
   */
  private ShoppingCartActivity target;

  /**
   * These eight button references duplicate activity fields, but unbind nulls the activity fields
   * first, so it detaches listeners through these copies instead.
   */
  private View btnCashView;

  private View btnCloseOutView;

  private View btnManualCcView;

  private View btnApplyCouponView;

  private View btnGratuityView;

  private View btnServiceFeeView;

  private View btnPrintTabSummaryView;

  private View btnCreditView;

  /**
   * The gratuity row is itself clickable. This reference lets unbind remove its listener after the
   * row field on the activity is cleared.
   */
  private View gratuityLayoutView;

  /**
   * The expand-details button has no activity field, so this is the only reference unbind can use
   * to detach its listener.
   */
  private View btnExpandOrderDetailsView;

  /**
   * Searches the whole window hierarchy from the decor view. Call it only after the layout has
   * been inflated into the window, or the required lookups throw.
   */
  public ShoppingCartActivity_ViewBinding(ShoppingCartActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup here is required. A missing id or a view of the wrong class throws with the
   * quoted field or method text, leaving the activity fields assigned so far set and the rest
   * untouched.
   */
  public ShoppingCartActivity_ViewBinding(final ShoppingCartActivity target, View source) {
    this.target = target;

    View view;
    // Plain display views are fetched and type-checked in one call, since nothing else needs the
    // raw View.
    target.orderItemsCountView = Utils.findRequiredViewAsType(source, R.id.order_items_count, "field 'orderItemsCountView'", TextView.class);
    target.orderTotalView = Utils.findRequiredViewAsType(source, R.id.order_total, "field 'orderTotalView'", TextView.class);
    target.totalsByPaymentView = Utils.findRequiredViewAsType(source, R.id.total_by_payment, "field 'totalsByPaymentView'", LinearLayout.class);
    target.digitalOrderTotalView = Utils.findRequiredViewAsType(source, R.id.digital_order_total, "field 'digitalOrderTotalView'", TextView.class);
    target.cashOrderTotalView = Utils.findRequiredViewAsType(source, R.id.cash_order_total, "field 'cashOrderTotalView'", TextView.class);
    target.totalTaxView = Utils.findRequiredViewAsType(source, R.id.total_tax, "field 'totalTaxView'", TextView.class);
    target.itemsListView = Utils.findRequiredViewAsType(source, R.id.items_list, "field 'itemsListView'", ListView.class);
    // For views that are both a field and a click target, the untyped lookup is done once, then
    // cast. The same instance becomes the field, the listener's host and the unbind reference.
    view = Utils.findRequiredView(source, R.id.btn_cash, "field 'btnCash' and method 'onCashClick'");
    // If the view is not a Button, castView throws before the listener below is attached.
    target.btnCash = Utils.castView(view, R.id.btn_cash, "field 'btnCash'", Button.class);
    btnCashView = view;
    // The listener captures target, so the button keeps the activity reachable until unbind
    // removes it. The shared debouncing flag drops a second tap on any debounced view here until
    // the main thread has re-enabled clicks after the first.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCashClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_close_out, "field 'btnCloseOut' and method 'onCloseOutClick'");
    target.btnCloseOut = Utils.castView(view, R.id.btn_close_out, "field 'btnCloseOut'", Button.class);
    btnCloseOutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseOutClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_manual_cc, "field 'btnManualCC' and method 'onManualCCEntryClick'");
    target.btnManualCC = Utils.castView(view, R.id.btn_manual_cc, "field 'btnManualCC'", Button.class);
    btnManualCcView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onManualCCEntryClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_apply_coupon, "field 'btnApplyCoupon' and method 'onApplyCouponClick'");
    target.btnApplyCoupon = Utils.castView(view, R.id.btn_apply_coupon, "field 'btnApplyCoupon'", Button.class);
    btnApplyCouponView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onApplyCouponClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_gratuity, "field 'btnGratuity' and method 'onGratuityClick'");
    target.btnGratuity = Utils.castView(view, R.id.btn_gratuity, "field 'btnGratuity'", Button.class);
    btnGratuityView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGratuityClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_service_fee, "field 'btnServiceFee' and method 'onServiceFeeClick'");
    target.btnServiceFee = Utils.castView(view, R.id.btn_service_fee, "field 'btnServiceFee'", Button.class);
    btnServiceFeeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onServiceFeeClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_print_tab_summary, "field 'btnPrintTabSummary' and method 'onPrintTabSummaryClick'");
    target.btnPrintTabSummary = Utils.castView(view, R.id.btn_print_tab_summary, "field 'btnPrintTabSummary'", Button.class);
    btnPrintTabSummaryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The tab summary handler takes no argument. The other button handlers receive the clicked
        // View.
        target.onPrintTabSummaryClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_credit, "field 'btnCredit' and method 'onCreditClick'");
    target.btnCredit = Utils.castView(view, R.id.btn_credit, "field 'btnCredit'", Button.class);
    btnCreditView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCreditClick(v);
      }
    });
    // The save-tab button only gets a field here. Any click handling for it is not set up by this
    // binding.
    target.btnSaveTab = Utils.findRequiredViewAsType(source, R.id.btn_save_tab, "field 'btnSaveTab'", Button.class);
    target.subtotalView = Utils.findRequiredViewAsType(source, R.id.subtotal, "field 'subtotalView'", TextView.class);
    target.serviceFeeRow = Utils.findRequiredViewAsType(source, R.id.service_fee_layout, "field 'serviceFeeRow'", TableRow.class);
    target.labelServiceFee = Utils.findRequiredViewAsType(source, R.id.label_service_fee, "field 'labelServiceFee'", TextView.class);
    target.viewServiceFee = Utils.findRequiredViewAsType(source, R.id.service_fee, "field 'viewServiceFee'", TextView.class);
    // The row layout itself receives the tap and calls the fixed-tip handler with no argument. The
    // separate gratuity button above calls onGratuityClick instead.
    view = Utils.findRequiredView(source, R.id.gratuity_layout, "field 'gratuityRow' and method 'onFixedTipClick'");
    target.gratuityRow = Utils.castView(view, R.id.gratuity_layout, "field 'gratuityRow'", TableRow.class);
    gratuityLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFixedTipClick();
      }
    });
    target.gratuityLabelView = Utils.findRequiredViewAsType(source, R.id.gratuity_label, "field 'gratuityLabelView'", TextView.class);
    target.gratuityView = Utils.findRequiredViewAsType(source, R.id.gratuity, "field 'gratuityView'", TextView.class);
    target.ccNumberView = Utils.findRequiredViewAsType(source, R.id.cc_number, "field 'ccNumberView'", TextView.class);
    target.ccIcon = Utils.findRequiredViewAsType(source, R.id.cc_icon, "field 'ccIcon'", ImageView.class);
    target.ccNameView = Utils.findRequiredViewAsType(source, R.id.cc_name, "field 'ccNameView'", TextView.class);
    target.ccExpirationView = Utils.findRequiredViewAsType(source, R.id.cc_expiration, "field 'ccExpirationView'", TextView.class);
    target.disclaimerSwipeView = Utils.findRequiredViewAsType(source, R.id.disclaimer_swipe, "field 'disclaimerSwipeView'", TextView.class);
    target.summaryDetailsLayout = Utils.findRequiredViewAsType(source, R.id.summary_details_layout, "field 'summaryDetailsLayout'", TableLayout.class);
    target.cashlessTapMessageView = Utils.findRequiredViewAsType(source, R.id.message_cashless_tap, "field 'cashlessTapMessageView'", TextView.class);
    target.paymentsView = Utils.findRequiredViewAsType(source, R.id.payments_view, "field 'paymentsView'", LinearLayout.class);
    target.paymentsListView = Utils.findRequiredViewAsType(source, R.id.payments_list, "field 'paymentsListView'", ListView.class);
    // Only the listener is installed; the activity gets no field for this button. The method name
    // is called exactly as the activity declares it.
    view = Utils.findRequiredView(source, R.id.btn_expand_order_details, "method 'onExpandOrderDetailsCLick'");
    btnExpandOrderDetailsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onExpandOrderDetailsCLick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ShoppingCartActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this field first means a repeated call fails the null check above with
    // IllegalStateException instead of acting on views twice.
    this.target = null;

    // Each activity field the constructor assigned is nulled so the activity stops referencing
    // views of the old layout. A field added to the constructor needs a matching line here.
    target.orderItemsCountView = null;
    target.orderTotalView = null;
    target.totalsByPaymentView = null;
    target.digitalOrderTotalView = null;
    target.cashOrderTotalView = null;
    target.totalTaxView = null;
    target.itemsListView = null;
    target.btnCash = null;
    target.btnCloseOut = null;
    target.btnManualCC = null;
    target.btnApplyCoupon = null;
    target.btnGratuity = null;
    target.btnServiceFee = null;
    target.btnPrintTabSummary = null;
    target.btnCredit = null;
    target.btnSaveTab = null;
    target.subtotalView = null;
    target.serviceFeeRow = null;
    target.labelServiceFee = null;
    target.viewServiceFee = null;
    target.gratuityRow = null;
    target.gratuityLabelView = null;
    target.gratuityView = null;
    target.ccNumberView = null;
    target.ccIcon = null;
    target.ccNameView = null;
    target.ccExpirationView = null;
    target.disclaimerSwipeView = null;
    target.summaryDetailsLayout = null;
    target.cashlessTapMessageView = null;
    target.paymentsView = null;
    target.paymentsListView = null;

    // Detaching each listener removes the view's reference back to the activity. The binding's own
    // reference is nulled right after, so this instance holds no views once unbind returns.
    btnCashView.setOnClickListener(null);
    btnCashView = null;
    btnCloseOutView.setOnClickListener(null);
    btnCloseOutView = null;
    btnManualCcView.setOnClickListener(null);
    btnManualCcView = null;
    btnApplyCouponView.setOnClickListener(null);
    btnApplyCouponView = null;
    btnGratuityView.setOnClickListener(null);
    btnGratuityView = null;
    btnServiceFeeView.setOnClickListener(null);
    btnServiceFeeView = null;
    btnPrintTabSummaryView.setOnClickListener(null);
    btnPrintTabSummaryView = null;
    btnCreditView.setOnClickListener(null);
    btnCreditView = null;
    // The gratuity row and the expand-details button are cleared here as well, so all ten
    // listeners set in the constructor are removed.
    gratuityLayoutView.setOnClickListener(null);
    gratuityLayoutView = null;
    btnExpandOrderDetailsView.setOnClickListener(null);
    btnExpandOrderDetailsView = null;
  }
}
