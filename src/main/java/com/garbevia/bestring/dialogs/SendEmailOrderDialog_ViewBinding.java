/*
 * The constructor looks up the email field and both buttons in the inflated layout and assigns the
 * dialog's fields. It also attaches debounced listeners that call onOKClick and onCancelClick.
 * unbind nulls the fields and detaches both listeners, and may run only once, after the
 * constructor.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds SendEmailOrderDialog's views and click handlers from the inflated layout; unbind reverses
 * both.
 */
public class SendEmailOrderDialog_ViewBinding implements Unbinder {
    private SendEmailOrderDialog target;

    /**
     * Kept so unbind can remove their click listeners.
     */
    private View viewOk;
    private View viewCancel;

    public SendEmailOrderDialog_ViewBinding(final SendEmailOrderDialog target, View source) {
        this.target = target;

        View view;
        target.inputEmail = Utils.findRequiredViewAsType(source, R.id.email_address_text, "field 'inputEmail'", EditText.class);
        // One lookup serves both the positiveButton field and the OK handler. castView then checks
        // that the view is a Button and throws if it is not.
        view = Utils.findRequiredView(source, R.id.btn_ok, "field 'positiveButton' and method 'onOKClick'");
        target.positiveButton = Utils.castView(view, R.id.btn_ok, "field 'positiveButton'", Button.class);
        viewOk = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOKClick();
            }
        });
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
        SendEmailOrderDialog target = this.target;
        // target was cleared by the first unbind, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.inputEmail = null;
        target.positiveButton = null;

        viewOk.setOnClickListener(null);
        viewOk = null;
        viewCancel.setOnClickListener(null);
        viewCancel = null;
    }
}
