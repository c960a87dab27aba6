/*
 * Describes one app type's minimum and current version strings.
 */
package com.welletix.user.models

data class AppVersioning(
    val app_type: String,
    val min_version: String,
    val curr_version: String
)
