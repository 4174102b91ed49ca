/*
 * newInstance stores the encrypted PIN and three amounts in the arguments and makes the dialog
 * non-cancelable, so it closes only through its host. onCreateDialog shows the amount, wires OK to
 * onOKClick, and sends Cancel straight to the listener. onOKClick decrypts the stored PIN with
 * Keyczar on every press and compares it with the entry. A match calls onPinVerified, and every
 * other outcome goes through showError.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

import java.math.BigDecimal;

/**
 * The cashless tag holder confirms a charge with the tag's PIN. The amount is shown with the tip
 * and service fee it includes (each only when above zero). The stored PIN is encrypted with the
 * keys in "keys" and decrypted here to compare. A wrong PIN clears the field and says so; the
 * dialog stays open. The listener dismisses it.
 */
public class PinVerificationDialog extends DialogFragment {

    private static final String TAG = PinVerificationDialog.class.getSimpleName();

    private static final String ARG_ENCRYPTED_PIN = "encrypted_pin";
    private static final String ARG_AMOUNT = "amount";
    private static final String ARG_TIP = "tip";
    private static final String ARG_SERVICE_FEE = "service_fee";

    public interface PinVerificationDialogListener {
        void onPinVerified(DialogFragment dialog);

        void onPinVerificationCancelled(DialogFragment dialog);
    }

    private PinVerificationDialogListener mListener;

    /**
     * Kept as fields because onOKClick and showError use them after onCreateDialog returns; they
     * are null before it runs.
     */
    private EditText pinInput;
    private TextView pinErrorView;

    public static PinVerificationDialog newInstance(String encryptedPin, BigDecimal amount, BigDecimal tip, BigDecimal serviceFee) {
        PinVerificationDialog dialog = new PinVerificationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_ENCRYPTED_PIN, encryptedPin);
        args.putSerializable(ARG_AMOUNT, amount);
        args.putSerializable(ARG_TIP, tip);
        args.putSerializable(ARG_SERVICE_FEE, serviceFee);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pin_verification, null);
        TextView amountView = view.findViewById(R.id.amount);
        TextView tipView = view.findViewById(R.id.tip);
        TextView serviceFeeView = view.findViewById(R.id.service_fee);
        pinInput = view.findViewById(R.id.pin_input);
        pinErrorView = view.findViewById(R.id.pin_error);

        // Unlike the amounts, the currency is not in the arguments; it is read from the shopping
        // cart each time the dialog is built.
        MenuCurrency currency = ShoppingCart.getInstance().getShoppingCartCurrency();
        BigDecimal amount = (BigDecimal) getArguments().getSerializable(ARG_AMOUNT);
        BigDecimal tip = (BigDecimal) getArguments().getSerializable(ARG_TIP);
        BigDecimal serviceFee = (BigDecimal) getArguments().getSerializable(ARG_SERVICE_FEE);

        amountView.setText(DisplayPriceFormatter.format(amount, currency));
        // The tip and service fee rows are only ever made visible here. A null, zero or negative
        // value leaves its row with the visibility the layout declares.
        if (tip != null && tip.compareTo(BigDecimal.ZERO) > 0) {
            view.findViewById(R.id.tip_layout).setVisibility(View.VISIBLE);
            tipView.setText(DisplayPriceFormatter.format(tip, currency));
        }
        if (serviceFee != null && serviceFee.compareTo(BigDecimal.ZERO) > 0) {
            view.findViewById(R.id.service_fee_layout).setVisibility(View.VISIBLE);
            serviceFeeView.setText(DisplayPriceFormatter.format(serviceFee, currency));
        }

        view.findViewById(R.id.btn_ok).setOnClickListener(v -> onOKClick());
        // Cancel does not dismiss the dialog itself; closing is left to the listener, as with a
        // verified PIN.
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> mListener.onPinVerificationCancelled(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_pin_verification).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PinVerificationDialogListener, or this cast throws.
        mListener = (PinVerificationDialogListener) activity;
    }

    private void onOKClick() {
        String enteredPin = pinInput.getText().toString();
        String pin;
        try {
            // AndroidKeyczarReader resolves the key location "keys" against the app's resources.
            // The reader and Crypter are rebuilt on every OK press, so no crypter state is kept
            // between attempts.
            Crypter crypter = new Crypter(new AndroidKeyczarReader(getActivity().getResources(), "keys"));
            pin = crypter.decrypt(getArguments().getString(ARG_ENCRYPTED_PIN));
        } catch (KeyczarException e) {
            // A PIN that cannot be decrypted cannot be matched.
            Log.e(TAG, "Unable to decrypt the PIN", e);
            showError(R.string.err_pin_unreadable);
            return;
        }
        // The match is exact and case-sensitive, with no trimming, so an entry with a trailing
        // space fails. A null decrypt result always fails.
        if (pin != null && pin.equals(enteredPin)) {
            mListener.onPinVerified(this);
        } else {
            showError(R.string.err_pin_incorrect);
        }
    }

    private void showError(int messageId) {
        // Clearing the field after each failure means every retry is typed from scratch. The error
        // text is replaced, not appended, so only the latest message shows.
        pinInput.setText("");
        pinErrorView.setText(messageId);
        pinErrorView.setVisibility(View.VISIBLE);
    }
}
