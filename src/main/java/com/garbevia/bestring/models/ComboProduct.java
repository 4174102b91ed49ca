/*
 * Holds one combo slot's chosen product and modifiers. It formats those modifiers for the cart at
 * the combo's tax rate, which is fixed when the object is built.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * A product chosen for one slot of a combo in the cart, with its modifiers. It is priced at the
 * combo's tax rate.
 */
public class ComboProduct {

    /**
     * The tax rate of the combo product this component belongs to
     */
    private final double comboTaxRate;

    private Product product;

    private List<Modifier> modifiers;

    public ComboProduct(double comboTaxRate) {
        this.comboTaxRate = comboTaxRate;
    }

    public double getComboTaxRate() {
        return comboTaxRate;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<Modifier> modifiers) {
        this.modifiers = modifiers;
    }

    /**
     * One line per modifier, with its price adjusted at the combo's tax rate; no newline after
     * the last. The modifier list must not be null or empty.
     */
    public String getModifiersAsString() {
        final StringBuilder builder = new StringBuilder();
        for (Modifier modifier : modifiers) {
            builder.append(modifier.toStringForCart(comboTaxRate));
            builder.append("\n");
        }
        // Trims the final "\n": for modifiers A and B the builder holds "A\nB\n" and the result is
        // "A\nB". An empty list would ask for substring(0, -1), which throws
        // StringIndexOutOfBoundsException.
        return builder.substring(0, builder.length() - 1);
    }
}
