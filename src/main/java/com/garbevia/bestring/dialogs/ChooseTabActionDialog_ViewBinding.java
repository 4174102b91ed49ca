/*
 * Connects ChooseTabActionDialog to its layout. The OK button and radio group are stored in the
 * dialog's fields, and OK and Cancel clicks reach onOKClick and onCancelClick through debounced
 * listeners. unbind clears the fields and listeners once and throws if it is called again.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class ChooseTabActionDialog_ViewBinding implements Unbinder {
  private ChooseTabActionDialog target;

  /**
   * Held here so unbind can detach the listeners; the cancel button has no field on the dialog.
   */
  private View btnOkView;
  private View btnCancelView;

  public ChooseTabActionDialog_ViewBinding(final ChooseTabActionDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'positiveButton' and method 'onOKClick'");
    target.positiveButton = Utils.castView(view, R.id.btn_ok, "field 'positiveButton'", Button.class);
    btnOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOKClick();
      }
    });
    // A missing options view, or one that is not a RadioGroup, makes binding throw here, after OK
    // is already wired.
    target.optionsView = Utils.findRequiredViewAsType(source, R.id.options, "field 'optionsView'", RadioGroup.class);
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
    ChooseTabActionDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.positiveButton = null;
    target.optionsView = null;

    // Dropping the listeners releases the dialog reference they captured.
    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
