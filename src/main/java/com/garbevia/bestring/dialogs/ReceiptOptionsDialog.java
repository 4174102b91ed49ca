/*
 * Shows the payment amount with three radio choices, picks which choices are offered and
 * preselected from the menu's receipt options, and reports the final pick to the host activity
 * through ReceiptOptionsDialogListener. The payment arrives as a Parcelable argument, which
 * onCreate reads before onCreateDialog uses it. The radio group listener and a text watcher both
 * call updatePositiveButtonStatus, so OK's enabled state follows the current choice and address.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

/**
 * Receipt choice for a card payment when no tip is asked: print, email (to an address that must
 * look valid) or none. The payment's email, if any, is filled in. Only its buttons close it, and
 * it dismisses itself after telling the host.
 */
public class ReceiptOptionsDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    private static final String ARG_PAYMENT = "payment";

    /**
     * One callback fires per button press, before the dialog dismisses. The email callback gets
     * the typed address text, and cancel is reported apart from choosing no receipt.
     */
    public interface ReceiptOptionsDialogListener {
        void onPrintedReceiptChosen();

        void onEmailReceiptChosen(String email);

        void onNoReceiptChosen();

        void onReceiptCancelled();
    }

    private ReceiptOptionsDialogListener mListener;
    /**
     * Read from the arguments in onCreate; onCreateDialog dereferences it without a null check.
     */
    private OrderPayment mPayment;

    private RadioButton optionPrint;
    private RadioButton optionEmail;
    private RadioButton optionNoReceipt;
    private EditText emailAddressInput;
    private Button positiveButton;

    public static ReceiptOptionsDialog newInstance(OrderPayment payment) {
        ReceiptOptionsDialog dialog = new ReceiptOptionsDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAYMENT, payment);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPayment = getArguments().getParcelable(ARG_PAYMENT);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_receipt_options, null);
        TextView amountView = view.findViewById(R.id.amount);
        RadioGroup printOptionsRadioGroup = view.findViewById(R.id.print_options);
        optionPrint = view.findViewById(R.id.option_print);
        optionEmail = view.findViewById(R.id.option_email);
        optionNoReceipt = view.findViewById(R.id.option_no_receipt);
        emailAddressInput = view.findViewById(R.id.email_address_input);
        positiveButton = view.findViewById(R.id.btn_ok);
        Button negativeButton = view.findViewById(R.id.btn_cancel);

        // The currency and the receipt settings both come from the shared cart singleton, so its
        // menu must be loaded before this dialog is shown.
        Menu menu = ShoppingCart.getInstance().getMenu();
        amountView.setText(DisplayPriceFormatter.format(mPayment.getAmount(), ShoppingCart.getInstance().getShoppingCartCurrency()));
        if (mPayment.getEmail() != null) {
            emailAddressInput.setText(mPayment.getEmail());
        }

        // Same rule as the tip dialog: print needs a configured printer, receipts enabled and a
        // printable tender; a dip also qualifies when swipe is enabled and swipes are printable.
        ReceiptOptions receiptOptions = menu.getReceiptOptions();
        // For example, a CREDIT_DIP payment whose own tender is not printable still gets print
        // when swipe is enabled and CREDIT_SWIPE is printable. With no printer configured the
        // result is false whatever the tenders are.
        boolean printerAvailable = ReceiptPrinterManager.isPrinterConfigured(getActivity()) && receiptOptions.isEnabled()
                && (receiptOptions.getPrintableTenders().contains(mPayment.getType())
                || (mPayment.getType() == TenderType.CREDIT_DIP
                && menu.getTenderTypes().getCredit().getSwipe().isEnabled()
                && receiptOptions.getPrintableTenders().contains(TenderType.CREDIT_SWIPE)));
        // GONE rather than INVISIBLE, so the remaining radio buttons close the gap.
        optionPrint.setVisibility(printerAvailable ? View.VISIBLE : View.GONE);

        // A print default falls back to no receipt when print is not offered.
        ReceiptOptions.ReceiptType defaultType = receiptOptions.getDefaultReceiptType();
        if (defaultType == ReceiptOptions.ReceiptType.EMAIL) {
            optionEmail.setChecked(true);
        } else if (defaultType == ReceiptOptions.ReceiptType.PRINT && printerAvailable) {
            optionPrint.setChecked(true);
        } else {
            optionNoReceipt.setChecked(true);
        }
        // Set here because the checks above run before the group listener is attached, so
        // onCheckedChanged does not fire for the default choice.
        emailAddressInput.setVisibility(optionEmail.isChecked() ? View.VISIBLE : View.GONE);
        printOptionsRadioGroup.setOnCheckedChangeListener(this);
        emailAddressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePositiveButtonStatus();
            }
        });
        // First evaluation. With email preselected and an empty or invalid prefilled address, OK
        // starts disabled.
        updatePositiveButtonStatus();

        // Email is checked first and no receipt is the fallback branch. The buttons share one
        // RadioGroup, so exactly one branch matches a checked option.
        positiveButton.setOnClickListener(v -> {
            if (optionEmail.isChecked()) {
                mListener.onEmailReceiptChosen(emailAddressInput.getText().toString());
            } else if (optionPrint.isChecked()) {
                mListener.onPrintedReceiptChosen();
            } else {
                mListener.onNoReceiptChosen();
            }
            // The listener runs before dismiss, while the dialog is still showing.
            dismiss();
        });
        negativeButton.setOnClickListener(v -> {
            mListener.onReceiptCancelled();
            dismiss();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_receipt_options).setView(view);
        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // Keeps the keyboard from opening on its own when the email field is preset, and pans
            // the window rather than resizing it once the keyboard is open.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ReceiptOptionsDialogListener, or this cast throws.
        mListener = (ReceiptOptionsDialogListener) activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The address field is shown only for the email choice.
        emailAddressInput.setVisibility(checkedId == R.id.option_email ? View.VISIBLE : View.GONE);
        // Re-evaluated on every change, so switching from email to print turns OK on even when the
        // typed address is invalid.
        updatePositiveButtonStatus();
    }

    /**
     * With email chosen, OK needs an address matching the email pattern; otherwise it is on.
     */
    private void updatePositiveButtonStatus() {
        if (optionEmail.isChecked()) {
            positiveButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(emailAddressInput.getText().toString()).matches());
        } else {
            positiveButton.setEnabled(true);
        }
    }
}
