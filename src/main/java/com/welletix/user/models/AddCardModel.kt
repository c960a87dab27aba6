/*
 * Add-card response: an AddCardData payload plus a message and a status code.
 */
package com.welletix.user.models

data class AddCardModel(
    val `data`: AddCardData,
    val message: String,
    val status: Int
)
