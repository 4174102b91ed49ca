/*
 * Holds one order's identity, money totals, line items and payments, and moves between Android
 * components as a Parcelable and to JSON through Gson annotations. Line items are built in one
 * pass by one of four converters that turn shopping-cart entries or tab products into OrderItem
 * objects, with prices held at six decimal places; each call replaces the previous item list.
 * Payments accumulate in a list that the two remaining-balance methods subtract from the grand
 * total, rounding to cents. writeToParcel and the Parcel constructor must keep the same field
 * order, since the Parcel is read back by position.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.OrderSource;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.utils.Constants;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Money values are BigDecimal so cent arithmetic stays exact; most fields are plain bean
 * properties with no checks in their setters.
 */
public class Order implements Parcelable{

    /**
     * Android looks up this public static CREATOR to rebuild an Order from a Parcel; it hands off
     * to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
    private String orderId;
    private long menuId;
    private MenuCurrency currency;
    private long userId;
    private String username;
    private long locationId;
    private long locationGroupId;
    private long timestamp;
    private SendType sendType;
    private Tab tab;
    private boolean isTab;
    private String appVersion;
    private BigDecimal subtotal;
    /**
     * Being transient, orderTotal is left out of Gson's JSON and of Java serialization, but
     * writeToParcel still writes it, so it survives a Parcel round trip.
     */
    private transient BigDecimal orderTotal;
    private BigDecimal taxesTotal;
    private BigDecimal tip;
    private int serviceFeeRate;
    private BigDecimal serviceFee;
    private double serviceFeeTaxRate;
    private BigDecimal serviceFeeTax;
    private BigDecimal surchargeTotal;
    private BigDecimal grandTotalBeforeVariableCharges;
    private BigDecimal grandTotal;
    private ArrayList<OrderItem> items;
    private int itemsCounter;
    private String orderNote;
    private ArrayList<OrderPayment> payments;
    private OrderSource source;
    private String uniqueServingNumber;
    private DiningPreference diningPreference;
    private long tabletId;
    private OrderCoupon coupon;

