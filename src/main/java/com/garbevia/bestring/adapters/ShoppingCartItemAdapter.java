/*
 * Lists the items of a shopping cart. Each row shows the quantity and name, a status, the total
 * price, a detail line and any applied discounts. Rows alternate between dark and light
 * backgrounds by position. ViewType picks how the top line works: STANDALONE_VIEW puts the
 * quantity on a button and reports taps on it, or on the text block, to a ShoppingCartItemListener
 * by position, while REGULAR_VIEW puts the quantity in the name text and sets no listeners. The
 * detail line comes from the selected attributes if there are any, otherwise from the combo parts,
 * otherwise from the modifiers, and is hidden when none apply.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.ComboProduct;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.util.List;

public class ShoppingCartItemAdapter
        extends ArrayAdapter<ShoppingCartItem>
{
    private int resourceId;
    private String cashDiscountName;
    /**
     * Chosen once per adapter; decides whether rows get a quantity button and click listeners.
     */
    private ViewType viewType;

    /**
     * Set only by the second constructor and read only by STANDALONE_VIEW rows.
     */
    private ShoppingCartItemListener shoppingCartItemListener;

    public enum ViewType
    {
        REGULAR_VIEW,
        STANDALONE_VIEW,
    }

    /**
     * Leaves the listener null, so it suits REGULAR_VIEW, which sets no click listeners.
     */
    public ShoppingCartItemAdapter(Context context,
                                   int resourceId,
                                   List<ShoppingCartItem> shoppingCartItems,
                                   String cashDiscountName,
                                   ViewType viewType
    )
    {
        super(context, resourceId, shoppingCartItems);
        this.resourceId = resourceId;
        this.cashDiscountName = cashDiscountName;
        this.viewType = viewType;
    }

    public ShoppingCartItemAdapter(Context context,
                                   int resourceId,
                                   List<ShoppingCartItem> shoppingCartItems,
                                   String cashDiscountName,
                                   ViewType viewType,
                                   ShoppingCartItemListener listener
    )
    {
        super(context, resourceId, shoppingCartItems);
        this.resourceId = resourceId;
        this.cashDiscountName = cashDiscountName;
        this.viewType = viewType;
        shoppingCartItemListener = listener;
    }

    /**
     * Cached as the tag of each inflated row; its fields are filled by the binding class through
     * ButterKnife.bind.
     */
    class ViewHolder
    {
        @BindView(R.id.btn_quantity)
        Button btnQuantity;
        @BindView(R.id.text_content_layout)
        LinearLayout textContentLayout;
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

        public ViewHolder(View view)
        {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Receives the position that was bound into the row during getView.
     */
    public interface ShoppingCartItemListener
    {
        void onShoppingCartItemQuantityClick(int position);

        void onShoppingCartItemClick(int position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, null, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        ShoppingCartItem item = getItem(position);

        // Alternating background for list items
        if (position % 2 == 1) {
            // Both branches set a color so a recycled row never keeps the background of the other
            // parity. For example, position 3 gives 3 % 2 == 1, so the row is dark.
            convertView.setBackgroundColor(
                    getContext().getResources()
                            .getColor(R.color.shopping_cart_item_background_dark)
            );
        }
        else {
            convertView.setBackgroundColor(
                    getContext().getResources()
                            .getColor(R.color.shopping_cart_item_background_light)
            );
        }

        // Handle Shopping Cart Item Name, Status, and Overall Price
        // Standalone view has Quantity button enabled, based on Shopping Cart Item object.
        // Regular view lists quantity in text.
        if (viewType == ViewType.STANDALONE_VIEW) {
            holder.itemName.setText(item.getProduct().getDisplayName());
            holder.btnQuantity.setText(String.valueOf(item.getQuantity()));
            holder.btnQuantity.setVisibility(View.VISIBLE);
            // The lambdas capture the position of this bind; a recycled row gets new listeners on
            // its next getView.
            holder.btnQuantity.setOnClickListener(v -> {
                shoppingCartItemListener.onShoppingCartItemQuantityClick(position);
            });
            holder.textContentLayout.setOnClickListener(v -> {
                shoppingCartItemListener.onShoppingCartItemClick(position);
            });
        }
        else {
            // A string resource formats the quantity first and the display name second.
            holder.itemName.setText(getContext().getString(R.string.shopping_cart_item_name,
                                                           item.getQuantity(),
                                                           item.getProduct().getDisplayName()
            ));
        }
        // The status gives a string resource id, which is resolved to text here.
        holder.itemStatus.setText(getContext().getString(item.getStatus().getStringResourceId()));
        holder.itemPrice.setText(DisplayPriceFormatter.format(item.getTotalPrice(),
                                                              ShoppingCart.getInstance()
                                                                      .getShoppingCartCurrency()
        ));

        // Handle Shopping Cart Item Attributes
        if (item.getProduct().getAttributesSelected() != null) {
            // Attribute values other than "Not Applicable" are joined with " - ". For example,
            // Large, Not Applicable and Red build "Large - Red - ", which is trimmed below to
            // "Large - Red".
            StringBuilder builder = new StringBuilder("");
            // The pairs are raw, so each second value is cast to String, and a value of any other
            // type would throw ClassCastException.
            for (Pair pair : item.getProduct().getAttributesSelected()) {
                if (!((String) pair.second).equals("Not Applicable")) {
                    builder.append((String) pair.second);
                    builder.append(" - ");
                }
            }

            if (builder.length() > 0) {
                // Drops the trailing three-character separator; the length check keeps a fully
                // skipped list from being cut.
                String itemAttributesString = builder.substring(0, builder.length() - 3);
                holder.itemAttributes.setVisibility(View.VISIBLE);
                holder.itemAttributes.setText(itemAttributesString);
            }
            else {
                holder.itemAttributes.setVisibility(View.GONE);
            }
        }
        else if (item.getComboProducts() != null && item.getComboProducts().size() > 0) {
            // Each combo part gets its own line. A plus sign and its adjusted price change are
            // added only when the raw price change is above zero, and the part's modifiers, if
            // any, follow on the next line.
            StringBuilder builder = new StringBuilder("");
            for (ComboProduct comboProduct : item.getComboProducts()) {
                builder.append(comboProduct.getProduct().getDisplayName());
                // The test uses the raw price change, but the amount shown is
                // getAdjustedPriceChange at the combo tax rate, so a raw change of zero shows no
                // amount.
                if (comboProduct.getProduct().getPriceChange().compareTo(BigDecimal.ZERO) > 0) {
                    builder.append(" +");
                    builder.append(DisplayPriceFormatter.format(
                            comboProduct.getProduct()
                                    .getAdjustedPriceChange(comboProduct.getComboTaxRate()),
                            ShoppingCart.getInstance().getShoppingCartCurrency()));
                }
                builder.append("\n");
                if (comboProduct.getModifiers() != null && comboProduct.getModifiers().size() > 0) {
                    builder.append(comboProduct.getModifiersAsString());
                    builder.append("\n");
                }
            }

            if (builder.length() > 0) {
                // Removes only the final newline. For example, parts A and B with a surcharge
                // build "A\nB +<price>\n" and show "A\nB +<price>".
                String itemAttributesString = builder.substring(0, builder.length() - 1);
                holder.itemAttributes.setVisibility(View.VISIBLE);
                holder.itemAttributes.setText(itemAttributesString);
            }
            else {
                holder.itemAttributes.setVisibility(View.GONE);
            }
        }
        else {
            // With no attributes and no combo parts, the line falls back to the item's own
            // modifiers.
            if (item.getModifiers() != null && item.getModifiers().size() > 0) {
                holder.itemAttributes.setVisibility(View.VISIBLE);
                holder.itemAttributes.setText(item.getModifiersAsString());
            }
            else {
                holder.itemAttributes.setVisibility(View.GONE);
            }
        }

        // Handle Shopping Cart Item Discounts
        if (item.getDiscounts() != null && item.getDiscounts().size() != 0) {
            holder.itemDiscounts.setVisibility(View.VISIBLE);
            // The discount text uses the context and the cash discount name given to the
            // constructor.
            holder.itemDiscounts.setText(item.getDiscountsAsString(getContext(), cashDiscountName));
        }
        else {
            holder.itemDiscounts.setVisibility(View.GONE);
        }
        return convertView;
    }

}
