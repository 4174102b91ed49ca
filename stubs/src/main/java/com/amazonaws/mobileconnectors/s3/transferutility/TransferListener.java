// Stand-in for the AWS S3 SDK (com.amazonaws:aws-android-sdk-s3): not the real SDK.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Stand-in for the transfer listener; called on the main thread.
 */
public interface TransferListener {

    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
