/*
 * Renders product cells from DisplayProduct entries and lets the user change the shared
 * ShoppingCart from them. getView sorts each entry by page type and product class. A plain product
 * shows its name, price and a count button: a tap on the cell adds one unit and a tap on the count
 * removes one. A custom product opens CustomProductDialog instead, and a product group shows a
 * centered name with an icon and opens ProductAttributeSetDialog. A combo product, a null item or
 * an item without a page type becomes a blank cell. Each cart change updates the entry's counter,
 * then the ShoppingCart singleton, then calls the given OnShoppingCartChangeListener.
 */
package com.garbevia.bestring.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.dialogs.CustomProductDialog;
import com.garbevia.bestring.dialogs.ProductAttributeSetDialog;
import com.garbevia.bestring.enums.PageProductType;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.listeners.OnShoppingCartChangeListener;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter
        extends ArrayAdapter<DisplayProduct>
{
    /**
     * Layout resource inflated for each new cell in getView.
     */
    private int resourceId;
    /**
     * Called after every add or remove made through a cell's buttons.
     */
    private OnShoppingCartChangeListener listener;

    public ProductAdapter(Context context,
                          int resourceId,
                          List<DisplayProduct> objects,
                          OnShoppingCartChangeListener listener
    )
    {
        super(context, resourceId, objects);
        this.resourceId = resourceId;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled view already carries its ViewHolder as a tag; only a fresh inflation needs
        // one, and the tag lookup below depends on it being set here.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, null, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        DisplayProduct item = getItem(position);

        // A null item or one without a page type falls through to the final else and is blanked.
        if (item != null && item.getPageProductType() != null) {
            // Every entry gets past this test except a PRODUCT whose product is a COMBO, which the
            // inner else blanks. Because || short-circuits, getProduct is never called for a
            // PRODUCT_GROUP entry.
            if (item.getPageProductType() != PageProductType.PRODUCT
                || item.getProduct().getProductClass() != ProductClass.COMBO) {
                if (item.getPageProductType().equals(PageProductType.PRODUCT)) {
                    // Each branch sets visibility, gravity and listeners again because the view
                    // may be recycled from a group cell or a blank cell.
                    holder.productIcon.setVisibility(View.GONE);
                    holder.productLayout.setVisibility(View.VISIBLE);
                    holder.productName.setText(item.getProduct().getDisplayName());
                    holder.productName.setGravity(Gravity.LEFT);
                    holder.productPrice.setVisibility(View.VISIBLE);
                    holder.productPrice.setText(
                            DisplayPriceFormatter.format(item.getProduct().getDisplayPrice(),
                                                         ShoppingCart.getInstance()
                                                                 .getShoppingCartCurrency()
                            )
                    );
                    // The counter of a non-custom product lives on the DisplayProduct, so it
                    // survives view recycling and is read again on every bind.
                    if (item.getProduct().getProductClass() != ProductClass.CUSTOM) {
                        holder.btnProductCount.setVisibility(View.VISIBLE);
                        holder.btnProductCount.setText(String.valueOf(item.getCounter()));
                        // The button is disabled at zero so the counter cannot go below zero. For
                        // example, a counter of 1 drops to 0 on one tap, the cart item is removed
                        // and the button is disabled.
                        holder.btnProductCount.setEnabled(item.getCounter() > 0);
                        holder.btnProductCount.setOnClickListener(v -> {
                            // The counter and label change first, then the cart, then the
                            // listener, so the listener sees the cart already changed.
                            item.setCounter(item.getCounter() - 1);
                            holder.btnProductCount.setText(String.valueOf(item.getCounter()));
                            ShoppingCart.getInstance().removeItem(item);
                            listener.onShoppingCartChange();
                            // The bind-time enable check does not run again after a click, so
                            // reaching zero disables the button here.
                            if (item.getCounter() == 0) {
                                holder.btnProductCount.setEnabled(false);
                            }
                        });
                        // A tap on the cell adds one unit and re-enables the count button, because
                        // the counter is now at least one.
                        holder.btnProduct.setOnClickListener(v -> {
                            item.setCounter(item.getCounter() + 1);
                            holder.btnProductCount.setText(String.valueOf(item.getCounter()));
                            holder.btnProductCount.setEnabled(true);
                            ShoppingCart.getInstance().addProductItem(item);
                            listener.onShoppingCartChange();
                        });
                    }
                    else {
                        // A custom product shows no counter and opens a dialog keyed by the
                        // product id instead of adding to the cart directly.
                        holder.btnProductCount.setVisibility(View.GONE);
                        holder.btnProduct.setOnClickListener(v -> {
                            // The context must be an AppCompatActivity for this cast, and the
                            // platform fragment manager is the one used to show the dialog.
                            FragmentManager fm =
                                    ((AppCompatActivity) getContext()).getFragmentManager();

                            CustomProductDialog customProductDialog =
                                    CustomProductDialog.newInstance(item.getProduct().getId());

                            customProductDialog.show(fm, "CustomProductDialog");
                        });
                    }

                }
                else if (item.getPageProductType().equals(PageProductType.PRODUCT_GROUP)) {
                    holder.productLayout.setVisibility(View.VISIBLE);
                    holder.productName.setText(item.getProductGroup().getDisplayName());
                    holder.productName.setGravity(Gravity.CENTER_HORIZONTAL);
                    holder.productPrice.setVisibility(View.GONE);
                    holder.btnProductCount.setVisibility(View.GONE);
                    holder.productIcon.setVisibility(View.VISIBLE);
                    holder.btnProduct.setOnClickListener(v -> {
                        // The cast needs getAttributeSets to return an ArrayList at runtime. The
                        // group's products reach the dialog as a JSON string built with Gson.
                        ProductAttributeSetDialog productAttributeSetDialog =
                                ProductAttributeSetDialog.newInstance(
                                        (ArrayList) item.getProductGroup().getAttributeSets(),
                                        new Gson().toJson(item.getProductGroup().getProducts())
                                );
                        productAttributeSetDialog.show(
                                ((AppCompatActivity) getContext()).getFragmentManager(),
                                "ProductAttributeSetDialog");
                    });
                }
            }
            else {
                // Blank cell: INVISIBLE keeps the cell's space, the texts are cleared and the
                // click listener is removed, so a recycled view does nothing when tapped.
                holder.productLayout.setVisibility(View.INVISIBLE);
                holder.btnProductCount.setVisibility(View.GONE);
                holder.productName.setText("");
                holder.productPrice.setText("");
                holder.btnProduct.setOnClickListener(null);
                holder.productIcon.setVisibility(View.GONE);
            }

        }
        else {
            // The same blanking for a null item or one without a page type.
            holder.productLayout.setVisibility(View.INVISIBLE);
            holder.btnProductCount.setVisibility(View.GONE);
            holder.productName.setText("");
            holder.productPrice.setText("");
            holder.btnProduct.setOnClickListener(null);
            holder.productIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the cell's six views, bound once for each inflated view and kept as its tag.
     */
    class ViewHolder
    {
        @BindView(R.id.product_name)
        TextView productName;
        @BindView(R.id.product_price)
        TextView productPrice;
        @BindView(R.id.product_count)
        Button btnProductCount;
        @BindView(R.id.product_icon)
        ImageView productIcon;
        @BindView(R.id.product_layout)
        LinearLayout productLayout;
        /**
         * The tap target of the whole cell, declared as a LinearLayout.
         */
        @BindView(R.id.btn_product)
        LinearLayout btnProduct;

        public ViewHolder(View view)
        {
            ButterKnife.bind(this, view);
        }
    }
}
