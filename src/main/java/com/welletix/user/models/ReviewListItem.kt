package com.welletix.user.models

/**
 * One review of a provider: who wrote it, the stars given, the text and when (created_at as
 * yyyy-MM-dd HH:mm:ss, as in the support threads).
 */
data class ReviewListItem(
    val id: Int,
    val first_name: String,
    val last_name: String,
    val profile_image: String,
    val rating: Float,
    val review: String,
    val created_at: String
)
