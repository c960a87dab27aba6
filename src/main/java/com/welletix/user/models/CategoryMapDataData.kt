/*
 * Immutable value holder for one map entry: a person's name, image, rating, availability and rate,
 * with two coordinate pairs and a distance.
 */
package com.welletix.user.models

data class CategoryMapDataData(
    val id: Int,
    val first_name: String,
    val last_name: String,
    val profile_image: String,
    val average_rating: String,
    val latitude: String,
    val longitude: String,
    val is_available: String,
    val rate: Float,
    val distance: Double,
    val userLatitude: Double,
    val userLongitude: Double
)
