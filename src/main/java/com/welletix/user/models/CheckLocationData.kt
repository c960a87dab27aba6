/*
 * Immutable value wrapper whose only content is a single boolean flag.
 */
package com.welletix.user.models

data class CheckLocationData(
    val flag: Boolean
)
