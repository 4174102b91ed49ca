/*
 * Reads the payment in onCreate and binds its views with ButterKnife in onCreateDialog. It listens
 * to the amount field in two ways: an input filter limits what can be typed, and a TextWatcher
 * recomputes changeDue and enables OK after every edit. The receipt choice lives in printReceipt
 * and emailReceipt, which the option buttons and onEmailEntered from a child EmailDialog change.
 * OK, fast cash and cancel hide the keyboard and then pass the Dialog and these values to the host
 * activity taken in onAttach; none of them dismisses the dialog here.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Cash calculator with an amount field: the cashier types the cash handed over, the dialog shows
 * the change due, and the receipt choice (none, print or email) goes to the host with it. Fast
 * cash takes the exact amount without typing. Only its buttons close it.
 */
public class CashCalculatorInputDialog extends DialogFragment implements TextWatcher, EmailDialog.EmailDialogListener {

    private static final String ARG_PAYMENT = "payment";

    /**
     * Digits with at most two decimals, checked against the text before the edit (same rule as
     * the tip entry).
     */
    private static final Pattern MONEY_PATTERN = Pattern.compile("[0-9]+((\\.[0-9]{0,1})?)||(\\.)?");

    @BindView(R.id.total)
    TextView totalView;

    @BindView(R.id.change_due)
    TextView changeDueView;

    @BindView(R.id.amount_entry)
    EditText cashAmountInput;

    @BindView(R.id.btn_no_receipt)
    Button btnOptionNoReceipt;

    @BindView(R.id.btn_print)
    Button btnOptionPrint;

    @BindView(R.id.btn_email)
    Button btnOptionEmail;

    @BindView(R.id.btn_ok)
    Button btnOk;

    @BindView(R.id.btn_fast_cash)
    Button btnFastCash;

    private CashCalculatorDialogListener mListener;
    private OrderPayment mPayment;
    private MenuCurrency mCurrency;
    private BigDecimal changeDue;
    private boolean printReceipt;
    private String emailReceipt;

