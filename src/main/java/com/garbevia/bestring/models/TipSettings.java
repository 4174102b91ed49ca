/*
 * A plain holder for tip options: an on/off flag, how tips are shown, and two integer arrays of
 * preset values.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.TipDisplayType;

public class TipSettings {
    private boolean enabled;
    private TipDisplayType displayType;
    /**
     * Both arrays are stored and returned as the same instances, so a caller that edits one
     * changes these settings.
     */
    private int[] buttonValues;
    private int[] percentageValues;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public TipDisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(TipDisplayType displayType) {
        this.displayType = displayType;
    }

    public int[] getButtonValues() {
        return buttonValues;
    }

    public void setButtonValues(int[] buttonValues) {
        this.buttonValues = buttonValues;
    }

    public int[] getPercentageValues() {
        return percentageValues;
    }

    public void setPercentageValues(int[] percentageValues) {
        this.percentageValues = percentageValues;
    }
}
