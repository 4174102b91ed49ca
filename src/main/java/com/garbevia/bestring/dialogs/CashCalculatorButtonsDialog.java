/*
 * Reads the payment from its arguments in onCreate. onCreateDialog then lays out the total, up to
 * six tender buttons from getSuggestedAmounts, and the receipt choice, whose defaults come from
 * the cart's menu and the printer setup. Tender buttons set cashTendered and changeDue. The option
 * buttons, and onEmailEntered from a child EmailDialog, change printReceipt and emailReceipt. OK,
 * fast cash and cancel pass the Dialog and these values to the host activity taken in onAttach;
 * none of the handlers dismisses the dialog itself.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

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
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Cash calculator with tender buttons: the exact amount and the next round amounts a customer is
 * likely to hand over. Picking one shows the change due; the receipt choice (none, print or email)
 * goes to the host with it. Fast cash takes the exact amount at once. Only its buttons close it.
 */
public class CashCalculatorButtonsDialog extends DialogFragment implements EmailDialog.EmailDialogListener {

    private static final String ARG_PAYMENT = "payment";

    /**
     * Bill values the suggested amounts are rounded up to, smallest first.
     */
    private static final int[] BILLS = {1, 5, 10, 20, 50, 100};

    /**
     * One button per slot; getSuggestedAmounts stops once it has this many amounts.
     */
    private static final int[] AMOUNT_BUTTON_IDS = {
            R.id.btn_amount_1, R.id.btn_amount_2, R.id.btn_amount_3,
            R.id.btn_amount_4, R.id.btn_amount_5, R.id.btn_amount_6
    };

    private CashCalculatorDialogListener mListener;
    private OrderPayment mPayment;
    private MenuCurrency mCurrency;
    private BigDecimal cashTendered;
    private BigDecimal changeDue;
    private boolean printReceipt;
    private String emailReceipt;

    private TextView cashTenderedView;
    private TextView changeDueView;
    private Button btnOptionNoReceipt;
    private Button btnOptionPrint;
    private Button btnOptionEmail;
    private Button btnOk;

    public static CashCalculatorButtonsDialog newInstance(OrderPayment payment) {
        CashCalculatorButtonsDialog dialog = new CashCalculatorButtonsDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAYMENT, payment);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The exact amount first, then the amount rounded up to each bill, skipping repeats, at most
     * six in all. Example: 13.45 gives 13.45, 14, 15, 20, 50 and 100.
     */
    static List<BigDecimal> getSuggestedAmounts(BigDecimal total) {
        List<BigDecimal> amounts = new ArrayList<>();
        amounts.add(total);
        for (int bill : BILLS) {
            BigDecimal billValue = new BigDecimal(bill);
            // Dividing to scale 0 with CEILING rounds up to a whole number of bills: 13.45 / 5
            // rounds to 3, and 3 times 5 gives 15.
            BigDecimal roundedUp = total.divide(billValue, 0, RoundingMode.CEILING).multiply(billValue);
            // Only an amount above the last one kept is added, which drops repeats and keeps the
            // list rising. For 41.00, the 1 bill gives 41, equal because compareTo ignores scale,
            // so it is skipped. The 5, 10 and 20 bills give 45, 50 and 60. The 50 bill gives 50,
            // which is below 60 and skipped, and then 100 is added.
            if (roundedUp.compareTo(amounts.get(amounts.size() - 1)) > 0) {
                amounts.add(roundedUp);
            }
            // Checked after each bill, so the loop stops as soon as every slot has an amount.
            if (amounts.size() == AMOUNT_BUTTON_IDS.length) {
                break;
            }
        }
        return amounts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onCreateDialog uses it for the total, the tender amounts and the
        // change.
        mPayment = getArguments().getParcelable(ARG_PAYMENT);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_cash_calculator_buttons, null);

        // The currency and menu come from the ShoppingCart singleton when the dialog is built, not
        // from the payment.
        mCurrency = ShoppingCart.getInstance().getShoppingCartCurrency();
        Menu menu = ShoppingCart.getInstance().getMenu();

        TextView totalView = view.findViewById(R.id.total);
        cashTenderedView = view.findViewById(R.id.cash_tendered);
        changeDueView = view.findViewById(R.id.change_due);
        btnOptionNoReceipt = view.findViewById(R.id.btn_no_receipt);
        btnOptionPrint = view.findViewById(R.id.btn_print);
        btnOptionEmail = view.findViewById(R.id.btn_email);
        btnOk = view.findViewById(R.id.btn_ok);
        Button btnFastCash = view.findViewById(R.id.btn_fast_cash);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        totalView.setText(DisplayPriceFormatter.format(mPayment.getAmount(), mCurrency));
        cashTendered = BigDecimal.ZERO;
        changeDue = BigDecimal.ZERO;
        // Cash and change both show 0 until a tender button is picked.
        refreshAmounts();
        // OK waits for a tender button.
        btnOk.setEnabled(false);

