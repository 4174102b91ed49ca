/*
 * Connects a TipDialog to its inflated views. The constructor writes each view into a field of the
 * target and attaches click listeners that forward to the target's handler methods; unbind undoes
 * both. The target's view fields hold views only between construction and unbind. The private View
 * fields here exist only so unbind can detach listeners, so views without a handler are not kept
 * in this class.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds TipDialog's views and click handlers from the inflated dialog_tip layout; unbind
 * reverses both. Clicks go through ButterKnife's debouncing listener, so a double tap does not
 * add a tip twice.
 */
public class TipDialog_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; a null value marks the binding as already used up.
     */
    private TipDialog target;

    /**
     * Views with a click listener, kept so unbind can remove it.
     */
    private View btnOkView;
    private View btnCancelView;
    /**
     * Each of the three amount buttons and three percentage buttons gets its own field, because
     * each one calls a different no-argument handler on the target.
     */
    private View btnFirstAmountView;
    private View btnSecondAmountView;
    private View btnThirdAmountView;
    private View btnFirstPercentageView;
    private View btnSecondPercentageView;
    private View btnThirdPercentageView;
    private View btnIncrease1View;
    private View btnDecrease1View;
    private View btnClearView;
    private View maxTipView;

    @UiThread
    public TipDialog_ViewBinding(final TipDialog target, View source) {
        this.target = target;

        // Reused for each view that needs both a field and a listener: the view is found once,
        // cast into the target's field, and kept here for unbind.
        View view;
        // Every lookup is required: a missing id or a view of another class throws at once,
        // naming the field or method in the message.
        target.printOptionsRadioGroup = Utils.findRequiredViewAsType(source, R.id.print_options, "field 'printOptionsRadioGroup'", RadioGroup.class);
        // The three receipt options are only stored here; this binding sets no checked-change
        // listener on them or on their group.
        target.optionEmail = Utils.findRequiredViewAsType(source, R.id.option_email, "field 'optionEmail'", RadioButton.class);
        target.optionPrint = Utils.findRequiredViewAsType(source, R.id.option_print, "field 'optionPrint'", RadioButton.class);
        target.optionNoReceipt = Utils.findRequiredViewAsType(source, R.id.option_no_receipt, "field 'optionNoReceipt'", RadioButton.class);
        target.emailLayout = Utils.findRequiredViewAsType(source, R.id.email_layout, "field 'emailLayout'", LinearLayout.class);
        target.emailAddressInput = Utils.findRequiredViewAsType(source, R.id.email_address_input, "field 'emailAddressInput'", EditText.class);
        target.emailAddressView = Utils.findRequiredViewAsType(source, R.id.email_address_text, "field 'emailAddressView'", TextView.class);
        // These total and amount views get no listener, so unbind only has to null their fields.
        target.orderTotalView = Utils.findRequiredViewAsType(source, R.id.order_total, "field 'orderTotalView'", TextView.class);
        target.sponsorshipView = Utils.findRequiredViewAsType(source, R.id.sponsorship, "field 'sponsorshipView'", TextView.class);
        target.tipView = Utils.findRequiredViewAsType(source, R.id.tip_value, "field 'tipView'", TextView.class);
        target.grandTotalView = Utils.findRequiredViewAsType(source, R.id.grand_total, "field 'grandTotalView'", TextView.class);
        target.serviceFeeView = Utils.findRequiredViewAsType(source, R.id.service_fee, "field 'serviceFeeView'", TextView.class);
        target.couponView = Utils.findRequiredViewAsType(source, R.id.coupon, "field 'couponView'", TextView.class);
        // findRequiredView checks only that the id exists; the type check happens in the castView
        // call that follows, and its message names just the field.
        view = Utils.findRequiredView(source, R.id.btn_first_percentage, "field 'btnFirstPercentage' and method 'onBtnFirstPercentageClick'");
        // castView throws if the view found is not a Button, so the layout must declare a Button
        // or a subclass of it at this id.
        target.btnFirstPercentage = Utils.castView(view, R.id.btn_first_percentage, "field 'btnFirstPercentage'", Button.class);
        btnFirstPercentageView = view;
        // ButterKnife's DebouncingOnClickListener uses one static enabled flag shared by all its
        // instances. A tap on one tip button therefore also blocks an immediate tap on any other
        // button until the reset posted to the main thread has run.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnFirstPercentageClick();
            }
        });
        // Same pattern as the first percentage preset, but calling the second handler; the binding
        // passes no view or value to it.
        view = Utils.findRequiredView(source, R.id.btn_second_percentage, "field 'btnSecondPercentage' and method 'onBtnSecondPercentageClick'");
        target.btnSecondPercentage = Utils.castView(view, R.id.btn_second_percentage, "field 'btnSecondPercentage'", Button.class);
        btnSecondPercentageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnSecondPercentageClick();
            }
        });
        // Third percentage preset, bound the same way with its own handler.
        view = Utils.findRequiredView(source, R.id.btn_third_percentage, "field 'btnThirdPercentage' and method 'onBtnThirdPercentageClick'");
        target.btnThirdPercentage = Utils.castView(view, R.id.btn_third_percentage, "field 'btnThirdPercentage'", Button.class);
        btnThirdPercentageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnThirdPercentageClick();
            }
        });
        // The amount presets mirror the percentage presets: they use the same field, kept-view and
        // debounced-handler steps.
        view = Utils.findRequiredView(source, R.id.btn_first_amount, "field 'btnFirstAmount' and method 'onBtnFirstAmountClick'");
        target.btnFirstAmount = Utils.castView(view, R.id.btn_first_amount, "field 'btnFirstAmount'", Button.class);
        btnFirstAmountView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnFirstAmountClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_second_amount, "field 'btnSecondAmount' and method 'onBtnSecondAmountClick'");
        target.btnSecondAmount = Utils.castView(view, R.id.btn_second_amount, "field 'btnSecondAmount'", Button.class);
        btnSecondAmountView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnSecondAmountClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_third_amount, "field 'btnThirdAmount' and method 'onBtnThirdAmountClick'");
        target.btnThirdAmount = Utils.castView(view, R.id.btn_third_amount, "field 'btnThirdAmount'", Button.class);
        btnThirdAmountView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnThirdAmountClick();
            }
        });
        // Decrease and increase are separate handlers on the target; the binding only routes
        // clicks and knows nothing of the step size.
        view = Utils.findRequiredView(source, R.id.btn_decrease_1, "field 'btnDecrease1' and method 'onBtnDecrease1Click'");
        target.btnDecrease1 = Utils.castView(view, R.id.btn_decrease_1, "field 'btnDecrease1'", Button.class);
        btnDecrease1View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnDecrease1Click();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_increase_1, "field 'btnIncrease1' and method 'onBtnIncrease1Click'");
        target.btnIncrease1 = Utils.castView(view, R.id.btn_increase_1, "field 'btnIncrease1'", Button.class);
        btnIncrease1View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnIncrease1Click();
            }
        });
        // The binding attaches no text watcher to inputTip, so any reaction to typing must be set
        // up by the target itself.
        target.inputTip = Utils.findRequiredViewAsType(source, R.id.tip_amount, "field 'inputTip'", EditText.class);
        // The labels and the branding image are stored for the target and take no listener.
        target.labelAmount = Utils.findRequiredViewAsType(source, R.id.label_amount, "field 'labelAmount'", TextView.class);
        target.labelOrderTotal = Utils.findRequiredViewAsType(source, R.id.label_order_total, "field 'labelOrderTotal'", TextView.class);
        target.labelSponsorship = Utils.findRequiredViewAsType(source, R.id.label_sponsorship, "field 'labelSponsorship'", TextView.class);
        target.labelServiceFee = Utils.findRequiredViewAsType(source, R.id.label_service_fee, "field 'labelServiceFee'", TextView.class);
        target.labelCoupon = Utils.findRequiredViewAsType(source, R.id.label_coupon, "field 'labelCoupon'", TextView.class);
        target.orTextView = Utils.findRequiredViewAsType(source, R.id.text_or, "field 'orTextView'", TextView.class);
        target.imgBannerBranding = Utils.findRequiredViewAsType(source, R.id.banner_branding, "field 'imgBannerBranding'", ImageView.class);
        target.labelSurchargeAmount = Utils.findRequiredViewAsType(source, R.id.label_surcharge, "field 'labelSurchargeAmount'", TextView.class);
        target.surchargeAmountView = Utils.findRequiredViewAsType(source, R.id.surcharge_amount, "field 'surchargeAmountView'", TextView.class);
        // The OK button is stored under the field name positiveButton while its handler is
        // onOKClick; the message string records both names for the error.
        view = Utils.findRequiredView(source, R.id.btn_ok, "field 'positiveButton' and method 'onOKClick'");
        target.positiveButton = Utils.castView(view, R.id.btn_ok, "field 'positiveButton'", Button.class);
        btnOkView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOKClick();
            }
        });
        // The view with id max_tip goes into btnMaxTip, and it is kept in maxTipView so its
        // listener can be removed.
        view = Utils.findRequiredView(source, R.id.max_tip, "field 'btnMaxTip' and method 'onMaxTipClick'");
        target.btnMaxTip = Utils.castView(view, R.id.max_tip, "field 'btnMaxTip'", Button.class);
        maxTipView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onMaxTipClick();
            }
        });
        // Handler only: the dialog keeps no field for this view.
        view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
        btnCancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCancelClick();
            }
        });
        // Handler only: the dialog keeps no field for this view.
        view = Utils.findRequiredView(source, R.id.btn_clear, "method 'onBtnClearClick'");
        btnClearView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnClearClick();
            }
        });
    }

    @Override
    public void unbind() {
        // target is read into a local before the field is cleared, so the nulling below still
        // reaches the dialog.
        TipDialog target = this.target;
        // A second unbind throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before anything else, so the binding is marked as used up even if a later line
        // throws.
        this.target = null;

        // Every field the constructor set on the target goes back to null, so the dialog no longer
        // holds its views.
        target.printOptionsRadioGroup = null;
        target.optionEmail = null;
        target.optionPrint = null;
        target.optionNoReceipt = null;
        target.emailLayout = null;
        target.emailAddressInput = null;
        target.emailAddressView = null;
        target.orderTotalView = null;
        target.sponsorshipView = null;
        target.tipView = null;
        target.grandTotalView = null;
        target.serviceFeeView = null;
        target.couponView = null;
        target.btnFirstPercentage = null;
        target.btnSecondPercentage = null;
        target.btnThirdPercentage = null;
        target.btnFirstAmount = null;
        target.btnSecondAmount = null;
        target.btnThirdAmount = null;
        target.btnDecrease1 = null;
        target.btnIncrease1 = null;
        target.inputTip = null;
        target.labelAmount = null;
        target.labelOrderTotal = null;
        target.labelSponsorship = null;
        target.labelServiceFee = null;
        target.labelCoupon = null;
        target.orTextView = null;
        target.imgBannerBranding = null;
        target.labelSurchargeAmount = null;
        target.surchargeAmountView = null;
        target.positiveButton = null;
        target.btnMaxTip = null;

        // The anonymous listeners capture the target, so removing them from the views breaks the
        // link from the views back to the dialog.
        btnOkView.setOnClickListener(null);
        btnOkView = null;
        btnCancelView.setOnClickListener(null);
        btnCancelView = null;
        btnFirstAmountView.setOnClickListener(null);
        btnFirstAmountView = null;
        btnSecondAmountView.setOnClickListener(null);
        btnSecondAmountView = null;
        btnThirdAmountView.setOnClickListener(null);
        btnThirdAmountView = null;
        btnFirstPercentageView.setOnClickListener(null);
        btnFirstPercentageView = null;
        btnSecondPercentageView.setOnClickListener(null);
        btnSecondPercentageView = null;
        btnThirdPercentageView.setOnClickListener(null);
        btnThirdPercentageView = null;
        btnIncrease1View.setOnClickListener(null);
        btnIncrease1View = null;
        btnDecrease1View.setOnClickListener(null);
        btnDecrease1View = null;
        btnClearView.setOnClickListener(null);
        btnClearView = null;
        maxTipView.setOnClickListener(null);
        maxTipView = null;
    }
}
