/*
 * Reads a HistoricalOrderPayment from the arguments, binds the layout's views through ButterKnife
 * and fills them once in onCreateDialog. Type and amount are always set. Each optional line goes
 * through showValue, and the signature is decoded only when present. The amount uses the current
 * shopping cart's currency, not one stored with the payment.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.HistoricalOrderPayment;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

/**
 * Shows the details of one payment of a past order: tender type and amount, and, when the payment
 * has them, the name on the card, the card's last four digits, the tag UID, the sponsor, the email
 * and the signature. Lines without a value are hidden.
 */
public class PastOrderPaymentDialog extends DialogFragment {

    /**
     * Bundle key for the serialized payment; newInstance writes it and onCreateDialog reads it
     * back.
     */
    private static final String ARG_PAYMENT = "payment";

    @BindView(R.id.payment_type)
    TextView typeView;
    @BindView(R.id.payment_amount)
    TextView amountView;
    @BindView(R.id.payment_card_name)
    TextView cardNameView;
    @BindView(R.id.payment_last_four)
    TextView lastFourView;
    @BindView(R.id.payment_uid)
    TextView uidView;
    @BindView(R.id.payment_sponsor)
    TextView sponsorView;
    @BindView(R.id.payment_email)
    TextView emailView;
    @BindView(R.id.payment_signature)
    ImageView signatureView;

    /**
     * An empty public constructor lets the framework recreate the fragment, which then finds the
     * payment again in its arguments.
     */
    public PastOrderPaymentDialog() { }

    public static PastOrderPaymentDialog newInstance(HistoricalOrderPayment payment) {
        PastOrderPaymentDialog dialog = new PastOrderPaymentDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAYMENT, payment);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The payment is read from the arguments rather than from a field, so it is still there
        // after the fragment is recreated.
        HistoricalOrderPayment payment = (HistoricalOrderPayment) getArguments().getSerializable(ARG_PAYMENT);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_past_order_payment, null);
        // Binding fills the @BindView fields and wires the OK click. Those fields are null until
        // this line, so it must come before any setText below.
        ButterKnife.bind(this, rootView);

        typeView.setText(getString(R.string.label_payment_type, payment.getType().getDisplayName()));
        amountView.setText(getString(R.string.label_amount_value,
                DisplayPriceFormatter.format(payment.getAmount(),
                        ShoppingCart.getInstance().getShoppingCartCurrency())));

        showValue(cardNameView, R.string.label_payment_card_name, payment.getCreditCardName());

        // Some card payments keep the whole masked PAN in this field; only its last four
        // characters are shown.
        String lastFour = payment.getCreditCardLastFour();
        // Example: a 16-character value is cut to its characters 12 to 15. A value of four
        // characters or fewer, including an empty one, passes unchanged, and null stays null, so
        // that line is hidden.
        if (lastFour != null && lastFour.length() > 4) {
            lastFour = lastFour.substring(lastFour.length() - 4);
        }
        showValue(lastFourView, R.string.label_payment_last_four, lastFour);

        showValue(uidView, R.string.label_payment_uid, payment.getUid());

        // The sponsor id stands in for a missing sponsor name, as on the receipt.
        String sponsor = payment.getSponsorName();
        // A sponsor id of 0 counts as no sponsor, so with neither a name nor an id the line is
        // hidden. A name, when present, always wins over the id.
        if (sponsor == null && payment.getSponsorId() != 0) {
            sponsor = String.valueOf(payment.getSponsorId());
        }
        showValue(sponsorView, R.string.label_payment_sponsor, sponsor);

        showValue(emailView, R.string.label_payment_email, payment.getEmail());

        // The signature is stored as a Base64 PNG.
        if (payment.getSignature() != null && !payment.getSignature().isEmpty()) {
            byte[] bitmapAsBytes = Base64.decode(payment.getSignature(), Base64.DEFAULT);
            // If the bytes are not a decodable image, decodeByteArray returns null and the view is
            // made visible but empty.
            signatureView.setImageBitmap(BitmapFactory.decodeByteArray(bitmapAsBytes, 0, bitmapAsBytes.length));
            signatureView.setVisibility(View.VISIBLE);
        } else {
            signatureView.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_past_order_payment)
               .setView(rootView);

        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        dismiss();
    }

    /**
     * Shows the labelled value, or hides the line when there is no value.
     */
    private void showValue(TextView view, int labelResId, String value) {
        // An empty string counts as missing, so a blank field never shows a label with nothing
        // after it.
        if (value != null && !value.isEmpty()) {
            view.setText(getString(labelResId, value));
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
