package com.welletix.user.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The response part of a PayPal confirmation; its id is sent to the server as the transaction id.
 * Nullable with a null default, so a confirmation without an id leaves null.
 */
data class PaypalResponseModel (
    @Expose
    @SerializedName("id")
    val id: String? = null
): Serializable
