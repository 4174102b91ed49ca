/*
 * Binds each historical order to a row, inflating the row only when no recycled view is given and
 * keeping its ViewHolder in the tag. The id, timestamp, total and the enum names of status and
 * type are written as text. The total uses the cart's current currency.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Past orders list row: order id, date, total, status and type of one historical order. The list
 * is kept by reference, so the caller changes it in place and then notifies the adapter.
 */
public class PastOrdersAdapter extends ArrayAdapter<HistoricalOrder> {

    /**
     * Layout for new rows; it must hold every id the ViewHolder binds.
     */
    private int resourceId;

    static class ViewHolder {
        @BindView(R.id.past_order_id)
        TextView orderId;
        @BindView(R.id.past_order_date)
        TextView date;
        @BindView(R.id.past_order_total)
        TextView total;
        @BindView(R.id.past_order_status)
        TextView status;
        @BindView(R.id.past_order_type)
        TextView type;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public PastOrdersAdapter(Context context, int resourceId, List<HistoricalOrder> pastOrders) {
        super(context, resourceId, pastOrders);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated without attaching; the ViewHolder is created once here and then travels
            // with the view.
            view = LayoutInflater.from(getContext()).inflate(resourceId, null, false);
            view.setTag(new ViewHolder(view));
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        HistoricalOrder order = getItem(position);

        // A null item skips every setText, so the row keeps whatever text it already held.
        if (order != null) {
            holder.orderId.setText(String.valueOf(order.getOrderId()));

            // Same date format as the detail panel of the past orders screen.
            java.text.DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
            // The timestamp is taken as milliseconds since the epoch and shown in the device's
            // default time zone, on a 24-hour clock.
            holder.date.setText(sdf.format(new Date(order.getTimestamp())));

            holder.total.setText(DisplayPriceFormatter.format(order.getTotal(),
                    ShoppingCart.getInstance().getShoppingCartCurrency()));

            // Status and type are shown by their enum names, as in the detail panel.
            holder.status.setText(order.getStatus() != null ? order.getStatus().toString() : "");
            // A null status or type shows as an empty string rather than "null".
            holder.type.setText(order.getType() != null ? order.getType().toString() : "");
        }

        return view;
    }
}
