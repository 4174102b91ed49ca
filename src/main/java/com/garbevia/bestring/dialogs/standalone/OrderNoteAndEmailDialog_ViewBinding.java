/*
 * Connects an OrderNoteAndEmailDialog to its inflated layout. The constructor finds the OK button
 * and the order-note and email inputs in the source view, stores them in the dialog's fields and
 * sends OK clicks to onOKClick. unbind undoes this by clearing those fields and the click
 * listener, and it may be called only once.
 */
package com.garbevia.bestring.dialogs.standalone;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class OrderNoteAndEmailDialog_ViewBinding implements Unbinder {
  private OrderNoteAndEmailDialog target;

  /**
   * Kept apart from target.btnOK so that unbind can still remove the click listener after it has
   * cleared the dialog's field.
   */
  private View btnOkView;

  public OrderNoteAndEmailDialog_ViewBinding(OrderNoteAndEmailDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOK' and method 'onOKClick'");
    target.btnOK = Utils.castView(view, R.id.btn_ok, "field 'btnOK'", Button.class);
    btnOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onOKClick();
      }
    });
    target.orderNoteInput = Utils.findRequiredViewAsType(source, R.id.order_note, "field 'orderNoteInput'", EditText.class);
    target.emailInput = Utils.findRequiredViewAsType(source, R.id.email, "field 'emailInput'", EditText.class);
  }

  @Override
  public void unbind() {
    OrderNoteAndEmailDialog target = this.target;
    // A second unbind finds target null and throws here instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnOK = null;
    target.orderNoteInput = null;
    target.emailInput = null;

    btnOkView.setOnClickListener(null);
    btnOkView = null;
  }
}
