/*
 * Base of the tender setting types, giving each an enabled flag that is false until set.
 */
package com.garbevia.bestring.models;

/**
 * Settings every tender type has: whether the menu accepts it.
 */
public class GenericTenderAttributes {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
