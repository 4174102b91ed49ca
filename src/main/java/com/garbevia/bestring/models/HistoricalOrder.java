/*
 * Turns a live Order into a history record: it copies the order, menu and location ids, the
 * timestamp and the grand total, and marks the order as a local tab, a cloud tab or a regular
 * order. Each payment except NO_PAYMENT_NEEDED becomes a HistoricalOrderPayment, with card name
 * and last four, or uid and sponsor details, chosen by tender type. The whole order is then stored
 * as Gson JSON through the inherited setter. The no-argument constructor leaves every field unset
 * for callers to fill through the setters.
 */
package com.garbevia.bestring.models;

import android.content.Context;

import com.garbevia.bestring.enums.HistoricalOrderType;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.cloudtabs.CloudTabPayment;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

public class HistoricalOrder extends BatchedOrder {

    private BigDecimal total;
    /**
     * The converting constructor never sets this, so it stays null until setStatus is called.
     */
    private OrderStatus status;
    /**
     * Null after the no-argument constructor. The converting constructor starts it as an empty
     * list, so an order whose payments are all NO_PAYMENT_NEEDED ends with an empty list.
     */
    private List<HistoricalOrderPayment> payments;
    private long timestamp;
    private HistoricalOrderType type;

    public HistoricalOrder() {
    }

