/*
 * Four text fields feed onOKClick, which strips and trims them and runs the static validate before
 * anything is built. validate works on plain strings and needs no dialog. onOKClick repeats its
 * month padding because validate pads only its own copy. A new Crypter is built on each valid
 * click, and any KeyczarException stops before the listener is called. The host therefore only
 * receives a card whose number, name and expiry have all been encrypted, followed by dismiss.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.CreditCardEntryType;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * Manual card entry: number, expiry (MM and YY) and cardholder name. The card is checked like a
 * swiped one (digits, Luhn, brand, length, test numbers, expiry); a bad card shows the card error
 * and the dialog stays open. A good card reaches the host as a CreditCardInfo of entry type
 * CREDIT_MANUAL whose number, name and expiry are encrypted with the keys in "keys". Only its
 * buttons close it.
 */
public class CreditCardEntryDialog extends DialogFragment {

    private static final String TAG = CreditCardEntryDialog.class.getSimpleName();

    public interface CreditCardEntryDialogListener {
        void onCreditCardEntered(CreditCardInfo creditCardInfo);

        void onCreditCardEntryCancelled();
    }

    private CreditCardEntryDialogListener mListener;

    /**
     * These four fields are set in onCreateDialog and read only by onOKClick.
     */
    private EditText numberInput;
    private EditText expirationMonthInput;
    private EditText expirationYearInput;
    private EditText cardholderNameInput;

    public static CreditCardEntryDialog newInstance() {
        CreditCardEntryDialog dialog = new CreditCardEntryDialog();
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Same checks, in the same order, as a swiped card number, then the expiry as YYMM. A
     * one-digit month gets a leading zero, so "4" and "27" give "2704".
     */
    static CreditCardValidationResult validate(String number, String month, String year) {
        // Requires digits only and more than 12 of them before Luhn runs, so "1234" fails on
        // length without a Luhn check. The length floor also keeps the first-six and last-four
        // slices in onOKClick in range.
        if (!number.matches("[0-9]+") || number.length() <= 12 || !CreditCardUtils.checkLuhn(number)) {
            return CreditCardValidationResult.INVALID_CARD;
        }
        // The brand is taken from the number. UNKNOWN is returned as its own result, distinct from
        // INVALID_CARD.
        CreditCardType type = CreditCardUtils.getCreditCardType(number);
        if (type == CreditCardType.UNKNOWN) {
            return CreditCardValidationResult.UNKNOWN_TYPE;
        }
        // Length is checked against the brand's rule only once the brand is known.
        if (!CreditCardUtils.isLengthValid(number.length(), type)) {
            return CreditCardValidationResult.INVALID_CARD;
        }
        // This runs only after the number has passed every structural check, so a rejected test
        // card is reported as TEST_CARD rather than INVALID_CARD.
        if (CreditCardUtils.isTestCreditCard(number)) {
            return CreditCardValidationResult.TEST_CARD;
        }
        if (month.length() == 1) {
            month = "0" + month;
        }
        // The expiry check's result is returned as it is, so VALID can only come from this call.
        // An empty month is not padded, leaving just the year in the string.
        return CreditCardUtils.isExpirationDateValid(year + month);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_credit_card_entry, null);
        numberInput = view.findViewById(R.id.card_number);
        expirationMonthInput = view.findViewById(R.id.expiration_month);
        expirationYearInput = view.findViewById(R.id.expiration_year);
        cardholderNameInput = view.findViewById(R.id.cardholder_name);

        // OK runs the full check in onOKClick, and only a VALID card that also encrypts closes the
        // dialog.
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> onOKClick());
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            // The listener hears of the cancel before dismiss.
            mListener.onCreditCardEntryCancelled();
            dismiss();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_credit_card_entry).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CreditCardEntryDialogListener, or this cast throws.
        mListener = (CreditCardEntryDialogListener) activity;
    }

    private void onOKClick() {
        // Spaces typed between digit groups are dropped.
        String number = numberInput.getText().toString().replaceAll(" ", "");
        String month = expirationMonthInput.getText().toString().trim();
        String year = expirationYearInput.getText().toString().trim();
        String name = cardholderNameInput.getText().toString().trim();

        CreditCardValidationResult result = validate(number, month, year);
        if (result != CreditCardValidationResult.VALID) {
            // The dialog stays open so the fields can be corrected and OK pressed again.
            DialogHelper.showCreditCardErrorDialog(getActivity(), result, null);
            return;
        }
        // validate padded only its own copy. The stored month needs the same padding, so "4" is
        // encrypted as "04".
        if (month.length() == 1) {
            month = "0" + month;
        }

        CreditCardInfo creditCardInfo = new CreditCardInfo();
        try {
            // The keys are read from the app resources under "keys" each time a valid card is
            // submitted.
            Crypter crypter = new Crypter(new AndroidKeyczarReader(getActivity().getResources(), "keys"));
            creditCardInfo.setNumber(crypter.encrypt(number));
            creditCardInfo.setCardholderName(crypter.encrypt(name));
            creditCardInfo.setEncryptedExpirationMonth(crypter.encrypt(month));
            creditCardInfo.setEncryptedExpirationYear(crypter.encrypt(year));
        } catch (KeyczarException e) {
            // Without encryption the card cannot be sent, so it is refused like a bad card.
            Log.e(TAG, "Error encrypting credit card data", e);
            DialogHelper.showCreditCardErrorDialog(getActivity(), CreditCardValidationResult.INVALID_CARD, null);
            return;
        }
        // validate already required more than 12 digits, so both slices are in range. For a
        // 16-digit number they take characters 0 to 5 and 12 to 15.
        creditCardInfo.setFirstSix(number.substring(0, 6));
        creditCardInfo.setLastFour(number.substring(number.length() - 4));
        // The brand is worked out again from the plain number, which is still at hand here.
        creditCardInfo.setType(CreditCardUtils.getCreditCardType(number));
        creditCardInfo.setEntryType(CreditCardEntryType.CREDIT_MANUAL);

        // Reached only after every field has been encrypted. The listener runs before the dialog
        // dismisses.
        mListener.onCreditCardEntered(creditCardInfo);
        dismiss();
    }
}
