/*
 * Models a tab: its settings, card payment data and a list of TabProduct lines. All money figures
 * are derived from that list on each call. The totals build on each other: the items total feeds
 * the service fee, the fee feeds its tax, taxes plus items give the order total, the fee is added
 * for the total without tip, and tips complete the grand total. Two add methods merge incoming
 * lines into the list by equality, and changeTabProductsStatus rewrites every line to match the
 * tab's status. Nothing is cached, so any change to the list or the rates shows up in the next
 * total.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.MathUtils;

import java.math.BigDecimal;
import java.util.List;

public class Tab extends BaseModel {
    private String name;
    /**
     * Starts at zero so getGrandTotal works before any tip is set; if null is set later,
     * getGrandTotal throws.
     */
    private BigDecimal tips = BigDecimal.ZERO;
    /**
     * A whole-number percent of the items total, so 18 means 18 percent.
     */
    private int serviceFeeRate;
    /**
     * A percent applied to the service fee itself, not to the items, and it may be fractional,
     * such as 8.25.
     */
    private double serviceFeeTaxRate;
    private long menuId;
    private long locationId;
    private long openTimestamp;
    private long closeTimestamp;
    /**
     * Has no default, so setTabProducts must run before any counting, totalling or adding; every
     * derived figure reads this list.
     */
    private List<TabProduct> tabProducts;
    /**
     * Read by changeTabProductsStatus to pick the new line status; a new tab starts at
     * REGULAR_PRICE.
     */
    private TabStatus status = TabStatus.REGULAR_PRICE;
    private CreditCardInfo magtekPayment;
    private EmvSwipeData emvPayment;
    // defines if this is a cloud tab -> false or a local one -> true
    private boolean local;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getTips() {
        return tips;
    }

    public void setTips(BigDecimal tips) {
        this.tips = tips;
    }

    public int getServiceFeeRate() {
        return serviceFeeRate;
    }

    public void setServiceFeeRate(int serviceFeeRate) {
        this.serviceFeeRate = serviceFeeRate;
    }

    public double getServiceFeeTaxRate() {
        return serviceFeeTaxRate;
    }

    public void setServiceFeeTaxRate(double serviceFeeTaxRate) {
        this.serviceFeeTaxRate = serviceFeeTaxRate;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public long getOpenTimestamp() {
        return openTimestamp;
    }

    public void setOpenTimestamp(long openTimestamp) {
        this.openTimestamp = openTimestamp;
    }

    public long getCloseTimestamp() {

        return closeTimestamp;
    }

    public void setCloseTimestamp(long closeTimestamp) {
        this.closeTimestamp = closeTimestamp;
    }

    public List<TabProduct> getTabProducts() {
        return tabProducts;
    }

    public void setTabProducts(List<TabProduct> tabProducts) {
        this.tabProducts = tabProducts;
    }

    public TabStatus getStatus() {
        return status;
    }

    public void setStatus(TabStatus status) {
        this.status = status;
    }

    public CreditCardInfo getMagtekPayment() {
        return magtekPayment;
    }

    public void setMagtekPayment(CreditCardInfo magtekPayment) {
        this.magtekPayment = magtekPayment;
    }

    public EmvSwipeData getEmvPayment() {
        return emvPayment;
    }

    public void setEmvPayment(EmvSwipeData emvPayment) {
        this.emvPayment = emvPayment;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * @return the number of products that are currently added to this tab. Takes into account the quantity(ies) of each tab product.
     */
    public int getProductsCounter() {
        int counter = 0;

        // Sums quantities, not lines: two lines of quantity 3 and 1 give 4, and an empty list
        // gives 0.
        for (TabProduct selectedProduct : tabProducts) {
            counter += selectedProduct.getQuantity();
        }

        return counter;
    }

    public BigDecimal getServiceFee() {
        // Example: an items total of 25.00 at rate 18 gives 450.00, which divided by 100 to two
        // places half-up is 4.50; a rate of 0 gives 0.00.
        return getItemsTotal().multiply(BigDecimal.valueOf(serviceFeeRate)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getServiceFeeTax() {
        // Example: a 4.50 fee at tax rate 8.25 gives 37.1250, which divided by 100 is 0.371250 and
        // rounds to 0.37; BigDecimal.valueOf takes the double's shortest decimal text, so 8.25
        // stays exact.
        return getServiceFee().multiply(BigDecimal.valueOf(serviceFeeTaxRate)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getItemsTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (TabProduct item : tabProducts) {
            total = total.add(item.getTotalPrice());
        }
        // Line totals are added at full precision and rounded once, to two places, at the end.
        return total.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getTaxesTotal() {
        BigDecimal taxesTotal = BigDecimal.ZERO;
        for (TabProduct selectedProduct : tabProducts) {
            taxesTotal = taxesTotal.add(selectedProduct.getTotalTax());
        }
        // The service fee tax is folded in here, so the order total already carries it, while the
        // fee itself is only added in getTotalWithoutTip.
        taxesTotal = taxesTotal.add(getServiceFeeTax());
        return taxesTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getGrandTotal() {
        // Grand total is items plus taxes (including the fee tax) plus fee plus tips; for example
        // 25.00 + 2.37 + 4.50 + 5.00 = 36.87.
        return getTotalWithoutTip().add(tips).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getTotalWithoutTip() {
        return getOrderTotal().add(getServiceFee()).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getOrderTotal() {
        return getItemsTotal().add(getTaxesTotal()).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public void addCurrentShoppingCartItemsToTab(List<ShoppingCartItem> selectedTabShoppingCartItems) {
        for (ShoppingCartItem shoppingCartItem : selectedTabShoppingCartItems) {
            // indexOf compares the cart item with each TabProduct through equals; a hit merges
            // into that line and a miss appends a new one.
            int itemIndex = tabProducts.indexOf(shoppingCartItem);
            if (itemIndex > -1) {
                TabProduct existingTabProduct = tabProducts.get(itemIndex);
                // A merge adds the quantities, so 2 on the tab plus 3 from the cart gives 5, and
                // appends the adding timestamps; the incoming discounts, status and price are not
                // carried over.
                existingTabProduct.setQuantity(existingTabProduct.getQuantity() + shoppingCartItem.getQuantity());
                existingTabProduct.getAddingTimestamps().addAll(shoppingCartItem.getAddingTimestamps());
                tabProducts.set(itemIndex, existingTabProduct);
            } else {
                TabProduct tabProduct = new TabProduct();
                // A new line takes this tab's current id and copies the status, product, quantity
                // and unit price, then appends the cart item's discounts and timestamps to the
                // line's own lists.
                tabProduct.setTabId(getId());
                tabProduct.setStatus(shoppingCartItem.getStatus());
                tabProduct.setProduct(shoppingCartItem.getProduct());
                tabProduct.setQuantity(shoppingCartItem.getQuantity());
                tabProduct.setUnitPrice(shoppingCartItem.getUnitPrice());
                tabProduct.getDiscounts().addAll(shoppingCartItem.getDiscounts());
                tabProduct.getAddingTimestamps().addAll(shoppingCartItem.getAddingTimestamps());
                tabProducts.add(tabProduct);
            }
        }
    }

    /**
     * Adds or modify the given selectedTabItems to the tab
     */
    public void addTabItemsToTab(List<TabProduct> selectedTabItems) {
        for (TabProduct selectedTabItem : selectedTabItems) {
            // Uses the same merge rule as for cart items: an equal line gains quantity and
            // timestamps, and any other item is copied in as a new line carrying this tab's id.
            int itemIndex = tabProducts.indexOf(selectedTabItem);
            if (itemIndex > -1) {
                TabProduct existingTabProduct = tabProducts.get(itemIndex);
                existingTabProduct.setQuantity(existingTabProduct.getQuantity() + selectedTabItem.getQuantity());
                existingTabProduct.getAddingTimestamps().addAll(selectedTabItem.getAddingTimestamps());
                tabProducts.set(itemIndex, existingTabProduct);
            } else {
                TabProduct tabProduct = new TabProduct();
                tabProduct.setTabId(getId());
                tabProduct.setStatus(selectedTabItem.getStatus());
                tabProduct.setQuantity(selectedTabItem.getQuantity());
                tabProduct.setProduct(selectedTabItem.getProduct());
                tabProduct.setUnitPrice(selectedTabItem.getUnitPrice());
                tabProduct.getDiscounts().addAll(selectedTabItem.getDiscounts());
                tabProduct.getAddingTimestamps().addAll(selectedTabItem.getAddingTimestamps());
                tabProducts.add(tabProduct);
            }
        }
    }

    public void changeTabProductsStatus(boolean cleanDiscounts) {
        // Starts at VOIDED, so any tab status not listed below, such as REGULAR_PRICE, also voids
        // every line.
        ProductStatus status = ProductStatus.VOIDED;
        DiscountType discountType = null;
        switch (getStatus()) {
            case WALKED:
            case VOIDED:
                status = ProductStatus.VOIDED;
                break;
            case COMPLEMENTARY:
                status = ProductStatus.DISCOUNTED;
                discountType = DiscountType.COMPLIMENTARY;
                break;
            case SPILLED:
                status = ProductStatus.DISCOUNTED;
                discountType = DiscountType.SPILLED;
                break;
        }
        // Every line is rewritten. With cleanDiscounts its old discounts are removed; otherwise
        // they are kept but each is marked not current.
        for (TabProduct product : tabProducts) {
            if (cleanDiscounts) {
                product.getDiscounts().clear();
            } else {
                for (OrderItemDiscount orderItemDiscount : product.getDiscounts()) {
                    orderItemDiscount.setCurrent(false);
                }
            }
            if (status == ProductStatus.DISCOUNTED) {
                // Each discounted line gets one 100 percent discount of the chosen type with
                // sequence 1. Its amount and redeemed amount both come from
                // MathUtils.getDiscountDifference, called with zero and the line's product and
                // quantity.
                OrderItemDiscount discount = new OrderItemDiscount();
                discount.setType(discountType);
                discount.setPercentage(Constants.BIG_DECIMAL_HUNDRED);
                BigDecimal discountDifference = MathUtils.getDiscountDifference(BigDecimal.ZERO, product.getProduct(), product.getQuantity());
                discount.setAmount(discountDifference);
                discount.setAmountRedeemed(discountDifference);
                discount.setSequence(1);
                product.getDiscounts().add(discount);
            }
            product.setStatus(status);
            // The unit price drops to zero for every line, whether voided or discounted.
            product.setUnitPrice(BigDecimal.ZERO);
        }
    }
}