    /**
     * Starts with an empty payment list, zeroed totals and the NORMAL source so arithmetic on a
     * fresh order does not meet null; grandTotal, items, coupon and the identifiers stay null or
     * zero until set, so getRemainingBalance needs setGrandTotal first.
     */
    public Order() {
        payments = new ArrayList<>();
        appVersion = "5.10.7";
        subtotal = BigDecimal.ZERO;
        orderTotal = BigDecimal.ZERO;
        taxesTotal = BigDecimal.ZERO;
        tip = BigDecimal.ZERO;
        serviceFee = BigDecimal.ZERO;
        serviceFeeTax = BigDecimal.ZERO;
        surchargeTotal = BigDecimal.ZERO;
        grandTotalBeforeVariableCharges = BigDecimal.ZERO;
        source = OrderSource.NORMAL;
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them; fields that writeToParcel
     * does not write keep their Java defaults (null, zero or false) here.
     */
    protected Order(Parcel in) {
        this.subtotal = (BigDecimal) in.readSerializable();
        this.taxesTotal = (BigDecimal) in.readSerializable();
        this.tip = (BigDecimal) in.readSerializable();
        this.surchargeTotal = (BigDecimal) in.readSerializable();
        this.grandTotal = (BigDecimal) in.readSerializable();
        this.grandTotalBeforeVariableCharges = (BigDecimal) in.readSerializable();
        this.orderTotal = (BigDecimal) in.readSerializable();
        this.itemsCounter = in.readInt();
        // The OrderPayment class loader lets the Parcel find OrderPayment.CREATOR when it rebuilds
        // each element.
        this.payments = in.readArrayList(OrderPayment.class.getClassLoader());
        this.appVersion = in.readString();
        this.source = (OrderSource) in.readSerializable();
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public MenuCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(MenuCurrency currency) {
        this.currency = currency;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isTab() {
        return this.isTab;
    }

    /**
     * Sets only the boolean flag; the tab object in the tab field is set separately through
     * setTab.
     */
    public void setIsTab(boolean tab) {
        this.isTab = tab;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTabletId() {
        return tabletId;
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public SendType getSendType() {
        return sendType;
    }

    public void setSendType(SendType sendType) {
        this.sendType = sendType;
    }

    public Tab getTab() {
        return tab;
    }

    public void setTab(Tab tab) {
        this.tab = tab;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(BigDecimal orderTotal) {
        this.orderTotal = orderTotal;
    }

    public BigDecimal getTaxesTotal() {
        return taxesTotal;
    }

    public void setTaxesTotal(BigDecimal taxesTotal) {
        this.taxesTotal = taxesTotal;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public void setTip(BigDecimal tip) {
        this.tip = tip;
    }

    public int getServiceFeeRate() {
        return this.serviceFeeRate;
    }

    public void setServiceFeeRate(int serviceFeeRate) {
        this.serviceFeeRate = serviceFeeRate;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public double getServiceFeeTaxRate() {
        return serviceFeeTaxRate;
    }

    public void setServiceFeeTaxRate(double serviceFeeTaxRate) {
        this.serviceFeeTaxRate = serviceFeeTaxRate;
    }

    public BigDecimal getServiceFeeTax() {
        return serviceFeeTax;
    }

    public void setServiceFeeTax(BigDecimal serviceFeeTax) {
        this.serviceFeeTax = serviceFeeTax;
    }

    public BigDecimal getSurchargeTotal() {
        return surchargeTotal;
    }

    public void setSurchargeTotal(BigDecimal surchargeTotal) {
        this.surchargeTotal = surchargeTotal;
    }

    public BigDecimal getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(BigDecimal grandTotal) {
        this.grandTotal = grandTotal;
    }

    public BigDecimal getGrandTotalBeforeVariableCharges() {
        return grandTotalBeforeVariableCharges;
    }

    public void setGrandTotalBeforeVariableCharges(BigDecimal grandTotalBeforeVariableCharges) {
        this.grandTotalBeforeVariableCharges = grandTotalBeforeVariableCharges;
    }

    public int getItemsCounter() {
        return itemsCounter;
    }

    public void setItemsCounter(int itemsCounter) {
        this.itemsCounter = itemsCounter;
    }

    public OrderSource getSource() {
        return source;
    }

    public void setSource(OrderSource source) {
        this.source = source;
    }

    public String getUniqueServingNumber() {
        return uniqueServingNumber;
    }

    public void setUniqueServingNumber(String uniqueServingNumber) {
        this.uniqueServingNumber = uniqueServingNumber;
    }

    public DiningPreference getDiningPreference() {
        return diningPreference;
    }

    public void setDiningPreference(DiningPreference diningPreference) {
        this.diningPreference = diningPreference;
    }

    /**
     * Returns the stored list itself, so caller edits change this order; it is null until one of
     * the converters below has run.
     */
    public ArrayList<OrderItem> getItems() {
        return items;
    }

    /**
     * Rebuilds items from the cart at regular prices, carrying modifiers and, for combos, one
     * SubOrderItem per combo product with the combo price spread across them. A null cartItems
     * list throws NullPointerException at the loop.
     */
    public void setItemsFromShoppingCart(List<ShoppingCartItem> cartItems) {

        //convert cart items to order items.
        this.items = new ArrayList<>();
        for (ShoppingCartItem sci : cartItems) {
            OrderItem orderItem = new OrderItem();
            orderItem.setProductId(sci.getProduct().getId());
            orderItem.setQuantity(sci.getQuantity());
            orderItem.setProductClass(sci.getProduct().getProductClass());
            orderItem.setCustomDescription(sci.getProduct().getDisplayName());
            orderItem.setStatus(sci.getStatus());
            // Cart discounts are copied only when the item status is DISCOUNTED; other items start
            // with whatever discounts a new OrderItem holds.
            if (orderItem.getStatus() == ProductStatus.DISCOUNTED) {
                orderItem.getDiscounts().addAll(sci.getDiscounts());
            }
            // Price and final price are rounded half-up to six places, e.g. 4.9999995 becomes
            // 5.000000; total price and tax are stored as the cart computed them.
            BigDecimal originalPrice = sci.getOriginalComboPrice().setScale(6, BigDecimal.ROUND_HALF_UP);
            orderItem.setPrice(originalPrice);
            orderItem.setFinalPrice(sci.getUnitPrice().setScale(6, BigDecimal.ROUND_HALF_UP));
            orderItem.setTotalPrice(sci.getTotalPrice());
            orderItem.setTax(sci.getTotalTax());
            orderItem.setTaxRate(sci.getDefaultAndCashTaxRate());
            orderItem.setPrinterType(sci.getProduct().getPrinterType());
            orderItem.setAddingTimestamps(sci.getAddingTimestamps());
            // The tax rate and quantity must already be set on orderItem, since each
            // OrderItemModifier is built from both.
            if (sci.getModifiers() != null && sci.getModifiers().size() > 0) {
                orderItem.setModifiers(new ArrayList<OrderItemModifier>());
                for (Modifier m : sci.getModifiers()) {
                    originalPrice = originalPrice.add(m.getAdjustedPriceChange(orderItem.getTaxRate()));
                    OrderItemModifier orderModifier = new OrderItemModifier(m, orderItem.getTaxRate(), orderItem.getQuantity());
                    orderItem.getModifiers().add(orderModifier);
                }
            }
            // The size check means the equal split below never divides by zero.
            if (sci.getComboProducts() != null && sci.getComboProducts().size() > 0) {
                //create sub items.
                BigDecimal quantity = new BigDecimal(orderItem.getQuantity());
                // Turns a percent rate into a multiplier, e.g. 8.25 becomes 0.082500.
                BigDecimal taxFactor = BigDecimal.valueOf(orderItem.getTaxRate())
                        .divide(Constants.BIG_DECIMAL_HUNDRED, 6, BigDecimal.ROUND_HALF_UP);
                orderItem.setSubItems(new ArrayList<SubOrderItem>());

                // calculate ratio for sub values of the combo.
                BigDecimal suggestedPriceTotals = BigDecimal.ZERO;
                // The pool to spread starts at the combo product's own price and grows by each
                // part's adjusted price change.
                BigDecimal subItemPrice = sci.getProduct().getPrice();
                for (ComboProduct comboProduct : sci.getComboProducts()) {
                    suggestedPriceTotals = suggestedPriceTotals.add(comboProduct.getProduct().getAdjustedSuggestedPrice(orderItem.getTaxRate()));
                    subItemPrice = subItemPrice.add(comboProduct.getProduct().getAdjustedPriceChange(comboProduct.getComboTaxRate()));
                }
                // price ratio when suggested prices are specified; otherwise split the combo price to items equally
                BigDecimal subItemFinalPrice = null;
                BigDecimal priceRatio = BigDecimal.ONE;
                // With suggested prices, parts are scaled by pool over suggested total: a 10.00
                // combo with two parts suggested at 6.00 gives ratio 0.833333, so each part's
                // final price is 4.999998; with no suggested prices, 10.00 over three parts gives
                // 3.333333 each and the ratio stays 1.
                if (suggestedPriceTotals.compareTo(BigDecimal.ZERO) > 0) {
                    priceRatio = subItemPrice.divide(suggestedPriceTotals, 6, BigDecimal.ROUND_HALF_UP);
                } else {
                    subItemFinalPrice = subItemPrice.divide(new BigDecimal(sci.getComboProducts().size()), 6, BigDecimal.ROUND_HALF_UP);
                }

                for (ComboProduct comboProduct : sci.getComboProducts()) {
                    SubOrderItem subItem = new SubOrderItem();
                    subItem.setProductId(comboProduct.getProduct().getId());
                    subItem.setQuantity(orderItem.getQuantity());
                    subItem.setCustomDescription(comboProduct.getProduct().getDisplayName());
                    subItem.setPrinterType(comboProduct.getProduct().getPrinterType());
                    BigDecimal newPriceChange =
                            comboProduct.getProduct().getAdjustedPriceChange(comboProduct.getComboTaxRate());
                    // The price change is stored as a line amount, per-unit change times the combo
                    // quantity.
                    newPriceChange = newPriceChange.multiply(new BigDecimal(orderItem.getQuantity()));
                    subItem.setPriceChange(newPriceChange);

                    // both price and final price

                    BigDecimal itemPrice = comboProduct.getProduct().getAdjustedSuggestedPrice(orderItem.getTaxRate());
                    // price keeps the unscaled suggested price, so price minus final price is what
                    // the combo takes off each unit.
                    itemPrice = itemPrice.setScale(6, BigDecimal.ROUND_HALF_UP);
                    subItem.setPrice(itemPrice);

                    if (suggestedPriceTotals.compareTo(BigDecimal.ZERO) > 0) {
                        itemPrice = itemPrice.multiply(priceRatio).setScale(6, BigDecimal.ROUND_HALF_UP);
                    } else {
                        itemPrice = subItemFinalPrice;
                    }

                    subItem.setFinalPrice(itemPrice);

                    // Totals and tax are per line: final price 4.999998 times quantity 2 is
                    // 9.999996, and with taxFactor 0.082500 the tax is 0.824999 after rounding.
                    subItem.setTotalPrice(itemPrice.multiply(quantity));
                    itemPrice = subItem.getTotalPrice().multiply(taxFactor).setScale(6, BigDecimal.ROUND_HALF_UP);
                    subItem.setTax(itemPrice);
                    subItem.setTaxRate(orderItem.getTaxRate());

                    OrderItemDiscount orderItemDiscount = new OrderItemDiscount();
                    orderItemDiscount.setType(DiscountType.COMBO_DISCOUNTED);
                    // The discount amount is the per-unit gap times quantity, e.g. (6.000000 -
                    // 4.999998) × 2 = 2.000004; amountRedeemed takes the same value.
                    orderItemDiscount.setAmount(subItem.getPrice().subtract(subItem.getFinalPrice()).multiply(quantity));
                    orderItemDiscount.setAmountRedeemed(orderItemDiscount.getAmount());
                    orderItemDiscount.setCurrent(true);
                    // The percentage is 100 minus the ratio as a percent: ratio 0.833333 gives
                    // 16.666700, while the equal-split path keeps ratio 1 and so records 0.
                    orderItemDiscount.setPercentage(Constants.BIG_DECIMAL_HUNDRED.subtract(priceRatio.multiply(Constants.BIG_DECIMAL_HUNDRED)));
                    orderItemDiscount.setSequence(1);
                    subItem.getDiscounts().add(orderItemDiscount);

                    // Part modifiers use the parent's tax rate and quantity, not the combo
                    // product's own tax rate.
                    if (comboProduct.getModifiers() != null && comboProduct.getModifiers().size() > 0) {
                        subItem.setModifiers(new ArrayList<OrderItemModifier>());
                        for (Modifier m : comboProduct.getModifiers()) {
                            OrderItemModifier orderModifier = new OrderItemModifier(m, orderItem.getTaxRate(), orderItem.getQuantity());
                            subItem.getModifiers().add(orderModifier);
                        }
                    }
                    orderItem.getSubItems().add(subItem);
                }
            }

            this.items.add(orderItem);
        }
    }

    /**
     * Same cart conversion but with the digital price, unit price, totals, tax and tax rate;
     * modifiers and combo parts are not carried over.
     */
    void setDigitalItemsFromShoppingCart(List<ShoppingCartItem> cartItems) {

        //convert cart items to order items.
        this.items = new ArrayList<>();
        for (ShoppingCartItem sci : cartItems) {
            OrderItem orderItem = new OrderItem();
            orderItem.setProductId(sci.getProduct().getId());
            orderItem.setQuantity(sci.getQuantity());
            orderItem.setProductClass(sci.getProduct().getProductClass());
            orderItem.setCustomDescription(sci.getProduct().getDisplayName());
            orderItem.setStatus(sci.getStatus());
            if (orderItem.getStatus() == ProductStatus.DISCOUNTED) {
                orderItem.getDiscounts().addAll(sci.getDiscounts());
            }
            orderItem.setPrice(sci.getProduct().getDigitalPrice().setScale(6, BigDecimal.ROUND_HALF_UP));
            orderItem.setFinalPrice(sci.getDigitalUnitPrice().setScale(6, BigDecimal.ROUND_HALF_UP));
            orderItem.setTotalPrice(sci.getDigitalTotalPrice());
            orderItem.setTax(sci.getDigitalTotalTax());
            orderItem.setTaxRate(sci.getProduct().getDigitalTaxRate());
            orderItem.setPrinterType(sci.getProduct().getPrinterType());
            orderItem.setAddingTimestamps(sci.getAddingTimestamps());
            this.items.add(orderItem);
        }
    }

    /**
     * Builds items at cash-discounted prices while price keeps the regular product price, and
     * records the cash saving as an extra discount on each item.
     */
    void setCashDiscountedItemsFromShoppingCart(List<ShoppingCartItem> cartItems) {

        //convert cart items to order items.
        this.items = new ArrayList<>();
        for (ShoppingCartItem sci : cartItems) {
            OrderItem orderItem = new OrderItem();
            orderItem.setProductId(sci.getProduct().getId());
            orderItem.setQuantity(sci.getQuantity());
            orderItem.setProductClass(sci.getProduct().getProductClass());
            orderItem.setCustomDescription(sci.getProduct().getDisplayName());
            // Unlike the other cart converters, existing discounts are copied whatever the status
            // is.
            orderItem.getDiscounts().addAll(sci.getDiscounts());
            orderItem.setStatus(sci.getStatus());
            orderItem.setPrice(sci.getProduct().getPrice().setScale(6, BigDecimal.ROUND_HALF_UP));
            orderItem.setFinalPrice(sci.getCashDiscountedUnitPrice().setScale(6, BigDecimal.ROUND_HALF_UP));
            orderItem.setTotalPrice(sci.getCashDiscountedTotalPrice());
            orderItem.setTax(sci.getCashDiscountedTotalTax());
            orderItem.setTaxRate(sci.getProduct().getTaxRate());
            orderItem.setPrinterType(sci.getProduct().getPrinterType());
            orderItem.setAddingTimestamps(sci.getAddingTimestamps());
            // Only items whose regular total is above zero get the cash discount and the forced
            // DISCOUNTED status; free items keep their own status.
            if (sci.getTotalPrice().compareTo(BigDecimal.ZERO) > 0) {
                orderItem.setStatus(ProductStatus.DISCOUNTED);
                OrderItemDiscount discount = new OrderItemDiscount();
                discount.setType(DiscountType.CASH_DISCOUNTED);
                // Reads the rate from the ShoppingCart singleton, so its menu, tender types and
                // cash settings must be loaded or this throws NullPointerException.
                discount.setPercentage(BigDecimal.valueOf(ShoppingCart.getInstance().getMenu().getTenderTypes().getCash().getCashDiscountPercentage()));
                // Amount is regular total minus cash total, e.g. 20.00 - 19.40 = 0.60, so the
                // discount matches what the cash price saves.
                BigDecimal amount = sci.getTotalPrice().subtract(sci.getCashDiscountedTotalPrice());
                discount.setAmount(amount);
                discount.setAmountRedeemed(amount);
                // The cash discount goes after any copied ones: with two discounts already present
                // it gets sequence 3.
                discount.setSequence(orderItem.getDiscounts().size() + 1);
                orderItem.getDiscounts().add(discount);
            }
            this.items.add(orderItem);
        }
    }

    /**
     * Rebuilds items from tab products, copying price, quantity, status, unit and total price, tax
     * and discounts; no modifiers or sub-items are made.
     */
    public void setItemsFromTab(List<TabProduct> tabProducts) {
        this.items = new ArrayList<>();
        for (TabProduct tp : tabProducts) {
            OrderItem orderItem = new OrderItem();
            orderItem.setProductId(tp.getProduct().getId());
            orderItem.setPrice(tp.getProduct().getPrice().setScale(6, BigDecimal.ROUND_HALF_UP));
            orderItem.setQuantity(tp.getQuantity());
            orderItem.setProductClass(tp.getProduct().getProductClass());
            orderItem.setCustomDescription(tp.getProduct().getDisplayName());
            orderItem.setStatus(tp.getStatus());
            orderItem.setFinalPrice(tp.getUnitPrice().setScale(6, BigDecimal.ROUND_HALF_UP));
            orderItem.setTotalPrice(tp.getTotalPrice());
            orderItem.setTax(tp.getTotalTax());
            orderItem.getDiscounts().addAll(tp.getDiscounts());
            this.items.add(orderItem);
        }

    }

    public ArrayList<OrderPayment> getPayments() {
        return payments;
    }

    public void setPayments(ArrayList<OrderPayment> payments) {
        this.payments = payments;
    }

    public OrderCoupon getCoupon() {
        return coupon;
    }

    public void setCoupon(OrderCoupon coupon) {
        this.coupon = coupon;
    }

    /**
     * Grand total minus every payment amount, rounded half-up to cents: 25.00 less 10.00 and 5.005
     * is 9.995, returned as 10.00. Overpayment gives a negative result, and a null grandTotal
     * throws NullPointerException.
     */
    public BigDecimal getRemainingBalance() {
        BigDecimal remBalance = this.getGrandTotal();
        for (OrderPayment payment : this.payments) {
            remBalance = remBalance.subtract(payment.getAmount());
        }
        return remBalance.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getRemainingBalanceWithoutTip() {
        BigDecimal remBalance = this.getGrandTotal();
        for (OrderPayment payment : this.payments) {
            remBalance = remBalance.subtract(payment.getAmount());
        }
        // The order-level tip is taken off after the payments: 25.00 with 10.00 paid and a 2.00
        // tip leaves 13.00.
        remBalance = remBalance.subtract(tip);
        return remBalance.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Zero says the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order in the Parcel constructor; adding, removing or moving
     * a field means changing both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.subtotal);
        dest.writeSerializable(this.taxesTotal);
        dest.writeSerializable(this.tip);
        dest.writeSerializable(this.surchargeTotal);
        dest.writeSerializable(this.grandTotal);
        dest.writeSerializable(this.grandTotalBeforeVariableCharges);
        dest.writeSerializable(this.orderTotal);
        dest.writeInt(this.itemsCounter);
        dest.writeList(this.payments);
        dest.writeString(this.appVersion);
        dest.writeSerializable(this.source);
    }

    /**
     * SerializedName makes Gson write these constants as the strings "0" and "1" and read them
     * back from those strings.
     */
    public enum SendType {
        @SerializedName("0")
        REAL_TIME,
        @SerializedName("1")
        BATCHED
    }
}
