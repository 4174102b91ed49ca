/*
 * Shows each payment in the list as a row with a tender name and a formatted amount, looking up
 * the two text views by id on every bind instead of keeping a holder. Sponsor loaded funds
 * payments add the sponsor's name through a string resource when one is present.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.util.List;

/**
 * Rows of the payments already taken on the cart screen (a split payment): the tender name, with
 * the sponsor's name for sponsor funds, and the amount.
 */
public class ShoppingCartPaymentAdapter extends ArrayAdapter<OrderPayment> {

    private final int resourceId;

    public ShoppingCartPaymentAdapter(Context context, int resourceId, List<OrderPayment> payments) {
        super(context, resourceId, payments);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent without attaching, so the row's layout params from the
            // XML apply.
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        }
        OrderPayment payment = getItem(position);
        TextView typeView = convertView.findViewById(R.id.payment_type);
        TextView amountView = convertView.findViewById(R.id.payment_amount);

        // Default label: the payment type's display name alone.
        String typeName = payment.getType().getDisplayName();
        // The sponsor name is looked up when the payment is made and may be missing.
        if (payment instanceof OrderPaymentSponsorLoadedFunds
                && ((OrderPaymentSponsorLoadedFunds) payment).getSponsorLoadedFundsInformation().getSponsorName() != null) {
            // The resource formats the type name and the sponsor name together, in that order.
            typeName = getContext().getString(R.string.payment_type_with_name, typeName,
                    ((OrderPaymentSponsorLoadedFunds) payment).getSponsorLoadedFundsInformation().getSponsorName());
        }
        typeView.setText(typeName);
        // The amount uses the currency of the ShoppingCart singleton.
        amountView.setText(DisplayPriceFormatter.format(payment.getAmount(), ShoppingCart.getInstance().getShoppingCartCurrency()));
        return convertView;
    }
}
