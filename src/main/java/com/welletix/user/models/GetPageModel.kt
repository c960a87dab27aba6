/*
 * Response wrapping one StaticPageData with message and status, all of them read-only.
 */
package com.welletix.user.models

data class GetPageModel(
    val data: StaticPageData,
    val message: String,
    val status: Int
)
