/*
 * Binds the seven view fields of a ShoppingCartItemAdapter.ViewHolder to views found by id in a
 * row, and clears them again on unbind. The constructor looks up each view in source through
 * Utils.findRequiredViewAsType, which checks the view's type and fails with an error naming the
 * field when a view is missing or has the wrong class. unbind can succeed once: it drops the held
 * target and then nulls every field. A second call throws IllegalStateException.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class ShoppingCartItemAdapter$ViewHolder_ViewBinding
        implements Unbinder
{
    /**
     * Non-null from construction until the first unbind; setting it to null marks the binding as
     * cleared.
     */
    private ShoppingCartItemAdapter.ViewHolder target;

    public ShoppingCartItemAdapter$ViewHolder_ViewBinding(ShoppingCartItemAdapter.ViewHolder target,
                                                          View source
    )
    {
        this.target = target;

        // The field name is passed only for the error message. The layout must contain all seven
        // ids, each with a matching view class.
        target.btnQuantity = Utils.findRequiredViewAsType(source,
                                                          R.id.btn_quantity,
                                                          "field 'btnQuantity'",
                                                          Button.class
        );
        target.textContentLayout = Utils.findRequiredViewAsType(source,
                                                                R.id.text_content_layout,
                                                                "field 'textContentLayout'",
                                                                LinearLayout.class
        );
        target.itemName = Utils.findRequiredViewAsType(source,
                                                       R.id.item_name,
                                                       "field 'itemName'",
                                                       TextView.class
        );
        target.itemStatus = Utils.findRequiredViewAsType(source,
                                                         R.id.item_status,
                                                         "field 'itemStatus'",
                                                         TextView.class
        );
        target.itemPrice = Utils.findRequiredViewAsType(source,
                                                        R.id.item_price,
                                                        "field 'itemPrice'",
                                                        TextView.class
        );
        target.itemAttributes = Utils.findRequiredViewAsType(source,
                                                             R.id.item_attribute_list,
                                                             "field 'itemAttributes'",
                                                             TextView.class
        );
        target.itemDiscounts = Utils.findRequiredViewAsType(source,
                                                            R.id.item_discounts,
                                                            "field 'itemDiscounts'",
                                                            TextView.class
        );
    }

    @Override
    public void unbind()
    {
        // Copied to a local so the field can be cleared before the view fields are.
        ShoppingCartItemAdapter.ViewHolder target = this.target;
        if (target == null) {
            // Stops a second unbind.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // After this the holder's fields are null, so the holder must not be bound to data again.
        target.btnQuantity = null;
        target.textContentLayout = null;
        target.itemName = null;
        target.itemStatus = null;
        target.itemPrice = null;
        target.itemAttributes = null;
        target.itemDiscounts = null;
    }
}
