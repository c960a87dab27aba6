package com.welletix.user.models

/**
 * Providers of a category, for the map and for the list, with a message and an integer status.
 */
data class CategoryMapData(
    val data: List<CategoryMapDataData>,
    val message: String,
    val status: Int
)
