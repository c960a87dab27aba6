/*
 * Holds a category id with two read-only name strings.
 */
package com.welletix.user.models

data class Spcategory(
        val category_id: Int,
        val category_name: String,
        val category_name_sp: String
)
