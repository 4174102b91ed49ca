package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.ModifierAction;
import com.garbevia.bestring.enums.ModifierPlacement;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;

/**
 * One of the base product's properties that can be changed by a customer (i.e., "No Sauce", "Add lettuce", etc.)
 */
public class Modifier extends BaseModel implements CharSequence, Parcelable, Comparable<Modifier> {

    /**
     * The ID of the menu this modifier is for
     */
    private long menuId;

    /**
     * The ID of the trait this modifier is modifying
     */
    private long traitId;

    /**
     * The trait this modifier is modifying
     */
    private Trait trait;

    /**
     * The action this modifier is performing on the trait
     */
    private ModifierAction action;

    /**
     * The price adjustment for this modifier
     */
    private BigDecimal price;

    /**
     * The placement of this modifier
     */
    private ModifierPlacement placement;

    /**
     * Whether or not this modifier is checked
     */
    private boolean checked;

    /**
     * Creates a new modifier.
     */
    public Modifier() {

    }

    /**
     * Creates a new modifier from a parcel.
     *
     * @param in The parcel to build the modifier from.
     */
    public Modifier(Parcel in) {
        // Fields must be read in the exact order writeToParcel writes them. traitId and checked
        // are not parceled, so a copy comes back with traitId 0 and checked false.
        setId(in.readLong());
        setMenuId(in.readLong());
        // Uses Trait's class loader so the nested parcelable can be rebuilt.
        setTrait(in.readParcelable(Trait.class.getClassLoader()));
        setAction((ModifierAction) in.readSerializable());
        setPrice((BigDecimal) in.readSerializable());
        setPlacement((ModifierPlacement) in.readSerializable());
    }

    /**
     * Gets the menuId.
     *
     * @return The menuId.
     */
    public long getMenuId() {
        return menuId;
    }

    /**
     * Sets the menuId.
     *
     * @param menuId The menuId.
     */
    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    /**
     * Gets the traitId.
     *
     * @return The traitId.
     */
    public long getTraitId() {
        return traitId;
    }

    /**
     * Sets the traitId.
     *
     * @param traitId The traitId.
     */
    public void setTraitId(long traitId) {
        this.traitId = traitId;
    }

    /**
     * Gets the trait.
     *
     * @return The trait.
     */
    public Trait getTrait() {
        return trait;
    }

    /**
     * Sets the trait.
     *
     * @param trait The trait.
     */
    public void setTrait(Trait trait) {
        this.trait = trait;
    }

    /**
     * Gets the action.
     *
     * @return The action.
     */
    public ModifierAction getAction() {
        return action;
    }

    /**
     * Sets the action.
     *
     * @param action The action.
     */
    public void setAction(ModifierAction action) {
        this.action = action;
    }

    /**
     * Gets the price.
     *
     * @return The price.
     */
    public BigDecimal getPrice() {
        return price;
    }

    /**
     * Sets the price.
     *
     * @param price The price.
     */
    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * Gets the placement.
     *
     * @return The placement.
     */
    public ModifierPlacement getPlacement() {
        return placement;
    }

    /**
     * Sets the placement.
     *
     * @param placement The placement.
     */
    public void setPlacement(ModifierPlacement placement) {
        this.placement = placement;
    }

    /**
     * Gets the checked.
     *
     * @return The checked.
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Sets the checked.
     *
     * @param checked The checked.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Gets the price change with the tax taken out when the menu's tax is inclusive.
     */
    public BigDecimal getAdjustedPriceChange(double taxRate) {
        // Reads the menu from the cart singleton, so this fails when the cart has no menu. taxRate
        // is a percentage.
        if (ShoppingCart.getInstance().getMenu().getMenuTaxType() == TaxType.INCLUSIVE) {
            BigDecimal divisor = Constants.BIG_DECIMAL_HUNDRED.add(BigDecimal.valueOf(taxRate));

            // Removes inclusive tax as price × 100 / (100 + rate), at scale 6 and rounding half
            // up. A price of 1.10 at rate 10 gives 110.00 / 110 = 1.000000.
            return price.multiply(Constants.BIG_DECIMAL_HUNDRED).divide(divisor, 6, BigDecimal.ROUND_HALF_UP);
        }

        return price;
    }

    @Override
    public String toString() {
        // Only a positive price gets a " +" suffix; zero and negative adjustments show the
        // description alone. This uses the raw price, while toStringForCart shows the tax-adjusted
        // one.
        String priceChangeDisplay = price.compareTo(BigDecimal.ZERO) > 0 ? " +" + DisplayPriceFormatter.format(price, ShoppingCart.getInstance().getShoppingCartCurrency()) : "";
        return toDescriptionString() + priceChangeDisplay;
    }

    public String toStringForCart(double taxRate) {
        String priceChangeDisplay = price.compareTo(BigDecimal.ZERO) > 0 ? " +" + DisplayPriceFormatter.format(getAdjustedPriceChange(taxRate), ShoppingCart.getInstance().getShoppingCartCurrency()) : "";
        return toDescriptionString() + priceChangeDisplay;
    }

    public String toDescriptionString() {
        // Joins the three texts with no separator added. A null action, trait or placement throws
        // NullPointerException.
        return action.getText() + trait.getName() + placement.getText();
    }

    @Override
    public int length() {
        // The CharSequence methods rebuild toString on every call, so their results follow the
        // cart's current currency.
        return toString().length();
    }

    @Override
    public char charAt(int index) {
        return toString().charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return toString().subSequence(start, end);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the modifier to a parcel.
     *
     * @param parcel The parcel to write the modifier to.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(getId());
        parcel.writeLong(getMenuId());
        parcel.writeParcelable(getTrait(), flags);
        parcel.writeSerializable(getAction());
        parcel.writeSerializable(getPrice());
        parcel.writeSerializable(getPlacement());
    }

    /**
     * CREATOR interface used to create a Modifier using a Parcel
     */
    public static final Parcelable.Creator<Modifier> CREATOR = new Parcelable.Creator<Modifier>() {

        /**
         * Creates a Modifier from a Parcel
         * @param in Parcel to be converted to Modifier
         * @return new Modifier built from Parcel
         */
        @Override
        public Modifier createFromParcel(Parcel in) {
            return new Modifier(in);
        }

        /**
         * Creates an array of Modifier from a Parcel
         * @param size Size of array
         * @return new Modifier array of size size
         */
        @Override
        public Modifier[] newArray(int size) {
            return new Modifier[size];
        }
    };

    /**
     * Compares this modifier with the specified one by ID. Throws {@code NullPointerException} if the specified object is null
     */
    @Override
    public int compareTo(Modifier modifier) {
        // Orders by ID only, so two modifiers with the same ID compare as equal even if their
        // other fields differ.
        return Long.compare(getId(), modifier.getId());
    }

}
