// Stand-in for the private com.garbevia.tools device library (NFC tag reading): not the real
// library. It uses the Android NfcAdapter API directly.
package com.garbevia.tools.devices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.util.Locale;

/**
 * Sends NFC tags seen while an activity is in front to that activity's onNewIntent, and reads the
 * tag UID from such an intent.
 */
public class DeviceNFCReader {

    private DeviceNFCReader() {
    }

    /**
     * Every tag type is dispatched, as ACTION_TAG_DISCOVERED, to the running activity.
     */
    public static void setupForegroundDispatch(Activity activity, NfcAdapter adapter) {
        Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0,
                intent, PendingIntent.FLAG_MUTABLE);
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public static void stopForegroundDispatch(Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Returns the tag UID as upper-case hex in the byte order the tag reports it, taken from the
     * intent's EXTRA_ID or else from its Tag; null when the intent carries neither.
     */
    public static String handleIntent(Intent intent) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) {
                return null;
            }
            id = tag.getId();
        }
        StringBuilder uid = new StringBuilder();
        for (byte b : id) {
            uid.append(String.format(Locale.US, "%02X", b));
        }
        return uid.toString();
    }
}
