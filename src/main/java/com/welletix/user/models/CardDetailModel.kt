package com.welletix.user.models

/**
 * Saved card response wrapping the masked card with a status code and message.
 */
data class CardDetailModel(
    val data: CardDetailData,
    val message: String,
    val status: Int
)
