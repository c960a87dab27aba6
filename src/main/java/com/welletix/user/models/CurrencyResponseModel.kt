/*
 * Wraps currency rate data with a message and an integer status, all reassignable.
 */
package com.welletix.user.models

data class CurrencyResponseModel(
    var data: CurrencyResponseData,
    var message: String,
    var status: Int
)
