package com.welletix.user.models

/**
 * Wraps one PaymentDetailsData with a message string and an integer status.
 */
data class PaymentDetailsModel(
    val data: PaymentDetailsData,
    val message: String,
    val status: Int
)
