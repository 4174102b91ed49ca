/*
 * Models a menu cell that sells several products chosen by attributes. It keeps both the id lists
 * and the object lists resolved from them. Each list is set on its own, so the object lists stay
 * null until something loads them, and nothing here keeps them in step with the ids.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * Products sold from one menu cell: the customer picks one attribute from each attribute set and
 * gets the product of the group that has those attributes. The server sends the sets and the
 * products as ids; loading the group resolves them into objects.
 */
public class ProductGroup extends BaseModel {

    /**
     * The ID of the menu this product group belongs to
     */
    private long menuId;

    /**
     * The name shown on the menu cell
     */
    private String displayName;

    /**
     * The ids of the attribute sets to choose from, in the order they are asked
     */
    private List<Long> attributeSetIds;

    /**
     * The attribute sets, loaded from attributeSetIds
     */
    private List<AttributeSet> attributeSets;

    /**
     * The ids of the products this group sells
     */
    private List<Long> productIds;

    /**
     * The products, loaded from productIds
     */
    private List<Product> products;

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<Long> getAttributeSetIds() {
        return attributeSetIds;
    }

    public void setAttributeSetIds(List<Long> attributeSetIds) {
        this.attributeSetIds = attributeSetIds;
    }

    public List<AttributeSet> getAttributeSets() {
        return attributeSets;
    }

    /**
     * Nothing checks that this list matches attributeSetIds in size or order. The code that
     * resolves the ids owns that match.
     */
    public void setAttributeSets(List<AttributeSet> attributeSets) {
        this.attributeSets = attributeSets;
    }

    public List<Long> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<Long> productIds) {
        this.productIds = productIds;
    }

    public List<Product> getProducts() {
        return products;
    }

    /**
     * Like attributeSets, this list is stored as given and is not derived from productIds here.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }
}
