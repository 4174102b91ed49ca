/*
 * Holds an open loop's status and the id of the patron's payment profile, with plain accessors and
 * no checks of its own.
 */
package com.garbevia.bestring.models.cashless;

import com.garbevia.bestring.enums.OpenLoopStatus;

/**
 * The open-loop part of a cashless tag: the patron's stored card profile that pays what the closed
 * loop does not cover. Only an ACTIVE open loop can be charged.
 */
public class OpenLoop {
    /**
     * Starts null, and only setStatus changes it; no default such as ACTIVE is ever assumed here.
     */
    private OpenLoopStatus status;
    private String patronPaymentProfileId;

    public OpenLoopStatus getStatus() {
        return status;
    }

    public void setStatus(OpenLoopStatus status) {
        this.status = status;
    }

    public String getPatronPaymentProfileId() {
        return patronPaymentProfileId;
    }

    public void setPatronPaymentProfileId(String patronPaymentProfileId) {
        this.patronPaymentProfileId = patronPaymentProfileId;
    }
}
