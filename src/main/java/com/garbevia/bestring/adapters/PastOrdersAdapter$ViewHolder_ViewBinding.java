/*
 * Looks up the five TextViews of a past order row (id, date, total, status, type) in the row's
 * view and assigns them to the holder at construction. Unbind nulls them and drops the holder,
 * after which the binding cannot be used again.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds the fields of a PastOrdersAdapter row holder to the row's views; unbind() clears them.
 */
public class PastOrdersAdapter$ViewHolder_ViewBinding implements Unbinder {
    private PastOrdersAdapter.ViewHolder target;

    public PastOrdersAdapter$ViewHolder_ViewBinding(PastOrdersAdapter.ViewHolder target, View source) {
        this.target = target;

        // Any id missing from the layout, or bound to a view that is not a TextView, throws here
        // naming the field.
        target.orderId = Utils.findRequiredViewAsType(source, R.id.past_order_id, "field 'orderId'", TextView.class);
        target.date = Utils.findRequiredViewAsType(source, R.id.past_order_date, "field 'date'", TextView.class);
        target.total = Utils.findRequiredViewAsType(source, R.id.past_order_total, "field 'total'", TextView.class);
        target.status = Utils.findRequiredViewAsType(source, R.id.past_order_status, "field 'status'", TextView.class);
        target.type = Utils.findRequiredViewAsType(source, R.id.past_order_type, "field 'type'", TextView.class);
    }

    @Override
    public void unbind() {
        PastOrdersAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the reference first makes a second unbind hit the check above.
        this.target = null;

        target.orderId = null;
        target.date = null;
        target.total = null;
        target.status = null;
        target.type = null;
    }
}
