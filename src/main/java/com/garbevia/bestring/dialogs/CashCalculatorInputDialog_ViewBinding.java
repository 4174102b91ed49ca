/*
 * Wires a CashCalculatorInputDialog to its inflated views. The constructor looks up three display
 * and input views and six buttons in the source view, stores them in the dialog's fields, and
 * routes each button's clicks to the matching dialog handler. unbind reverses this by nulling the
 * dialog's fields and detaching every listener, and it may be called only once per binding.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class CashCalculatorInputDialog_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private CashCalculatorInputDialog target;

  /**
   * Kept separately from the dialog's fields so unbind can still detach every listener, including
   * the cancel button's, which has no dialog field.
   */
  private View btnNoReceiptView;
  private View btnPrintView;
  private View btnEmailView;
  private View btnOkView;
  private View btnFastCashView;
  private View btnCancelView;

  public CashCalculatorInputDialog_ViewBinding(
      final CashCalculatorInputDialog target, View source) {
    this.target = target;

    // Reused for each button: it is looked up once, cast into the dialog's field, remembered for
    // unbind, then given its click listener.
    View view;
    // Each required lookup throws if the id is absent or the view is not of the given type, and
    // the quoted text names the field or method in that error message.
    target.totalView = Utils.findRequiredViewAsType(source, R.id.total, "field 'totalView'", TextView.class);
    target.changeDueView = Utils.findRequiredViewAsType(source, R.id.change_due, "field 'changeDueView'", TextView.class);
    target.cashAmountInput = Utils.findRequiredViewAsType(source, R.id.amount_entry, "field 'cashAmountInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_no_receipt, "field 'btnOptionNoReceipt' and method 'onNoReceiptClick'");
    target.btnOptionNoReceipt = Utils.castView(view, R.id.btn_no_receipt, "field 'btnOptionNoReceipt'", Button.class);
    btnNoReceiptView = view;
    // The debouncing listener ignores clicks until a task posted after the first click re-enables
    // them, so a fast double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNoReceiptClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_print, "field 'btnOptionPrint' and method 'onPrintClick'");
    target.btnOptionPrint = Utils.castView(view, R.id.btn_print, "field 'btnOptionPrint'", Button.class);
    btnPrintView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPrintClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_email, "field 'btnOptionEmail' and method 'onEmailClick'");
    target.btnOptionEmail = Utils.castView(view, R.id.btn_email, "field 'btnOptionEmail'", Button.class);
    btnEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEmailClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onOkClick'");
    target.btnOk = Utils.castView(view, R.id.btn_ok, "field 'btnOk'", Button.class);
    btnOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_fast_cash, "field 'btnFastCash' and method 'onFastCashClick'");
    target.btnFastCash = Utils.castView(view, R.id.btn_fast_cash, "field 'btnFastCash'", Button.class);
    btnFastCashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFastCashClick();
      }
    });
    // The cancel button is looked up only to attach its handler; the dialog keeps no field for it.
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
    CashCalculatorInputDialog target = this.target;
    // A second unbind finds target already null and fails here, before touching any view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.totalView = null;
    target.changeDueView = null;
    target.cashAmountInput = null;
    target.btnOptionNoReceipt = null;
    target.btnOptionPrint = null;
    target.btnOptionEmail = null;
    target.btnOk = null;
    target.btnFastCash = null;

    // Removing each listener drops its captured reference to the dialog, so views that outlive the
    // dialog do not keep it reachable.
    btnNoReceiptView.setOnClickListener(null);
    btnNoReceiptView = null;
    btnPrintView.setOnClickListener(null);
    btnPrintView = null;
    btnEmailView.setOnClickListener(null);
    btnEmailView = null;
    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnFastCashView.setOnClickListener(null);
    btnFastCashView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
