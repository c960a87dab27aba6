/*
 * Holds a base and target currency with their rate, kept as mutable text.
 */
package com.welletix.user.models

data class CurrencyResponseData(
    var base_currency: String,
    var target_currency: String,
    var rate: String
)
