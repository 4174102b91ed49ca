package com.garbevia.bestring.utils;

import android.app.Activity;
import android.content.Intent;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.PastOrdersActivity;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.tools.devices.FCSDeviceManager;

/**
 * Opens screens that the cart's menu may guard with the manager code.
 */
public class SecurityUtils {

    /**
     * Opens the past orders screen for a result, first asking for the menu's manager code when
     * the menu requires it. The reader lights stay on while the screen is open; the caller turns
     * them off in onActivityResult.
     *
     * @param activity    the activity that receives the result
     * @param requestCode the request code of the result
     */
    public static void openPastOrdersScreen(final Activity activity, final int requestCode) {
        Menu menu = ShoppingCart.getInstance().getMenu();
        if (menu.isPastOrdersManagerCodeRequired()) {
            AdminCodeEntryDialog.newInstance(menu.getManagerCode(),
                    R.string.dlg_title_manager_code,
                    activity.getString(R.string.manager_code),
                    dialogFragment -> startPastOrdersActivity(activity, requestCode))
                    .show(activity.getFragmentManager(), "AdminCodeEntryDialog");
        } else {
            startPastOrdersActivity(activity, requestCode);
        }
    }

    private static void startPastOrdersActivity(Activity activity, int requestCode) {
        FCSDeviceManager.setKeepACSLightsOn(true);
        Intent intent = new Intent(activity, PastOrdersActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
