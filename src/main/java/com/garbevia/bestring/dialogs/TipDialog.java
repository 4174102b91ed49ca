/*
 * Shows a non-cancelable dialog where a tip is built for one order payment and a receipt option is
 * chosen, then reports the result to the host activity through TipDialogListener. The tip can come
 * from cash-amount buttons, percentage buttons, ±1 buttons, a max-tip button or a typed amount.
 * newInstance packs the settings into the fragment arguments, onCreate reads the button values,
 * and onCreateDialog binds the views and derives the starting totals. Each tip change updates tip
 * and grandTotal together, then refreshAmounts redraws the totals and surcharge and re-checks the
 * OK button. OK hands the tip and receipt choice to the listener, asking for confirmation first
 * when the tip exceeds the order total; cancel goes through an admin-code dialog.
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
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.enums.TipDisplayType;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.TipSettings;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.BrandingUtils;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the TextWatcher for the typed tip field, but only in entry-field mode, where
 * onCreateDialog registers it. It also listens to the receipt radio group, which it joins only
 * after the default option is set.
 */
public class TipDialog extends DialogFragment implements TextWatcher, RadioGroup.OnCheckedChangeListener {

    /**
     * Argument keys shared by the newInstance factories and the reads in onCreate and
     * onCreateDialog; a key changed in one place must change in the other.
     */
    private static final String ARG_PAYMENT = "payment";
    private static final String ARG_SUBTOTAL = "subtotal";
    private static final String ARG_SPONSORSHIP = "sponsorship";
    private static final String ARG_BUTTON_VALUES = "button_values";
    private static final String ARG_PERCENTAGE_VALUES = "percentage_values";
    private static final String ARG_MAX_TIP = "max_tip";

    /**
     * Fallbacks used when the tip settings give no array, or one whose length is not exactly
     * three, since the code reads exactly indices 0 to 2.
     */
    private static final int[] DEFAULT_TIP_AMOUNTS = {1, 5, 10};
    private static final int[] DEFAULT_PERCENTAGE_AMOUNTS = {15, 20, 25};

    private OrderPayment mPayment;

    private TipDialogListener mListener;

    private MenuCurrency mCurrency;

    /**
     * Fixed amounts added by the three cash buttons, built from the ints in the button settings.
     */
    private BigDecimal tipAmount1;
    private BigDecimal tipAmount2;
    private BigDecimal tipAmount3;
    /**
     * Whole-number percentages for the three percentage buttons, which are shown as labels and
     * applied to totalWithoutTip.
     */
    private int percentageAmount1;
    private int percentageAmount2;
    private int percentageAmount3;
    /**
     * Current tip. Every handler that changes it also moves grandTotal by the same delta, so
     * grandTotal minus tip stays constant.
     */
    private BigDecimal tip;
    /**
     * Base that percentage tips are taken from, and the limit above which OK asks for
     * confirmation. It is fixed once in onCreateDialog.
     */
    private BigDecimal totalWithoutTip;
    /**
     * Running total including the tip but not the surcharge; refreshAmounts adds the surcharge
     * only for display.
     */
    private BigDecimal grandTotal;
    /**
     * Optional cap on the tip, null when the caller passes none. While the tip is above it, OK is
     * disabled and a toast is shown on each refresh.
     */
    private BigDecimal maxTip;

    @BindView(R.id.print_options)
    RadioGroup printOptionsRadioGroup;

    @BindView(R.id.option_email)
    RadioButton optionEmail;

    @BindView(R.id.option_print)
    RadioButton optionPrint;

    @BindView(R.id.option_no_receipt)
    RadioButton optionNoReceipt;

    @BindView(R.id.email_layout)
    LinearLayout emailLayout;

    @BindView(R.id.email_address_input)
    EditText emailAddressInput;

    @BindView(R.id.email_address_text)
    TextView emailAddressView;

    @BindView(R.id.order_total)
    TextView orderTotalView;

    @BindView(R.id.sponsorship)
    TextView sponsorshipView;

    @BindView(R.id.tip_value)
    TextView tipView;

    @BindView(R.id.grand_total)
    TextView grandTotalView;

    @BindView(R.id.service_fee)
    TextView serviceFeeView;

    @BindView(R.id.coupon)
    TextView couponView;

