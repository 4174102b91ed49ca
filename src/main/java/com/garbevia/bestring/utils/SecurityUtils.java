/*
 * Holds two separate jobs. hashPassword and isPassword share the "salt:hash" format and the
 * private pbkdf2 derivation, so they must change together. openPastOrdersScreen goes to the screen
 * either directly or through the admin code dialog's callback, and both routes end in
 * startPastOrdersActivity, which sets the reader light flag before launching.
 */
package com.garbevia.bestring.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.PastOrdersActivity;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Opens screens that the cart's menu may guard with the manager code, and keeps the company
 * password for offline checks only as a salted hash.
 */
public class SecurityUtils {

    /**
     * The iteration count is not stored in the hash, so changing it would make every stored hash
     * fail isPassword.
     */
    private static final int HASH_ITERATIONS = 10000;

    /**
     * A salted PBKDF2 hash of the password, stored as "salt:hash" in Base64. It can only be
     * checked with {@link #isPassword}, not turned back into the password.
     */
    public static String hashPassword(String password) {
        // A fresh 16-byte random salt on each call means the same password hashes differently
        // every time.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // NO_WRAP keeps newlines out, and Base64 never contains ':', so isPassword's split gives
        // exactly two parts.
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(pbkdf2(password, salt), Base64.NO_WRAP);
    }

    /**
     * Whether the password is the one whose hash {@link #hashPassword} gave. A null or malformed
     * hash matches nothing.
     */
    public static boolean isPassword(String password, String storedHash) {
        // A null hash becomes an empty array and is then rejected by the length check.
        String[] parts = storedHash == null ? new String[0] : storedHash.split(":");
        if (parts.length != 2) {
            return false;
        }
        try {
            // Derives the key again with the stored salt and compares it with the stored bytes;
            // MessageDigest.isEqual compares them in constant time.
            return MessageDigest.isEqual(Base64.decode(parts[1], Base64.NO_WRAP),
                    pbkdf2(password, Base64.decode(parts[0], Base64.NO_WRAP)));
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on bad input, so a corrupt stored hash
            // is treated as a mismatch.
            return false;
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            // A 256-bit key length gives 32 bytes of derived output.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            // Wrapped in an unchecked exception so callers need not handle a checked one.
            throw new IllegalStateException("PBKDF2 is not available", e);
        }
    }

    /**
     * Opens the past orders screen for a result, first asking for the menu's manager code when
     * the menu requires it. The reader lights stay on while the screen is open; the caller turns
     * them off in onActivityResult.
     *
     * @param activity    the activity that receives the result
     * @param requestCode the request code of the result
     */
    public static void openPastOrdersScreen(final Activity activity, final int requestCode) {
        // The cart's current menu decides whether the code prompt is shown.
        Menu menu = ShoppingCart.getInstance().getMenu();
        if (menu.isPastOrdersManagerCodeRequired()) {
            // The dialog gets the expected code, and its callback starts the screen, so nothing
            // opens until the dialog calls it. getFragmentManager is the framework fragment
            // manager.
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
        // The flag is set before launching, so the lights are already on when the screen opens.
        FCSDeviceManager.setKeepACSLightsOn(true);
        Intent intent = new Intent(activity, PastOrdersActivity.class);
        // requestCode comes back in the caller's onActivityResult, where the lights are turned
        // off.
        activity.startActivityForResult(intent, requestCode);
    }
}
