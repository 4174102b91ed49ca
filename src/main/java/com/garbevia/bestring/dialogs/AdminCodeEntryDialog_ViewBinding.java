/*
 * Connects AdminCodeEntryDialog to its inflated view. The constructor, run from ButterKnife.bind,
 * looks up the code field and both buttons and installs click listeners that call the dialog's
 * package-private handlers. unbind undoes this, dropping the field and the listeners so the dialog
 * no longer reaches those views.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds AdminCodeEntryDialog's code field and its OK and cancel handlers. A missing view makes
 * binding throw.
 */
public class AdminCodeEntryDialog_ViewBinding implements Unbinder {
  private AdminCodeEntryDialog target;

  /**
   * Kept so unbind can remove their click listeners.
   */
  private View btnOkView;
  private View btnCancelView;

  public AdminCodeEntryDialog_ViewBinding(final AdminCodeEntryDialog target, View source) {
    this.target = target;

    View view;
    target.adminCodeInput = Utils.findRequiredViewAsType(source, R.id.admin_code, "field 'adminCodeInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    btnOkView = view;
    // ButterKnife's debouncing listener drops a second click posted before the first is handled,
    // so a quick double tap on OK runs the check once.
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
    AdminCodeEntryDialog target = this.target;
    // A second call to unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the views are released, so the null check above catches a second call.
    this.target = null;

    target.adminCodeInput = null;

    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
