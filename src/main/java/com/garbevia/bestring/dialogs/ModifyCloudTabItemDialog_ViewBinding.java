/*
 * Wires the OK and Cancel buttons to the dialog's onOKClick and onCancelClick, on top of the views
 * the parent binding handles. Clicks go through DebouncingOnClickListener, which filters rapid
 * repeat taps. unbind clears both listeners and references before unbinding the parent.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class ModifyCloudTabItemDialog_ViewBinding extends ModifyShoppingCartItemDialog_ViewBinding {
  private ModifyCloudTabItemDialog target;

  private View btnOkView;

  private View btnCancelView;

  public ModifyCloudTabItemDialog_ViewBinding(final ModifyCloudTabItemDialog target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws if the button is missing, naming the bound method in its message.
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    btnOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onOKClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws, since the first one clears target.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;

    super.unbind();
  }
}
