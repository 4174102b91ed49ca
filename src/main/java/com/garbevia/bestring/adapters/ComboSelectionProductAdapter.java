/*
 * Fills the stock single-choice row layout with each product's display name instead of the default
 * toString text, so the list can show one checkable cell per product.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garbevia.bestring.models.Product;

import java.util.List;

/**
 * The products of one combo selection, each a checkable cell of the selection's grid.
 */
public class ComboSelectionProductAdapter extends ArrayAdapter<Product> {

    public ComboSelectionProductAdapter(Context context, List<Product> products) {
        super(context, android.R.layout.simple_list_item_single_choice, products);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and sets its own text, which the next line
        // then overwrites.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getDisplayName());
        return view;
    }
}
