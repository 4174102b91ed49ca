/*
 * Lets the user add a tip to the shopping cart's order total and hands the final tip to the host
 * activity. onCreate reads the three cash and three percentage button values from the arguments,
 * onCreateDialog loads the order total and currency from the ShoppingCart singleton and shows the
 * controls that the menu's tip display type asks for, and the click handlers and text watcher then
 * change gratuity and total before refreshAmounts redraws them. Percentage, cash, plus and minus
 * buttons add to the tip, while typed text replaces it, and enabling and disabling controls keeps
 * these modes from mixing. OK reports the tip and Cancel reports a cancel; the dialog cannot be
 * dismissed any other way.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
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
import com.garbevia.bestring.enums.TipDisplayType;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.TipSettings;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GratuityDialog extends DialogFragment implements TextWatcher {

    /**
     * Exactly one of the two methods is called, from onOKClick or onCancelClick, just before the
     * dialog dismisses itself.
     */
    public interface GratuityDialogListener {
        void onGratuityEntered(BigDecimal gratuityAmount);
        void onGratuityCancelled();
    }

    /**
     * Set in onAttach from the host activity, so the activity must implement
     * GratuityDialogListener.
     */
    private GratuityDialogListener mListener;

    private static final String ARG_BUTTON_VALUES = "button_values";
    private static final String ARG_PERCENTAGE_VALUES = "percentage_values";
    /**
     * Used when the arguments hold no array or one whose length is not 3.
     */
    private static final int[] DEFAULT_TIP_AMOUNTS = {1, 5, 10};
    private static final int[] DEFAULT_PERCENTAGE_AMOUNTS = {15, 20, 25};

    /**
     * The arrays go into the arguments Bundle, so they are read again in onCreate when the system
     * recreates the fragment.
     */
    public static GratuityDialog newInstance(TipSettings tipSettings) {
        GratuityDialog f = new GratuityDialog();
        f.setCancelable(false);

        Bundle args = new Bundle();
        args.putIntArray(ARG_BUTTON_VALUES, tipSettings.getButtonValues());
        args.putIntArray(ARG_PERCENTAGE_VALUES, tipSettings.getPercentageValues());
        f.setArguments(args);

        return f;
    }

    // Models
    private MenuCurrency mCurrency;
    /**
     * Each handler keeps total equal to orderTotal plus gratuity, either by adding the same amount
     * to both or by recomputing total from orderTotal.
     */
    private BigDecimal orderTotal;
    private BigDecimal gratuity;
    private BigDecimal total;
    private BigDecimal tipAmount1;
    private BigDecimal tipAmount2;
    private BigDecimal tipAmount3;
    private BigDecimal percentageAmount1;
    private BigDecimal percentageAmount2;
    private BigDecimal percentageAmount3;

    // Bind views
    @BindView(R.id.btn_first_amount)
    Button btnFirstAmount;

    @BindView(R.id.btn_second_amount)
    Button btnSecondAmount;

    @BindView(R.id.btn_third_amount)
    Button btnThirdAmount;

    @BindView(R.id.btn_first_percentage)
    Button btnFirstPercentage;

    @BindView(R.id.btn_second_percentage)
    Button btnSecondPercentage;

    @BindView(R.id.btn_third_percentage)
    Button btnThirdPercentage;

    @BindView(R.id.btn_increase_1)
    Button btnIncrease1;

    @BindView(R.id.btn_decrease_1)
    Button btnDecrease1;
    @BindView(R.id.grand_total)
    TextView grandTotalView;
    @BindView(R.id.order_total)
    TextView orderTotalView;
    @BindView(R.id.tip_value)
    TextView tipView;

    @BindView(R.id.label_amount)
    TextView labelAmount;

    @BindView(R.id.tip_amount)
    EditText inputTip;

    @BindView(R.id.text_or)
    TextView orTextView;

    /**
     * Runs before onCreateDialog, so the button amounts are ready when the labels are set;
     * gratuity starts at zero each time the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init models
        gratuity = BigDecimal.ZERO;
        orderTotal = BigDecimal.ZERO;
        total = BigDecimal.ZERO;

        int[] buttonValues = getArguments().getIntArray(ARG_BUTTON_VALUES);
        // Only a length of exactly 3 is accepted, since three buttons read indexes 0 to 2; an
        // array of 2 or 4 values falls back whole to the defaults.
        if (buttonValues == null || buttonValues.length != 3) {
            buttonValues = DEFAULT_TIP_AMOUNTS;
        }

        tipAmount1 = new BigDecimal(buttonValues[0]);
        tipAmount2 = new BigDecimal(buttonValues[1]);
        tipAmount3 = new BigDecimal(buttonValues[2]);

        int[] percentageValues = getArguments().getIntArray(ARG_PERCENTAGE_VALUES);
        if (percentageValues == null || percentageValues.length != 3) {
            percentageValues = DEFAULT_PERCENTAGE_AMOUNTS;
        }

        percentageAmount1 = new BigDecimal(percentageValues[0]);
        percentageAmount2 = new BigDecimal(percentageValues[1]);
        percentageAmount3 = new BigDecimal(percentageValues[2]);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_gratuity, null);

        ButterKnife.bind(this, dialogLayout);

        mCurrency = ShoppingCart.getInstance().getShoppingCartCurrency();

        orderTotal = ShoppingCart.getInstance().getOrderTotal();
        // With gratuity still zero, the grand total starts out equal to the order total.
        total = orderTotal;

        orderTotalView.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getOrderTotal(), mCurrency));
        tipView.setText(DisplayPriceFormatter.format(gratuity, mCurrency));
        grandTotalView.setText(DisplayPriceFormatter.format(total, mCurrency));

        // The labels show intValue, so only whole numbers appear on the buttons.
        btnFirstPercentage.setText(getString(R.string.percentage_amount, percentageAmount1.intValue()));
        btnSecondPercentage.setText(getString(R.string.percentage_amount, percentageAmount2.intValue()));
        btnThirdPercentage.setText(getString(R.string.percentage_amount, percentageAmount3.intValue()));

        btnFirstAmount.setText(getString(R.string.cash_amount_no_decimals, tipAmount1.intValue()));
        btnSecondAmount.setText(getString(R.string.cash_amount_no_decimals, tipAmount2.intValue()));
        btnThirdAmount.setText(getString(R.string.cash_amount_no_decimals, tipAmount3.intValue()));

        TipDisplayType tipDisplayType = ShoppingCart.getInstance().getMenu().getTipSettings().getDisplayType();

        // Only in this mode does the entry field get the text watcher and input filter; in the
        // other mode, or any other type, typing cannot call afterTextChanged.
        if (tipDisplayType == TipDisplayType.ENTRY_FIELD_AND_PERCENTAGE_BUTTONS) {
            labelAmount.setVisibility(View.VISIBLE);
            inputTip.setVisibility(View.VISIBLE);
            inputTip.addTextChangedListener(this);

            orTextView.setVisibility(View.VISIBLE);

            inputTip.setFilters(new InputFilter[]{new InputFilter() {

                // Accept input only while the current text is a number with at most one decimal digit
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // A lone "." typed into an empty field is dropped.
                    if (source.toString().equals(".") && dest.length() == 0) {
                        return "";
                    }
                    // The pattern has three alternatives: digits with an optional dot and at most
                    // one digit after it, the empty string, or a single dot. It is matched against
                    // dest, the text as it stands before this edit.
                    Pattern moneyPattern = Pattern.compile("[0-9]+((\\.[0-9]{0,1})?)||(\\.)?");
                    Matcher matcher = moneyPattern.matcher(dest);
                    // Returning null keeps the typed source as is, returning "" drops it.
                    return (matcher.matches() ? null : "");
                }
            }});
        }
        else if (tipDisplayType == TipDisplayType.CASH_BUTTONS_AND_PERCENTAGE_BUTTONS) {
            btnFirstAmount.setVisibility(View.VISIBLE);
            btnSecondAmount.setVisibility(View.VISIBLE);
            btnThirdAmount.setVisibility(View.VISIBLE);

            orTextView.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_gratuity_title).setView(dialogLayout);
        Dialog dialog = builder.create();

        // Make sure keyboard is hidden
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the activity does not implement GratuityDialogListener.
        mListener = (GratuityDialogListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // gratuity may be zero when no tip was chosen.
        mListener.onGratuityEntered(gratuity);
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        mListener.onGratuityCancelled();
        dismiss();
    }

    /**
     * The cash buttons disable nothing, so repeated taps add up: with the defaults, tapping 5
     * twice and 1 once gives a tip of 11.
     */
    @OnClick(R.id.btn_first_amount)
    void onBtnFirstAmountClick() {
        gratuity = gratuity.add(tipAmount1);
        total = total.add(tipAmount1);
        refreshAmounts();
    }

    @OnClick(R.id.btn_second_amount)
    void onBtnSecondAmountClick() {
        gratuity = gratuity.add(tipAmount2);
        total = total.add(tipAmount2);
        refreshAmounts();
    }

    @OnClick(R.id.btn_third_amount)
    void onBtnThirdAmountClick() {
        gratuity = gratuity.add(tipAmount3);
        total = total.add(tipAmount3);
        refreshAmounts();
    }

    @OnClick(R.id.btn_first_percentage)
    void onBtnFirstPercentageClick() {
        // The share is rounded to 2 decimal places half up; if BIG_DECIMAL_HUNDRED holds 100, an
        // order of 23.45 at 15 gives 3.5175, shown as 3.52.
        BigDecimal additionalGratuity =  orderTotal.multiply(percentageAmount1)
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);

        gratuity = gratuity.add(additionalGratuity);
        // The percentage adds to any cash tip already chosen, and total is rebuilt from orderTotal
        // instead of being added to.
        total = orderTotal.add(gratuity);

        // All three percentage buttons are disabled, so only one percentage can apply until Clear;
        // selected marks the one used.
        btnFirstPercentage.setEnabled(false);
        btnFirstPercentage.setSelected(true);

        btnSecondPercentage.setEnabled(false);
        btnThirdPercentage.setEnabled(false);

        inputTip.setEnabled(false);

        refreshAmounts();
    }

    @OnClick(R.id.btn_second_percentage)
    void onBtnSecondPercentageClick() {
        BigDecimal additionalGratuity =  orderTotal.multiply(percentageAmount2)
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);

        gratuity = gratuity.add(additionalGratuity);
        total = orderTotal.add(gratuity);

        btnFirstPercentage.setEnabled(false);
        btnSecondPercentage.setEnabled(false);
        btnSecondPercentage.setSelected(true);

        btnThirdPercentage.setEnabled(false);
        inputTip.setEnabled(false);

        refreshAmounts();
    }

    @OnClick(R.id.btn_third_percentage)
    void onBtnThirdPercentageClick() {
        BigDecimal additionalGratuity =  orderTotal.multiply(percentageAmount3)
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);

        gratuity = gratuity.add(additionalGratuity);
        total = orderTotal.add(gratuity);

        btnFirstPercentage.setEnabled(false);
        btnSecondPercentage.setEnabled(false);
        btnThirdPercentage.setEnabled(false);
        btnThirdPercentage.setSelected(true);

        inputTip.setEnabled(false);

        refreshAmounts();
    }

    /**
     * Disables the entry field so a typed amount cannot replace the tip built with the buttons.
     */
    @OnClick(R.id.btn_increase_1)
    void onBtnIncrease1Click() {
        gratuity = gratuity.add(BigDecimal.ONE);
        total = total.add(BigDecimal.ONE);
        inputTip.setEnabled(false);

        refreshAmounts();
    }

    @OnClick(R.id.btn_decrease_1)
    void onBtnDecrease1Click() {
        // Subtracts only while the tip is at least 1, so it never goes below zero: a tip of 3.52
        // steps down to 0.52 and then stays.
        if (gratuity.compareTo(BigDecimal.ONE) >= 0) {
            gratuity = gratuity.subtract(BigDecimal.ONE);
            total = total.subtract(BigDecimal.ONE);

            // The entry field comes back only when the tip reaches exactly zero; a tip of 0.52
            // leaves it disabled.
            if (gratuity.compareTo(BigDecimal.ZERO) == 0) {
                inputTip.setEnabled(true);
            }

            refreshAmounts();
        }
    }

    /**
     * Resets the tip and re-enables every control the other handlers may have disabled.
     */
    @OnClick(R.id.btn_clear)
    void onBtnClearClick() {

        gratuity = BigDecimal.ZERO;
        total = orderTotal;

        btnFirstPercentage.setEnabled(true);
        btnFirstPercentage.setSelected(false);

        btnSecondPercentage.setEnabled(true);
        btnSecondPercentage.setSelected(false);

        btnThirdPercentage.setEnabled(true);
        btnThirdPercentage.setSelected(false);

        inputTip.setEnabled(true);

        btnDecrease1.setEnabled(true);
        btnIncrease1.setEnabled(true);

        // In entry mode this also fires afterTextChanged, which sets the tip to zero again and
        // enables the percentage and plus and minus buttons.
        inputTip.setText("");

        refreshAmounts();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The typed amount replaces the whole tip instead of adding to it, so typing "2.5" makes the
     * tip 2.5 whatever buttons were used before.
     */
    @Override
    public void afterTextChanged(Editable s) {
        double newTip;

        if (s.length() > 0) {
            // A lone "." is read as 0, since Double.parseDouble would throw on it.
            if (s.toString().equals(".")) {
                newTip = 0;
            }
            else {
                newTip = Double.parseDouble(s.toString());
            }

            // While the field holds text, the percentage and plus and minus buttons stay disabled,
            // and clearing the field enables them again.
            btnFirstPercentage.setEnabled(false);

            btnSecondPercentage.setEnabled(false);

            btnThirdPercentage.setEnabled(false);

            btnDecrease1.setEnabled(false);
            btnIncrease1.setEnabled(false);
        }
        else {
            btnFirstPercentage.setEnabled(true);

            btnSecondPercentage.setEnabled(true);

            btnThirdPercentage.setEnabled(true);

            btnDecrease1.setEnabled(true);
            btnIncrease1.setEnabled(true);

            newTip = 0;
        }

        // BigDecimal.valueOf uses the double's shortest decimal form, so "2.5" becomes 2.5 and not
        // a long binary fraction.
        gratuity = BigDecimal.valueOf(newTip);
        total = orderTotal.add(gratuity);

        refreshAmounts();
    }

    /**
     * Only redraws the tip and grand total labels from the fields; each handler that changes
     * gratuity or total calls it last.
     */
    private void refreshAmounts() {
        tipView.setText(DisplayPriceFormatter.format(gratuity, mCurrency));
        grandTotalView.setText(DisplayPriceFormatter.format(total, mCurrency));
    }
}
