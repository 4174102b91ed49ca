/*
 * Holds a combo slot's prompt and its offered product ids as received, plus the resolved products
 * and the current choice. Gson and Java serialization skip the two transient fields, so after
 * parsing they are null until set.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * One slot of a combo (i.e., "Choose a side"): the products it offers, by id, and the one chosen.
 * The loaded products and the choice are screen state and are not serialized.
 */
public class ComboSelection {

    /**
     * The text shown above the slot's products
     */
    private String displayText;

    /**
     * The ids of the products offered in this slot
     */
    private List<Long> products;

    /**
     * The offered products, resolved from the menu's product map
     */
    private transient List<Product> loadedProducts;

    /**
     * The product chosen for this slot, or null
     */
    private transient Product selectedProduct;

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public List<Long> getProducts() {
        return products;
    }

    /**
     * Only these ids are serialized. Replacing them does not refresh loadedProducts, which has to
     * be set again to match.
     */
    public void setProducts(List<Long> products) {
        this.products = products;
    }

    public List<Product> getLoadedProducts() {
        return loadedProducts;
    }

    public void setLoadedProducts(List<Product> loadedProducts) {
        this.loadedProducts = loadedProducts;
    }

    public Product getSelectedProduct() {
        return selectedProduct;
    }

    /**
     * Not checked against loadedProducts. Any product is kept, or null for no choice.
     */
    public void setSelectedProduct(Product selectedProduct) {
        this.selectedProduct = selectedProduct;
    }
}
