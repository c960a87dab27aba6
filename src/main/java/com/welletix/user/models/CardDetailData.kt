package com.welletix.user.models

/**
 * The saved card as far as it is shown: last four digits and the expiry month and year as numbers.
 */
data class CardDetailData(
    val last4: String,
    val exp_month: Int,
    val exp_year: Int
)
