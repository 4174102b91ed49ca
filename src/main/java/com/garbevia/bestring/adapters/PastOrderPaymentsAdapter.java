/*
 * Shows the payments made on a past order in a RecyclerView, one row per HistoricalOrderPayment
 * with its type name and formatted amount. Each row's holder binds its two text views through
 * ButterKnife and forwards taps on the row, with the row's adapter position, to a listener created
 * in onCreateViewHolder. That listener looks the payment up in the same list the adapter binds
 * from and opens a PastOrderPaymentDialog for it. Amounts are formatted in the currency the
 * ShoppingCart singleton holds at bind time, and the context passed in must be an Activity,
 * because the click handler casts it to one.
 */
package com.garbevia.bestring.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.dialogs.PastOrderPaymentDialog;
import com.garbevia.bestring.models.HistoricalOrderPayment;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.util.List;

public class PastOrderPaymentsAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Used for string resources and, cast to Activity, for the fragment manager that shows the
     * dialog.
     */
    private Context mContext;
    /**
     * Only the reference is stored, and both binding and clicks index into this list, so it must
     * not change without notifying the adapter.
     */
    private List<HistoricalOrderPayment> mPayments;

    public PastOrderPaymentsAdapter(Context context, List<HistoricalOrderPayment> list)
    {
        mContext = context;
        mPayments = list;
    }

    /**
     * Turns a click on the whole row into a position-based callback, so the holder never stores
     * which payment it shows.
     */
    public static class ViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        @BindView(R.id.type)
        TextView mTypeView;

        @BindView(R.id.amount)
        TextView mAmountView;


        /**
         * Receives the adapter position of the clicked row.
         */
        interface OnPaymentClickListener
        {
            void onPaymentClick(int position);
        }

        OnPaymentClickListener mListener;

        public ViewHolder(View itemView, OnPaymentClickListener onPaymentClickListener)
        {
            super(itemView);
            // This must run before the holder is bound, because only this call sets the two
            // TextView fields.
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
            mListener = onPaymentClickListener;
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition gives the row's position at click time, not the position it had
            // when it was bound.
            mListener.onPaymentClick(getAdapterPosition());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_past_order_payment, parent, false);
        // Each holder gets its own listener, which reads mPayments when clicked, so a recycled
        // holder opens the payment now at its position.
        ViewHolder viewHolder = new ViewHolder(view, new ViewHolder.OnPaymentClickListener()
        {
            @Override
            public void onPaymentClick(int position)
            {
                PastOrderPaymentDialog pastOrderPaymentDialog =
                        PastOrderPaymentDialog.newInstance(mPayments.get(position));

                // Shown through the platform fragment manager of the Activity, under a fixed tag.
                pastOrderPaymentDialog.show(((Activity) mContext).getFragmentManager(),
                                            "PastOrderPaymentDialog"
                );
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        HistoricalOrderPayment payment = mPayments.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.mTypeView.setText(payment.getType().getDisplayName());
        // The amount is placed into a format resource after being formatted in the cart's current
        // currency.
        viewHolder.mAmountView.setText(
                mContext.getString(R.string.label_amount_value,
                                   DisplayPriceFormatter.format(payment.getAmount(),
                                                                ShoppingCart.getInstance()
                                                                        .getShoppingCartCurrency()
                                   )
                )
        );

    }

    @Override
    public int getItemCount()
    {
        return mPayments.size();
    }
}
