/*
 * newInstance reduces an Order to four values: its grand total, the summed change due of its
 * payments, its currency and its serving number. It stores them in the arguments, and
 * onCreateDialog reads them back and formats both amounts with that currency. The change row and
 * the serving number are hidden when there is nothing to show. The dialog is not cancelable, so OK
 * is the only way out; it dismisses, then calls the host activity captured in onAttach.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;

/**
 * Shown once an order is approved or batched: the total paid, the change to hand back and the
 * serving number. OK closes it and tells the host, which then leaves the cart.
 */
public class PaymentCompleteDialog extends DialogFragment {

    /**
     * Argument keys; each is written once in newInstance and read in onCreateDialog.
     */
    private static final String ARG_GRAND_TOTAL = "grand_total";
    private static final String ARG_CHANGE_DUE = "change_due";
    private static final String ARG_CURRENCY = "currency";
    private static final String ARG_SERVING_NUMBER = "serving_number";

    public interface PaymentCompleteDialogListener {
        void onPaymentCompleteDialogDismiss();
    }

    private PaymentCompleteDialogListener mListener;

    /**
     * Only the values shown are kept in the arguments, since the order's Parcelable leaves out
     * most of its fields. The change due is the sum over the order's payments.
     */
    public static PaymentCompleteDialog newInstance(Order order) {
        // Example: payments with change due 2.50, null and 0.50 give 3.00. Null entries are
        // skipped, so with no change anywhere the sum stays zero and is never null.
        BigDecimal changeDue = BigDecimal.ZERO;
        for (OrderPayment payment : order.getPayments()) {
            if (payment.getChangeDue() != null) {
                changeDue = changeDue.add(payment.getChangeDue());
            }
        }
        PaymentCompleteDialog dialog = new PaymentCompleteDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_GRAND_TOTAL, order.getGrandTotal());
        args.putSerializable(ARG_CHANGE_DUE, changeDue);
        args.putSerializable(ARG_CURRENCY, order.getCurrency());
        // Stored with putString, so a missing serving number is kept as null and read back as
        // null.
        args.putString(ARG_SERVING_NUMBER, order.getUniqueServingNumber());
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_payment_complete, null);
        TextView grandTotalView = view.findViewById(R.id.grand_total);
        TextView changeDueView = view.findViewById(R.id.change_due);
        View changeDueLayout = view.findViewById(R.id.change_due_layout);
        TextView servingNumberView = view.findViewById(R.id.serving_number);

        // The currency comes from the order itself, not from the shopping cart, so both amounts
        // use the order's own currency.
        MenuCurrency currency = (MenuCurrency) getArguments().getSerializable(ARG_CURRENCY);
        BigDecimal grandTotal = (BigDecimal) getArguments().getSerializable(ARG_GRAND_TOTAL);
        BigDecimal changeDue = (BigDecimal) getArguments().getSerializable(ARG_CHANGE_DUE);
        String servingNumber = getArguments().getString(ARG_SERVING_NUMBER);

        grandTotalView.setText(DisplayPriceFormatter.format(grandTotal, currency));
        // The change row appears only when there is change to hand back.
        if (changeDue.compareTo(BigDecimal.ZERO) > 0) {
            changeDueLayout.setVisibility(View.VISIBLE);
            changeDueView.setText(DisplayPriceFormatter.format(changeDue, currency));
        } else {
            changeDueLayout.setVisibility(View.GONE);
        }
        // An order without a serving number, null or empty, hides the line instead of showing an
        // empty label.
        if (servingNumber != null && !servingNumber.isEmpty()) {
            servingNumberView.setVisibility(View.VISIBLE);
            servingNumberView.setText(getString(R.string.label_value_serving_number, servingNumber));
        } else {
            servingNumberView.setVisibility(View.GONE);
        }

        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            dismiss();
            mListener.onPaymentCompleteDialogDismiss();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_payment_complete).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PaymentCompleteDialogListener, or this cast throws.
        mListener = (PaymentCompleteDialogListener) activity;
    }
}
