/*
 * Pairs an image id with its read-only URL string.
 */
package com.welletix.user.models

data class Spimage(
        val image_id: Int,
        val image_url: String
)
