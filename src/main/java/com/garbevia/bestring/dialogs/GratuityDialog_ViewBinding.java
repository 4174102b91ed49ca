/*
 * Connects a GratuityDialog to the views of its inflated layout in one fixed pass. Eight buttons
 * (three amount presets, three percentage presets, an increase and a decrease step) are stored in
 * the dialog's fields and given debouncing listeners that call the matching handler. Six display
 * and input views are stored only, while OK, cancel and clear get handlers but no field. Every
 * view with a listener is kept here so unbind can detach it. unbind nulls all fourteen fields and
 * eleven listeners, and a second call throws.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds GratuityDialog's views and click handlers from the inflated dialog_gratuity layout;
 * unbind reverses both.
 */
public class GratuityDialog_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by the first unbind.
     */
    private GratuityDialog target;

    /**
     * Views with a click listener, kept so unbind can remove it.
     */
    private View btnFirstAmountView;
    private View btnSecondAmountView;
    private View btnThirdAmountView;
    private View btnFirstPercentageView;
    private View btnSecondPercentageView;
    private View btnThirdPercentageView;
    private View btnIncrease1View;
    private View btnDecrease1View;
    private View btnOkView;
    private View btnCancelView;
    private View btnClearView;

    /**
     * Marked for the UI thread, where the views it reads and changes belong.
     */
    @UiThread
    public GratuityDialog_ViewBinding(final GratuityDialog target, View source) {
        this.target = target;

        View view;
        // Every lookup is required: a missing id or a view of another class throws at once,
        // naming the field or method in the message.
        view = Utils.findRequiredView(source, R.id.btn_first_amount, "field 'btnFirstAmount' and method 'onBtnFirstAmountClick'");
        // castView checks that the found view is a Button and throws with the field name if not.
        // The same view then receives the listener.
        target.btnFirstAmount = Utils.castView(view, R.id.btn_first_amount, "field 'btnFirstAmount'", Button.class);
        // Kept so unbind can detach this listener; the field on target is nulled separately.
        btnFirstAmountView = view;
        // Debounced, so taps in quick succession reach onBtnFirstAmountClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnFirstAmountClick();
            }
        });
        // The second and third amount presets follow the same pattern: one lookup, a Button cast,
        // a kept view and a handler.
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
        // The three percentage presets repeat the pattern, each with its own handler.
        view = Utils.findRequiredView(source, R.id.btn_first_percentage, "field 'btnFirstPercentage' and method 'onBtnFirstPercentageClick'");
        target.btnFirstPercentage = Utils.castView(view, R.id.btn_first_percentage, "field 'btnFirstPercentage'", Button.class);
        btnFirstPercentageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnFirstPercentageClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_second_percentage, "field 'btnSecondPercentage' and method 'onBtnSecondPercentageClick'");
        target.btnSecondPercentage = Utils.castView(view, R.id.btn_second_percentage, "field 'btnSecondPercentage'", Button.class);
        btnSecondPercentageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnSecondPercentageClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_third_percentage, "field 'btnThirdPercentage' and method 'onBtnThirdPercentageClick'");
        target.btnThirdPercentage = Utils.castView(view, R.id.btn_third_percentage, "field 'btnThirdPercentage'", Button.class);
        btnThirdPercentageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnThirdPercentageClick();
            }
        });
        // The increase and decrease step buttons are each bound as a field and given their own
        // handler.
        view = Utils.findRequiredView(source, R.id.btn_increase_1, "field 'btnIncrease1' and method 'onBtnIncrease1Click'");
        target.btnIncrease1 = Utils.castView(view, R.id.btn_increase_1, "field 'btnIncrease1'", Button.class);
        btnIncrease1View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnIncrease1Click();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_decrease_1, "field 'btnDecrease1' and method 'onBtnDecrease1Click'");
        target.btnDecrease1 = Utils.castView(view, R.id.btn_decrease_1, "field 'btnDecrease1'", Button.class);
        btnDecrease1View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnDecrease1Click();
            }
        });
        // These display and input views are only assigned; no listener is attached to them here.
        target.grandTotalView = Utils.findRequiredViewAsType(source, R.id.grand_total, "field 'grandTotalView'", TextView.class);
        target.orderTotalView = Utils.findRequiredViewAsType(source, R.id.order_total, "field 'orderTotalView'", TextView.class);
        target.tipView = Utils.findRequiredViewAsType(source, R.id.tip_value, "field 'tipView'", TextView.class);
        target.labelAmount = Utils.findRequiredViewAsType(source, R.id.label_amount, "field 'labelAmount'", TextView.class);
        // inputTip is the only EditText, and a view of another class at tip_amount throws.
        target.inputTip = Utils.findRequiredViewAsType(source, R.id.tip_amount, "field 'inputTip'", EditText.class);
        target.orTextView = Utils.findRequiredViewAsType(source, R.id.text_or, "field 'orTextView'", TextView.class);
        // Handler only: the dialog keeps no field for this view.
        view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
        btnOkView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOKClick();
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
        GratuityDialog target = this.target;
        // A second unbind throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Fields are nulled in the order they were bound, so the dialog drops every view
        // reference.
        target.btnFirstAmount = null;
        target.btnSecondAmount = null;
        target.btnThirdAmount = null;
        target.btnFirstPercentage = null;
        target.btnSecondPercentage = null;
        target.btnThirdPercentage = null;
        target.btnIncrease1 = null;
        target.btnDecrease1 = null;
        target.grandTotalView = null;
        target.orderTotalView = null;
        target.tipView = null;
        target.labelAmount = null;
        target.inputTip = null;
        target.orTextView = null;

        // Each kept view loses its listener before its reference is dropped, so no button can call
        // into the unbound dialog. Every one was set in the constructor, so none is null on the
        // first unbind.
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
        // OK, cancel and clear come last, matching the handler-only views bound at the end of the
        // constructor.
        btnOkView.setOnClickListener(null);
        btnOkView = null;
        btnCancelView.setOnClickListener(null);
        btnCancelView = null;
        btnClearView.setOnClickListener(null);
        btnClearView = null;
    }
}
