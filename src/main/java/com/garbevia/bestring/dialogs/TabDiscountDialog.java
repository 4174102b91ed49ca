/*
 * Collects a discount percentage for one DisplayTab and reports it to the hosting activity.
 * newInstance stores the tab and turns off cancelling, onAttach takes the activity as the
 * listener, and onCreateDialog shows the tab name and adds a text watcher that turns OK on or off
 * using parsePercent. OK dismisses the dialog, parses the field again and passes the tab and that
 * value to the listener. Because the watcher has already checked the field, the value is always
 * within the accepted range.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.DisplayTab;

/**
 * Asks for the percentage to take off a tab's regular-price items, above 0 and at most 100. The
 * host gets back the same DisplayTab instance it passed in, so it can find the tab's row. Only its
 * buttons close it.
 */
public class TabDiscountDialog extends DialogFragment {

    /**
     * Upper bound of the accepted range, and it is inclusive: 100 passes the check in
     * afterTextChanged, but 100.5 does not.
     */
    private static final double MAX_PERCENT = 100;

    /**
     * Called only when OK is pressed; cancel reports nothing to the host.
     */
    public interface TabDiscountDialogListener {
        void onTabDiscountPositiveClick(DisplayTab tab, double discountPercent);
    }

    /**
     * Set in onAttach from the host activity, which runs before onCreateDialog wires the OK click
     * that uses it.
     */
    private TabDiscountDialogListener listener;
    /**
     * Assigned only by newInstance; onCreateDialog reads its name, and OK passes this same
     * reference back.
     */
    private DisplayTab tab;

    /**
     * Use this instead of the constructor: it sets the tab and makes the dialog ignore back press
     * and outside touch.
     */
    public static TabDiscountDialog newInstance(DisplayTab tab) {
        TabDiscountDialog dialog = new TabDiscountDialog();
        dialog.tab = tab;
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog hosts the view through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tab_discount, null);
        TextView tabNameView = view.findViewById(R.id.tab_name);
        final EditText percentInput = view.findViewById(R.id.discount_percentage);
        final Button btnOk = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        tabNameView.setText(tab.getTabName());
        // OK is on only while the field holds a percentage above 0 and at most 100.
        btnOk.setEnabled(false);
        // Only afterTextChanged does any work; the other two callbacks are there only because the
        // interface requires them.
        percentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, "15" gives 15 and enables OK; "0", "" and "." give 0 and disable
                // it; "150" gives 150 and also disables it.
                double percent = parsePercent(s.toString());
                btnOk.setEnabled(percent > 0 && percent <= MAX_PERCENT);
            }
        });

        btnOk.setOnClickListener(v -> {
            // The dialog is dismissed before the callback. The text is parsed again rather than
            // cached, which gives the value the watcher last accepted, because OK is enabled only
            // for that text.
            dismiss();
            listener.onTabDiscountPositiveClick(tab, parsePercent(percentInput.getText().toString()));
        });
        // Cancel only dismisses the dialog; the listener is not called.
        btnCancel.setOnClickListener(v -> dismiss());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_tab_discount).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TabDiscountDialogListener, or this cast throws.
        listener = (TabDiscountDialogListener) activity;
    }

    /**
     * The field takes digits and one decimal point; text that is no number (empty, or a lone
     * point) counts as 0.
     */
    private static double parsePercent(String text) {
        try {
            // Double.parseDouble trims leading and trailing whitespace before parsing, so " 5 "
            // yields 5.
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            // Returning 0 here keeps OK disabled, because the watcher requires a value above 0.
            return 0;
        }
    }
}
