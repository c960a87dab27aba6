/*
 * Holds a list of AppVersioning entries alongside a single url string.
 */
package com.welletix.user.models

data class Versions (
    val version: ArrayList<AppVersioning>,
    val url: String
)
