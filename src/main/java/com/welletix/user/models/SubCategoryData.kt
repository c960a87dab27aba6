/*
 * Holds one subcategory entry with two names, an image string and a parent_id.
 */
package com.welletix.user.models

data class SubCategoryData (
    val id: Int,
    val category_name: String,
    val category_name_sp: String,
    val category_image: String,
    val category_type:String,
    val parent_id: Int


)
