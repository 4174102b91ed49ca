/*
 * Wires a DatePickerDialog to its inflated layout. Both pickers are assigned to the dialog's
 * fields. The OK and cancel buttons get debouncing listeners that call onOKClick and
 * onCancelClick. Any missing id throws during construction. The button views are held so unbind,
 * which works once, can remove the listeners after clearing the fields.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.DatePicker;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds DatePickerDialog's two pickers and its OK and cancel handlers; unbind reverses both.
 */
public class DatePickerDialog_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; a null value afterwards marks the bindings as gone.
     */
    private DatePickerDialog target;

    /**
     * Kept so unbind can remove their click listeners.
     */
    private View viewOk;
    private View viewCancel;

    public DatePickerDialog_ViewBinding(final DatePickerDialog target, View source) {
        this.target = target;

        View view;
        // These are required lookups: a missing or wrongly typed view throws here, with the field
        // name in the message.
        target.startDatePicker = Utils.findRequiredViewAsType(source, R.id.start_date_picker, "field 'startDatePicker'", DatePicker.class);
        target.endDatePicker = Utils.findRequiredViewAsType(source, R.id.end_date_picker, "field 'endDatePicker'", DatePicker.class);
        // Looked up as plain View, since only the handler is bound for this button.
        view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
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
        DatePickerDialog target = this.target;
        // A second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.startDatePicker = null;
        target.endDatePicker = null;

        // Removing the listeners stops the buttons from calling into the dialog after unbind.
        viewOk.setOnClickListener(null);
        viewOk = null;
        viewCancel.setOnClickListener(null);
        viewCancel = null;
    }
}
