// Stand-in for the AWS S3 SDK (com.amazonaws:aws-android-sdk-s3): not the real SDK. Its client
// only talks to Amazon's hosts (accelerate mode: s3-accelerate.amazonaws.com), which can't be had
// here; this one only carries what TransferUtility needs.
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;

/**
 * Stand-in for the S3 client: keeps its credentials provider and options. The stand-in
 * TransferUtility does the download without signing, so neither is used for a request.
 */
public class AmazonS3Client {

    private final AWSCredentialsProvider credentialsProvider;
    private S3ClientOptions clientOptions = S3ClientOptions.builder().build();

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * The options are stored but never used here, unlike the SDK's client, which applies them to
     * its requests.
     */
    public void setS3ClientOptions(S3ClientOptions clientOptions) {
        this.clientOptions = clientOptions;
    }
}
