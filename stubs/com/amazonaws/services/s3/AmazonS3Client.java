// Stand-in for the AWS SDK's AmazonS3Client: an S3 client handle for TransferUtility; the stand-in
// "bucket" is a local folder, see TransferUtility.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class AmazonS3Client {
    final CognitoCachingCredentialsProvider credentials;

    public AmazonS3Client(CognitoCachingCredentialsProvider credentials) {
        this.credentials = credentials;
    }
}
