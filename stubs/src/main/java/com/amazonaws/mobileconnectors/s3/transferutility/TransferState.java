// Stand-in for the AWS S3 SDK (com.amazonaws:aws-android-sdk-s3): not the real SDK.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Stand-in for the states of a transfer: the two the stand-in download reports.
 */
public enum TransferState {
    /**
     * Only two states here, unlike the SDK's enum, which also has others such as FAILED and
     * CANCELED.
     */
    IN_PROGRESS,
    COMPLETED
}
