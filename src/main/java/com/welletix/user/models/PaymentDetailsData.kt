/*
 * Groups the payment amounts as Double values with promocode fields, a description and a payment
 * status, none nullable.
 */
package com.welletix.user.models

data class PaymentDetailsData(
    val labour_amount: Double,
    val other_amount: Double,
    val total_amount: Double,
    val paid_amount: Double,
    val promocode: String,
    val promocode_value: String,
    val promocode_type: String,
    val description: String,
    val payment_status: String
)
