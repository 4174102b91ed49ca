/*
 * Wires a CustomProductDialog to an inflated view. The two EditTexts are assigned to the dialog's
 * fields. The OK and cancel buttons get debouncing listeners that call onOKClick and
 * onCancelClick. The button views are held here only so unbind can detach their listeners after
 * nulling the dialog's fields. unbind also clears target, so it works once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds CustomProductDialog's description and price fields and its OK and cancel handlers. A
 * missing view makes binding throw.
 */
public class CustomProductDialog_ViewBinding implements Unbinder {
  /**
   * Non-null from the constructor until the first unbind.
   */
  private CustomProductDialog target;

  /**
   * Kept so unbind can remove their click listeners.
   */
  private View btnOkView;
  private View btnCancelView;

  public CustomProductDialog_ViewBinding(final CustomProductDialog target, View source) {
    this.target = target;

    View view;
    target.descriptionInput = Utils.findRequiredViewAsType(source, R.id.custom_product_description, "field 'descriptionInput'", EditText.class);
    target.priceInput = Utils.findRequiredViewAsType(source, R.id.custom_product_price, "field 'priceInput'", EditText.class);
    // The buttons are looked up as plain View because the dialog keeps no field for them; only
    // their handlers are bound.
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    btnOkView = view;
    // Debounced, so taps in quick succession reach onOKClick once.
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
  }

  @Override
  public void unbind() {
    CustomProductDialog target = this.target;
    // A second call to unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The dialog's fields are cleared first; then each button loses its listener, so neither can
    // call into the dialog after unbind.
    target.descriptionInput = null;
    target.priceInput = null;

    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
