/*
 * Looks up the tab screen's buttons, list and two text entries in a view tree and stores them in
 * fields of a TabsHomeActivity. It also attaches click listeners that forward each press to one of
 * the activity's handler methods. The constructor does all the binding at once: ten buttons are
 * cast to Button and stored, while the search and show-all buttons only get listeners. Each view
 * that gets a listener is also kept here so unbind can detach it. Construct once, then call unbind
 * once; a second unbind throws.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class TabsHomeActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled and whose handlers are called; unbind sets it to null,
   * which marks the bindings as cleared.
   */
  private TabsHomeActivity target;

  /**
   * Each of these holds the view that received a click listener. Unbind nulls the activity's typed
   * fields before it removes listeners, so it reaches those views through these fields instead.
   */
  private View btnCloseTabView;

  private View btnCreateTabView;

  private View btnAddCartTabView;

  private View btnMergeTabsView;

  private View btnCompTabView;

  private View btnSpillTabView;

  private View btnTabDiscountView;

  private View btnDeleteTabView;

  private View btnVoidTabView;

  private View btnPrintTabView;

  private View btnSearchTabsView;

  private View btnShowAllTabsView;

  /**
   * Binds against the activity's window decor view, so each id is searched in the whole window
   * content.
   */
  public TabsHomeActivity_ViewBinding(TabsHomeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * If an id is missing from source, the required lookup throws, naming the field or method in the
   * quoted description. castView also throws if the view is not a Button. The first failure ends
   * the constructor, so views after it stay unbound.
   */
  public TabsHomeActivity_ViewBinding(final TabsHomeActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_close_tab, "field 'btnCloseTab' and method 'onCloseClick'");
    target.btnCloseTab = Utils.castView(view, R.id.btn_close_tab, "field 'btnCloseTab'", Button.class);
    btnCloseTabView = view;
    // The debouncing listener ignores clicks that arrive in quick succession, so a fast double tap
    // calls onCloseClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_create_tab, "field 'btnCreateTab' and method 'onCreateTabClick'");
    target.btnCreateTab = Utils.castView(view, R.id.btn_create_tab, "field 'btnCreateTab'", Button.class);
    btnCreateTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCreateTabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_add_cart_tab, "field 'btnAddCartTab' and method 'onAddCartToTabClick'");
    target.btnAddCartTab = Utils.castView(view, R.id.btn_add_cart_tab, "field 'btnAddCartTab'", Button.class);
    btnAddCartTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddCartToTabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_merge_tabs, "field 'btnMergeTabs' and method 'onMergeTabsClick'");
    target.btnMergeTabs = Utils.castView(view, R.id.btn_merge_tabs, "field 'btnMergeTabs'", Button.class);
    btnMergeTabsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMergeTabsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_comp_tab, "field 'btnCompTab' and method 'onCompTabClick'");
    target.btnCompTab = Utils.castView(view, R.id.btn_comp_tab, "field 'btnCompTab'", Button.class);
    btnCompTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCompTabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_spill_tab, "field 'btnSpillTab' and method 'onSpilledTabClick'");
    target.btnSpillTab = Utils.castView(view, R.id.btn_spill_tab, "field 'btnSpillTab'", Button.class);
    btnSpillTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSpilledTabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_tab_discount, "field 'btnTabDiscount' and method 'onTabDiscountClick'");
    target.btnTabDiscount = Utils.castView(view, R.id.btn_tab_discount, "field 'btnTabDiscount'", Button.class);
    btnTabDiscountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabDiscountClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_delete_tab, "field 'btnDeleteTab' and method 'onDeleteTabClick'");
    target.btnDeleteTab = Utils.castView(view, R.id.btn_delete_tab, "field 'btnDeleteTab'", Button.class);
    btnDeleteTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeleteTabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_void_tab, "field 'btnVoidTab' and method 'onVoidedTabClick'");
    target.btnVoidTab = Utils.castView(view, R.id.btn_void_tab, "field 'btnVoidTab'", Button.class);
    btnVoidTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVoidedTabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_print_tab, "field 'btnPrintTab' and method 'onPrintTabClick'");
    target.btnPrintTab = Utils.castView(view, R.id.btn_print_tab, "field 'btnPrintTab'", Button.class);
    btnPrintTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPrintTabClick();
      }
    });
    // These three views get fields but no listener, so no extra View reference is kept for them
    // and unbind only nulls the activity fields.
    target.tabsListView = Utils.findRequiredViewAsType(source, R.id.tab_list, "field 'tabsListView'", ListView.class);
    target.tabNameEntry = Utils.findRequiredViewAsType(source, R.id.tab_name_entry, "field 'tabNameEntry'", TextView.class);
    target.lastFourEntry = Utils.findRequiredViewAsType(source, R.id.last_four_entry, "field 'lastFourEntry'", TextView.class);
    // Search and show-all have a handler in the activity but no field, so the view is found
    // without a cast and is reachable later only through the field kept here.
    view = Utils.findRequiredView(source, R.id.btn_search_tabs, "method 'onSearchTabsClick'");
    btnSearchTabsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSearchTabsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_show_all_tabs, "method 'onShowAllTabsClick'");
    btnShowAllTabsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowAllTabsClick();
      }
    });
  }

  /**
   * Removes everything the constructor bound: the activity's view fields first, then each
   * listener. Each listener's anonymous class holds the activity, so after this the views no
   * longer reference it.
   */
  @Override
  public void unbind() {
    TabsHomeActivity target = this.target;
    // On a second call target is already null, so this throws. Target is cleared before any other
    // step, so even a partly failed unbind cannot be repeated.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnCloseTab = null;
    target.btnCreateTab = null;
    target.btnAddCartTab = null;
    target.btnMergeTabs = null;
    target.btnCompTab = null;
    target.btnSpillTab = null;
    target.btnTabDiscount = null;
    target.btnDeleteTab = null;
    target.btnVoidTab = null;
    target.btnPrintTab = null;
    target.tabsListView = null;
    target.tabNameEntry = null;
    target.lastFourEntry = null;

    // The constructor assigned every listener view, and the null check above stops a second
    // unbind, so none of these is null here.
    btnCloseTabView.setOnClickListener(null);
    btnCloseTabView = null;
    btnCreateTabView.setOnClickListener(null);
    btnCreateTabView = null;
    btnAddCartTabView.setOnClickListener(null);
    btnAddCartTabView = null;
    btnMergeTabsView.setOnClickListener(null);
    btnMergeTabsView = null;
    btnCompTabView.setOnClickListener(null);
    btnCompTabView = null;
    btnSpillTabView.setOnClickListener(null);
    btnSpillTabView = null;
    btnTabDiscountView.setOnClickListener(null);
    btnTabDiscountView = null;
    btnDeleteTabView.setOnClickListener(null);
    btnDeleteTabView = null;
    btnVoidTabView.setOnClickListener(null);
    btnVoidTabView = null;
    btnPrintTabView.setOnClickListener(null);
    btnPrintTabView = null;
    btnSearchTabsView.setOnClickListener(null);
    btnSearchTabsView = null;
    btnShowAllTabsView.setOnClickListener(null);
    btnShowAllTabsView = null;
  }
}
