/*
 * Shows the standalone welcome page: buildScreen sets its background and message from
 * BrandingUtils, and a tap anywhere on it clears the shared cart. Both the system back key and the
 * app-bar back item open a manager-code dialog, and the activity finishes only when that code is
 * accepted. Every code check goes through the menu held by the ShoppingCart singleton.
 */
package com.garbevia.bestring.activities.standalone;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.BrandingUtils;

/**
 * Start page of the standalone (kiosk) mode, opened by MenuActivity, which stays under it in the
 * back stack. It shows the location group's welcome background and message; a tap anywhere starts
 * a new self-service order. Leaving it (back) needs the menu's manager code.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_standalone_welcome;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected void buildScreen() {
        View welcomeView = findViewById(R.id.standalone_welcome);
        welcomeView.setBackgroundResource(BrandingUtils.getStandaloneWelcomeBackground(this));
        // The whole welcome view is the tap target, not just a button.
        welcomeView.setOnClickListener(v -> startOrder());

        TextView messageView = findViewById(R.id.welcome_message);
        messageView.setText(BrandingUtils.getStandaloneWelcomeMessage(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends the app-bar back item through onBackPressed, so it needs the manager code too.
        if (item.getItemId() == R.id.action_back) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * super.onBackPressed is never called, so back does nothing on its own; finish runs only from
     * the dialog's success callback.
     */
    @Override
    public void onBackPressed() {
        // Only staff may leave the kiosk: back to MenuActivity after the manager code.
        AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getManagerCode(),
                R.string.dlg_title_manager_code,
                getString(R.string.manager_code),
                dialogFragment -> finish())
                .show(getFragmentManager(), "AdminCodeEntryDialog");
    }

    /**
     * Starts a new self-service order on the cart's menu with an empty cart. The standalone
     * ordering screen that takes the order from here is not part of this code.
     */
    private void startOrder() {
        // The only thing a tap does here is clear the shared cart singleton.
        ShoppingCart.getInstance().clear();
    }
}
