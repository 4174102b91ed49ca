/*
 * Shows a numeric field seeded with the current rate and keeps OK disabled while the text parses
 * above 100. Before dismissing, it reports either the parsed rate or a cancel to the host through
 * ServiceFeeDialogListener. Both the watcher and the OK handler parse through parseRate, so empty
 * text counts as zero in both places.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;

/**
 * Sets the tab's service fee rate, a whole percentage from 0 to 100, starting from the current
 * rate. An empty field means 0. Only its buttons close it, and it dismisses itself.
 */
public class ServiceFeeDialog extends DialogFragment {

    private static final String ARG_CURRENT_RATE = "current_rate";
    /**
     * Inclusive limit: 100 is accepted and 101 disables OK.
     */
    private static final int MAX_RATE = 100;

    public interface ServiceFeeDialogListener {
        void onServiceFeeChosen(int serviceFeeRate);

        void onServiceFeeCancelled();
    }

    private ServiceFeeDialogListener mListener;

    public static ServiceFeeDialog newInstance(int currentRate) {
        ServiceFeeDialog dialog = new ServiceFeeDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_RATE, currentRate);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_service_fee, null);
        final EditText rateInput = view.findViewById(R.id.service_fee_rate);
        final Button btnOk = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        // The rate is written as text and the cursor moved to its end, so typing appends.
        String currentRate = String.valueOf(getArguments().getInt(ARG_CURRENT_RATE));
        rateInput.setText(currentRate);
        rateInput.setSelection(currentRate.length());
        // OK is off while the rate is above 100%.
        rateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, "150" parses to 150 and disables OK, and "" parses to 0 and enables
                // it.
                btnOk.setEnabled(parseRate(s.toString()) <= MAX_RATE);
            }
        });

        btnOk.setOnClickListener(v -> {
            // Parsed again from the field at click time rather than taken from the watcher.
            mListener.onServiceFeeChosen(parseRate(rateInput.getText().toString()));
            dismiss();
        });
        btnCancel.setOnClickListener(v -> {
            mListener.onServiceFeeCancelled();
            dismiss();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_service_fee).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ServiceFeeDialogListener, or this cast throws.
        mListener = (ServiceFeeDialogListener) activity;
    }

    /**
     * The field takes digits only (at most three), so only the empty text needs a default.
     */
    private static int parseRate(String text) {
        // For example, "" gives 0 and "007" gives 7.
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }
}
