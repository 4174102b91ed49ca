/*
 * Looks up the product in the cart's menu by the id in its arguments each time it needs it, both
 * to title the dialog and to build the result. ButterKnife binds the two fields and routes the OK
 * and Cancel clicks to onOKClick and onCancelClick. OK parses the price and puts an error on the
 * field if the text is not a decimal number. It then copies the menu product, sets id, price and
 * optional description on the copy, and wraps it in a PRODUCT cell for the listener attached in
 * onAttach. Cancel only dismisses.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.PageProductType;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCart;

import java.math.BigDecimal;

/**
 * Asks for the price and, optionally, the description of an open-price (CUSTOM) product of the
 * cart's menu. OK hands the hosting activity a new cell holding a copy of the product with the
 * entered price and description; the menu's own product is left unchanged. The host dismisses
 * the dialog.
 */
public class CustomProductDialog extends DialogFragment {

    /**
     * Key for the menu product id that newInstance stores and getMenuProduct reads.
     */
    private static final String ARG_PRODUCT_ID = "product_id";

    private CustomProductDialogListener mListener;

    @BindView(R.id.custom_product_description) EditText descriptionInput;
    @BindView(R.id.custom_product_price) EditText priceInput;

    public static CustomProductDialog newInstance(long productId) {
        CustomProductDialog customProductDialog = new CustomProductDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_PRODUCT_ID, productId);
        customProductDialog.setArguments(args);
        customProductDialog.setCancelable(false);
        return customProductDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_product, null);
        // Must run before the fields are used. It also connects the OK and Cancel handlers.
        ButterKnife.bind(this, view);

        Product product = getMenuProduct();
        // An empty description falls back to the product's name, which the hint shows.
        descriptionInput.setHint(product.getDisplayName());

        // This builder is the platform AlertDialog with no theme, not the AppCompat one with
        // AppDialogTheme used by the other dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(product.getDisplayName()).setView(view);
        return builder.create();
    }

    public interface CustomProductDialogListener {
        void onCustomProductEntered(DialogFragment dialog, DisplayProduct displayProduct);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement CustomProductDialogListener, or this cast throws
        // ClassCastException.
        mListener = (CustomProductDialogListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        BigDecimal price;
        try {
            // BigDecimal keeps the digits as typed, so "3.50" stays 3.50 with scale 2. Empty input
            // throws NumberFormatException and shows the price error.
            price = new BigDecimal(priceInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            priceInput.setError(getString(R.string.err_custom_product_price));
            return;
        }

        Product menuProduct = getMenuProduct();
        // copy() leaves the id unset; the order line still needs the menu product's id.
        Product product = menuProduct.copy();
        product.setId(menuProduct.getId());
        product.setDisplayPrice(price);
        String description = descriptionInput.getText().toString().trim();
        // The description is trimmed first, so input of spaces alone also keeps the menu name.
        if (!description.isEmpty()) {
            product.setDisplayName(description);
        }

        DisplayProduct displayProduct = new DisplayProduct();
        displayProduct.setPageProductType(PageProductType.PRODUCT);
        displayProduct.setProduct(product);
        mListener.onCustomProductEntered(this, displayProduct);
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }

    private Product getMenuProduct() {
        // Assumes the id is still in the current menu's product map.
        return ShoppingCart.getInstance().getMenu().getProductMap()
                .get(getArguments().getLong(ARG_PRODUCT_ID)).getProduct();
    }
}
