/*
 * Connects a product cell's ViewHolder to its six views: name and price texts, a count button, an
 * icon, and two LinearLayouts used as the cell layout and the product button. The constructor
 * fills every field at once from the inflated cell, and unbind empties them, so a holder is usable
 * only between the two calls. The binding keeps the holder as its only state.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds each field of a product cell's ViewHolder to its view by id. unbind() sets the fields
 * back to null so the holder releases those views.
 */
public class ProductAdapter$ViewHolder_ViewBinding
        implements Unbinder
{
    /**
     * Set by the constructor and cleared by unbind; null means the bindings are already released.
     */
    private ProductAdapter.ViewHolder target;

    /**
     * source must be the inflated cell, since every id below is looked up within it.
     */
    public ProductAdapter$ViewHolder_ViewBinding(ProductAdapter.ViewHolder target,
                                                 View source
    )
    {
        this.target = target;

        // findRequiredViewAsType throws, naming the field, if the id is missing from source or the
        // view is not of the given type.
        target.productName = Utils.findRequiredViewAsType(source,
                                                          R.id.product_name,
                                                          "field 'productName'",
                                                          TextView.class
        );
        target.productPrice = Utils.findRequiredViewAsType(source,
                                                           R.id.product_price,
                                                           "field 'productPrice'",
                                                           TextView.class
        );
        // The count is a Button, so the cell layout must declare a Button or a subclass of it
        // under this id.
        target.btnProductCount = Utils.findRequiredViewAsType(source,
                                                              R.id.product_count,
                                                              "field 'btnProductCount'",
                                                              Button.class
        );
        target.productIcon = Utils.findRequiredViewAsType(source,
                                                          R.id.product_icon,
                                                          "field 'productIcon'",
                                                          ImageView.class
        );
        target.productLayout = Utils.findRequiredViewAsType(source,
                                                            R.id.product_layout,
                                                            "field 'productLayout'",
                                                            LinearLayout.class
        );
        // btnProduct is looked up as a LinearLayout, not a Button, so the layout must use one for
        // this id.
        target.btnProduct = Utils.findRequiredViewAsType(source,
                                                         R.id.btn_product,
                                                         "field 'btnProduct'",
                                                         LinearLayout.class
        );
    }

    /**
     * Can be called only once. A second call finds target already null and throws.
     */
    @Override
    public void unbind()
    {
        ProductAdapter.ViewHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulled before the fields so the guard above catches any later call.
        this.target = null;

        target.productName = null;
        target.productPrice = null;
        target.btnProductCount = null;
        target.productIcon = null;
        target.productLayout = null;
        target.btnProduct = null;
    }
}
