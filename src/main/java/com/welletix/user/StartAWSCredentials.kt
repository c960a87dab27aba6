/*
 * Supplies one shared AWSCredentials object whose access key and secret key are Base64 strings
 * decoded as UTF-8 once, when the object is initialized. The first call to getAWSCredentials
 * builds the instance and every later call returns that same cached instance.
 */
package com.welletix.user

import android.util.Base64
import com.amazonaws.auth.AWSCredentials

object StartAWSCredentials {
    private var awsCredentials: AWSCredentials? = null

    private val decodedAccessKey: String = String(Base64.decode("", Base64.DEFAULT), Charsets.UTF_8)
    private val decodedSecretKey: String = String(Base64.decode("", Base64.DEFAULT), Charsets.UTF_8)

    fun getAWSCredentials(): AWSCredentials {
        // The null check makes the credentials lazy, but nothing synchronizes it, so concurrent
        // first calls may each build an instance.
        if (awsCredentials == null) {
            awsCredentials = object : AWSCredentials {
                override fun getAWSAccessKeyId(): String {
                    return decodedAccessKey
                }

                override fun getAWSSecretKey(): String {
                    return decodedSecretKey
                }
            }
        }
        return awsCredentials as AWSCredentials
    }
}
