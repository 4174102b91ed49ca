/*
 * Inflates a radio group of three receipt copies, with OK and cancel buttons bound by ButterKnife.
 * Checking any option enables OK. OK dismisses the dialog and then calls the listener method that
 * matches the checked button. Cancel only dismisses, so the host hears nothing.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

/**
 * Asks which copy of a receipt to reprint: the merchant copy, the customer copy or both. OK stays
 * disabled until a choice is made. The host activity must implement ChooseReceiptTypeListener.
 */
public class ChooseReceiptTypeDialog extends DialogFragment {

    public interface ChooseReceiptTypeListener {
        void onMerchantCopySelected();

        void onCustomerCopySelected();

        void onBothReceiptsSelected();
    }

    @BindView(R.id.btn_ok)
    Button positiveButton;
    @BindView(R.id.receipt_types)
    RadioGroup optionsView;

    private ChooseReceiptTypeListener mListener;

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public ChooseReceiptTypeDialog() { }

    public static ChooseReceiptTypeDialog newInstance() {
        return new ChooseReceiptTypeDialog();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only OK or Cancel close it.
        setCancelable(false);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_receipt_type, null);
        ButterKnife.bind(this, rootView);

        // Any check turns OK on, and nothing here turns it off again.
        optionsView.setOnCheckedChangeListener((radioGroup, checkedId) -> positiveButton.setEnabled(true));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_choose_receipt_type)
               .setView(rootView);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ChooseReceiptTypeListener, or this cast throws.
        mListener = (ChooseReceiptTypeListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // This is -1 when nothing is checked, which matches none of the branches below, so the
        // dialog closes with no callback.
        int checkedId = optionsView.getCheckedRadioButtonId();
        // Dismissed first, so the printing progress dialog the host opens is not covered.
        dismiss();

        if (checkedId == R.id.option_merchant_copy) {
            mListener.onMerchantCopySelected();
        } else if (checkedId == R.id.option_customer_copy) {
            mListener.onCustomerCopySelected();
        } else if (checkedId == R.id.option_both_copies) {
            mListener.onBothReceiptsSelected();
        }
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }
}
