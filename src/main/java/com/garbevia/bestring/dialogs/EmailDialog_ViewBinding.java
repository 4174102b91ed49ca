/*
 * Connects an EmailDialog to its inflated layout: the constructor looks up the email field and OK
 * button, stores them in the dialog's fields, and sends taps on the OK and Cancel views to
 * onOKClick and onCancelClick through debouncing click listeners. unbind undoes all of this and
 * works once per binding.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class EmailDialog_ViewBinding implements Unbinder {
    private EmailDialog target;

    private View btnOkView;
    private View btnCancelView;

    @UiThread
    public EmailDialog_ViewBinding(final EmailDialog target, View source) {
        this.target = target;

        View view;
        target.inputEmail = Utils.findRequiredViewAsType(source, R.id.email_address_text, "field 'inputEmail'", EditText.class);
        // The OK view is both the positiveButton field and a click target, so it is looked up once
        // here and then cast to Button.
        view = Utils.findRequiredView(source, R.id.btn_ok, "field 'positiveButton' and method 'onOKClick'");
        target.positiveButton = Utils.castView(view, R.id.btn_ok, "field 'positiveButton'", Button.class);
        btnOkView = view;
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
        EmailDialog target = this.target;
        // unbind nulls target below, so a second call ends here with an exception instead of
        // clearing fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.inputEmail = null;
        target.positiveButton = null;

        // The views are kept so their listeners can be removed here, and no listener still calls
        // onOKClick or onCancelClick after unbinding.
        btnOkView.setOnClickListener(null);
        btnOkView = null;
        btnCancelView.setOnClickListener(null);
        btnCancelView = null;
    }
}
