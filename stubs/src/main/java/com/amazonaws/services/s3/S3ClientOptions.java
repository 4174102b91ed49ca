// Stand-in for the AWS S3 SDK (com.amazonaws:aws-android-sdk-s3): not the real SDK.
package com.amazonaws.services.s3;

/**
 * Stand-in for the S3 client options: only the accelerate-mode flag callers set.
 */
public class S3ClientOptions {

    private final boolean accelerateModeEnabled;

    private S3ClientOptions(boolean accelerateModeEnabled) {
        this.accelerateModeEnabled = accelerateModeEnabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds S3ClientOptions. */
    public static class Builder {

        private boolean accelerateModeEnabled;

        /**
         * This flag is the only option here, unlike the SDK's builder, which has others such as
         * path-style access.
         */
        public Builder setAccelerateModeEnabled(boolean accelerateModeEnabled) {
            this.accelerateModeEnabled = accelerateModeEnabled;
            return this;
        }

        public S3ClientOptions build() {
            return new S3ClientOptions(accelerateModeEnabled);
        }
    }
}
