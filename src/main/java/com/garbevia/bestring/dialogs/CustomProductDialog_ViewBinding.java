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
  private CustomProductDialog target;

  /**
   * Kept so unbind can remove their click listeners.
   */
  private View view7f08005e;
  private View view7f080059;

  public CustomProductDialog_ViewBinding(final CustomProductDialog target, View source) {
    this.target = target;

    View view;
    target.descriptionInput = Utils.findRequiredViewAsType(source, R.id.custom_product_description, "field 'descriptionInput'", EditText.class);
    target.priceInput = Utils.findRequiredViewAsType(source, R.id.custom_product_price, "field 'priceInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    view7f08005e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOKClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    view7f080059 = view;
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

    target.descriptionInput = null;
    target.priceInput = null;

    view7f08005e.setOnClickListener(null);
    view7f08005e = null;
    view7f080059.setOnClickListener(null);
    view7f080059 = null;
  }
}
