/*
 * An immutable pair of a type string and a status string.
 */
package com.welletix.user.models

data class Userrequests (
    val type: String,
    val status: String
)
