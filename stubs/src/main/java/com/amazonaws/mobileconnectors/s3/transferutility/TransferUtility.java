// Stand-in for the AWS S3 SDK (com.amazonaws:aws-android-sdk-s3): not the real SDK. The real one
// downloads from Amazon's S3 hosts after a Cognito credential exchange, neither of which can be had
// here; this one GETs the object from the endpoint in the app's string R.string.s3_endpoint (the
// stand-in server), unsigned.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;
import com.garbevia.bestring.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the transfer utility: download(bucket, key, file) GETs
 * {@code <s3_endpoint>/<bucket>/<key>} on a background thread into the file, reporting IN_PROGRESS,
 * progress and COMPLETED (or an error) to the observer's listener on the main thread.
 */
public class TransferUtility {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final Context context;

    private TransferUtility(Context context) {
        this.context = context;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver download(String bucket, String key, File file) {
        TransferObserver observer = new TransferObserver(NEXT_ID.getAndIncrement());
        String url = context.getString(R.string.s3_endpoint) + "/" + bucket + "/" + key;
        new Thread(() -> download(url, file, observer), "TransferUtility").start();
        return observer;
    }

    private static void download(String url, File file, TransferObserver observer) {
        observer.stateChanged(TransferState.IN_PROGRESS);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long total = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            long current = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    observer.progressChanged(current, total);
                }
            }
            observer.stateChanged(TransferState.COMPLETED);
        } catch (IOException e) {
            // Only onError is called here, unlike the SDK, which also reports a failed transfer as
            // a FAILED state change; this stub's TransferState cannot express that.
            observer.error(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Builds a TransferUtility. */
    public static class Builder {

        private Context context;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        /**
         * The client is ignored in this stub, unlike the SDK's builder, which keeps it for the
         * utility it builds.
         */
        public Builder s3Client(AmazonS3Client s3Client) {
            return this;
        }

        /**
         * The bucket is ignored in this stub, unlike the SDK, which uses it when a call names no
         * bucket.
         */
        public Builder defaultBucket(String defaultBucket) {
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(context);
        }
    }
}
