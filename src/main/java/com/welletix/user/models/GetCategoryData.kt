/*
 * Read-only record for one category: two names, image, type, parent id and subcategory count.
 */
package com.welletix.user.models

data class GetCategoryData(
    val id: Int,
    val category_name: String,
    val category_name_sp: String,
    val category_image: String,
    val category_type: String,
    val parent_id: Int,
    val subcategorycount: Int
)
