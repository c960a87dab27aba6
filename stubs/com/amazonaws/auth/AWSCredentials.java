// Stand-in for the AWS SDK's AWSCredentials (access key id and secret key).
package com.amazonaws.auth;

public interface AWSCredentials {
    String getAWSAccessKeyId();
    String getAWSSecretKey();
}