    /**
     * The Context is used only to load the Keyczar key set from resources when a cardholder name
     * must be decrypted.
     */
    public HistoricalOrder(Context context, Order order) {
        setOrderId(order.getOrderId());
        setMenuId(order.getMenuId());
        setLocationId(order.getLocationId());
        timestamp = order.getTimestamp();
        total = order.getGrandTotal();
        payments = new ArrayList<>();

        // A tab order is LOCAL or CLOUD depending on whether its tab is local. Any order that is
        // not a tab is REGULAR.
        if (order.isTab()) {
            setType(order.getTab().isLocal() ? HistoricalOrderType.LOCAL : HistoricalOrderType.CLOUD);
        } else {
            setType(HistoricalOrderType.REGULAR);
        }

        for (OrderPayment payment : order.getPayments()) {
            // Payments that needed no tender are not kept in the history
            if (payment.getType() != TenderType.NO_PAYMENT_NEEDED) {
                // These common fields are copied for every kept payment, whatever the tender type.
                // The switch below only adds type-specific details.
                HistoricalOrderPayment historicalOrderPayment = new HistoricalOrderPayment();
                historicalOrderPayment.setHistoricalOrderId(order.getOrderId());
                historicalOrderPayment.setType(payment.getType());
                historicalOrderPayment.setAmount(payment.getAmount());
                historicalOrderPayment.setEmail(payment.getEmail());
                historicalOrderPayment.setSignature(payment.getSignature());

                // Tender types without a case here, such as cash, keep only the common fields set
                // above.
                switch (payment.getType()) {
                    case CREDIT_SWIPE:
                    case CREDIT_MANUAL:
                        // The cast branches depend on the payment's runtime class. A swipe or
                        // manual payment of any other class keeps no card name or last four.
                        if (payment instanceof OrderPaymentMagTek) {
                            OrderPaymentMagTek magTekPayment = (OrderPaymentMagTek) payment;

                            try {
                                // A new Crypter is built for each such payment. If decryption
                                // throws KeyczarException, it is recorded to Crashlytics, the name
                                // stays unset, and the last four below is still stored.
                                Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
                                String rawCardholderName = crypter.decrypt(magTekPayment.getCreditCardInfo().getCardholderName());
                                // Keeps the text after the first space. For example, "AB CD EF"
                                // becomes "CD EF". A name with no space, or with a space only at
                                // index 0, is kept whole.
                                if (rawCardholderName.indexOf(" ") > 0) {
                                    rawCardholderName = rawCardholderName.substring(rawCardholderName.indexOf(" ") + 1, rawCardholderName.length());
                                }
                                historicalOrderPayment.setCreditCardName(rawCardholderName);
                            } catch (KeyczarException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            historicalOrderPayment.setCreditCardLastFour(magTekPayment.getCreditCardInfo().getLastFour());
                        } else if (payment instanceof OrderPaymentAnywhereCommerce) {
                            OrderPaymentAnywhereCommerce ancPayment = (OrderPaymentAnywhereCommerce) payment;

                            String rawCardholderName = ancPayment.getEmvSwipeData().getCardholderName();
                            // Keeps the text before the first slash. For example, "ABC/DEF"
                            // becomes "ABC". A name with no slash, or with a slash only at index
                            // 0, is kept whole.
                            if (rawCardholderName.indexOf("/") > 0) {
                                rawCardholderName = rawCardholderName.substring(0, rawCardholderName.indexOf("/"));
                            }
                            historicalOrderPayment.setCreditCardName(rawCardholderName);

                            // As in the dip and tap branch, only the masked PAN's last four
                            // characters are kept.
                            String maskedPAN = ancPayment.getEmvSwipeData().getMaskedPAN();
                            // The masked PAN needs at least four characters. For example,
                            // "XXXXXXXXXXXX1234" yields "1234".
                            historicalOrderPayment.setCreditCardLastFour(maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length()));
                        } else if (payment instanceof CloudTabPayment) {
                            CloudTabPayment cloudTabPayment = (CloudTabPayment) payment;

                            // Encrypted card info is checked first, and swipe data is used only
                            // when card info is null. If both are null, only the common fields are
                            // kept.
                            if (cloudTabPayment.getCreditCardInfo() != null) {
                                try {
                                    Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
                                    String rawCardholderName = crypter.decrypt(cloudTabPayment.getCreditCardInfo().getCardholderName());
                                    // Same name trimming as the swipe branch: the text after the
                                    // first space, when that space is past index 0.
                                    if (rawCardholderName.indexOf(" ") > 0) {
                                        rawCardholderName = rawCardholderName.substring(rawCardholderName.indexOf(" ") + 1, rawCardholderName.length());
                                    }
                                    historicalOrderPayment.setCreditCardName(rawCardholderName);
                                } catch (KeyczarException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                historicalOrderPayment.setCreditCardLastFour(cloudTabPayment.getCreditCardInfo().getLastFour());
                            } else if (cloudTabPayment.getEmvSwipeData() != null) {
                                String rawCardholderName = cloudTabPayment.getEmvSwipeData().getCardholderName();
                                // Same trimming as the other swipe-data branch: the text before
                                // the first slash, when that slash is past index 0.
                                if (rawCardholderName.indexOf("/") > 0) {
                                    rawCardholderName = rawCardholderName.substring(0, rawCardholderName.indexOf("/"));
                                }
                                historicalOrderPayment.setCreditCardName(rawCardholderName);

                                String maskedPAN = cloudTabPayment.getEmvSwipeData().getMaskedPAN();
                                historicalOrderPayment.setCreditCardLastFour(maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length()));
                            }
                        }
                        break;
                    case OPEN_LOOP:
                        // Relies on every OPEN_LOOP payment being an OrderPaymentOpenLoop. The two
                        // loaded-funds cases below rely on their own subclasses in the same way.
                        historicalOrderPayment.setUid(((OrderPaymentOpenLoop) payment).getOpenLoopInformation().getUid());
                        break;
                    case PATRON_LOADED_FUNDS:
                        historicalOrderPayment.setUid(((OrderPaymentPatronLoadedFunds) payment).getPatronLoadedFundsInformation().getUid());
                        break;
                    case SPONSOR_LOADED_FUNDS:
                        OrderPaymentSponsorLoadedFunds orderPaymentSponsorLoadedFunds = (OrderPaymentSponsorLoadedFunds) payment;
                        historicalOrderPayment.setUid(orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().getUid());
                        // Sponsor-loaded funds are the only case that records a sponsor id and
                        // name alongside the uid.
                        historicalOrderPayment.setSponsorId(orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().getSponsorId());
                        historicalOrderPayment.setSponsorName(orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().getSponsorName());
                        break;
                    // Dip and tap payments store only the last four of the EMV masked PAN, never a
                    // cardholder name.
                    case CREDIT_DIP:
                    case CREDIT_TAP:
                        if (payment instanceof OrderPaymentEMV) {
                            String maskedPAN = ((OrderPaymentEMV) payment).getEmvData().getMaskedPAN();
                            historicalOrderPayment.setCreditCardLastFour(maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length()));
                        }
                        else if (payment instanceof CloudTabPayment) {
                            String maskedPAN = ((CloudTabPayment) payment).getEmvData().getMaskedPAN();
                            historicalOrderPayment.setCreditCardLastFour(maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length()));
                        }
                        break;
                }

                // Kept payments are appended in the same order as the source order's payments.
                payments.add(historicalOrderPayment);
            }
        }

        // Runs after the payment loop and serializes the full source order, including its original
        // payment objects, with Gson's default settings against the declared Order type.
        setOrderJson(new GsonBuilder().create().toJson(order, Order.class));
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public List<HistoricalOrderPayment> getPayments() {
        return payments;
    }

    public void setPayments(List<HistoricalOrderPayment> payments) {
        this.payments = payments;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public HistoricalOrderType getType() {
        return type;
    }

    public void setType(HistoricalOrderType type) {
        this.type = type;
    }

}
