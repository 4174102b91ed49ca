/*
 * Fills the five TextView fields of an order item row holder from the row's view when the holder
 * is created, and nulls them again on unbind. A binding serves one holder and can be unbound only
 * once.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds the fields of an OrderItemAdapter row holder to the row's views; unbind() clears them.
 */
public class OrderItemAdapter$ViewHolder_ViewBinding implements Unbinder {
    private OrderItemAdapter.ViewHolder target;

    public OrderItemAdapter$ViewHolder_ViewBinding(OrderItemAdapter.ViewHolder target, View source) {
        this.target = target;

        // A missing id, or a view that is not a TextView, throws at once with the field name in
        // the message.
        target.itemName = Utils.findRequiredViewAsType(source, R.id.item_name, "field 'itemName'", TextView.class);
        target.itemStatus = Utils.findRequiredViewAsType(source, R.id.item_status, "field 'itemStatus'", TextView.class);
        target.itemPrice = Utils.findRequiredViewAsType(source, R.id.item_price, "field 'itemPrice'", TextView.class);
        target.itemAttributes = Utils.findRequiredViewAsType(source, R.id.item_attribute_list, "field 'itemAttributes'", TextView.class);
        target.itemDiscounts = Utils.findRequiredViewAsType(source, R.id.item_discounts, "field 'itemDiscounts'", TextView.class);
    }

    @Override
    public void unbind() {
        OrderItemAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Dropping the holder first is what makes a repeated unbind throw.
        this.target = null;

        target.itemName = null;
        target.itemStatus = null;
        target.itemPrice = null;
        target.itemAttributes = null;
        target.itemDiscounts = null;
    }
}
