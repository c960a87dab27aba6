/*
 * Holds a page's title and description as read-only strings.
 */
package com.welletix.user.models

data class StaticPageData(
        val description: String,
        val title: String
)
