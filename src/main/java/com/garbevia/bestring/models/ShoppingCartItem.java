/*
 * Represents one cart line: a product, a quantity, a status and any discounts, combo components
 * and modifiers. It computes the line's unit, total and tax amounts for default or cash payment
 * and for digital payment. setProduct must be called first: it takes a snapshot of the base cash
 * and digital unit prices from the current menu and builds the combo components, and the getters
 * then add modifier and component amounts on top. The tax methods read the ShoppingCart
 * singleton's menu tax types on every call, and equals and compareTo decide which items share a
 * line and how lines are ordered.
 */
package com.garbevia.bestring.models;

import android.content.Context;

import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class ShoppingCartItem extends BaseModel implements Comparable<ShoppingCartItem>{

    private int quantity;
    /**
     * Defaults to REGULAR_PRICE. getTotalTax takes its inclusive-tax path only for this status,
     * and compareTo and equals both read it.
     */
    private ProductStatus status = ProductStatus.REGULAR_PRICE;
    private Product product;
    private ArrayList<Long> addingTimestamps = new ArrayList<Long>();
    /**
     * Starts as an empty list. When both items are DISCOUNTED, equals reads index 0, so such items
     * must carry at least one discount.
     */
    private List<OrderItemDiscount> discounts = new ArrayList<OrderItemDiscount>();
    /**
     * Built by setProduct only for COMBO products and null otherwise; getUnitPrice and equals
     * treat null as having no components.
     */
    private List<ComboProduct> comboProducts;
    private List<Modifier> modifiers;
    /**
     * Base price taken once in setProduct from getPrice(), without modifiers or combo components,
     * which getUnitPrice adds on each call. It is zero until a product is set.
     */
    private BigDecimal unitPrice = BigDecimal.ZERO;
    /**
     * Also taken once in setProduct; getDigitalTotalPrice uses it directly, with no modifiers or
     * components added.
     */
    private BigDecimal digitalUnitPrice = BigDecimal.ZERO;

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ProductStatus getStatus() {
        return status;
    }

    public void setStatus(ProductStatus status) {
        this.status = status;
    }

    public Product getProduct() {
        return product;
    }

    /**
     * Prices are fixed here from the current menu, so a later change to the menu's tax settings
     * leaves unitPrice and digitalUnitPrice unchanged until the product is set again. Needs a
     * non-null product and, for combos, a non-null selections list.
     */
    public void setProduct(Product product) {
        this.product = product;
        setUnitPrice(product.getPrice());
        // The digital price is net of tax only when the digital tax type is INCLUSIVE; for any
        // other type it is the raw display price.
        if (ShoppingCart.getInstance().getMenu().getDigitalTaxType() == TaxType.INCLUSIVE) {
            setDigitalUnitPrice(product.getTaxInclusivePrice());
        } else {
            setDigitalUnitPrice(product.getDisplayPrice());
        }
        // Each selection with a chosen product becomes one component, with the combo's tax rate
        // and that product's selected modifiers. Empty slots are skipped, so there can be fewer
        // components than selections.
        if (product.getProductClass() == ProductClass.COMBO) {
            comboProducts = new ArrayList<ComboProduct>();
            for (ComboSelection selection : product.getSelections()) {
                if (selection.getSelectedProduct() != null) {
                    ComboProduct comboProduct = new ComboProduct(product.getTaxRate());
                    comboProduct.setProduct(selection.getSelectedProduct());
                    comboProduct.setModifiers(selection.getSelectedProduct().getSelectedModifiers());
                    comboProducts.add(comboProduct);
                }
            }
        }
    }

    /**
     * Rate for default or cash payment: zero when tax by payment type is on and cash is NO_TAX,
     * otherwise the product's rate.
     */
    public double getDefaultAndCashTaxRate() {
        if (ShoppingCart.getInstance().getMenu().isTaxByPaymentTypeEnabled() &&
                ShoppingCart.getInstance().getMenu().getCashTaxType() == TaxType.NO_TAX) {
            return 0D;
        } else {
            return product.getTaxRate();
        }
    }

    /**
     * Recomputed on every call from the stored unitPrice plus add-ons. Example: a combo base of
     * 8.00, one component with an adjusted price change of 1.50 and one component modifier at 0.50
     * gives 10.00.
     */
    public BigDecimal getUnitPrice() {
        if (product.getProductClass() == ProductClass.COMBO && comboProducts != null) {
            BigDecimal comboProductsBigDecimal = BigDecimal.ZERO;
            for (ComboProduct comboProduct : comboProducts) {
                // Each component's price change and its modifiers are made net of tax with the
                // component's combo tax rate, the rate setProduct passed in.
                comboProductsBigDecimal = comboProductsBigDecimal.add(comboProduct.getProduct().getAdjustedPriceChange(comboProduct.getComboTaxRate()));
                if (comboProduct.getModifiers() != null) {
                    for (Modifier recipeModifier : comboProduct.getModifiers()) {
                        comboProductsBigDecimal = comboProductsBigDecimal.add(recipeModifier.getAdjustedPriceChange(comboProduct.getComboTaxRate()));
                    }
                }
            }
            return comboProductsBigDecimal.add(unitPrice);
        } else {
            // Non-combo items, and combos with no component list, add item-level modifiers at the
            // product's rate; a combo that has components leaves item-level modifiers out of this
            // price.
            if (modifiers != null && modifiers.size() > 0) {
                BigDecimal modifiersBigDecimal = BigDecimal.ZERO;
                for(Modifier modifier : modifiers) {
                    modifiersBigDecimal = modifiersBigDecimal.add(modifier.getAdjustedPriceChange(product.getTaxRate()));
                }
                return modifiersBigDecimal.add(unitPrice);
            } else {
                return unitPrice;
            }
        }
    }

    /**
     * Unlike getUnitPrice, this starts from a fresh product.getPrice() instead of the stored
     * unitPrice, and adds both item-level modifiers and combo components. Component modifiers are
     * adjusted here with the product's own rate.
     */
    public BigDecimal getOriginalComboPrice() {
        BigDecimal originalComboPrice = product.getPrice();
        if (modifiers != null) {
            for (Modifier recipeModifier : modifiers) {
                originalComboPrice = originalComboPrice.add(recipeModifier.getAdjustedPriceChange(product.getTaxRate()));
            }
        }
        if (comboProducts != null) {
            for (ComboProduct comboProduct : comboProducts) {
                originalComboPrice = originalComboPrice.add(comboProduct.getProduct().getAdjustedPriceChange(comboProduct.getComboTaxRate()));
                if (comboProduct.getModifiers() != null) {
                    for (Modifier recipeModifier : comboProduct.getModifiers()) {
                        originalComboPrice = originalComboPrice.add(recipeModifier.getAdjustedPriceChange(product.getTaxRate()));
                    }
                }
            }
        }
        return originalComboPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getDigitalUnitPrice() {
        return digitalUnitPrice;
    }

    public void setDigitalUnitPrice(BigDecimal digitalUnitPrice) {
        this.digitalUnitPrice = digitalUnitPrice;
    }

    /**
     * Applies the menu's cash discount percentage through multiplier = (100 − pct) / 100 at six
     * decimals. Example: 4% gives 0.960000, so a 5.00 unit price becomes 4.80000000; rounding to
     * cents happens only in the total.
     */
    public BigDecimal getCashDiscountedUnitPrice() {
        BigDecimal multiplier = Constants.BIG_DECIMAL_HUNDRED.subtract(
                BigDecimal.valueOf(ShoppingCart.getInstance().getMenu().getTenderTypes().getCash().getCashDiscountPercentage()))
                .divide(Constants.BIG_DECIMAL_HUNDRED, 6, RoundingMode.HALF_UP);
        return getUnitPrice().multiply(multiplier);
    }

    public ArrayList<Long> getAddingTimestamps() {
        return addingTimestamps;
    }

    public void setAddingTimestamps(ArrayList<Long> addingTimestamps) {
        this.addingTimestamps = addingTimestamps;
    }

    public List<OrderItemDiscount> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(List<OrderItemDiscount> discounts) {
        this.discounts = discounts;
    }

    public List<ComboProduct> getComboProducts() {
        return comboProducts;
    }

    public void setComboProducts(List<ComboProduct> comboProducts) {
        this.comboProducts = comboProducts;
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<Modifier> modifiers) {
        this.modifiers = modifiers;
    }

    /**
     * Rounds to cents, HALF_UP, after multiplying by quantity. Examples: 3.335 × 1 → 3.34, and
     * 10.000000 × 2 → 20.00.
     */
    public BigDecimal getTotalPrice() {
        return getUnitPrice().multiply(new BigDecimal(quantity)).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Uses only the stored digital unit price, so modifiers and combo components are not included.
     */
    public BigDecimal getDigitalTotalPrice() {
        return digitalUnitPrice.multiply(new BigDecimal(quantity)).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getCashDiscountedTotalPrice() {
        return getCashDiscountedUnitPrice().multiply(new BigDecimal(quantity)).setScale(2,
                BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getTotalTax() {
        if (((ShoppingCart.getInstance().getMenu().getMenuTaxType() == TaxType.INCLUSIVE ||
                (ShoppingCart.getInstance().getMenu().isTaxByPaymentTypeEnabled() &&
                        ShoppingCart.getInstance().getMenu().getCashTaxType() == TaxType.INCLUSIVE)) &&
                        status == ProductStatus.REGULAR_PRICE)) {
            // Inclusive path: rebuild the gross total, which contains tax, from raw prices and
            // subtract the net total. Example: display 10.80 at 8%, quantity 2: gross 21.60,
            // getTotalPrice 20.00, tax 1.60.
            BigDecimal displayPrice = getProduct().getDisplayPrice();
            if (product.getProductClass() == ProductClass.COMBO) {
                if (comboProducts != null) {
                    for (ComboProduct comboProduct : comboProducts) {
                        // Component price changes are added raw here, without the net-of-tax step
                        // getUnitPrice applies, so that the difference between gross and net is
                        // the tax.
                        displayPrice = displayPrice.add(comboProduct.getProduct().getPriceChange());
                        if (comboProduct.getModifiers() != null && comboProduct.getModifiers().size() > 0) {
                            for (Modifier modifier : comboProduct.getModifiers()) {
                                displayPrice = displayPrice.add(modifier.getPrice());
                            }
                        }
                    }
                }
            }
            if (modifiers != null && modifiers.size() > 0) {
                for(Modifier modifier : modifiers) {
                    displayPrice = displayPrice.add(modifier.getPrice());
                }
            }
            displayPrice = displayPrice.multiply(new BigDecimal(quantity));
            return displayPrice.subtract(getTotalPrice()).setScale(2, RoundingMode.HALF_UP);
        } else if (ShoppingCart.getInstance().getMenu().isTaxByPaymentTypeEnabled() &&
                    ShoppingCart.getInstance().getMenu().getCashTaxType() == TaxType.NO_TAX) {
                return BigDecimal.ZERO;
        } else {
            // Exclusive path: total × rate / 100, rounded to cents; for example 20.00 at rate 8
            // gives 1.60. Items that are not REGULAR_PRICE under an inclusive menu also end up
            // here.
            return getTotalPrice().multiply(BigDecimal.valueOf(product.getTaxRate())).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
        }
    }

    /**
     * Under INCLUSIVE digital tax the tax is the raw display price × quantity minus the net
     * digital total, for example 10.80 × 2 − 20.00 = 1.60. Otherwise the digital rate, which is 0
     * for NO_TAX, is applied to the total.
     */
    public BigDecimal getDigitalTotalTax() {
        if (ShoppingCart.getInstance().getMenu().getDigitalTaxType() == TaxType.INCLUSIVE) {
            return getProduct().getDisplayPrice().multiply(new BigDecimal(quantity)).subtract(getDigitalTotalPrice()).setScale(2, RoundingMode.HALF_UP);
        } else {
            return getDigitalTotalPrice().multiply(BigDecimal.valueOf(product.getDigitalTaxRate())).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
        }
    }

    /**
     * Tax on the cash-discounted total at the product rate, or zero when cash is NO_TAX under tax
     * by payment type; this method has no inclusive branch.
     */
    public BigDecimal getCashDiscountedTotalTax() {
        if (ShoppingCart.getInstance().getMenu().isTaxByPaymentTypeEnabled() &&
                ShoppingCart.getInstance().getMenu().getCashTaxType() == TaxType.NO_TAX) {
            return BigDecimal.ZERO;
        } else {
            return getCashDiscountedTotalPrice().multiply(BigDecimal.valueOf(product.getTaxRate())).divide(Constants.BIG_DECIMAL_HUNDRED,
                    2, RoundingMode.HALF_UP);
        }
    }

    /**
     * Sorts by status ordinal first, so items whose status is declared earlier come first, and by
     * display name within the same status.
     */
    @Override
    public int compareTo(ShoppingCartItem shoppingCartItem) {
        if (status == shoppingCartItem.getStatus()) {
            return this.product.getDisplayName().compareTo(shoppingCartItem.getProduct().getDisplayName());
        } else if (status.equals(shoppingCartItem.getStatus())) {
            return 0;
        }
        return (status.ordinal() < shoppingCartItem.getStatus().ordinal()) ? -1 : 1;
    }

    /**
     * Decides whether two cart entries are the same line. They must share product id, status,
     * display price by compareTo (so 10.0 and 10.00 match) and display name; then discounts, combo
     * components and modifiers are checked.
     */
    @Override
    public boolean equals(Object o) {
        ShoppingCartItem other = (ShoppingCartItem) o;
        boolean result = true;
        result = result && getProduct().getId() == other.getProduct().getId();
        result = result && getStatus() == other.getStatus();
        result = result && getProduct().getDisplayPrice().compareTo(other.getProduct().getDisplayPrice()) == 0;
        result = result && getProduct().getDisplayName().equals(other.getProduct().getDisplayName());
        if (result) {
            // Only the first discount of each item is compared.
            if (status == ProductStatus.DISCOUNTED && other.getStatus() == ProductStatus.DISCOUNTED) {
                // different discount types are kept as separate lines
                if (this.discounts.get(0).getType() != other.getDiscounts().get(0).getType()) {
                    return false;
                }
                // token discounts are kept as separate lines if their cashless tag promotions differ
                if (this.discounts.get(0).getType() == DiscountType.TOKEN_DISCOUNTED &&
                        this.discounts.get(0).getAppliedCashlessTagPromotionId() != other.getDiscounts().get(0).getAppliedCashlessTagPromotionId()) {
                    return false;
                }
            }
            if (getProduct().getProductClass() == ProductClass.COMBO) {
                // Combos with a different number of components are different lines; so is a tab
                // product read back from the database, which keeps no components. The components
                // are then compared by index.
                if (other.getComboProducts() == null || other.getComboProducts().size() != getComboProducts().size()) {
                    return false;
                }
                for (int i = 0; i < other.getComboProducts().size(); i++) {
                    ComboProduct otherComboProduct = other.getComboProducts().get(i);
                    ComboProduct thisComboProduct = getComboProducts().get(i);
                    if (!(otherComboProduct.getProduct().getId() == thisComboProduct.getProduct().getId())) {
                        return false;
                    }
                    if (otherComboProduct.getModifiers() != null && otherComboProduct.getModifiers().size() > 0 &&
                            thisComboProduct.getModifiers() != null && thisComboProduct.getModifiers().size() > 0) {
                        // Modifier lists are compared by size and by containment through
                        // Modifier.equals, so their order does not matter.
                        if (otherComboProduct.getModifiers().size() == thisComboProduct.getModifiers().size()) {
                            for (Modifier thisComboProductModifier : thisComboProduct.getModifiers()) {
                                if (!otherComboProduct.getModifiers().contains(thisComboProductModifier)) {
                                    return false;
                                }
                            }
                        } else {
                            return false;
                        }
                    } else if ((otherComboProduct.getModifiers() != null && otherComboProduct.getModifiers().size() > 0) ||
                            (thisComboProduct.getModifiers() != null && thisComboProduct.getModifiers().size() > 0)) {
                        // Lines differ when exactly one of the two components has modifiers.
                        return false;
                    }
                }
            } else {
                // Item-level modifiers follow the same size-and-containment rule, and null and
                // empty lists both count as no modifiers.
                if (other.getModifiers() != null && other.getModifiers().size() > 0 && this.modifiers != null && this.modifiers.size() > 0) {
                    if (other.getModifiers().size() == this.modifiers.size()) {
                        for (Modifier modifier : this.modifiers) {
                            if (!other.getModifiers().contains(modifier)) {
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }
                } else if ((this.modifiers == null || this.modifiers.size() == 0) &&
                        (other.getModifiers() == null || other.getModifiers().size() == 0)) {
                    // neither item has modifiers
                } else {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first coupon discount with the given promotion id, or null when none matches.
     */
    public OrderItemDiscount getCouponDiscount(long couponId) {
        for (OrderItemDiscount discount: discounts) {
            if (discount.getType() == DiscountType.COUPON_DISCOUNTED &&
                    discount.getAppliedPromotionId() == couponId) {
                return discount;
            }
        }
        return null;
    }

    /**
     * Joins discount labels with newlines and leaves no trailing newline; cash discounts use the
     * caller's label instead of the type's string resource.
     */
    public String getDiscountsAsString(Context context, String cashDiscountLabel) {
        StringBuilder discountsStringBuilder = new StringBuilder();
        int size = getDiscounts().size();
        for (int i = 0; i < size; i++) {
            OrderItemDiscount discount = getDiscounts().get(i);
            if (discount.getType() == DiscountType.CASH_DISCOUNTED) {
                discountsStringBuilder.append(cashDiscountLabel);
            } else {
                discountsStringBuilder.append(context.getString(discount.getType().getStringResourceId()));
            }
            if ((i+1) < size) {
                discountsStringBuilder.append("\n");
            }
        }
        return discountsStringBuilder.toString();
    }

    /**
     * Each modifier's cart text is built with the product's tax rate and followed by a newline;
     * the final substring drops the last newline.
     */
    public String getModifiersAsString() {
        final StringBuilder builder = new StringBuilder("");
        for(Modifier modifier : getModifiers()) {
            builder.append(modifier.toStringForCart(product.getTaxRate()));
            builder.append("\n");
        }
        return builder.substring(0, builder.length() - 1);
    }

}
