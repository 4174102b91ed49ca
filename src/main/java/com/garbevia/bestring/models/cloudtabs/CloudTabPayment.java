/*
 * A payment record for a cloud tab, and both constructors give it the REAL_TIME send type. Besides
 * the no-arg form, it can be built from any OrderPayment. That form copies the shared amount, tip,
 * change, email, signature, type and coin-rounding fields, then keeps the card or account data of
 * whichever known subtype the source is.
 */
package com.garbevia.bestring.models.cloudtabs;

import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.EMVData;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.OpenLoopInformation;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentAnywhereCommerce;
import com.garbevia.bestring.models.OrderPaymentEMV;
import com.garbevia.bestring.models.OrderPaymentMagTek;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;

public class CloudTabPayment extends OrderPayment {
    /**
     * This id is set separately, and the copying constructor leaves it at 0.
     */
    private long id;
    private EmvSwipeData emvSwipeData;
    private EMVData emvData;
    private CreditCardInfo creditCardInfo;
    private OpenLoopInformation openLoopInformation;

    public CloudTabPayment() {
        setSendType(Order.SendType.REAL_TIME);
    }

    public CloudTabPayment(OrderPayment orderPayment) {
        setSendType(Order.SendType.REAL_TIME);
        setAmount(orderPayment.getAmount());
        setTip(orderPayment.getTip());
        setAmountBeforeTip(orderPayment.getAmountBeforeTip());
        setChangeDue(orderPayment.getChangeDue());
        setEmail(orderPayment.getEmail());
        setSignature(orderPayment.getSignature());
        setType(orderPayment.getType());
        setCoinRoundedAmountLoss(orderPayment.getCoinRoundedAmountLoss());
        setCoinRoundingType(orderPayment.getCoinRoundingType());
        // Only the first matching branch runs, so at most one of the four data fields is filled; a
        // source of none of these types leaves all four null.
        if (orderPayment instanceof OrderPaymentMagTek) {
            setCreditCardInfo(((OrderPaymentMagTek) orderPayment).getCreditCardInfo());
        } else if (orderPayment instanceof OrderPaymentAnywhereCommerce) {
            setEmvSwipeData(((OrderPaymentAnywhereCommerce) orderPayment).getEmvSwipeData());
        } else if (orderPayment instanceof OrderPaymentEMV) {
            setEmvData(((OrderPaymentEMV) orderPayment).getEmvData());
        } else if (orderPayment instanceof OrderPaymentOpenLoop) {
            setOpenLoopInformation(((OrderPaymentOpenLoop) orderPayment).getOpenLoopInformation());
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public EmvSwipeData getEmvSwipeData() {
        return emvSwipeData;
    }

    public void setEmvSwipeData(EmvSwipeData emvSwipeData) {
        this.emvSwipeData = emvSwipeData;
    }

    public EMVData getEmvData() {
        return emvData;
    }

    public void setEmvData(EMVData emvData) {
        this.emvData = emvData;
    }

    public CreditCardInfo getCreditCardInfo() {
        return creditCardInfo;
    }

    public void setCreditCardInfo(CreditCardInfo creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
    }

    public OpenLoopInformation getOpenLoopInformation() {
        return openLoopInformation;
    }

    public void setOpenLoopInformation(OpenLoopInformation openLoopInformation) {
        this.openLoopInformation = openLoopInformation;
    }
}
