/*
 * Describes a client by environment, SDK version, platform and product name, each nullable and
 * null by default.
 */
package com.welletix.user.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PaypalClientModel (
    @Expose
    @SerializedName("environment")
    val environment: String? = null,
    @Expose
    @SerializedName("paypal_sdk_version")
    val paypalSdkVersion: String? = null,
    @Expose
    @SerializedName("platform")
    val platform: String? = null,
    @Expose
    @SerializedName("product_name")
    val productName: String? = null
): Serializable
