package com.welletix.user.models

/**
 * Promo code response wrapping the code's details with a message and integer status.
 */
data class PromocodeModel(
    val data: PromocodeData,
    val message: String,
    val status: Int
)
