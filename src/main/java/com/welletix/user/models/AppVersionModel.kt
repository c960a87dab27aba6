/*
 * App-version response: a message, a status code and a Versions payload.
 */
package com.welletix.user.models

data class AppVersionModel(
    val message: String,
    val status: Int,
    val data: Versions
)
