/*
 * Connects the modify-item dialog's view fields and click handlers to an inflated layout. The
 * constructor looks up each required view by id, assigns it to the dialog, and wires the OK,
 * cancel, increase and decrease buttons to the matching dialog methods. unbind clears those fields
 * and listeners and may be called only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class ModifyShoppingCartItemDialog_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which doubles as the guard against unbinding twice.
   */
  private ModifyShoppingCartItemDialog target;

  /**
   * The button views are kept only so unbind can remove their click listeners.
   */
  private View btnOkView;
  private View btnCancelView;
  private View btnIncreaseView;
  private View btnDecreaseView;

  public ModifyShoppingCartItemDialog_ViewBinding(final ModifyShoppingCartItemDialog target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or has a different view type; the description string
    // names the field or method it serves.
    target.itemQuantityLabel = Utils.findRequiredViewAsType(source, R.id.label_item_quantity, "field 'itemQuantityLabel'", TextView.class);
    target.itemQuantityView = Utils.findRequiredViewAsType(source, R.id.item_quantity, "field 'itemQuantityView'", TextView.class);
    target.adminCodeInput = Utils.findRequiredViewAsType(source, R.id.admin_code, "field 'adminCodeInput'", EditText.class);
    target.adminCodeHolder = Utils.findRequiredViewAsType(source, R.id.admin_code_holder, "field 'adminCodeHolder'", LinearLayout.class);
    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.radio_group, "field 'radioGroup'", RadioGroup.class);
    target.itemQuantityHolder = Utils.findRequiredViewAsType(source, R.id.item_quantity_holder, "field 'itemQuantityHolder'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    btnOkView = view;
    // DebouncingOnClickListener filters out rapid repeated clicks, so a quick double tap on OK
    // runs the modification once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOKClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_increase, "method 'onIncreaseClick'");
    btnIncreaseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onIncreaseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_decrease, "method 'onDecreaseClick'");
    btnDecreaseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDecreaseClick();
      }
    });
  }

  @Override
  public void unbind() {
    ModifyShoppingCartItemDialog target = this.target;
    // A second call throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemQuantityLabel = null;
    target.itemQuantityView = null;
    target.adminCodeInput = null;
    target.adminCodeHolder = null;
    target.radioGroup = null;
    target.itemQuantityHolder = null;

    // Listeners are removed before the references are dropped so the buttons no longer point back
    // to the dialog.
    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnIncreaseView.setOnClickListener(null);
    btnIncreaseView = null;
    btnDecreaseView.setOnClickListener(null);
    btnDecreaseView = null;
  }
}
