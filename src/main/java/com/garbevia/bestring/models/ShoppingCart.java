/*
 * Holds the one shared cart for an order and turns it into Order objects. Lines are
 * ShoppingCartItem entries: add and remove calls merge, grow or shrink them, and each line carries
 * a quantity, one timestamp per unit and a list of OrderItemDiscount entries. Coupons and the cash
 * discount rewrite the lines' unit prices and append to those lists. Three price views are
 * computed on demand from the lines: regular, digital and cash-discounted. Each rolls up items,
 * taxes and service fee into totals rounded half-up to cents; the regular and digital views also
 * add a tip. A Menu must be set before any tax-bearing total or order is requested, and clear or
 * addTab reset the per-order state between orders.
 */
package com.garbevia.bestring.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.exceptions.DataIntegrityException;
import com.garbevia.bestring.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ShoppingCart {
    /**
     * The only instance, created eagerly when the class loads; the private constructor keeps
     * others from being made, so every caller shares this cart's state.
     */
    private static final ShoppingCart instance = new ShoppingCart();

    /**
     * Cart lines, re-sorted by ShoppingCartItem's natural order whenever a new line or a tab is
     * added. Each line's quantity is meant to match the size of its adding-timestamp list, since
     * adds push one timestamp per unit and removals pop the last one.
     */
    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
    private Menu menu;
    /**
     * The manually entered tip. getTip and getDigitalTip fall back to it, and also use it as a
     * floor under the fixed percentage tip.
     */
    private BigDecimal gratuity = BigDecimal.ZERO;
    private boolean fixedTipEnabled;
    /**
     * A percentage, not a fraction: 18 means 18 percent, because the tip methods divide it by one
     * hundred.
     */
    private double fixedTipPercentage;
    /**
     * Switches the fixed tip off for one order without touching fixedTipEnabled; clear resets this
     * flag but leaves fixedTipEnabled and the percentage as they were.
     */
    private boolean fixedTipDisabledByManager;
    /**
     * Set by applyCoupon and cleared by removeCoupon and clear; generateCommonOrderInfo copies its
     * id and amount into the order.
     */
    private Coupon coupon;
    /**
     * True only after addTab; generateCommonOrderInfo uses it to decide whether service fee data
     * goes on the order.
     */
    private boolean currentlyTab;
    private Tab tab;
    private String orderNote;
    /**
     * Whole percent of the items total charged as a service fee; addTab copies it from the tab and
     * clear sets it back to zero.
     */
    private int serviceFeeRate;

    private ShoppingCart() {
    }

    public static ShoppingCart getInstance() {
        return instance;
    }

    public Menu getMenu() {
        // Reads through the static instance, which is the same object as this, since only one cart
        // exists.
        return instance.menu;
    }

    public void setMenu(final Menu menu) {
        instance.menu = menu;
    }

    public String getOrderNote(){
        return orderNote;
    }

    public void setOrderNote(String orderNote){
        this.orderNote = orderNote;
    }

    /**
     * Returns the larger of the manual gratuity and the fixed percentage of getTotalWithoutTip,
     * rounded half-up to cents. With a 50.00 total, 18 percent and a gratuity of 5.00, the fixed
     * tip is 9.00 and wins; with a gratuity of 12.00 the gratuity wins. When the fixed tip is off
     * or disabled by a manager, only the gratuity counts.
     */
    public BigDecimal getTip() {
        if ( !this.fixedTipEnabled || this.fixedTipDisabledByManager) {
            return this.gratuity;
        }

        // The base already includes item taxes, service fee and service-fee tax, not just the
        // items subtotal.
        BigDecimal fixedTip = this.getTotalWithoutTip().multiply(BigDecimal.valueOf(this.fixedTipPercentage)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
        if (fixedTip.compareTo(this.gratuity) > 0) {
            return fixedTip;
        } else {
            return this.gratuity;
        }
    }

    /**
     * Same rule as getTip, but based on getDigitalTotalWithoutTip, so the fixed tip follows the
     * digital prices.
     */
    public BigDecimal getDigitalTip() {
        if ( !this.fixedTipEnabled || this.fixedTipDisabledByManager) {
            return this.gratuity;
        }

        BigDecimal fixedTip = this.getDigitalTotalWithoutTip().multiply(BigDecimal.valueOf(this.fixedTipPercentage)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
        if (fixedTip.compareTo(this.gratuity) > 0) {
            return fixedTip;
        } else {
            return this.gratuity;
        }
    }

    public BigDecimal getGratuity() {
        return this.gratuity;
    }

    public void setGratuity(BigDecimal gratuity) {
        this.gratuity = gratuity;
    }

    public boolean isFixedTipEnabled() {
        return fixedTipEnabled;
    }

    public void setFixedTipEnabled(boolean fixedTipEnabled) {
        this.fixedTipEnabled = fixedTipEnabled;
    }

    public double getFixedTipPercentage() {
        return fixedTipPercentage;
    }

    public void setFixedTipPercentage(double fixedTipPercentage) {
        this.fixedTipPercentage = fixedTipPercentage;
    }

    public boolean isFixedTipDisabledByManager() {
        return fixedTipDisabledByManager;
    }

    public void setFixedTipDisabledByManager(boolean fixedTipDisabledByManager) {
        this.fixedTipDisabledByManager = fixedTipDisabledByManager;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public int getServiceFeeRate() {
        return serviceFeeRate;
    }

    public void setServiceFeeRate(int serviceFeeRate) {
        this.serviceFeeRate = serviceFeeRate;
    }

    /**
     * Percent of the regular items total, which excludes taxes, rounded half-up to cents: items of
     * 40.00 at rate 10 give 4.00, and a rate of zero gives zero.
     */
    public BigDecimal getServiceFee() {
        return this.getItemsTotal().multiply(BigDecimal.valueOf(this.serviceFeeRate)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
    }

    /**
     * Same formula over the cash-discounted items total, so the fee shrinks along with the cash
     * discount.
     */
    public BigDecimal getCashDiscountedServiceFee() {
        return this.getCashDiscountedItemsTotal().multiply(BigDecimal.valueOf(this.serviceFeeRate)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Tax on the regular service fee at the menu's service-fee tax rate, so a menu must be set: a
     * fee of 4.00 at 8 percent gives 0.32.
     */
    public BigDecimal getServiceFeeTax() {
        return this.getServiceFee().multiply(BigDecimal.valueOf(this.menu.getServiceFeeTaxRate())).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
    }

    /**
     * Follows the smaller cash-discounted fee, so the cash view's fee tax shrinks too.
     */
    public BigDecimal getCashDiscountedServiceFeeTax() {
        return this.getCashDiscountedServiceFee().multiply(BigDecimal.valueOf(this.menu.getServiceFeeTaxRate())).divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Counts units, not lines: lines of quantity 2 and 3 give 5.
     */
    public int getItemsCounter() {
        int result = 0;
        for (final ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            result = result + shoppingCartItem.getQuantity();
        }
        return result;
    }

    /**
     * Returns the live list itself, so changes made by callers change the cart and skip the
     * sorting done on add.
     */
    public List<ShoppingCartItem> getShoppingCartItems() {
        return this.shoppingCartItems;
    }

    /**
     * Merges only when the display product's counter is above one or the product is a combo; a
     * plain product at counter one always gets a new line, even when an identical line exists. A
     * match needs the same product id on a regular-price line plus equal modifiers. The first
     * match gets its quantity raised by one and a new timestamp; when no line matches, a new line
     * of quantity one is added, and discounted lines are never merged into.
     */
    public void addProductItem(final DisplayProduct product) {
        // A product added more than once, or a combo, is merged into an identical regular price cart item when one exists.
        if ((product.getCounter() > 1) || (product.getProduct().getProductClass() == ProductClass.COMBO)) {

            // Set on the first merge, after which the loop breaks, so only one line grows.
            boolean itemExistsInCart = false;
            for (ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {

                // Check to determine if there's an identical item in the cart.
                if (((product.getProduct().getId() == shoppingCartItem.getProduct().getId()) &&
                        (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE))) {

                    // If the identical item in the cart is a combo, then we check to see the combo products and the modifiers.
                    if (product.getProduct().getProductClass() == ProductClass.COMBO) {
                        boolean sameModifiers = true;
                        // Walks the cart line's combo products and compares each with the
                        // selection at the same index, so two combos match only when their
                        // components line up position by position with equal ids.
                        for (int i = 0; i<shoppingCartItem.getComboProducts().size(); i++) {
                            ComboProduct shoppingCartComboProduct = shoppingCartItem.getComboProducts().get(i);
                            ComboSelection comboSelection = product.getProduct().getSelections().get(i);
                            Product displayComboProduct = comboSelection.getSelectedProduct();
                            if (shoppingCartComboProduct.getProduct().getId() == displayComboProduct.getId()) {
                                // When both sides carry modifiers, they are compared first by
                                // count and then by checking that every selected modifier is
                                // contained in the cart line's list; what counts as contained
                                // depends on Modifier's equals.
                                if ((shoppingCartComboProduct.getModifiers()!=null) && (shoppingCartComboProduct.getModifiers().size()>0) &&
                                        (displayComboProduct.getSelectedModifiers()!=null) && (displayComboProduct.getSelectedModifiers().size()>0)) {

                                    // If the number of modifiers differs, then we have different modifiers for this combo product.
                                    if (shoppingCartComboProduct.getModifiers().size() != displayComboProduct.getSelectedModifiers().size()) {
                                        // This break leaves the component loop, and the line is
                                        // treated as a different combo.
                                        sameModifiers = false;
                                        break;
                                    }

                                    // If the shopping cart combo product doesn't contain all the selected modifiers, then we have different modifiers for this combo product.
                                    for (Modifier modifier : displayComboProduct.getSelectedModifiers()) {
                                        if (!shoppingCartComboProduct.getModifiers().contains(modifier)) {
                                            sameModifiers = false;
                                            // This break only leaves the modifier loop;
                                            // sameModifiers stays false, so the line still counts
                                            // as different even though the component loop goes on.
                                            break;
                                        }
                                    }
                                }
                                else if (((shoppingCartComboProduct.getModifiers()!=null) && (shoppingCartComboProduct.getModifiers().size()>0) ) ||
                                        ( (displayComboProduct.getSelectedModifiers()!=null) && (displayComboProduct.getSelectedModifiers().size()>0))) {
                                    // If only one of the items contain modifiers, then these are not the same modifiers.
                                    sameModifiers = false;
                                    // Exactly one side has modifiers for this component, so the
                                    // combos differ.
                                    break;
                                }

                            }
                            else {
                                // A different product at this combo position means a different
                                // combo.
                                sameModifiers = false;
                                break;
                            }
                        }

                        // Components with no modifiers on either side pass straight through, so a
                        // combo with matching ids and no modifiers anywhere merges.
                        if (sameModifiers) {
                            itemExistsInCart = true;

                            // If the same combo item with the same modifiers was found, then we increase the quantity of the cart item.
                            shoppingCartItem.setQuantity(shoppingCartItem.getQuantity() + 1);
                            shoppingCartItem.getAddingTimestamps().add(Calendar.getInstance().getTimeInMillis());
                            break;
                        }
                    }
                    // If the identical item is a regular product (not combo) with one or more modifiers than we check to see if it's the same modifiers.
                    else if ((shoppingCartItem.getModifiers()!=null) && (shoppingCartItem.getModifiers().size()>0) &&
                            (product.getProduct().getSelectedModifiers()!=null) && (product.getProduct().getSelectedModifiers().size()>0)) {

                        // If the number of modifiers differs, then we have different modifiers for this product.
                        if (shoppingCartItem.getModifiers().size() != product.getProduct().getSelectedModifiers().size()) {
                            // A count mismatch only skips this line; a later line of the same
                            // product may still match.
                            continue;
                        }

                        // If the shopping cart item doesn't contain all the selected modifiers, then we have different modifiers for this product.
                        boolean sameModifiers = true;
                        // Because the counts already match, containment of every selected modifier
                        // is taken as equality.
                        for (Modifier modifier:product.getProduct().getSelectedModifiers()) {
                            if (!shoppingCartItem.getModifiers().contains(modifier)) {
                                sameModifiers = false;
                                break;
                            }
                        }

                        if (sameModifiers) {
                            itemExistsInCart = true;

                            // If the same item with the same modifiers was found, then we increase the quantity of the cart item.
                            shoppingCartItem.setQuantity(shoppingCartItem.getQuantity() + 1);

                            shoppingCartItem.getAddingTimestamps().add(Calendar.getInstance().getTimeInMillis());
                            break;
                        }
                    } // If none of the items has a modifier
                    else if (((product.getProduct().getSelectedModifiers()==null) || product.getProduct().getSelectedModifiers().size()==0) &&
                            ((shoppingCartItem.getModifiers()==null) || shoppingCartItem.getModifiers().size()==0)) {
                        itemExistsInCart = true;

                        // If the same item without modifiers was found, then we increase the quantity of the cart item.
                        shoppingCartItem.setQuantity(shoppingCartItem.getQuantity() + 1);
                        shoppingCartItem.getAddingTimestamps().add(Calendar.getInstance().getTimeInMillis());
                        break;
                    }
                }
            }

            // No mergeable line was found, so the product starts its own line.
            if (!itemExistsInCart) {
                this.addNewItemToCart(product.getProduct());
            }
        } else {
            this.addNewItemToCart(product.getProduct());
        }
    }

    /**
     * Adds a batch of units to the first regular-price line with the same product id, ignoring
     * modifiers and combo contents, or to a new line when none exists. One timestamp is appended
     * per unit so the list keeps pace with the quantity: adding 3 to a line of 2 gives quantity 5
     * and five timestamps.
     */
    public void addProductItem(final DisplayProduct product, final int quantity) {
        boolean itemExistsInCart = false;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            if (product.getProduct().getId() == shoppingCartItem.getProduct().getId()) {
                if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE) {
                    itemExistsInCart = true;
                    int oldQuantity = shoppingCartItem.getQuantity();
                    shoppingCartItem.setQuantity(oldQuantity + quantity);
                    for (int i = 0; i < quantity; i++) {
                        shoppingCartItem.getAddingTimestamps().add(Calendar.getInstance().getTimeInMillis());
                    }
                    break;
                }
            }
        }

        if (!itemExistsInCart) {
            addNewItemToCart(product.getProduct(), quantity);
        }
    }

    /**
     * Builds a one-unit line whose modifiers come from the product's current selection, then
     * re-sorts the whole list so lines stay in ShoppingCartItem order.
     */
    private void addNewItemToCart(Product product) {
        final ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
        shoppingCartItem.setProduct(product);
        shoppingCartItem.setQuantity(1);
        shoppingCartItem.getAddingTimestamps().add(Calendar.getInstance().getTimeInMillis());
        shoppingCartItem.setModifiers(product.getSelectedModifiers());
        this.shoppingCartItems.add(shoppingCartItem);
        Collections.sort(this.shoppingCartItems);
    }

    /**
     * Batch form of the single-unit builder: one timestamp per unit, then the same re-sort.
     */
    private void addNewItemToCart(Product product, final int quantity) {
        final ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
        shoppingCartItem.setProduct(product);
        shoppingCartItem.setQuantity(quantity);
        for (int i = 0; i < quantity; i++) {
            shoppingCartItem.getAddingTimestamps().add(Calendar.getInstance().getTimeInMillis());
        }
        shoppingCartItem.setModifiers(product.getSelectedModifiers());
        this.shoppingCartItems.add(shoppingCartItem);
        Collections.sort(this.shoppingCartItems);
    }

    /**
     * Takes one unit of the product out of the cart. A regular-price line with the same id is
     * preferred: it is decremented, or removed when it holds a single unit. Only when no such line
     * exists is the first non-regular line of that product, such as a discounted one, used
     * instead.
     */
    public void removeItem(final DisplayProduct product) {
        boolean successfullyDeleted = false;
        List<ShoppingCartItem> gotFreeShoppingCartItems = new ArrayList<>();

        for (final ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            if (product.getProduct().getId() == shoppingCartItem.getProduct().getId()) {

                if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE) {
                    successfullyDeleted = true;

                    if (shoppingCartItem.getQuantity() > 1) {
                        shoppingCartItem.setQuantity(shoppingCartItem.getQuantity() - 1);
                        // The last timestamp is dropped so the list keeps the same length as the
                        // quantity.
                        shoppingCartItem.getAddingTimestamps().remove(shoppingCartItem.getAddingTimestamps().size() - 1);
                    } else {
                        // The removal inside the for-each is followed at once by break, which
                        // keeps the iterator from advancing over the changed list and throwing
                        // ConcurrentModificationException.
                        this.shoppingCartItems.remove(shoppingCartItem);
                    }
                    break;
                }
                else {
                    // Collected in cart order, so the fallback below acts on the first such line.
                    gotFreeShoppingCartItems.add(shoppingCartItem);
                }
            }
        }

        if (!successfullyDeleted) {
            // Reached only when no regular-price line matched; it requires at least one
            // non-regular line of this product, since get(0) on an empty list throws
            // IndexOutOfBoundsException.
            ShoppingCartItem shoppingCartItem = gotFreeShoppingCartItems.get(0);
            if (shoppingCartItem.getQuantity() > 1) {
                shoppingCartItem.setQuantity(shoppingCartItem.getQuantity() - 1);
                shoppingCartItem.getAddingTimestamps().remove(shoppingCartItem.getAddingTimestamps().size() - 1);
                // For a discounted line, the first discount entry is recomputed for the smaller
                // quantity. A fresh line with the same product and quantity gives the undiscounted
                // total, and the gap between that and the line's current total becomes both the
                // amount and the amount redeemed.
                if (shoppingCartItem.getStatus() == ProductStatus.DISCOUNTED) {
                    OrderItemDiscount orderItemDiscount = shoppingCartItem.getDiscounts().get(0);
                    ShoppingCartItem singleItem = new ShoppingCartItem();
                    singleItem.setProduct(shoppingCartItem.getProduct());
                    singleItem.setQuantity(shoppingCartItem.getQuantity());
                    BigDecimal newRedeemedValue = singleItem.getTotalPrice().subtract(shoppingCartItem.getTotalPrice());
                    orderItemDiscount.setAmount(newRedeemedValue);
                    orderItemDiscount.setAmountRedeemed(newRedeemedValue);
                }
            }
            else {
                // A single remaining unit leaves together with its whole line, discounts included.
                this.shoppingCartItems.remove(shoppingCartItem);
            }
        }
    }

    /**
     * Resets the per-order state: note, lines, tip, coupon, service fee rate, tab and the
     * manager's tip override. The menu, fixedTipEnabled and fixedTipPercentage survive, so the
     * next order keeps those settings.
     */
    public void clear() {
        this.orderNote = null;
        this.shoppingCartItems.clear();
        this.gratuity = BigDecimal.ZERO;
        this.coupon = null;
        this.serviceFeeRate = 0;
        this.currentlyTab = false;
        this.tab = null;
        this.fixedTipDisabledByManager = false;
        if (this.menu != null && this.menu.getProductMap() != null) {
            for (final DisplayProduct displayProduct : this.menu.getProductMap().values()) {
                // Every display product's counter goes back to zero; addProductItem reads that
                // counter to decide whether to merge.
                displayProduct.setCounter(0);
            }
        }
    }

    /**
     * The regular total with taxes and service fee, plus getTip; getTip itself calls
     * getTotalWithoutTip, so that total is computed twice per call.
     */
    public BigDecimal getGrandTotal() {
        return this.getTotalWithoutTip().add(this.getTip()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Digital counterpart, pairing the digital total with the tip derived from it.
     */
    public BigDecimal getDigitalGrandTotal() {
        return this.getDigitalTotalWithoutTip().add(this.getDigitalTip()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Cash-discounted order total plus the cash-discounted service fee, with no tip;
     * generateCashDiscountedOrder uses this value for both grand totals.
     */
    public BigDecimal getCashDiscountedGrandTotal() {
        return this.getCashDiscountedOrderTotal().add(this.getCashDiscountedServiceFee()).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Computed the same way as getGrandTotal, from getBalanceWithoutTip and getTip.
     */
    public BigDecimal getRemainingBalance() {
        return this.getBalanceWithoutTip().add(this.getTip()).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal getDigitalRemainingBalance() {
        return this.getDigitalBalanceWithoutTip().add(this.getDigitalTip()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The order total already holds the item taxes and the service-fee tax; only the fee itself is
     * added here.
     */
    public BigDecimal getTotalWithoutTip() {
        return this.getOrderTotal().add(this.getServiceFee()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Adds getServiceFee, which is based on the regular items total, to the digital order total.
     */
    public BigDecimal getDigitalTotalWithoutTip() {
        return this.getDigitalOrderTotal().add(this.getServiceFee()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Rounds the pre-tip total to a whole multiple of the menu's cash coin denomination by
     * subtracting the remainder, so for a positive total the result never exceeds it. With a
     * denomination of 0.05, 10.37 leaves a remainder of 0.02 and becomes 10.35, while 10.35 stays
     * as it is. The menu must have cash tender with a coin rounding type set.
     */
    public BigDecimal getTotalWithoutTipCoinRounded(boolean isCash) {
        BigDecimal grandTotalBeforeTip;
        if (isCash) {
            // Cash discount has been applied - we should take the discounted items total into consideration.
            grandTotalBeforeTip = this.getCashDiscountedGrandTotal();
        } else {
            // Cash discount hasn't been applied - we should take the regular items total into consideration.
            grandTotalBeforeTip = this.getBalanceWithoutTip();
        }

        BigDecimal remainderAfterDivision = grandTotalBeforeTip.remainder(this.menu.getTenderTypes().getCash().getCoinRoundingType().getDenomination());
        BigDecimal totalCoinRoundedToNearestCoin = grandTotalBeforeTip.subtract(remainderAfterDivision).setScale(2, BigDecimal.ROUND_HALF_UP);
        return totalCoinRoundedToNearestCoin;
    }

    /**
     * Same sum as getTotalWithoutTip: order total plus regular service fee.
     */
    public BigDecimal getBalanceWithoutTip() {
        return this.getOrderTotal().add(this.getServiceFee()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Same sum as getDigitalTotalWithoutTip.
     */
    public BigDecimal getDigitalBalanceWithoutTip() {
        return this.getDigitalOrderTotal().add(this.getServiceFee()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Items total plus taxes total, both already at two decimals; the service fee is not part of
     * it, only its tax.
     */
    public BigDecimal getOrderTotal() {
        return this.getItemsTotal().add(this.getTaxesTotal().setScale(2, RoundingMode.HALF_UP));
    }

    public BigDecimal getDigitalOrderTotal() {
        return this.getDigitalItemsTotal().add(this.getDigitalTaxesTotal().setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Cash-discounted counterpart; the service fee is added later, in getCashDiscountedGrandTotal.
     */
    private BigDecimal getCashDiscountedOrderTotal() {
        return this.getCashDiscountedItemsTotal().add(this.getCashDiscountedTaxesTotal());
    }

    /**
     * Sum of every line's total price whatever its status, so coupon and cash-discounted lines
     * count at their reduced prices; an empty cart gives 0.00.
     */
    public BigDecimal getItemsTotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (final ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            result = result.add(shoppingCartItem.getTotalPrice());
        }
        return result.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Same sum over each line's digital price.
     */
    public BigDecimal getDigitalItemsTotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (final ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            result = result.add(shoppingCartItem.getDigitalTotalPrice());
        }
        return result.setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal getCashDiscountedItemsTotal() {
        BigDecimal cashDiscountedItemsTotal = BigDecimal.ZERO;
        for (final ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            cashDiscountedItemsTotal = cashDiscountedItemsTotal.add(shoppingCartItem.getCashDiscountedTotalPrice());
        }
        cashDiscountedItemsTotal = cashDiscountedItemsTotal.setScale(2, RoundingMode.HALF_UP);

        return cashDiscountedItemsTotal;
    }

    /**
     * Only lines still at regular price; applyCoupon shares the coupon over this base, so lines
     * already discounted take no share.
     */
    public BigDecimal getRegularPriceItemsTotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (final ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE) {
                result = result.add(shoppingCartItem.getTotalPrice());
            }
        }
        return result.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Digital counterpart, the base of applyCoupon's digital ratio.
     */
    public BigDecimal getRegularPriceItemsDigitalTotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (final ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE) {
                result = result.add(shoppingCartItem.getDigitalTotalPrice());
            }
        }
        return result.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Sum of each line's tax plus the service-fee tax, rounded half-up to cents once, at the end.
     */
    public BigDecimal getTaxesTotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (final ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            result = result.add(shoppingCartItem.getTotalTax());
        }

        result = result.add(this.getServiceFeeTax());

        return result.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Digital line taxes, but the regular service-fee tax, the same one getTaxesTotal adds.
     */
    public BigDecimal getDigitalTaxesTotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (final ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            result = result.add(shoppingCartItem.getDigitalTotalTax());
        }

        result = result.add(this.getServiceFeeTax());

        return result.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Uses the cash-discounted fee tax, which follows the smaller cash fee.
     */
    public BigDecimal getCashDiscountedTaxesTotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (final ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            result = result.add(shoppingCartItem.getCashDiscountedTotalTax());
        }

        result = result.add(this.getCashDiscountedServiceFeeTax());

        return result.setScale(2, RoundingMode.HALF_UP);
    }

    public MenuCurrency getShoppingCartCurrency() {
        if (this.menu != null) {
            return this.menu.getCurrency();
        }

        // Unknown currency when no menu is loaded.
        return null;
    }

    public boolean isCurrentlyTab() {
        return currentlyTab;
    }

    /**
     * Starts from a cleared cart, then loads the tab's lines, tip and service fee rate. The clear
     * must come first, since it would otherwise wipe the tab fields just set.
     */
    public void addTab(Tab tab) {
        this.clear();

        this.tab = tab;
        this.currentlyTab = true;
        this.shoppingCartItems.addAll(tab.getTabProducts());
        // Tab lines are sorted like any newly added line.
        Collections.sort(shoppingCartItems);
        this.gratuity = tab.getTips();
        this.serviceFeeRate = tab.getServiceFeeRate();
    }

    public Tab getTab() {
        return this.tab;
    }

    /**
     * Each generator starts from the shared header built by generateCommonOrderInfo, which also
     * uses up an order number, then fills in its own totals and lines; calling it twice for one
     * cart gives two orders with different ids.
     */
    public Order generateOrder(Context context) throws DataIntegrityException {
        Order order = this.generateCommonOrderInfo(context);

        // Financial totals - are different on every order type.
        order.setGrandTotal(this.getGrandTotal());
        // The total before variable charges is the total without tip.
        order.setGrandTotalBeforeVariableCharges(this.getTotalWithoutTip());
        order.setTaxesTotal(this.getTaxesTotal());
        order.setSubtotal(this.getItemsTotal());
        order.setOrderTotal(this.getOrderTotal());

        order.setItemsFromShoppingCart(this.getShoppingCartItems());
        order.setTip(this.getTip());

        return order;
    }

    public Order generateDigitalOrder(Context context) throws DataIntegrityException {
        Order order = this.generateCommonOrderInfo(context);

        // Financial totals - are different on every order type.
        order.setGrandTotal(this.getDigitalGrandTotal());
        // Digital totals and the digital tip replace the regular ones; the header is the same.
        order.setGrandTotalBeforeVariableCharges(this.getDigitalTotalWithoutTip());
        order.setTaxesTotal(this.getDigitalTaxesTotal());
        order.setSubtotal(this.getDigitalItemsTotal());
        order.setOrderTotal(this.getDigitalOrderTotal());

        order.setDigitalItemsFromShoppingCart(this.getShoppingCartItems());
        order.setTip(this.getDigitalTip());

        return order;
    }

    public Order generateCashDiscountedOrder(Context context) throws DataIntegrityException {
        Order order = this.generateCommonOrderInfo(context);

        // Financial totals - are different on every order type.
        order.setGrandTotal(getCashDiscountedGrandTotal());
        // The cash flow adds no tip, so the grand total and the before-variable-charges total are
        // equal, and no tip is set on this order.
        order.setGrandTotalBeforeVariableCharges(order.getGrandTotal());
        order.setTaxesTotal(getCashDiscountedTaxesTotal());
        order.setSubtotal(getCashDiscountedItemsTotal());
        order.setOrderTotal(getCashDiscountedOrderTotal());

        order.setCashDiscountedItemsFromShoppingCart(this.getShoppingCartItems());

        return order;
    }

    /**
     * Builds the fields shared by all order types and reserves an order id. The id joins the
     * stored tablet id, session start timestamp and order counter with dashes: tablet 7, timestamp
     * 1000 and counter 41 give "7-1000-41", and 42 is written back. apply writes to disk
     * asynchronously, but the in-memory preferences hold the new counter at once, so the next call
     * reads 42.
     */
    private Order generateCommonOrderInfo(Context context) throws DataIntegrityException {

        SharedPreferences sharedPref = context.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        Order order = new Order();

        // Generate order ID and update order counter in shared preferences.
        long tabletId = sharedPref.getLong(Constants.SHARED_PREF_TABLET_ID, 0);
        long orderCounter = sharedPref.getLong(Constants.SHARED_PREF_ORDER_COUNTER, 0);
        long firstActiveSessionStartDate = sharedPref.getLong(Constants.SHARED_PREF_TIMESTAMP, 0);
        String orderId = tabletId + "-" + firstActiveSessionStartDate + "-" + orderCounter;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(Constants.SHARED_PREF_ORDER_COUNTER, orderCounter + 1);
        editor.apply();

        order.setOrderId(orderId);
        order.setOrderNote(getOrderNote());
        // Dereferences the menu, so a menu must be set before any order is generated.
        order.setMenuId(this.menu.getId());

        MenuCurrency currency = this.getShoppingCartCurrency();
        order.setCurrency(currency);

        order.setLocationId(this.menu.getLocationId());
        order.setLocationGroupId(sharedPref.getLong(Constants.SHARED_PREF_LOCATION_GROUP_ID, 0));
        // A missing stored location group id reads as the default 0 and aborts generation; the
        // order counter has already been advanced by then.
        if (order.getLocationGroupId() == 0) {
            throw new DataIntegrityException("Location group ID can not be null");
        }
        order.setTabletId(tabletId);
        order.setIsTab(this.isCurrentlyTab());
        // The service fee fields are filled only for tab orders; for other orders they are not set
        // here, even when a fee rate is set.
        if (order.isTab()) {
            order.setIsTab(true);
            order.setTab(this.getTab());
            order.setServiceFeeRate(this.getServiceFeeRate());
            order.setServiceFee(this.getServiceFee());
            order.setServiceFeeTaxRate(this.menu.getServiceFeeTaxRate());
            order.setServiceFeeTax(this.getServiceFeeTax());
        }
        // Orders start with an empty payment list.
        order.setPayments(new ArrayList<>());
        order.setItemsCounter(this.getItemsCounter());
        order.setUserId(sharedPref.getLong(Constants.SHARED_PREF_USER_ID, 0));
        order.setUsername(sharedPref.getString(Constants.SHARED_PREF_USER_NAME, ""));

        // Copies the coupon's id and face amount, not the amounts actually redeemed on the lines.
        if (this.coupon != null) {
            OrderCoupon orderCoupon = new OrderCoupon();
            orderCoupon.setId(this.coupon.getId());
            orderCoupon.setAmount(this.coupon.getAmount());
            order.setCoupon(orderCoupon);
        }

        return order;
    }

    /**
     * This method finds all regular price items, adds a COUPON_DISCOUNTED entry to their list of OrderItemDiscount,
     * and subtracts the coupon's value from them.
     * <p/>
     * 1. If the coupon's value is bigger or equal to the order amount, then all items are fully redeemed using the coupon.
     * <p/>
     * 2. If the coupon's value is smaller than the order amount, then each item is partially redeemed using the coupon,
     * according to the ratio that the coupon value has out of total items. Rounding differences are passed on to the
     * item with the highest unit price.
     */
    public void applyCoupon(Coupon coupon) {

        // Stored first, so the correction step can find each line's coupon entry by this coupon's
        // id.
        this.coupon = coupon;

        // A ratio of one stands for a coupon that covers the whole total; it is replaced only when
        // the coupon is smaller.
        BigDecimal regularPriceItemsRatio = BigDecimal.ONE;
        BigDecimal regularPriceItemsDigitalRatio = BigDecimal.ONE;

        // The regular and digital ratios are computed separately, at 20 decimal places, as the
        // coupon over the regular-price total: a 10.00 coupon on 40.00 of regular-price lines
        // gives 0.25.
        BigDecimal couponAmount = coupon.getAmount();

        // Coupon amount is smaller than total order.
        if (coupon.getAmount().compareTo(this.getRegularPriceItemsTotal()) < 0) {
            // coupon's ratio out of order's total
            regularPriceItemsRatio = couponAmount.divide(this.getRegularPriceItemsTotal(), 20, RoundingMode.HALF_UP);
        }

        // Coupon amount is smaller than total order.
        if (coupon.getAmount().compareTo(this.getRegularPriceItemsDigitalTotal()) < 0) {
            // coupon's ratio out of order's total
            regularPriceItemsDigitalRatio = couponAmount.divide(this.getRegularPriceItemsDigitalTotal(), 20, RoundingMode.HALF_UP);
        }

        // If the coupon amount bigger (or equal) to the order total =>
        // each item should get fully discounted.
        if (regularPriceItemsRatio.compareTo(BigDecimal.ONE) == 0 && regularPriceItemsDigitalRatio.compareTo(BigDecimal.ONE) == 0) {
            // Full-discount path, taken only when the coupon reaches both the regular and the
            // digital totals.
            for (ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {

                if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE) {

                    // Apply discount.
                    shoppingCartItem.setStatus(ProductStatus.DISCOUNTED);

                    // Add order item discount. The redeemed amounts are the line's prices before
                    // they are zeroed.
                    OrderItemDiscount orderItemDiscount = new OrderItemDiscount();
                    orderItemDiscount.setType(DiscountType.COUPON_DISCOUNTED);
                    orderItemDiscount.setAmountRedeemed(shoppingCartItem.getTotalPrice());
                    orderItemDiscount.setDigitalAmountRedeemed(shoppingCartItem.getDigitalTotalPrice());
                    shoppingCartItem.setUnitPrice(BigDecimal.ZERO);
                    shoppingCartItem.setDigitalUnitPrice(BigDecimal.ZERO);
                    // Every line's entry records the coupon's full face value as its amount, while
                    // the redeemed fields hold that line's own share.
                    orderItemDiscount.setAmount(coupon.getAmount());
                    orderItemDiscount.setAppliedPromotionId(coupon.getId());
                    // Sequence numbers start at one and follow the discounts already on the line.
                    orderItemDiscount.setSequence(shoppingCartItem.getDiscounts().size() + 1);
                    shoppingCartItem.getDiscounts().add(orderItemDiscount);
                }
            }
        }

        // Coupon's value smaller than the total order =>
        // the discount is distributed between all regular price items.
        else {

            // total coin discount
            BigDecimal amountRedeemedByCouponInRegularPriceItems = BigDecimal.ZERO;
            // Running sums of the shares handed out, compared with the coupon amount afterwards to
            // find rounding drift.
            BigDecimal amountDigitalRedeemedByCouponInRegularPriceItems = BigDecimal.ZERO;

            // Tracks the line that absorbs the rounding correction. It is chosen by discounted
            // regular unit price, and on a tie the earlier line is kept because the comparison is
            // strict.
            ShoppingCartItem highestPriceShoppingCartItem = null;

            // apply price changes and update redeemed coupon amounts
            for (ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {

                // Item is regular price.
                if (shoppingCartItem.getStatus() == ProductStatus.REGULAR_PRICE) {

                    // Apply discount.
                    shoppingCartItem.setStatus(ProductStatus.DISCOUNTED);

                    // Add order item discount.
                    OrderItemDiscount orderItemDiscount = new OrderItemDiscount();
                    orderItemDiscount.setType(DiscountType.COUPON_DISCOUNTED);
                    orderItemDiscount.setAmount(coupon.getAmount());
                    orderItemDiscount.setSequence(shoppingCartItem.getDiscounts().size() + 1);
                    orderItemDiscount.setAppliedPromotionId(coupon.getId());

                    // The coupon covers the whole regular price total: discount the item completely.
                    if (regularPriceItemsRatio.compareTo(BigDecimal.ONE) == 0) {
                        // Runs when the coupon covers the regular total but not the digital one.
                        // The line is zeroed, and the running sum is set to the coupon amount
                        // itself, so no regular correction follows.
                        orderItemDiscount.setAmountRedeemed(shoppingCartItem.getTotalPrice());
                        shoppingCartItem.setUnitPrice(BigDecimal.ZERO);
                        amountRedeemedByCouponInRegularPriceItems = couponAmount;
                    } // Distribute the discount between all items.
                    else {
                        // This line's share is its total times the ratio, rounded to cents; the
                        // rest, divided by the quantity at six decimals, becomes the new unit
                        // price. At ratio 0.25, a 30.00 line of quantity 2 redeems 7.50 and keeps
                        // 22.50, a unit price of 11.250000.
                        BigDecimal finalPrice = shoppingCartItem.getTotalPrice().multiply(regularPriceItemsRatio).setScale(2, RoundingMode.HALF_UP);
                        orderItemDiscount.setAmountRedeemed(finalPrice);
                        shoppingCartItem.setUnitPrice(shoppingCartItem.getTotalPrice().subtract(finalPrice).divide(new BigDecimal(shoppingCartItem.getQuantity()), 6, RoundingMode.HALF_UP));
                        amountRedeemedByCouponInRegularPriceItems = amountRedeemedByCouponInRegularPriceItems.add(finalPrice);
                    }

                    // The coupon covers the whole regular price digital total: discount the item's digital price completely.
                    if (regularPriceItemsDigitalRatio.compareTo(BigDecimal.ONE) == 0) {
                        // Mirror of the regular case for digital prices, driven by its own ratio.
                        orderItemDiscount.setDigitalAmountRedeemed(shoppingCartItem.getDigitalTotalPrice());
                        shoppingCartItem.setDigitalUnitPrice(BigDecimal.ZERO);
                        amountDigitalRedeemedByCouponInRegularPriceItems = couponAmount;
                    } // Distribute the discount between all items.
                    else {
                        BigDecimal digitalFinalPrice = shoppingCartItem.getDigitalTotalPrice().multiply(regularPriceItemsDigitalRatio).setScale(2, RoundingMode.HALF_UP);
                        orderItemDiscount.setDigitalAmountRedeemed(digitalFinalPrice);
                        shoppingCartItem.setDigitalUnitPrice(shoppingCartItem.getDigitalTotalPrice().subtract(digitalFinalPrice).divide(new BigDecimal(shoppingCartItem.getQuantity()), 6, RoundingMode.HALF_UP));
                        amountDigitalRedeemedByCouponInRegularPriceItems = amountDigitalRedeemedByCouponInRegularPriceItems.add(digitalFinalPrice);
                    }

                    // Added after both redeemed fields are set, so the correction lookup below
                    // finds a complete entry.
                    shoppingCartItem.getDiscounts().add(orderItemDiscount);

                    // Search for the Shopping Cart Item with the highest discounted price (per item).
                    if (highestPriceShoppingCartItem!=null) {
                        // Compared after this line's unit price has already been reduced.
                        if (highestPriceShoppingCartItem.getUnitPrice().compareTo(shoppingCartItem.getUnitPrice()) < 0) {
                            highestPriceShoppingCartItem = shoppingCartItem;
                        }
                    }
                    else {
                        highestPriceShoppingCartItem = shoppingCartItem;
                    }
                }
            }

            // Correct precision differences of the redeemed amount.
            if (amountRedeemedByCouponInRegularPriceItems.compareTo(couponAmount) != 0 && highestPriceShoppingCartItem!=null) {
                // Each line's share is rounded to cents, so the shares can miss the coupon by a
                // cent or so. Three 10.00 lines under a 10.00 coupon redeem 3.33 each, 9.99 in
                // all, which gives a correction of -0.01. That difference is spread over this
                // line's quantity at six decimals and added to its unit price, and taken from its
                // redeemed amount, so the shares sum to the coupon again.
                BigDecimal precisionCorrection = amountRedeemedByCouponInRegularPriceItems.subtract(couponAmount);

                // Pass any precision error on to the item with the highest unit price.
                BigDecimal priceCorrectionPerItem = precisionCorrection.divide(new BigDecimal(highestPriceShoppingCartItem.getQuantity()), 6, RoundingMode.HALF_UP);
                highestPriceShoppingCartItem.setUnitPrice(highestPriceShoppingCartItem.getUnitPrice().add(priceCorrectionPerItem));
                OrderItemDiscount currentCouponDiscount = highestPriceShoppingCartItem.getCouponDiscount(this.coupon.getId());
                currentCouponDiscount.setAmountRedeemed(currentCouponDiscount.getAmountRedeemed().subtract(precisionCorrection));
            }

            // Correct precision differences of the digital redeemed amount.
            if (amountDigitalRedeemedByCouponInRegularPriceItems.compareTo(couponAmount) != 0 && highestPriceShoppingCartItem!=null) {
                // Same correction for the digital shares, applied to the line chosen by regular
                // unit price.
                BigDecimal digitalPrecisionCorrection = amountDigitalRedeemedByCouponInRegularPriceItems.subtract(couponAmount);

                // Pass any digital precision error on to the item with the highest unit price.
                BigDecimal digitalPriceCorrectionPerItem = digitalPrecisionCorrection.divide(new BigDecimal(highestPriceShoppingCartItem.getQuantity()), 6, RoundingMode.HALF_UP);
                highestPriceShoppingCartItem.setDigitalUnitPrice(highestPriceShoppingCartItem.getDigitalUnitPrice().add(digitalPriceCorrectionPerItem));
                OrderItemDiscount currentCouponDiscount = highestPriceShoppingCartItem.getCouponDiscount(this.coupon.getId());
                currentCouponDiscount.setDigitalAmountRedeemed(currentCouponDiscount.getDigitalAmountRedeemed().subtract(digitalPrecisionCorrection));
            }
        }
    }

    /**
     * Clears all coupon-related data from the shopping cart items and shopping cart itself.
     */
    public void removeCoupon() {
        // Clears the cart's coupon, then strips every COUPON_DISCOUNTED entry from each discounted
        // line, whichever coupon it came from.
        this.coupon = null;

        for (ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            if (shoppingCartItem.getStatus() == ProductStatus.DISCOUNTED) {

                // Redeemed totals of the removed entries, needed to give the line back its price
                // when other discounts stay on it.
                BigDecimal amountRedeemedByCouponInItem = BigDecimal.ZERO;
                BigDecimal digitalAmountRedeemedByCouponInItem = BigDecimal.ZERO;
                List<OrderItemDiscount> couponDiscountsToRemove = new ArrayList<>();

                for (OrderItemDiscount orderItemDiscount : shoppingCartItem.getDiscounts()) {
                    if (orderItemDiscount.getType() == DiscountType.COUPON_DISCOUNTED) {
                        amountRedeemedByCouponInItem = amountRedeemedByCouponInItem.add(orderItemDiscount.getAmountRedeemed());
                        digitalAmountRedeemedByCouponInItem = digitalAmountRedeemedByCouponInItem.add(orderItemDiscount.getDigitalAmountRedeemed());
                        couponDiscountsToRemove.add(orderItemDiscount);
                    }
                }

                // Lines discounted only by other means, such as the cash discount, have nothing to
                // strip and are left as they are.
                if (couponDiscountsToRemove.size() > 0) {
                    shoppingCartItem.getDiscounts().removeAll(couponDiscountsToRemove);
                    if (shoppingCartItem.getDiscounts().size() == 0) {
                        // With no discounts left, the line returns to regular price and is handed
                        // its own product again through setProduct; the redeemed amounts are not
                        // added back in this branch.
                        shoppingCartItem.setStatus(ProductStatus.REGULAR_PRICE);
                        shoppingCartItem.setProduct(shoppingCartItem.getProduct());
                    } else {
                        // Increase unit price.
                        BigDecimal priceCorrectionPerItem = amountRedeemedByCouponInItem.divide(new BigDecimal(shoppingCartItem.getQuantity()), 6, BigDecimal.ROUND_HALF_UP);
                        shoppingCartItem.setUnitPrice(shoppingCartItem.getUnitPrice().add(priceCorrectionPerItem));
                        // Increase digital unit price.
                        BigDecimal digitalPriceCorrectionPerItem = digitalAmountRedeemedByCouponInItem.divide(new BigDecimal(shoppingCartItem.getQuantity()), 6, BigDecimal.ROUND_HALF_UP);
                        shoppingCartItem.setDigitalUnitPrice(shoppingCartItem.getDigitalUnitPrice().add(digitalPriceCorrectionPerItem));
                    }
                }
            }
        }
    }

    /**
     * Applies the cash discount to every priced item whose last discount is not already a cash discount.
     * @see ShoppingCartItem#getCashDiscountedUnitPrice() for calculation.
    */
    public void applyCashDiscountToItems() {
        // Apply cash discount to all items.
        for (ShoppingCartItem shoppingCartItem : this.shoppingCartItems) {
            // Acts only on lines with a positive total whose most recent discount is not a cash
            // discount, so a second run does not discount a line twice and free lines are skipped.
            if (shoppingCartItem.getTotalPrice().compareTo(BigDecimal.ZERO) > 0 &&
                    (shoppingCartItem.getDiscounts().size() == 0 ||
                            shoppingCartItem.getDiscounts().get(shoppingCartItem.getDiscounts().size() - 1).getType() != DiscountType.CASH_DISCOUNTED)) {

                // Kept to measure the discount once the unit price has changed.
                BigDecimal totalPriceBeforeDiscount = shoppingCartItem.getTotalPrice();

                // Apply discount.
                shoppingCartItem.setUnitPrice(shoppingCartItem.getCashDiscountedUnitPrice());
                // Marks the line discounted even when it was at regular price, so applyCoupon
                // skips it afterwards and removeItem treats it as non-regular.
                shoppingCartItem.setStatus(ProductStatus.DISCOUNTED);

                // Add order item discount.
                OrderItemDiscount orderItemDiscount = new OrderItemDiscount();
                orderItemDiscount.setType(DiscountType.CASH_DISCOUNTED);
                // The percentage is read through the singleton's menu, which is this cart's menu,
                // and needs cash tender set on it.
                orderItemDiscount.setPercentage(BigDecimal.valueOf(ShoppingCart
                        .getInstance()
                        .getMenu()
                        .getTenderTypes()
                        .getCash()
                        .getCashDiscountPercentage()));

                // Discount from total price is equal to discount per se.
                BigDecimal discountOfTotalPrice = totalPriceBeforeDiscount.subtract(shoppingCartItem.getTotalPrice());
                // The amount and the redeemed amount are the same before-and-after difference of
                // the line total: a line that drops from 20.00 to 19.40 records 0.60.
                orderItemDiscount.setAmount(discountOfTotalPrice);
                orderItemDiscount.setAmountRedeemed(discountOfTotalPrice);

                // Appended last, so this entry becomes the most recent discount checked above on
                // later runs.
                orderItemDiscount.setSequence(shoppingCartItem.getDiscounts().size() + 1);
                shoppingCartItem.getDiscounts().add(orderItemDiscount);
            }
        }
    }
}
