/*
 * Builds one row per order item, reusing rows through a ViewHolder kept in the view's tag. Each
 * row shows quantity and name, the status label, and the total price in the cart's currency.
 * Outside compact mode it adds a block of modifiers and combo parts and a discounts line, each
 * hidden when empty. The cash discount label and the compact flag are fixed for the adapter's
 * life.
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
import com.garbevia.bestring.models.OrderItem;
import com.garbevia.bestring.models.OrderItemModifier;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.SubOrderItem;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.util.List;

/**
 * Read-only rows for the items of a stored order: quantity and name, price status, total price,
 * the modifiers or combo parts under the name, and the discounts. In compact view only the first
 * line (name, status, price) is shown.
 */
public class OrderItemAdapter extends ArrayAdapter<OrderItem> {

    /**
     * Layout inflated for new rows; it must contain every id the ViewHolder binds.
     */
    private int resourceId;
    /**
     * Passed through to getDiscountsAsString when a row has discounts.
     */
    private String cashDiscountName;
    private boolean compactView;

    /**
     * Created once per inflated row and kept in its tag, so recycled rows skip the view lookups.
     */
    static class ViewHolder {
        @BindView(R.id.item_name)
        TextView itemName;
        @BindView(R.id.item_status)
        TextView itemStatus;
        @BindView(R.id.item_price)
        TextView itemPrice;
        @BindView(R.id.item_attribute_list)
        TextView itemAttributes;
        @BindView(R.id.item_discounts)
        TextView itemDiscounts;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * @param cashDiscountName label shown for a cash discount (the location group's own name for
     *                         it, or the default one)
     * @param compactView      true to leave out the modifiers, combo parts and discounts lines
     */
    public OrderItemAdapter(Context context, int resourceId, List<OrderItem> orderItems,
                            String cashDiscountName, boolean compactView) {
        super(context, resourceId, orderItems);
        this.resourceId = resourceId;
        this.cashDiscountName = cashDiscountName;
        this.compactView = compactView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only new rows are inflated; a recycled convertView already carries its holder in the
            // tag.
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, null, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        OrderItem item = getItem(position);

        // The stored order keeps the product's display name in customDescription.
        holder.itemName.setText(getContext().getString(R.string.order_item_name,
                item.getQuantity(), item.getCustomDescription()));

        // AUTOMATIC_CANCEL and DELETED have no label (resource id 0).
        if (item.getStatus() != null && item.getStatus().getStringResourceId() != 0) {
            holder.itemStatus.setText(getContext().getString(item.getStatus().getStringResourceId()));
        } else {
            // Cleared so that a recycled row does not keep the status of the item it showed
            // before.
            holder.itemStatus.setText("");
        }

        // The currency comes from the ShoppingCart singleton at bind time.
        holder.itemPrice.setText(DisplayPriceFormatter.format(item.getTotalPrice(),
                ShoppingCart.getInstance().getShoppingCartCurrency()));

        if (compactView) {
            holder.itemAttributes.setVisibility(View.GONE);
            holder.itemDiscounts.setVisibility(View.GONE);
            // Returns before the attributes text is built, so both extra lines stay hidden.
            return convertView;
        }

        // Modifiers of the item, then each combo part followed by its own modifiers, one per line.
        StringBuilder builder = new StringBuilder();
        if (item.getModifiers() != null) {
            for (OrderItemModifier modifier : item.getModifiers()) {
                builder.append(modifier.getDescriptionToPrint()).append("\n");
            }
        }
        if (item.getSubItems() != null) {
            for (SubOrderItem subItem : item.getSubItems()) {
                builder.append(subItem.getDescriptionToPrint()).append("\n");
                if (subItem.getModifiers() != null) {
                    for (OrderItemModifier modifier : subItem.getModifiers()) {
                        // The two-space indent sets a combo part's modifiers apart from the part
                        // itself.
                        builder.append("  ").append(modifier.getDescriptionToPrint()).append("\n");
                    }
                }
            }
        }

        // For example, one modifier A and a combo part B with modifier C build "A\nB\n  C\n",
        // which shows as three lines once the last newline is cut.
        if (builder.length() > 0) {
            // Drops the final newline.
            holder.itemAttributes.setText(builder.substring(0, builder.length() - 1));
            holder.itemAttributes.setVisibility(View.VISIBLE);
        } else {
            holder.itemAttributes.setVisibility(View.GONE);
        }

        // A null or empty discount list hides the line; otherwise the item formats its own
        // discounts.
        if (item.getDiscounts() != null && item.getDiscounts().size() != 0) {
            holder.itemDiscounts.setText(item.getDiscountsAsString(getContext(), cashDiscountName));
            holder.itemDiscounts.setVisibility(View.VISIBLE);
        } else {
            holder.itemDiscounts.setVisibility(View.GONE);
        }

        return convertView;
    }
}
