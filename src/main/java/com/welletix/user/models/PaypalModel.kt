/*
 * Bundles an optional PaypalClientModel, PaypalResponseModel and response type string, each null
 * by default.
 */
package com.welletix.user.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Java serialization of an instance also writes the nested client and response, so a non-null
 * response needs a Serializable type.
 */
data class PaypalModel (
    @Expose
    @SerializedName("client")
    val client: PaypalClientModel? = null,
    @Expose
    @SerializedName("response")
    val response: PaypalResponseModel? = null,
    @Expose
    @SerializedName("response_type")
    val responseType: String? = null
): Serializable