    @BindView(R.id.btn_first_percentage)
    Button btnFirstPercentage;

    @BindView(R.id.btn_second_percentage)
    Button btnSecondPercentage;

    @BindView(R.id.btn_third_percentage)
    Button btnThirdPercentage;

    @BindView(R.id.btn_first_amount)
    Button btnFirstAmount;

    @BindView(R.id.btn_second_amount)
    Button btnSecondAmount;

    @BindView(R.id.btn_third_amount)
    Button btnThirdAmount;

    @BindView(R.id.btn_decrease_1)
    Button btnDecrease1;

    @BindView(R.id.btn_increase_1)
    Button btnIncrease1;

    @BindView(R.id.tip_amount)
    EditText inputTip;

    @BindView(R.id.label_amount)
    TextView labelAmount;

    @BindView(R.id.label_order_total)
    TextView labelOrderTotal;

    @BindView(R.id.label_sponsorship)
    TextView labelSponsorship;

    @BindView(R.id.label_service_fee)
    TextView labelServiceFee;

    @BindView(R.id.label_coupon)
    TextView labelCoupon;

    @BindView(R.id.text_or)
    TextView orTextView;

    @BindView(R.id.banner_branding)
    ImageView imgBannerBranding;

    @BindView(R.id.label_surcharge)
    TextView labelSurchargeAmount;

    @BindView(R.id.surcharge_amount)
    TextView surchargeAmountView;

    @BindView(R.id.btn_ok)
    Button positiveButton ;

    @BindView(R.id.max_tip)
    Button btnMaxTip;

