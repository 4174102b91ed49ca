/*
 * Connects a ChooseReceiptTypeDialog to the views of an inflated layout. The constructor looks up
 * the OK button, the receipt-type RadioGroup and the cancel button. It stores the first two in the
 * dialog's fields and routes clicks on both buttons to the dialog's handlers. unbind is the only
 * way back: it clears the dialog's fields and removes both listeners, and it can run once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds ChooseReceiptTypeDialog's options and its OK and cancel handlers; unbind reverses both.
 */
public class ChooseReceiptTypeDialog_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by the first unbind, which is how a repeat call is
     * detected.
     */
    private ChooseReceiptTypeDialog target;

    /**
     * Kept so unbind can remove their click listeners.
     */
    private View viewOk;
    private View viewCancel;

    public ChooseReceiptTypeDialog_ViewBinding(final ChooseReceiptTypeDialog target, View source) {
        this.target = target;

        View view;
        // One lookup serves both the positiveButton field and the onOKClick handler, so the
        // message names both. A missing id throws here.
        view = Utils.findRequiredView(source, R.id.btn_ok, "field 'positiveButton' and method 'onOKClick'");
        target.positiveButton = Utils.castView(view, R.id.btn_ok, "field 'positiveButton'", Button.class);
        viewOk = view;
        // The debouncing listener forwards to doClick, so taps in quick succession reach onOKClick
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOKClick();
            }
        });
        target.optionsView = Utils.findRequiredViewAsType(source, R.id.receipt_types, "field 'optionsView'", RadioGroup.class);
        // The cancel button has a handler but no field in the dialog, so only its view is kept
        // here.
        view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
        viewCancel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCancelClick();
            }
        });
    }

    @Override
    public void unbind() {
        ChooseReceiptTypeDialog target = this.target;
        // A second unbind throws, since target is null after the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.positiveButton = null;
        target.optionsView = null;

        viewOk.setOnClickListener(null);
        viewOk = null;
        viewCancel.setOnClickListener(null);
        viewCancel = null;
    }
}
