/*
 * Adds the chip verification method to the generic tender settings and works out whether chip
 * payments are on for this tablet. isLocallyEnabled checks the tablet's stored preference first.
 * It falls back to the inherited isEnabled only when that preference does not force a choice.
 */
package com.garbevia.bestring.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbevia.bestring.enums.ChipCardValidationType;
import com.garbevia.bestring.utils.Constants;

/**
 * Chip (EMV) credit settings. The menu enables chip payments; each tablet can override that in
 * its settings.
 */
public class CreditChipTenderAttributes extends GenericTenderAttributes {
    private ChipCardValidationType validationMethod;

    public ChipCardValidationType getValidationMethod() {
        return validationMethod;
    }

    public void setValidationMethod(ChipCardValidationType validationMethod) {
        this.validationMethod = validationMethod;
    }

    /**
     * Whether chip payments are on for this tablet. The local setting (pref EMV_SETUP, written by
     * the settings screen) is 0 or unset to follow the menu, 1 for on and 2 for off; any other
     * value follows the menu. Menu syncs and company changes remove the setting.
     */
    public boolean isLocallyEnabled(Context context) {
        // Read fresh on every call, so a change in settings applies at the next check.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        switch (sharedPreferences.getInt(Constants.SHARED_PREF_LOCAL_EMV_SETUP, 0)) {
            case 1:
                return true;
            case 2:
                return false;
            default:
                return isEnabled();
        }
    }
}
