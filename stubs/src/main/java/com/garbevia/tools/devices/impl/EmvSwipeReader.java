// Stand-in for the private com.garbevia.tools device library (BBPOS Walker C2X wrapper): not the
// real library. No device is attached; a test feeds the reader's callbacks to the listener.
package com.garbevia.tools.devices.impl;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.Hashtable;

/**
 * Stand-in for the BBPOS EMV/swipe reader wrapper. It holds the listener that receives the
 * reader's callbacks: a test gets it with {@link #getEMVListener()} and calls the callbacks with
 * the data a card would produce. Whether a reader is connected and its key valid are plain flags
 * that a test sets.
 */
public class EmvSwipeReader {

    /**
     * Callbacks from the BBPOS reader during a card check and an EMV transaction.
     */
    public interface BestRingEMVListener {

        void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode);

        void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult,
                                     Hashtable<String, String> decodeData);

        void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult);

        void onRequestSetAmount();

        void onRequestOnlineProcess(String tlv);

        void onRequestDisplayText(BBDeviceController.DisplayText displayText, String message);

        void onRequestClearDisplay();

        void onRequestFinalConfirm();

        void onError(BBDeviceController.Error error, String message);
    }

    private static final BBDeviceController emvSwipeController = new BBDeviceController();
    private static boolean connected;
    private static boolean validKey = true;

    private BestRingEMVListener listener;

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    public static boolean isValidKey() {
        return validKey;
    }

    public static void setValidKey(boolean isValidKey) {
        validKey = isValidKey;
    }

    public static BBDeviceController getEmvSwipeController() {
        return emvSwipeController;
    }

    public void setEMVListener(BestRingEMVListener listener) {
        this.listener = listener;
    }

    public BestRingEMVListener getEMVListener() {
        return listener;
    }
}
