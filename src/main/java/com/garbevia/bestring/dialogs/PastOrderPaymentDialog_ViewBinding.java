/*
 * Implements ButterKnife's Unbinder for PastOrderPaymentDialog. The constructor looks up each
 * annotated view by id in the inflated layout and stores it in the dialog's package-private
 * fields. It also attaches a click listener to the OK button. unbind clears both the fields and
 * the listener. Sharing the dialog's package lets it write those fields directly.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds PastOrderPaymentDialog's detail views and its OK handler; unbind reverses both.
 */
public class PastOrderPaymentDialog_ViewBinding implements Unbinder {
    private PastOrderPaymentDialog target;

    /**
     * Kept so unbind can remove its click listener.
     */
    private View viewOk;

    /**
     * Each lookup throws if the id is missing or the view has another type, naming the field or
     * method in the message. A layout change therefore fails at bind time instead of later on
     * first use.
     */
    public PastOrderPaymentDialog_ViewBinding(final PastOrderPaymentDialog target, View source) {
        this.target = target;

        View view;
        target.typeView = Utils.findRequiredViewAsType(source, R.id.payment_type, "field 'typeView'", TextView.class);
        target.amountView = Utils.findRequiredViewAsType(source, R.id.payment_amount, "field 'amountView'", TextView.class);
        target.cardNameView = Utils.findRequiredViewAsType(source, R.id.payment_card_name, "field 'cardNameView'", TextView.class);
        target.lastFourView = Utils.findRequiredViewAsType(source, R.id.payment_last_four, "field 'lastFourView'", TextView.class);
        target.uidView = Utils.findRequiredViewAsType(source, R.id.payment_uid, "field 'uidView'", TextView.class);
        target.sponsorView = Utils.findRequiredViewAsType(source, R.id.payment_sponsor, "field 'sponsorView'", TextView.class);
        target.emailView = Utils.findRequiredViewAsType(source, R.id.payment_email, "field 'emailView'", TextView.class);
        target.signatureView = Utils.findRequiredViewAsType(source, R.id.payment_signature, "field 'signatureView'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
        viewOk = view;
        // DebouncingOnClickListener drops repeated clicks that arrive before the first one is
        // handled, so a double tap calls onOKClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOKClick();
            }
        });
    }

    @Override
    public void unbind() {
        PastOrderPaymentDialog target = this.target;
        // Because target is cleared on the first call, a second unbind throws instead of quietly
        // doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.typeView = null;
        target.amountView = null;
        target.cardNameView = null;
        target.lastFourView = null;
        target.uidView = null;
        target.sponsorView = null;
        target.emailView = null;
        target.signatureView = null;

        viewOk.setOnClickListener(null);
        viewOk = null;
    }
}
