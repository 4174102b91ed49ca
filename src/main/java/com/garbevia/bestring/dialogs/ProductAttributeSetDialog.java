/*
 * onCreateDialog rebuilds all state from the arguments, parsing the product JSON into
 * remainingProducts with Gson. It then calls showNextAttributeSet, which fills the list with the
 * current set's attributes or, once the sets run out, reports a product. Each list click records a
 * pair, narrows remainingProducts, advances attributeSetIndex and calls showNextAttributeSet
 * again. The click handler and that method together form the loop. filterProducts is the only
 * test, used both to choose which attributes to offer and to narrow the products.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.PageProductType;
import com.garbevia.bestring.models.Attribute;
import com.garbevia.bestring.models.AttributeSet;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.Product;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Picks one product of a product group by asking for one attribute of each attribute set, in the
 * group's order. Each choice narrows the group's products to those having that attribute; a set
 * offers only the attributes some remaining product has, and a set none of them has is skipped.
 * After the last set the first remaining product, with the chosen (set name, attribute name)
 * pairs, goes to the hosting activity as one unit. The products arrive as JSON, so the dialog
 * works on its own copies and never changes the menu's products. The host dismisses the dialog.
 */
public class ProductAttributeSetDialog extends DialogFragment {

    private static final String ARG_ATTRIBUTE_SETS = "attribute_sets";
    private static final String ARG_PRODUCTS = "products";

    private ProductAttributeSetDialogListener mListener;

    @BindView(R.id.attribute_set_name) TextView attributeSetNameView;
    @BindView(R.id.attribute_list) ListView attributesView;

    /**
     * attributeSetIndex points at the set whose attributes are on screen, or past the end of
     * attributeSets once the product has been reported.
     */
    private List<AttributeSet> attributeSets;
    private List<Product> remainingProducts;
    /**
     * Pairs are pushed in the order the sets are answered, so skipped sets leave no entry. The
     * stack is handed to the product as it stands.
     */
    private Stack<Pair<String, String>> attributesSelected;
    private int attributeSetIndex;
    /**
     * Holds the attributes currently listed, in the same order as the adapter's rows, so a clicked
     * position maps straight back to an Attribute.
     */
    private List<Attribute> shownAttributes;
    private ArrayAdapter<String> attributesAdapter;

    /**
     * @param attributeSets the group's attribute sets, in the order they are asked
     * @param products      the group's products as a Gson JSON array
     */
    public static ProductAttributeSetDialog newInstance(ArrayList<AttributeSet> attributeSets,
                                                        String products) {
        ProductAttributeSetDialog productAttributeSetDialog = new ProductAttributeSetDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ATTRIBUTE_SETS, attributeSets);
        args.putString(ARG_PRODUCTS, products);
        productAttributeSetDialog.setArguments(args);
        productAttributeSetDialog.setCancelable(false);
        return productAttributeSetDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_product_attribute_set, null);
        // Binding must come before the list setup below, since attributeSetNameView and
        // attributesView are null until then.
        ButterKnife.bind(this, view);

        // A recreated dialog starts again from the first attribute set.
        attributeSets = getArguments().getParcelableArrayList(ARG_ATTRIBUTE_SETS);
        remainingProducts = new Gson().fromJson(getArguments().getString(ARG_PRODUCTS),
                new TypeToken<List<Product>>() { }.getType());
        attributesSelected = new Stack<>();
        attributeSetIndex = 0;

        attributesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<>());
        attributesView.setAdapter(attributesAdapter);
        // The pair takes the current set's name before attributeSetIndex is advanced. Swapping
        // those steps would label the choice with the next set's name.
        attributesView.setOnItemClickListener((parent, itemView, position, id) -> {
            Attribute attribute = shownAttributes.get(position);
            attributesSelected.push(new Pair<>(attributeSets.get(attributeSetIndex).getName(),
                    attribute.getName()));
            // Only attributes with a matching product are listed, so the narrowed list is never
            // empty after a click.
            remainingProducts = filterProducts(remainingProducts, attribute.getId());
            attributeSetIndex++;
            showNextAttributeSet();
        });

        showNextAttributeSet();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    public interface ProductAttributeSetDialogListener {
        void onFilteredProductList(DialogFragment dialog, DisplayProduct displayProductFound,
                                   int quantity);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement ProductAttributeSetDialogListener, or this cast throws
        // ClassCastException.
        mListener = (ProductAttributeSetDialogListener) activity;
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }

    /**
     * Shows the attributes of the next set that has any for the remaining products, or hands the
     * product found to the listener when no set is left.
     */
    private void showNextAttributeSet() {
        // Example: sets Size and Colour, with products {S, Red} and {M, Blue}. Choosing S leaves
        // one product, so Colour then offers only Red, and choosing it ends the loop with that
        // product. A set whose attributes match no remaining product is passed over by the
        // increment at the bottom.
        while (attributeSetIndex < attributeSets.size()) {
            AttributeSet attributeSet = attributeSets.get(attributeSetIndex);
            shownAttributes = new ArrayList<>();
            for (Attribute attribute : attributeSet.getAttributes()) {
                if (!filterProducts(remainingProducts, attribute.getId()).isEmpty()) {
                    shownAttributes.add(attribute);
                }
            }

            if (!shownAttributes.isEmpty()) {
                attributeSetNameView.setText(attributeSet.getName());
                attributesAdapter.clear();
                for (Attribute attribute : shownAttributes) {
                    attributesAdapter.add(attribute.getName());
                }
                return;
            }

            attributeSetIndex++;
        }

        // When several products match every choice, the first in JSON order is taken.
        Product product = remainingProducts.get(0);
        product.setAttributesSelected(attributesSelected);
        DisplayProduct displayProductFound = new DisplayProduct();
        displayProductFound.setPageProductType(PageProductType.PRODUCT);
        displayProductFound.setProduct(product);
        // The host adds the number given here; one choice adds one unit.
        mListener.onFilteredProductList(this, displayProductFound, 1);
    }

    /**
     * Returns the products whose attribute ids include the given one.
     */
    private static List<Product> filterProducts(List<Product> products, long attributeId) {
        List<Product> filteredProducts = new ArrayList<>();
        for (Product product : products) {
            // A product with a null attribute list never matches, so it is never counted as
            // offering an attribute and is dropped at the first choice.
            if (product.getAttributes() != null) {
                for (Long productAttributeId : product.getAttributes()) {
                    // The Long is unboxed for this comparison, so ids are compared by value. The
                    // break keeps a product from being added twice when its list repeats the id.
                    if (productAttributeId == attributeId) {
                        filteredProducts.add(product);
                        break;
                    }
                }
            }
        }
        return filteredProducts;
    }
}