    public static CashCalculatorInputDialog newInstance(OrderPayment payment) {
        CashCalculatorInputDialog dialog = new CashCalculatorInputDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAYMENT, payment);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onCreateDialog uses it for the total and the change.
        mPayment = getArguments().getParcelable(ARG_PAYMENT);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_cash_calculator_input, null);
        ButterKnife.bind(this, view);

        mCurrency = ShoppingCart.getInstance().getShoppingCartCurrency();
        Menu menu = ShoppingCart.getInstance().getMenu();

        totalView.setText(DisplayPriceFormatter.format(mPayment.getAmount(), mCurrency));
        changeDue = BigDecimal.ZERO;
        changeDueView.setText(DisplayPriceFormatter.format(changeDue, mCurrency));
        // OK waits for an amount that covers the total.
        btnOk.setEnabled(false);

        // setFilters replaces any filters the layout set on the field.
        cashAmountInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // A dot typed into an empty field is dropped, so the text never starts with one.
                if (source.toString().equals(".") && dest.length() == 0) {
                    return "";
                }
                // Returning null keeps the typed characters and "" discards them. A deletion has
                // an empty source, so backspace still works on "12.34".
                return MONEY_PATTERN.matcher(dest).matches() ? null : "";
            }
        }});
        // This fragment is the watcher; only afterTextChanged does any work.
        cashAmountInput.addTextChangedListener(this);

        if (!menu.getTenderTypes().getCash().isFastCashEnabled()) {
            btnFastCash.setVisibility(View.GONE);
        }

        // Print is offered only with a configured printer, receipts enabled and cash printable.
        ReceiptOptions receiptOptions = menu.getReceiptOptions();
        boolean printerAvailable = ReceiptPrinterManager.isPrinterConfigured(getActivity())
                && receiptOptions.isEnabled()
                && receiptOptions.getPrintableTenders().contains(TenderType.CASH);
        if (!printerAvailable) {
            btnOptionPrint.setVisibility(View.GONE);
        }
        // A print default starts with print chosen; every other default starts with no receipt,
        // since no address is known yet for an email.
        printReceipt = printerAvailable && receiptOptions.getDefaultReceiptType() == ReceiptOptions.ReceiptType.PRINT;
        emailReceipt = null;
        refreshReceiptOptions();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_cash_calculator).setView(view);
        Dialog dialog = builder.create();
        // getWindow may return null, hence the check.
        if (dialog.getWindow() != null) {
            // The amount field is what the cashier uses first, so the keyboard opens with it.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CashCalculatorDialogListener, or this cast throws.
        mListener = (CashCalculatorDialogListener) activity;
    }

    @OnClick(R.id.btn_no_receipt)
    void onNoReceiptClick() {
        printReceipt = false;
        emailReceipt = null;
        refreshReceiptOptions();
    }

    @OnClick(R.id.btn_print)
    void onPrintClick() {
        printReceipt = true;
        emailReceipt = null;
        refreshReceiptOptions();
    }

    /**
     * Asks for the address; the choice changes to email only once one is entered.
     */
    @OnClick(R.id.btn_email)
    void onEmailClick() {
        EmailDialog.newInstance(this).show(getFragmentManager(), "EmailDialog");
    }

    @Override
    public void onEmailEntered(String email) {
        printReceipt = false;
        emailReceipt = email;
        refreshReceiptOptions();
    }

    @OnClick(R.id.btn_ok)
    void onOkClick() {
        // The keyboard is forced visible at creation, so each closing button hides it before the
        // host acts on the dialog.
        hideKeyboard();
        if (emailReceipt != null) {
            mListener.onCashCalculatorPositiveClick(getDialog(), changeDue, emailReceipt);
        } else {
            mListener.onCashCalculatorPositiveClick(getDialog(), changeDue, printReceipt);
        }
    }

    /**
     * Takes the exact amount, so there is no change due. Whether to print is the host's decision.
     */
    @OnClick(R.id.btn_fast_cash)
    void onFastCashClick() {
        hideKeyboard();
        if (emailReceipt != null) {
            mListener.onFastCashClick(getDialog(), emailReceipt);
        } else {
            mListener.onFastCashClick(getDialog());
        }
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideKeyboard();
        mListener.onCashCalculatorNegativeClick(getDialog());
    }

    /**
     * Required by TextWatcher; the change is computed once the edit is done, in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Change due is the typed cash minus the payment amount. Example: 20 typed for 13.45 gives
     * 6.55. While the cash does not cover the amount, the change shows 0 and OK stays off.
     */
    @Override
    public void afterTextChanged(Editable s) {
        BigDecimal cash = BigDecimal.ZERO;
        // An empty field or a lone dot counts as zero cash.
        if (s.length() > 0 && !s.toString().equals(".")) {
            cash = new BigDecimal(s.toString());
        }
        BigDecimal difference = cash.subtract(mPayment.getAmount());
        // The length check keeps OK off for an empty field even when the payment amount is 0.
        // Example: 10 typed for 13.45 gives -3.45, so the change shows 0 and OK stays off; typing
        // exactly 13.45 gives 0 and turns OK on.
        if (s.length() > 0 && difference.compareTo(BigDecimal.ZERO) >= 0) {
            changeDue = difference;
            btnOk.setEnabled(true);
        } else {
            changeDue = BigDecimal.ZERO;
            btnOk.setEnabled(false);
        }
        changeDueView.setText(DisplayPriceFormatter.format(changeDue, mCurrency));
    }

    /**
     * Marks the chosen receipt button; the email button shows the address once there is one.
     */
    private void refreshReceiptOptions() {
        btnOptionNoReceipt.setSelected(!printReceipt && emailReceipt == null);
        btnOptionPrint.setSelected(printReceipt);
        btnOptionEmail.setSelected(emailReceipt != null);
        btnOptionEmail.setText(emailReceipt != null ? emailReceipt : getString(R.string.btn_email_receipt));
    }

    private void hideKeyboard() {
        // Hides the keyboard using the amount field's window token; a null manager is skipped.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(cashAmountInput.getWindowToken(), 0);
        }
    }
}
