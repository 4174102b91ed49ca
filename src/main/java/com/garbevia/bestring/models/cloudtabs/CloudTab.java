/*
 * Builds a tab held in the cloud from a server response and lets new cart items be merged into it.
 * The constructor copies the tab fields, turns the first CREATED card payment into encrypted card
 * info, and rebuilds every item as a TabProduct with its own Product, adding tax to the display
 * price on tax-inclusive menus. The merge method adds to or appends lines and returns only the
 * lines it touched. It keeps the first discount of each discounted line in step with the new
 * quantity.
 */
package com.garbevia.bestring.models.cloudtabs;

import android.content.Context;
import android.util.Log;

import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.StoredCloudTabPaymentStatus;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.StoredCloudTabPayment;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.MathUtils;
import com.garbevia.bestring.webservices.responses.FullCloudTabContent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

public class CloudTab extends Tab {
    private List<StoredCloudTabPayment> payments;
    private long updatedAt;
    private long orderId;
    private String orderTabletGeneratedId;
    /**
     * Marked transient, so default Java serialization skips it; the constructor never sets it.
     */
    private transient double coupon;

    /**
     * The response's item list must be non-null, and the shared ShoppingCart must already hold a
     * menu, because each item reads its tax type.
     */
    public CloudTab(Context context, FullCloudTabContent cloudTabContent) {
        setOrderTabletGeneratedId(cloudTabContent.getOrderTabletGeneratedId());
        setOrderId(cloudTabContent.getOrderId());
        setId(cloudTabContent.getId());
        setName(cloudTabContent.getName());
        setStatus(cloudTabContent.getTabStatus());
        setOpenTimestamp(cloudTabContent.getOpenTimestamp());
        setServiceFeeRate(cloudTabContent.getServiceFeeRate());
        setServiceFeeTaxRate(cloudTabContent.getServiceFeeTaxRate());
        setTips(cloudTabContent.getTip());
        setLocal(false);
        setPayments(cloudTabContent.getPayments());
        if (getPayments() != null && getPayments().size() > 0) {
            // the first created credit card payment becomes the tab's card payment
            for (StoredCloudTabPayment payment : getPayments()) {
                if (null != payment.getCreditCardType() && payment.getStatus() == StoredCloudTabPaymentStatus.CREATED) {
                    CreditCardInfo magtekPayment = new CreditCardInfo();
                    magtekPayment.setType(payment.getCreditCardType());
                    magtekPayment.setLastFour(payment.getLastFourDigits());
                    magtekPayment.setFirstSix(payment.getFirstSixDigits());
                    try {
                        // A Crypter is built only for the one payment that matches, from key files
                        // read from the app resources under "keys".
                        Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
                        magtekPayment.setNumber(crypter.encrypt(payment.getLastFourDigits()));
                        // The expiry string is cut by position, taking characters 0-1 as the month
                        // and 3-4 as the year, so it needs at least five characters, such as a
                        // value of the form MM/YY.
                        magtekPayment.setEncryptedExpirationMonth(crypter.encrypt(payment.getExpirationDate().substring(0, 2)));
                        magtekPayment.setEncryptedExpirationYear(crypter.encrypt(payment.getExpirationDate().substring(3, 5)));
                        magtekPayment.setCardholderName(crypter.encrypt(payment.getNameOnCard()));
                    } catch (KeyczarException e) {
                        // On failure only a log line is written; the card info is still attached,
                        // with whatever fields were set before the failure.
                        Log.wtf("CloudTab", "Unable to encrypt exp date");
                    }
                    setMagtekPayment(magtekPayment);
                    break;
                }
            }
        }
        setUpdatedAt(cloudTabContent.getUpdatedAt());
        // A fresh list replaces any earlier lines, so the tab holds exactly the response's items,
        // in their order.
        setTabProducts(new ArrayList<TabProduct>());
        for (CloudTabItem item : cloudTabContent.getItems()) {
            Product product = new Product();
            product.setId(item.getProductId());
            product.setProductClass(item.getProductClass());
            product.setDescription(item.getCustomDescription());
            product.setDisplayName(item.getCustomDescription());
            product.setTaxRate(item.getTaxRate());
            // Tax is added only on tax-inclusive menus and only for positive prices; zero or
            // negative prices keep their raw value.
            if (ShoppingCart.getInstance().getMenu().getMenuTaxType() == TaxType.INCLUSIVE && item.getPrice().compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal itemPrice = item.getPrice();
                // ROUND_HALF_UP is a rounding mode, not a scale, so the quotient keeps the
                // product's scale. For example, 10.00 * 8.0 / 100 = 0.800, and 10.00 + 0.800
                // rounds to 10.80.
                BigDecimal taxAmount = itemPrice.multiply(BigDecimal.valueOf(item.getTaxRate())).divide(Constants.BIG_DECIMAL_HUNDRED, BigDecimal.ROUND_HALF_UP);
                itemPrice = itemPrice.add(taxAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
                product.setDisplayPrice(itemPrice);
            } else {
                product.setDisplayPrice(item.getPrice());
            }

            TabProduct tabProduct = new TabProduct();
            // Lines keep the server item id, and tabId is not set here.
            tabProduct.setId(item.getId());
            tabProduct.setStatus(item.getStatus());
            tabProduct.setProduct(product);
            if (null != item.getDiscounts()) {
                tabProduct.getDiscounts().addAll(item.getDiscounts());
                // The sort uses OrderItemDiscount's own ordering, which decides which discount
                // sits at index 0 for later merges.
                Collections.sort(tabProduct.getDiscounts());
            }
            // The unit price comes from the item's extended final price, not from the display
            // price computed above.
            tabProduct.setUnitPrice(item.getExtendedFinalPrice());
            tabProduct.setStatus(item.getStatus());
            tabProduct.setQuantity(item.getQuantity());
            getTabProducts().add(tabProduct);
        }
    }

    public String getOrderTabletGeneratedId() {
        return orderTabletGeneratedId;
    }

    public void setOrderTabletGeneratedId(String orderTabletGeneratedId) {
        this.orderTabletGeneratedId = orderTabletGeneratedId;
    }

    public long getOrderId() {

        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public double getCoupon() {
        return coupon;
    }

    public void setCoupon(double coupon) {
        this.coupon = coupon;
    }

    public List<StoredCloudTabPayment> getPayments() {
        return payments;
    }

    public void setPayments(List<StoredCloudTabPayment> payments) {
        this.payments = payments;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Adds the given shoppingCartItems to this tab, or increases the quantity of the matching tab products.
     *
     * @return the added or changed tab products
     */
    public List<TabProduct> addCurrentShoppingCartItemsToCloudTab(List<ShoppingCartItem> shoppingCartItems) {
        List<TabProduct> changedTabProducts = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            // Matches through indexOf and equals, as in Tab's add methods.
            int itemIndex = getTabProducts().indexOf(shoppingCartItem);
            if (itemIndex > -1) {
                TabProduct existingTabProduct = getTabProducts().get(itemIndex);
                int quantity = existingTabProduct.getQuantity() + shoppingCartItem.getQuantity();
                existingTabProduct.setQuantity(quantity);
                // A discounted line must already have a discount at index 0, or get(0) throws.
                // That discount's amount and redeemed amount are recomputed from the new total
                // price, the product and the quantity.
                if (existingTabProduct.getStatus() == ProductStatus.DISCOUNTED) {
                    BigDecimal discountDifference = MathUtils.getDiscountDifference(existingTabProduct.getTotalPrice(),
                            existingTabProduct.getProduct(), existingTabProduct.getQuantity());
                    OrderItemDiscount orderItemDiscount = existingTabProduct.getDiscounts().get(0);
                    orderItemDiscount.setAmount(discountDifference);
                    orderItemDiscount.setAmountRedeemed(discountDifference);
                }
                // Changed lines are collected in input order, so a line matched by two cart items
                // is listed twice.
                changedTabProducts.add(existingTabProduct);
            } else {
                // Unlike Tab's add methods, no adding timestamps are copied, on either new or
                // merged lines.
                TabProduct tabProduct = new TabProduct();
                tabProduct.setTabId(getId());
                tabProduct.setStatus(shoppingCartItem.getStatus());
                tabProduct.setProduct(shoppingCartItem.getProduct());
                tabProduct.setQuantity(shoppingCartItem.getQuantity());
                tabProduct.setUnitPrice(shoppingCartItem.getUnitPrice());
                tabProduct.getDiscounts().addAll(shoppingCartItem.getDiscounts());
                getTabProducts().add(tabProduct);
                changedTabProducts.add(tabProduct);
            }
        }
        return changedTabProducts;
    }
}
