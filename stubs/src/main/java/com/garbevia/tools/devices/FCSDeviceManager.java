// Stand-in for the private com.garbevia.tools device library (card readers, UHF RFID reader, ACS
// reader lights): not the real library. No device is driven; a test hands in reads with the
// deliver* methods.
package com.garbevia.tools.devices;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.util.HashMap;

/**
 * Stand-in for the static device manager. It remembers which readers are started; a read handed
 * in through a deliver* method is sent to the app as the same broadcast the real reader sends
 * (package-local, so receivers registered as not exported get it), and only while that reader is
 * started.
 */
public class FCSDeviceManager {

    private static final String TAG = "FCSDeviceManager";

    private static final String ACTION_CREDIT_CARD_READ = "com.garbevia.tools.device.CREDIT_CARD_READ";
    private static final String ACTION_EMV_SWIPE_CREDIT_CARD_READ = "com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ";
    private static final String ACTION_RFID_TAG_READ = "com.garbevia.tools.device.RFID_TAG_READ";
    private static final String EXTRA_TRACKS = "com.garbevia.tools.device.EXTRA_TRACKS";
    private static final String EXTRA_EMV_SWIPE_RESULT = "com.garbevia.tools.device.EMV_SWIPE_RESULT";
    private static final String EXTRA_EMV_SWIPE_CREDIT_CARD_DATA = "com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA";
    private static final String EXTRA_UID = "com.garbevia.tools.device.EXTRA_UID";

    private static final EmvSwipeReader emvSwipeReader = new EmvSwipeReader();

    private static boolean keepACSLightsOn;
    private static boolean cardReaderStarted;
    private static boolean uhfReaderStarted;
    /**
     * Null while the EMV reader is stopped.
     */
    private static BBDeviceController.CheckCardMode emvReaderMode;

    private FCSDeviceManager() {
    }

    /**
     * The stand-in has no attached devices to look for, so this only logs.
     */
    public static void refresh(boolean force) {
        Log.i(TAG, "refresh(" + force + ")");
    }

    public static void setKeepACSLightsOn(boolean keepOn) {
        keepACSLightsOn = keepOn;
    }

    public static boolean isKeepACSLightsOn() {
        return keepACSLightsOn;
    }

    public static EmvSwipeReader getEmvSwipeReader() {
        return emvSwipeReader;
    }

    public static void startCardReader() {
        cardReaderStarted = true;
    }

    public static void stopCardReader() {
        cardReaderStarted = false;
    }

    public static void startEmvReader() {
        emvReaderMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
    }

    public static void startEmvDipTapReader() {
        emvReaderMode = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
    }

    public static void startEmvSwipeReader() {
        emvReaderMode = BBDeviceController.CheckCardMode.SWIPE;
    }

    public static void stopEMVReader() {
        emvReaderMode = null;
    }

    public static void startUHFReader() {
        uhfReaderStarted = true;
    }

    public static void stopUHFReader() {
        uhfReaderStarted = false;
    }

    /**
     * A magnetic-stripe swipe on the MagTek-style reader: the raw track data as the head reports
     * it. Returns false, and sends nothing, when the card reader is not started.
     */
    public static boolean deliverCardSwipe(Context context, String tracks) {
        if (!cardReaderStarted) {
            return false;
        }
        Intent intent = new Intent(ACTION_CREDIT_CARD_READ);
        intent.putExtra(EXTRA_TRACKS, tracks);
        send(context, intent);
        return true;
    }

    /**
     * A card check result from the BBPOS reader outside an EMV transaction, with the reader's
     * decoded card data. Returns false, and sends nothing, when the EMV reader is not started.
     */
    public static boolean deliverEmvSwipe(Context context, BBDeviceController.CheckCardResult result,
                                          HashMap<String, String> cardData) {
        if (emvReaderMode == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_EMV_SWIPE_CREDIT_CARD_READ);
        intent.putExtra(EXTRA_EMV_SWIPE_RESULT, result);
        intent.putExtra(EXTRA_EMV_SWIPE_CREDIT_CARD_DATA, cardData);
        send(context, intent);
        return true;
    }

    /**
     * A tag UID read by the UHF RFID reader. Returns false, and sends nothing, when the UHF reader
     * is not started.
     */
    public static boolean deliverUHFTag(Context context, String uid) {
        if (!uhfReaderStarted) {
            return false;
        }
        Intent intent = new Intent(ACTION_RFID_TAG_READ);
        intent.putExtra(EXTRA_UID, uid);
        send(context, intent);
        return true;
    }

    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
