/*
 * Holds the Stripe customer id returned in add-card response data.
 */
package com.welletix.user.models

data class AddCardData(
    val stripe_cust_id: String
)
