/*
 * Wires MenuActivity's views and click handlers from a root view and undoes this in unbind. The
 * constructor assigns each required view to the activity's field with a type check, and hooks each
 * button to its handler through a debouncing listener. unbind nulls those fields and removes the
 * listeners, and an instance can be unbound only once. The activity-only constructor binds against
 * the window's decor view, so the layout must be set before it runs.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;
import com.garbevia.bestring.widgets.AutoResizeTextView;

/**
 * Binds MenuActivity's product grid, category list and bottom bar. btn_tab, btn_pay_here and
 * btn_order_note are both bound fields and click targets; btn_clear is only a click target. The
 * view fields below keep those views so unbind can remove their listeners.
 */
public class MenuActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a repeated unbind is detected.
   */
  private MenuActivity target;

  private View btnTabView;
  private View btnPayHereView;
  private View btnOrderNoteView;
  private View btnClearView;

  public MenuActivity_ViewBinding(MenuActivity target) {
    // The decor view is the window's root, so every id in the content layout can be found from it.
    this(target, target.getWindow().getDecorView());
  }

  public MenuActivity_ViewBinding(final MenuActivity target, View source) {
    this.target = target;

    View view;
    // The findRequired and castView helpers throw when the id is missing or the view has another
    // type; the quoted text names the field in that message.
    target.productsView = Utils.findRequiredViewAsType(source, R.id.product_list, "field 'productsView'", GridView.class);
    target.categoriesView = Utils.findRequiredViewAsType(source, R.id.category_list, "field 'categoriesView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.btn_tab, "field 'btnTab' and method 'onTabsClick'");
    target.btnTab = Utils.castView(view, R.id.btn_tab, "field 'btnTab'", Button.class);
    btnTabView = view;
    // The debouncing listener drops rapid repeated taps, so one burst of clicks opens the tabs
    // screen at most once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_pay_here, "field 'btnPayHere' and method 'onPayHereClick'");
    target.btnPayHere = Utils.castView(view, R.id.btn_pay_here, "field 'btnPayHere'", LinearLayout.class);
    btnPayHereView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPayHereClick();
      }
    });
    target.payHereItems = Utils.findRequiredViewAsType(source, R.id.btn_pay_here_items, "field 'payHereItems'", TextView.class);
    target.payHereTotal = Utils.findRequiredViewAsType(source, R.id.btn_pay_here_total, "field 'payHereTotal'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_order_note, "field 'btnOrderNote' and method 'onOrderNoteClick'");
    target.btnOrderNote = Utils.castView(view, R.id.btn_order_note, "field 'btnOrderNote'", AutoResizeTextView.class);
    btnOrderNoteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOrderNoteClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_clear, "method 'onClearClick'");
    btnClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClearClick();
      }
    });
  }

  @Override
  public void unbind() {
    MenuActivity target = this.target;
    // A second call to unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are nulled so the activity no longer holds the views once they are unbound.
    target.productsView = null;
    target.categoriesView = null;
    target.btnTab = null;
    target.btnPayHere = null;
    target.payHereItems = null;
    target.payHereTotal = null;
    target.btnOrderNote = null;

    // The listeners are removed because each one holds the activity through target.
    btnTabView.setOnClickListener(null);
    btnTabView = null;
    btnPayHereView.setOnClickListener(null);
    btnPayHereView = null;
    btnOrderNoteView.setOnClickListener(null);
    btnOrderNoteView = null;
    btnClearView.setOnClickListener(null);
    btnClearView = null;
  }
}
