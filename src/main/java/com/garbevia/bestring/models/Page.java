/*
 * Holds one page of a category menu as a name plus its cells. Removing a null entry from the list
 * would shift every later cell into a different grid position.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * One screen of a category: the grid of cells shown together. The list is positional, so a null
 * entry or an entry without a type is an empty cell.
 */
public class Page {

    /**
     * The name shown between the page buttons
     */
    private String name;

    /**
     * The cells of this page, in grid order
     */
    private List<DisplayProduct> displayProducts;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DisplayProduct> getDisplayProducts() {
        return displayProducts;
    }

    public void setDisplayProducts(List<DisplayProduct> displayProducts) {
        this.displayProducts = displayProducts;
    }
}