    /**
     * Variant without subtotal or sponsorship, so onCreateDialog treats both as zero and derives
     * the order total from the payment.
     */
    public static TipDialog newInstance(TipSettings tipSettings, OrderPayment payment, BigDecimal maxTip) {
        TipDialog tipsDialog = new TipDialog();
        // Disables back-press and outside-touch dismissal, so the dialog closes only through OK or
        // the admin-coded cancel.
        tipsDialog.setCancelable(false);
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAYMENT, payment);
        args.putIntArray(ARG_BUTTON_VALUES, tipSettings.getButtonValues());
        args.putIntArray(ARG_PERCENTAGE_VALUES, tipSettings.getPercentageValues());
        args.putSerializable(ARG_MAX_TIP, maxTip);
        tipsDialog.setArguments(args);
        return tipsDialog;
    }

    /**
     * Variant used when a sponsorship applies. When both amounts are positive, the dialog shows
     * the original subtotal as the order total instead of deriving it from the payment.
     */
    public static TipDialog newInstance(TipSettings tipSettings, OrderPayment payment, BigDecimal orderSubtotal, BigDecimal sponsorshipAmount, BigDecimal maxTip) {
        TipDialog tipsDialog = new TipDialog();
        tipsDialog.setCancelable(false);
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAYMENT, payment);
        args.putIntArray(ARG_BUTTON_VALUES, tipSettings.getButtonValues());
        args.putIntArray(ARG_PERCENTAGE_VALUES, tipSettings.getPercentageValues());
        args.putSerializable(ARG_SUBTOTAL, orderSubtotal);
        args.putSerializable(ARG_SPONSORSHIP, sponsorshipAmount);
        args.putSerializable(ARG_MAX_TIP, maxTip);
        tipsDialog.setArguments(args);
        return tipsDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPayment = getArguments().getParcelable(ARG_PAYMENT);
        maxTip = (BigDecimal) getArguments().getSerializable(ARG_MAX_TIP);

        int[] buttonValues = getArguments().getIntArray(ARG_BUTTON_VALUES);
        // Any length other than three falls back to the defaults, so a two-value array never
        // leaves one button without an amount.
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
        percentageAmount1 = percentageValues[0];
        percentageAmount2 = percentageValues[1];
        percentageAmount3 = percentageValues[2];
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is fine here, because the view is handed to an AlertDialog builder rather
        // than attached to a container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tip, null);
        ButterKnife.bind(this, view);

        // The currency from the shared cart formats every amount in this dialog.
        mCurrency = ShoppingCart.getInstance().getShoppingCartCurrency();
        tip = mPayment.getTip();
        BigDecimal origSubtotal = (BigDecimal) getArguments().getSerializable(ARG_SUBTOTAL);
        if (origSubtotal == null) {
            origSubtotal = BigDecimal.ZERO;
        }
        BigDecimal sponsorshipAmount = (BigDecimal) getArguments().getSerializable(ARG_SPONSORSHIP);
        if (sponsorshipAmount == null) {
            sponsorshipAmount = BigDecimal.ZERO;
        }
        // Sponsorship mode needs both amounts to be positive. In that mode the order total is the
        // passed subtotal, not a value derived from the payment.
        if (origSubtotal.compareTo(BigDecimal.ZERO) > 0 && sponsorshipAmount.compareTo(BigDecimal.ZERO) > 0) {
            labelSponsorship.setVisibility(View.VISIBLE);
            sponsorshipView.setVisibility(View.VISIBLE);
            sponsorshipView.setText(DisplayPriceFormatter.format(sponsorshipAmount, mCurrency));
            totalWithoutTip = origSubtotal;
            grandTotal = mPayment.getTotalBeforeSurcharge();
            labelOrderTotal.setText(R.string.label_original_subtotal);

        } else {
            // The payment's total already includes any existing tip, so that tip is taken out to
            // get the order total; for example, a total of 25.00 with a 3.00 tip shows 22.00.
            grandTotal = mPayment.getTotalBeforeSurcharge();
            totalWithoutTip = grandTotal.subtract(tip);
        }
        // The surcharge row is shown only for a positive percentage; refreshAmounts fills in its
        // value and folds it into the displayed grand total.
        if (mPayment.getSurchargePercentage() > 0) {
            labelSurchargeAmount.setVisibility(View.VISIBLE);
            labelSurchargeAmount.setText(BrandingUtils.getSurchargeLabel(getActivity()));
            surchargeAmountView.setVisibility(View.VISIBLE);
        }
        orderTotalView.setText(DisplayPriceFormatter.format(totalWithoutTip, mCurrency));
        tipView.setText(DisplayPriceFormatter.format(tip, mCurrency));
        // Draws the tip, surcharge and grand total once before any button is pressed. It also sets
        // the initial OK state for the max-tip check.
        refreshAmounts();

        btnFirstPercentage.setText(getString(R.string.percentage_amount, percentageAmount1));
        btnSecondPercentage.setText(getString(R.string.percentage_amount, percentageAmount2));
        btnThirdPercentage.setText(getString(R.string.percentage_amount, percentageAmount3));

        // Cash button labels use intValue, which drops any fraction; the buttons add the full
        // BigDecimal values.
        btnFirstAmount.setText(getString(R.string.cash_amount_no_decimals, tipAmount1.intValue()));
        btnSecondAmount.setText(getString(R.string.cash_amount_no_decimals, tipAmount2.intValue()));
        btnThirdAmount.setText(getString(R.string.cash_amount_no_decimals, tipAmount3.intValue()));

        // Display type chooses the tip input. Entry-field mode shows the typed amount field, and
        // cash-button mode shows the three amount buttons. Percentage buttons are not shown or
        // hidden by this branch.
        TipDisplayType displayType = ShoppingCart.getInstance().getMenu().getTipSettings().getDisplayType();
        if (displayType == TipDisplayType.ENTRY_FIELD_AND_PERCENTAGE_BUTTONS) {
            labelAmount.setVisibility(View.VISIBLE);
            inputTip.setVisibility(View.VISIBLE);
            orTextView.setVisibility(View.VISIBLE);
            inputTip.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // A "." typed into an empty field is dropped, so the text never starts with a
                    // lone dot from that key.
                    if (source.toString().equals(".") && dest.length() == 0)
                        return "";
                    // This matches the text already in the field (dest), not the text that would
                    // result. The pattern accepts digits with at most one decimal digit, an empty
                    // string or a lone dot. Returning "" drops the typed characters, and null
                    // keeps them.
                    Matcher matcher = Pattern.compile("[0-9]+((\\.[0-9]{0,1})?)||(\\.)?").matcher(dest);
                    if (!matcher.matches())
                        return "";
                    return null;
                }
            }});
            inputTip.addTextChangedListener(this);

            if (tip.compareTo(BigDecimal.ZERO) > 0) {
                // The text watcher is registered above, so this setText runs afterTextChanged.
                // That re-parses the tip from the field and puts it in grandTotal in place of the
                // same tip.
                inputTip.setText(String.valueOf(tip));
                btnFirstPercentage.setEnabled(false);
                btnSecondPercentage.setEnabled(false);
                btnThirdPercentage.setEnabled(false);
                btnDecrease1.setEnabled(false);
                btnIncrease1.setEnabled(false);
            }
        } else if (displayType == TipDisplayType.CASH_BUTTONS_AND_PERCENTAGE_BUTTONS) {
            btnFirstAmount.setVisibility(View.VISIBLE);
            btnSecondAmount.setVisibility(View.VISIBLE);
            btnThirdAmount.setVisibility(View.VISIBLE);
            orTextView.setVisibility(View.VISIBLE);
        }

        // For these two tender types the email on the payment is shown as read-only text and no
        // receipt choice is offered.
        if (mPayment.getType() == TenderType.OPEN_LOOP || mPayment.getType() == TenderType.PATRON_LOADED_FUNDS) {
            emailLayout.setVisibility(View.VISIBLE);
            emailAddressView.setVisibility(View.VISIBLE);
            emailAddressView.setText(mPayment.getEmail());
        } else if (mPayment.getType() == null) {
            // no tender type; do not provide receipt options
        } else {
            // The other tenders get the radio group, with the payment's email pre-filled into the
            // editable address field when one exists.
            printOptionsRadioGroup.setVisibility(View.VISIBLE);
            if (mPayment.getEmail() != null) {
                emailAddressInput.setText(mPayment.getEmail());
            }
            emailAddressInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // An empty address disables OK directly. Otherwise updatePositiveButtonStatus
                    // decides, which also applies the max-tip rule and the email pattern.
                    if (editable.length() == 0) {
                        positiveButton.setEnabled(false);
                    } else {
                        updatePositiveButtonStatus();
                    }
                }
            });

            boolean printerAvailable = false;
            ReceiptOptions receiptOptions = ShoppingCart.getInstance().getMenu().getReceiptOptions();
            // Print is offered only when a printer is configured, receipts are enabled and the
            // tender is printable. A dip card also qualifies if dip is printable, or if swipe is
            // enabled and swipe is printable.
            if (ReceiptPrinterManager.isPrinterConfigured(getActivity()) && receiptOptions.isEnabled() && (receiptOptions.getPrintableTenders().contains(mPayment.getType()) ||
                    (mPayment.getType() == TenderType.CREDIT_DIP
                            && (receiptOptions.getPrintableTenders().contains(TenderType.CREDIT_DIP)
                            || (ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSwipe().isEnabled() && receiptOptions.getPrintableTenders().contains(TenderType.CREDIT_SWIPE)))))) {
                optionPrint.setVisibility(View.VISIBLE);
                printerAvailable = true;
            } else {
                optionPrint.setVisibility(View.GONE);
            }
            // A PRINT default falls back to no receipt when printing is unavailable. An EMAIL
            // default opens the address field straight away.
            switch (receiptOptions.getDefaultReceiptType()) {
                case EMAIL :
                    optionEmail.setChecked(true);
                    emailLayout.setVisibility(View.VISIBLE);
                    emailAddressInput.setVisibility(View.VISIBLE);
                    break;
                case PRINT :
                    if (printerAvailable) {
                        optionPrint.setChecked(true);
                    } else {
                        optionNoReceipt.setChecked(true);
                    }
                    break;
                case NO_RECEIPT :
                    optionNoReceipt.setChecked(true);
            }
            // Attached after the default is checked, so the setChecked calls above do not run
            // onCheckedChanged, which would focus the field and force the keyboard open.
            printOptionsRadioGroup.setOnCheckedChangeListener(this);
            // With email preselected, OK starts disabled unless the pre-filled address already
            // matches the email pattern.
            if (optionEmail.isChecked()) {
                if (!Patterns.EMAIL_ADDRESS.matcher(emailAddressInput.getText().toString()).matches()) {
                    positiveButton.setEnabled(false);
                }
            }
        }

        // The max-tip button appears only when a cap was passed.
        if (maxTip != null) {
            btnMaxTip.setVisibility(View.VISIBLE);
            btnMaxTip.setText(getString(R.string.btn_max_tip, DisplayPriceFormatter.format(maxTip, mCurrency)));
        }

        int resourceID = BrandingUtils.getBannerBrandingImage(getActivity());
        // A positive resource id means a branding banner is configured.
        if (resourceID > 0) {
            imgBannerBranding.setVisibility(View.VISIBLE);
            imgBannerBranding.setImageResource(resourceID);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setView(view);
        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // Keeps the keyboard hidden when the dialog opens; onCheckedChanged shows it only when
            // email is chosen.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TipDialogListener, or this cast throws.
        mListener = (TipDialogListener) activity;
    }

    @OnClick(R.id.btn_ok) void onOKClick() {
        // A tip above totalWithoutTip needs confirmation. Confirming applies the tip, while
        // cancelling clears it through onBtnClearClick and leaves this dialog open for a new tip.
        if (tip.compareTo(totalWithoutTip) > 0) {
            View messageView = LinearLayout.inflate(getActivity(), R.layout.dialog_tip_exceeds_subtotal, null);
            AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
            confirmDialogBuilder.setCancelable(false).setView(messageView);
            confirmDialogBuilder.setTitle(R.string.dlg_tip_exceeds_order_total_title);
            final AlertDialog alertDialog = confirmDialogBuilder.create();
            ((TextView) messageView.findViewById(R.id.order_total)).setText(DisplayPriceFormatter
                    .format(totalWithoutTip, ShoppingCart.getInstance().getShoppingCartCurrency()));
            ((TextView) messageView.findViewById(R.id.tip)).setText(DisplayPriceFormatter
                    .format(tip, ShoppingCart.getInstance().getShoppingCartCurrency()));
            Button btnOK = messageView.findViewById(R.id.btn_ok);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyTheTip();
                    alertDialog.dismiss();
                }
            });
            Button btnCancel = messageView.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBtnClearClick();
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            applyTheTip();
        }
    }

    @OnClick(R.id.btn_cancel) void onCancelClick() {
        // Dismissal and onTipCancelled run in the admin-code dialog's onAdminCodeEntered callback,
        // not on this click itself.
        AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getAdminCode(), R.string.dlg_title_admin_code,
                getString(R.string.admin_code), new AdminCodeEntryDialog.AdminCodeEntryDialogListener() {
                    @Override
                    public void onAdminCodeEntered(DialogFragment dialog) {
                        dismiss();
                        mListener.onTipCancelled();
                    }
                }).show(getFragmentManager(), "CancelTip");
    }

    @OnClick(R.id.btn_first_amount) void onBtnFirstAmountClick() {
        // Cash buttons add to the tip and lock nothing, so taps accumulate; two taps on a 5 button
        // add 10 to both tip and grandTotal.
        tip = tip.add(tipAmount1);
        grandTotal = grandTotal.add(tipAmount1);
        refreshAmounts();
    }

    @OnClick(R.id.btn_second_amount) void onBtnSecondAmountClick() {
        tip = tip.add(tipAmount2);
        grandTotal = grandTotal.add(tipAmount2);
        refreshAmounts();
    }

    @OnClick(R.id.btn_third_amount) void onBtnThirdAmountClick() {
        tip = tip.add(tipAmount3);
        grandTotal = grandTotal.add(tipAmount3);
        refreshAmounts();
    }

    @OnClick(R.id.btn_first_percentage) void onBtnFirstPercentageClick() {
        // The tip is totalWithoutTip times the percentage, divided by
        // Constants.BIG_DECIMAL_HUNDRED and rounded half up to two places. For 15% of 23.45 the
        // product is 351.75. The result is added to any tip already built with other buttons.
        BigDecimal percentageTip = totalWithoutTip.multiply(new BigDecimal(percentageAmount1))
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
        tip = tip.add(percentageTip);
        grandTotal = grandTotal.add(percentageTip);
        // All three percentage buttons and the entry field are locked so only one percentage can
        // be applied. The chosen one is marked selected until Clear resets them.
        btnFirstPercentage.setEnabled(false);
        btnFirstPercentage.setSelected(true);
        btnSecondPercentage.setEnabled(false);
        btnThirdPercentage.setEnabled(false);
        inputTip.setEnabled(false);
        refreshAmounts();
    }

    @OnClick(R.id.btn_second_percentage) void onBtnSecondPercentageClick() {
        BigDecimal percentageTip = totalWithoutTip.multiply(new BigDecimal(percentageAmount2))
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
        tip = tip.add(percentageTip);
        grandTotal = grandTotal.add(percentageTip);
        btnFirstPercentage.setEnabled(false);
        btnSecondPercentage.setEnabled(false);
        btnSecondPercentage.setSelected(true);
        btnThirdPercentage.setEnabled(false);
        inputTip.setEnabled(false);
        refreshAmounts();
    }

    @OnClick(R.id.btn_third_percentage) void onBtnThirdPercentageClick() {
        BigDecimal percentageTip = totalWithoutTip.multiply(new BigDecimal(percentageAmount3))
                .divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
        tip = tip.add(percentageTip);
        grandTotal = grandTotal.add(percentageTip);
        btnFirstPercentage.setEnabled(false);
        btnSecondPercentage.setEnabled(false);
        btnThirdPercentage.setEnabled(false);
        btnThirdPercentage.setSelected(true);
        inputTip.setEnabled(false);
        refreshAmounts();
    }

    @OnClick(R.id.btn_increase_1) void onBtnIncrease1Click() {
        tip = tip.add(BigDecimal.ONE);
        grandTotal = grandTotal.add(BigDecimal.ONE);
        // Locking the entry field keeps a typed amount from replacing a tip built with the
        // buttons.
        inputTip.setEnabled(false);
        refreshAmounts();
    }

    @OnClick(R.id.btn_decrease_1) void onBtnDecrease1Click() {
        // Only steps down when at least 1 remains, so the tip never goes negative this way; a tip
        // of 0.50 cannot be decreased.
        if (tip.compareTo(BigDecimal.ONE) >= 0) {
            tip = tip.subtract(BigDecimal.ONE);
            grandTotal = grandTotal.subtract(BigDecimal.ONE);
            // The entry field unlocks only when the tip lands exactly on zero.
            if (tip.compareTo(BigDecimal.ZERO) == 0) {
                inputTip.setEnabled(true);
            }
            refreshAmounts();
        }
    }

    @OnClick(R.id.btn_clear) void onBtnClearClick() {
        // grandTotal drops the whole tip before tip is zeroed. The setText below then runs
        // afterTextChanged in entry-field mode, which subtracts the zero tip and adds zero,
        // leaving the totals unchanged.
        grandTotal = grandTotal.subtract(tip);
        tip = BigDecimal.ZERO;
        btnFirstPercentage.setEnabled(true);
        btnFirstPercentage.setSelected(false);
        btnSecondPercentage.setEnabled(true);
        btnSecondPercentage.setSelected(false);
        btnThirdPercentage.setEnabled(true);
        btnThirdPercentage.setSelected(false);
        inputTip.setEnabled(true);
        btnDecrease1.setEnabled(true);
        btnIncrease1.setEnabled(true);
        inputTip.setText("");
        refreshAmounts();
    }

    @OnClick(R.id.max_tip) void onMaxTipClick() {
        // Replaces the tip instead of adding to it: the old tip comes off grandTotal and maxTip
        // goes on.
        grandTotal = grandTotal.subtract(tip);
        tip = maxTip;
        grandTotal = grandTotal.add(tip);
        // Also puts the cap into the text field. In entry-field mode this runs afterTextChanged,
        // which re-parses the text as the tip.
        inputTip.setText(DisplayPriceFormatter.formatNoCurrency(tip));
        refreshAmounts();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * A typed amount replaces the tip rather than adding to it: the old tip is taken out of
     * grandTotal before the new one goes in, so a sponsorship taken off it stays off. A lone "."
     * counts as zero. Any non-empty text locks the percentage and ±1 buttons; clearing the field
     * unlocks them.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Stays 0 for empty text or a lone ".", which the input filter allows.
        double amount = 0;
        if (editable.length() > 0) {
            if (!editable.toString().equals(".")) {
                amount = Double.parseDouble(editable.toString());
            }
            btnFirstPercentage.setEnabled(false);
            btnSecondPercentage.setEnabled(false);
            btnThirdPercentage.setEnabled(false);
            btnDecrease1.setEnabled(false);
            btnIncrease1.setEnabled(false);
        } else {
            btnFirstPercentage.setEnabled(true);
            btnSecondPercentage.setEnabled(true);
            btnThirdPercentage.setEnabled(true);
            btnDecrease1.setEnabled(true);
            btnIncrease1.setEnabled(true);
        }
        // The order matters: the old tip must come out of grandTotal before tip is overwritten.
        // For example, a grandTotal of 25.00 with a 3.00 tip becomes 27.0 when "5" is typed.
        grandTotal = grandTotal.subtract(tip).add(BigDecimal.valueOf(amount));
        tip = BigDecimal.valueOf(amount);
        refreshAmounts();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Email shows and focuses the address field and forces the keyboard up. Every other option
        // hides the field and drops the keyboard.
        if (checkedId == R.id.option_email) {
            emailLayout.setVisibility(View.VISIBLE);
            emailAddressInput.setVisibility(View.VISIBLE);
            emailAddressInput.requestFocus();
            InputMethodManager imm =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else {
            emailLayout.setVisibility(View.GONE);
            emailAddressInput.setVisibility(View.GONE);
            InputMethodManager imm =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(emailAddressInput.getWindowToken(), 0);
            }
        }
        // The email check matters only while email is chosen, so switching options can enable or
        // disable OK.
        updatePositiveButtonStatus();
    }

    /**
     * Redraws from tip and grandTotal. The surcharge is recomputed from the current tip and added
     * to the shown grand total only, never stored in grandTotal.
     */
    private void refreshAmounts() {
        tipView.setText(DisplayPriceFormatter.format(tip, mCurrency));
        if (mPayment.getSurchargePercentage() > 0) {
            BigDecimal surchargeAmount = getSurchargeAmount();
            surchargeAmountView.setText(DisplayPriceFormatter.format(surchargeAmount, mCurrency));
            grandTotalView.setText(DisplayPriceFormatter.format(grandTotal.add(surchargeAmount), mCurrency));
        } else {
            grandTotalView.setText(DisplayPriceFormatter.format(grandTotal, mCurrency));
        }
        // The toast repeats on every refresh while the tip is above the cap.
        if (maxTip != null && tip.compareTo(maxTip) > 0) {
             Toast.makeText(getActivity(), getString(R.string.err_tip_exceeds_balance, maxTip.toString()), Toast.LENGTH_SHORT).show();
        }
        updatePositiveButtonStatus();
    }

    /**
     * Email sends the typed address and print sends true. Any other state, including no option
     * checked, sends false. The dialog dismisses after the listener returns.
     */
    private void applyTheTip() {
        if (optionEmail.isChecked()) {
            mListener.onTipPositiveClick(tip, emailAddressInput.getText().toString());
        } else if (optionPrint.isChecked()) {
            mListener.onTipPositiveClick(tip, true);
        } else {
            mListener.onTipPositiveClick(tip, false);
        }
        dismiss();
    }

    /**
     * The surcharge is taken on the payment's pre-tip amount plus the current tip, first rounded
     * to two places. The quotient keeps the scale of the product, which depends on the percentage,
     * so it is rounded half up once more to two places.
     */
    private BigDecimal getSurchargeAmount() {
        BigDecimal surchargePercentage = BigDecimal.valueOf(mPayment.getSurchargePercentage());
        BigDecimal amountBeforeSurcharge = mPayment.getAmountBeforeTip().add(tip);
        return amountBeforeSurcharge.setScale(2, BigDecimal.ROUND_HALF_UP)
                .multiply(surchargePercentage).divide(Constants.BIG_DECIMAL_HUNDRED, BigDecimal.ROUND_HALF_UP)
                .setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    private void updatePositiveButtonStatus() {
        // The checks run in order: a tip over the cap disables OK whatever the receipt choice,
        // then email requires a matching address, and anything else enables it.
        if (maxTip != null && tip.compareTo(maxTip) > 0) {
            positiveButton.setEnabled(false);
        } else if (optionEmail.isChecked()) {
            positiveButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(emailAddressInput.getText().toString()).matches());
        } else {
            positiveButton.setEnabled(true);
        }
    }

    /**
     * Implemented by the host activity. It gets the final tip and either the receipt email address
     * or whether to print, or onTipCancelled after the admin code is entered.
     */
    public interface TipDialogListener {
        void onTipPositiveClick(BigDecimal tip, boolean printReceipt);
        void onTipPositiveClick(BigDecimal tip, String emailAddress);
        void onTipCancelled();
    }
}
