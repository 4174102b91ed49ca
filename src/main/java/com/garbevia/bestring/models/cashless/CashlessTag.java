/*
 * Carries one cashless tag's data as plain fields with getters and setters: identifier, location
 * group, status, display number, encrypted PIN, patron, and open-loop and closed-loop data. No
 * method checks or converts its input, so null and empty values pass straight through.
 */
package com.garbevia.bestring.models.cashless;

import com.garbevia.bestring.enums.CashlessTagStatus;
import com.garbevia.bestring.models.BaseModel;

public class CashlessTag extends BaseModel {
    private String uid;
    /**
     * A primitive long, so an unset value reads as 0 rather than null, unlike the other fields.
     */
    private long locationGroupId;
    private CashlessTagStatus status;
    private String humanReadableNumber;
    /**
     * Keyczar ciphertext of the patron's PIN, as the server sends it.
     */
    private String pin;
    private Patron patron;
    private OpenLoop openLoop;
    private ClosedLoop closedLoop;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public CashlessTagStatus getStatus() {
        return status;
    }

    public void setStatus(CashlessTagStatus status) {
        this.status = status;
    }

    public String getHumanReadableNumber() {
        return humanReadableNumber;
    }

    public void setHumanReadableNumber(String humanReadableNumber) {
        this.humanReadableNumber = humanReadableNumber;
    }

    /**
     * Returns the stored value unchanged, still in the encrypted form the setter received; nothing
     * here decrypts it.
     */
    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Patron getPatron() {
        return patron;
    }

    /**
     * Keeps the given reference, so later changes to that Patron object show through this tag.
     */
    public void setPatron(Patron patron) {
        this.patron = patron;
    }

    public OpenLoop getOpenLoop() {
        return openLoop;
    }

    public void setOpenLoop(OpenLoop openLoop) {
        this.openLoop = openLoop;
    }

    public ClosedLoop getClosedLoop() {
        return closedLoop;
    }

    public void setClosedLoop(ClosedLoop closedLoop) {
        this.closedLoop = closedLoop;
    }
}
