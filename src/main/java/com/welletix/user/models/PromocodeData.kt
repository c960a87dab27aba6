package com.welletix.user.models

/**
 * A promo code; the dates arrive as yyyy-MM-dd strings and promocode_value is a number whose
 * meaning (percentage or amount) depends on promocode_type.
 */
data class PromocodeData(
    val id: Int,
    val promocode: String,
    val description: String,
    val start_date: String,
    val end_date: String,
    val promocode_type: String,
    val promocode_value: Float
)