        List<BigDecimal> amounts = getSuggestedAmounts(mPayment.getAmount());
        for (int i = 0; i < AMOUNT_BUTTON_IDS.length; i++) {
            Button amountButton = view.findViewById(AMOUNT_BUTTON_IDS[i]);
            // Slots beyond the number of suggestions are hidden. A whole total of 20 gives only
            // 20, 50 and 100, so three buttons are hidden.
            if (i < amounts.size()) {
                final BigDecimal amount = amounts.get(i);
                amountButton.setVisibility(View.VISIBLE);
                amountButton.setText(DisplayPriceFormatter.format(amount, mCurrency));
                // Each listener captures its own final amount.
                amountButton.setOnClickListener(v -> onAmountClick(amount));
            } else {
                amountButton.setVisibility(View.GONE);
            }
        }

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
        // Print starts chosen only when the print button is shown and the menu's default is PRINT;
        // otherwise the dialog starts with no receipt.
        printReceipt = printerAvailable && receiptOptions.getDefaultReceiptType() == ReceiptOptions.ReceiptType.PRINT;
        emailReceipt = null;
        refreshReceiptOptions();

        btnOptionNoReceipt.setOnClickListener(v -> {
            printReceipt = false;
            emailReceipt = null;
            refreshReceiptOptions();
        });
        btnOptionPrint.setOnClickListener(v -> {
            printReceipt = true;
            emailReceipt = null;
            refreshReceiptOptions();
        });
        // The EmailDialog reports back through onEmailEntered on this fragment; until then the
        // receipt choice is unchanged.
        btnOptionEmail.setOnClickListener(v -> EmailDialog.newInstance(this).show(getFragmentManager(), "EmailDialog"));
        // An email address takes precedence. printReceipt is always false while one is set,
        // because onEmailEntered clears it.
        btnOk.setOnClickListener(v -> {
            if (emailReceipt != null) {
                mListener.onCashCalculatorPositiveClick(getDialog(), changeDue, emailReceipt);
            } else {
                mListener.onCashCalculatorPositiveClick(getDialog(), changeDue, printReceipt);
            }
        });
        // Fast cash ignores any tender already picked and passes no change amount.
        btnFastCash.setOnClickListener(v -> {
            if (emailReceipt != null) {
                mListener.onFastCashClick(getDialog(), emailReceipt);
            } else {
                mListener.onFastCashClick(getDialog());
            }
        });
        btnCancel.setOnClickListener(v -> mListener.onCashCalculatorNegativeClick(getDialog()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setTitle(R.string.dlg_title_cash_calculator).setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CashCalculatorDialogListener, or this cast throws.
        mListener = (CashCalculatorDialogListener) activity;
    }

    /**
     * Choosing email replaces print, so at most one of the two is chosen.
     */
    @Override
    public void onEmailEntered(String email) {
        printReceipt = false;
        emailReceipt = email;
        refreshReceiptOptions();
    }

    /**
     * A tender button replaces the cash tendered; the change is that cash minus the amount.
     */
    private void onAmountClick(BigDecimal amount) {
        cashTendered = amount;
        // Example: the 15 button on a 13.45 payment gives change of 1.55; the exact-amount button
        // gives 0.
        changeDue = amount.subtract(mPayment.getAmount());
        btnOk.setEnabled(true);
        refreshAmounts();
    }

    private void refreshAmounts() {
        cashTenderedView.setText(DisplayPriceFormatter.format(cashTendered, mCurrency));
        changeDueView.setText(DisplayPriceFormatter.format(changeDue, mCurrency));
    }

    /**
     * Marks the chosen receipt button; the email button shows the address once there is one.
     */
    private void refreshReceiptOptions() {
        // Exactly one button shows as selected, since no handler sets print and email together.
        btnOptionNoReceipt.setSelected(!printReceipt && emailReceipt == null);
        btnOptionPrint.setSelected(printReceipt);
        btnOptionEmail.setSelected(emailReceipt != null);
        btnOptionEmail.setText(emailReceipt != null ? emailReceipt : getString(R.string.btn_email_receipt));
    }
}
