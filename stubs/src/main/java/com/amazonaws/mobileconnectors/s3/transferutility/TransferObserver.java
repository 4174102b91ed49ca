// Stand-in for the AWS S3 SDK (com.amazonaws:aws-android-sdk-s3): not the real SDK.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the observer of one transfer: hands the download's updates to its listener on the
 * main thread. Updates before a listener is set are dropped.
 */
public class TransferObserver {

    private final int id;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    void stateChanged(TransferState state) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onStateChanged(id, state);
            }
        });
    }

    void progressChanged(long bytesCurrent, long bytesTotal) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onProgressChanged(id, bytesCurrent, bytesTotal);
            }
        });
    }

    void error(Exception ex) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onError(id, ex);
            }
        });
    }
}
