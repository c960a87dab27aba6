package com.welletix.user.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The response part of a PayPal confirmation; its id is sent to the server as the transaction id
 * once its state is "approved". Nullable with null defaults, so missing fields leave null.
 */
data class PaypalResponseModel (
    @Expose
    @SerializedName("id")
    val id: String? = null,
    @Expose
    @SerializedName("state")
    val state: String? = null
): Serializable
