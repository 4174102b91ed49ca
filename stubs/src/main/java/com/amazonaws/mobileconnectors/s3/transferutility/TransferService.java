// Stand-in for the AWS S3 SDK (com.amazonaws:aws-android-sdk-s3): not the real SDK. The manifest
// declares this service; the stand-in TransferUtility does its work without it.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the SDK's transfer service: does nothing.
 */
public class TransferService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
