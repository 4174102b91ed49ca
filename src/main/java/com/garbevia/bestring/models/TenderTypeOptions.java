/*
 * Groups the tender settings of one menu and location, one object per tender kind, and answers
 * whether any cashless option is switched on.
 */
package com.garbevia.bestring.models;

public class TenderTypeOptions extends BaseModel {
    private long menuId;
    private long locationId;
    private CashTenderType cash;
    private CreditTenderType credit;
    private OpenLoopTenderType openLoop;
    private ClosedLoopTenderType closedLoop;
    private CouponTenderType coupon;

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public CashTenderType getCash() {
        return cash;
    }

    public void setCash(CashTenderType cash) {
        this.cash = cash;
    }

    public CreditTenderType getCredit() {
        return credit;
    }

    public void setCredit(CreditTenderType credit) {
        this.credit = credit;
    }

    public OpenLoopTenderType getOpenLoop() {
        return openLoop;
    }

    public void setOpenLoop(OpenLoopTenderType openLoop) {
        this.openLoop = openLoop;
    }

    public ClosedLoopTenderType getClosedLoop() {
        return closedLoop;
    }

    public void setClosedLoop(ClosedLoopTenderType closedLoop) {
        this.closedLoop = closedLoop;
    }

    public CouponTenderType getCoupon() {
        return coupon;
    }

    public void setCoupon(CouponTenderType coupon) {
        this.coupon = coupon;
    }

    public boolean isCashlessEnabled() {
        // True when open loop is on or any of the three closed-loop fund kinds is on. The ||
        // short-circuits, so closedLoop is read only when open loop is off, and in that case it
        // and its three parts must be non-null.
        return openLoop.isEnabled()
                || closedLoop.getPatronLoadedFunds().isEnabled()
                || closedLoop.getSponsorLoadedFunds().isEnabled()
                || closedLoop.getItemTokens().isEnabled();
    }
}
