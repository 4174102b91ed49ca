/*
 * Adds one flag to the generic tender settings; the flag is false unless it is set.
 */
package com.garbevia.bestring.models;

/**
 * Tender settings for a tender that can ask the customer for a signature.
 */
public class SignedTenderAttributes extends GenericTenderAttributes {
    private boolean signatureEnabled;

    public boolean isSignatureEnabled() {
        return signatureEnabled;
    }

    public void setSignatureEnabled(boolean signatureEnabled) {
        this.signatureEnabled = signatureEnabled;
    }
}
