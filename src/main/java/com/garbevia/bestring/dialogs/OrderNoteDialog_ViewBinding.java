/*
 * Connects OrderNoteDialog's text field and its OK and Cancel handlers to an inflated layout. The
 * constructor looks up each required view and assigns the field and click listeners; unbind clears
 * them and may be called only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class OrderNoteDialog_ViewBinding implements Unbinder {
  private OrderNoteDialog target;

  private View btnOkView;
  private View btnCancelView;

  public OrderNoteDialog_ViewBinding(final OrderNoteDialog target, View source) {
    this.target = target;

    View view;
    // Throws if order_note is missing from the layout or is not an EditText.
    target.orderNoteInput = Utils.findRequiredViewAsType(source, R.id.order_note, "field 'orderNoteInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    btnOkView = view;
    // Clicks go through DebouncingOnClickListener, so a rapid double tap on OK delivers the note
    // once.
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
    OrderNoteDialog target = this.target;
    // A second call throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.orderNoteInput = null;

    // Listeners are removed before the references are dropped so the buttons no longer point back
    // to the dialog.
    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
