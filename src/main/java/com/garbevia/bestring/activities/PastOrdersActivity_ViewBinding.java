/*
 * Wires the views of PastOrdersActivity's layout into the activity's fields and routes clicks on
 * its filter checkboxes and buttons to the activity's handler methods, then undoes that wiring in
 * unbind. The constructor looks up each view by resource id under a root view and casts it to the
 * declared widget type before storing it on the activity. For clickable views it also keeps its
 * own reference and installs a click listener that calls the matching activity method. unbind
 * clears the activity's fields, detaches every listener and drops its own references; it works
 * once per instance and throws on any later call.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Holds the bound activity plus one View per click listener, so unbind can reverse exactly what
 * the constructor installed.
 */
public class PastOrdersActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind, and read there as the flag that tells
   * whether bindings are still live.
   */
  private PastOrdersActivity target;

  /**
   * Each of these View fields holds a view that received a listener; unbind needs them because
   * three of those views (date picker, search, clear filters) are never stored on the activity.
   */
  private View ccNameFilterView;

  private View ccLastFourFilterView;

  private View emailFilterView;

  private View uidFilterCheckBoxView;

  private View btnVoidView;

  private View btnSendEmailView;

  private View btnPrintView;

  private View btnAllOrdersView;

  private View btnRegularOrdersView;

  private View btnCloudTabsView;

  private View btnDatePickerView;

  private View btnSearchView;

  private View btnClearFiltersView;

  /**
   * Uses the window's decor view as the lookup root, so the activity's content must already be
   * set; otherwise the first required lookup fails with an exception.
   */
  public PastOrdersActivity_ViewBinding(PastOrdersActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PastOrdersActivity_ViewBinding(final PastOrdersActivity target, View source) {
    this.target = target;

    // Reused scratch variable for each view that needs both a field assignment and a listener.
    View view;
    // A required lookup throws if the id is missing under source or the view is not a ListView;
    // the quoted text only names the field in that error message.
    target.pastOrdersListView = Utils.findRequiredViewAsType(source, R.id.past_orders_list, "field 'pastOrdersListView'", ListView.class);
    target.orderIdView = Utils.findRequiredViewAsType(source, R.id.order_id, "field 'orderIdView'", TextView.class);
    target.orderNoteLabel = Utils.findRequiredViewAsType(source, R.id.order_note_label, "field 'orderNoteLabel'", TextView.class);
    target.orderNoteView = Utils.findRequiredViewAsType(source, R.id.order_note, "field 'orderNoteView'", TextView.class);
    target.dateView = Utils.findRequiredViewAsType(source, R.id.order_date, "field 'dateView'", TextView.class);
    target.statusView = Utils.findRequiredViewAsType(source, R.id.order_status, "field 'statusView'", TextView.class);
    target.totalView = Utils.findRequiredViewAsType(source, R.id.order_total, "field 'totalView'", TextView.class);
    target.itemsListView = Utils.findRequiredViewAsType(source, R.id.order_items_list, "field 'itemsListView'", ListView.class);
    target.subtotalView = Utils.findRequiredViewAsType(source, R.id.order_subtotal, "field 'subtotalView'", TextView.class);
    target.tipView = Utils.findRequiredViewAsType(source, R.id.order_tips, "field 'tipView'", TextView.class);
    target.taxesView = Utils.findRequiredViewAsType(source, R.id.order_total_taxes, "field 'taxesView'", TextView.class);
    target.paymentsListView = Utils.findRequiredViewAsType(source, R.id.payments_view, "field 'paymentsListView'", RecyclerView.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.leftDrawer = Utils.findRequiredViewAsType(source, R.id.left_drawer, "field 'leftDrawer'", ScrollView.class);
    // Found and cast in two steps because the same view both fills a field and gets a listener;
    // the message names both, so a missing view reports each use.
    view = Utils.findRequiredView(source, R.id.cc_name_filter, "field 'ccNameFilter' and method 'onNameFilterClick'");
    target.ccNameFilter = Utils.castView(view, R.id.cc_name_filter, "field 'ccNameFilter'", CheckBox.class);
    // Kept so unbind can remove the listener installed below.
    ccNameFilterView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap
    // produces one onNameFilterClick call rather than two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNameFilterClick();
      }
    });
    target.ccNameFilterInput = Utils.findRequiredViewAsType(source, R.id.cc_name_filter_input, "field 'ccNameFilterInput'", EditText.class);
    // Same find, cast, keep and listen pattern as the name filter, here for the card last-four
    // checkbox.
    view = Utils.findRequiredView(source, R.id.cc_last_four_filter, "field 'ccLastFourFilter' and method 'onLastFourFilterClick'");
    target.ccLastFourFilter = Utils.castView(view, R.id.cc_last_four_filter, "field 'ccLastFourFilter'", CheckBox.class);
    ccLastFourFilterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLastFourFilterClick();
      }
    });
    target.ccLastFourFilterInput = Utils.findRequiredViewAsType(source, R.id.cc_last_four_filter_input, "field 'ccLastFourFilterInput'", EditText.class);
    // Same pattern for the email filter checkbox and its handler.
    view = Utils.findRequiredView(source, R.id.email_filter, "field 'emailFilter' and method 'onEmailFilterClick'");
    target.emailFilter = Utils.castView(view, R.id.email_filter, "field 'emailFilter'", CheckBox.class);
    emailFilterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEmailFilterClick();
      }
    });
    target.emailFilterInput = Utils.findRequiredViewAsType(source, R.id.email_filter_input, "field 'emailFilterInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.uid_filter, "field 'uidFilter' and method 'onUidFilterClick'");
    target.uidFilter = Utils.castView(view, R.id.uid_filter, "field 'uidFilter'", CheckBox.class);
    // The binding's own reference to the uid checkbox is named uidFilterCheckBoxView, unlike the
    // other listener fields, because the activity's uidFilterView field (assigned below) is a
    // different view.
    uidFilterCheckBoxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onUidFilterClick();
      }
    });
    // Despite its name, the activity's uidFilterView is the TextView at uid_filter_value, not the
    // checkbox bound just above.
    target.uidFilterView = Utils.findRequiredViewAsType(source, R.id.uid_filter_value, "field 'uidFilterView'", TextView.class);
    target.summaryGrid = Utils.findRequiredViewAsType(source, R.id.order_summary, "field 'summaryGrid'", GridLayout.class);
    target.dateFilterView = Utils.findRequiredViewAsType(source, R.id.date_filter_value, "field 'dateFilterView'", TextView.class);
    // The action buttons from here through btnCloudTabs follow the same pattern: each is stored on
    // the activity and wired to its own handler.
    view = Utils.findRequiredView(source, R.id.btn_void, "field 'btnVoid' and method 'onVoidClick'");
    target.btnVoid = Utils.castView(view, R.id.btn_void, "field 'btnVoid'", Button.class);
    btnVoidView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVoidClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send_email, "field 'btnSendEmail' and method 'onSendEmailClick'");
    target.btnSendEmail = Utils.castView(view, R.id.btn_send_email, "field 'btnSendEmail'", Button.class);
    btnSendEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendEmailClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_print, "field 'btnPrint' and method 'onPrintClick'");
    target.btnPrint = Utils.castView(view, R.id.btn_print, "field 'btnPrint'", Button.class);
    btnPrintView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPrintClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_all_orders, "field 'btnAllOrders' and method 'onAllClick'");
    target.btnAllOrders = Utils.castView(view, R.id.btn_all_orders, "field 'btnAllOrders'", Button.class);
    btnAllOrdersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAllClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_regular_orders, "field 'btnRegularOrders' and method 'onOrdersClick'");
    target.btnRegularOrders = Utils.castView(view, R.id.btn_regular_orders, "field 'btnRegularOrders'", Button.class);
    btnRegularOrdersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOrdersClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cloud_tabs, "field 'btnCloudTabs' and method 'onTabsClick'");
    target.btnCloudTabs = Utils.castView(view, R.id.btn_cloud_tabs, "field 'btnCloudTabs'", Button.class);
    btnCloudTabsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabsClick();
      }
    });
    target.orderTypeView = Utils.findRequiredViewAsType(source, R.id.order_type, "field 'orderTypeView'", TextView.class);
    // The date picker, search and clear-filters views are only wired to handlers and never
    // assigned to an activity field, so the reference kept here is the only one the binding has.
    view = Utils.findRequiredView(source, R.id.btn_date_picker, "method 'onDatePickerClick'");
    btnDatePickerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDatePickerClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_search, "method 'onSearchPastOrdersClick'");
    btnSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSearchPastOrdersClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_clear_filters, "method 'onClearFiltersClick'");
    btnClearFiltersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClearFiltersClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Copied to a local so the field can be cleared before the rest of the teardown runs.
    PastOrdersActivity target = this.target;
    // A second unbind on the same instance throws here instead of dereferencing the
    // already-cleared listener fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every activity field releases the views; activity code that reads these fields
    // after unbind gets null, so it must not run once bindings are cleared.
    target.pastOrdersListView = null;
    target.orderIdView = null;
    target.orderNoteLabel = null;
    target.orderNoteView = null;
    target.dateView = null;
    target.statusView = null;
    target.totalView = null;
    target.itemsListView = null;
    target.subtotalView = null;
    target.tipView = null;
    target.taxesView = null;
    target.paymentsListView = null;
    target.drawerLayout = null;
    target.leftDrawer = null;
    target.ccNameFilter = null;
    target.ccNameFilterInput = null;
    target.ccLastFourFilter = null;
    target.ccLastFourFilterInput = null;
    target.emailFilter = null;
    target.emailFilterInput = null;
    target.uidFilter = null;
    target.uidFilterView = null;
    target.summaryGrid = null;
    target.dateFilterView = null;
    target.btnVoid = null;
    target.btnSendEmail = null;
    target.btnPrint = null;
    target.btnAllOrders = null;
    target.btnRegularOrders = null;
    target.btnCloudTabs = null;
    target.orderTypeView = null;

    // Each listener holds the activity, so it is detached before the reference is dropped; after
    // this, clicks on a still-attached view no longer reach the activity's handlers.
    ccNameFilterView.setOnClickListener(null);
    ccNameFilterView = null;
    ccLastFourFilterView.setOnClickListener(null);
    ccLastFourFilterView = null;
    emailFilterView.setOnClickListener(null);
    emailFilterView = null;
    uidFilterCheckBoxView.setOnClickListener(null);
    uidFilterCheckBoxView = null;
    btnVoidView.setOnClickListener(null);
    btnVoidView = null;
    btnSendEmailView.setOnClickListener(null);
    btnSendEmailView = null;
    btnPrintView.setOnClickListener(null);
    btnPrintView = null;
    btnAllOrdersView.setOnClickListener(null);
    btnAllOrdersView = null;
    btnRegularOrdersView.setOnClickListener(null);
    btnRegularOrdersView = null;
    btnCloudTabsView.setOnClickListener(null);
    btnCloudTabsView = null;
    // The three method-only views are cleared the same way even though the activity never had
    // fields for them.
    btnDatePickerView.setOnClickListener(null);
    btnDatePickerView = null;
    btnSearchView.setOnClickListener(null);
    btnSearchView = null;
    btnClearFiltersView.setOnClickListener(null);
    btnClearFiltersView = null;
  }
}
