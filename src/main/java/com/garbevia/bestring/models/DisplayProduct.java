/*
 * Describes one menu page cell. pageProductType says whether product or productGroup is the
 * meaningful reference. Nothing enforces that pairing, so both can be set or both null at once,
 * and counter is a plain int with no bounds.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.PageProductType;

/**
 * A cell of a menu page: a product or a product group, with the number of units of it added to
 * the cart from the menu screen. A cell with no type is drawn blank.
 */
public class DisplayProduct {

    /**
     * Whether this cell shows a product or a product group
     */
    private PageProductType pageProductType;

    /**
     * The product, when the type is PRODUCT
     */
    private Product product;

    /**
     * The product group, when the type is PRODUCT_GROUP
     */
    private ProductGroup productGroup;

    /**
     * Units added from this cell since the cart was last cleared
     */
    private int counter;

    public PageProductType getPageProductType() {
        return pageProductType;
    }

    public void setPageProductType(PageProductType pageProductType) {
        this.pageProductType = pageProductType;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * Replaces the count outright. There is no increment helper, so callers read the count, add to
     * it and write it back.
     */
    public void setCounter(int counter) {
        this.counter = counter;
    }
}
