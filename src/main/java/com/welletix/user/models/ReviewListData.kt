package com.welletix.user.models

/**
 * One page of reviews; last_id is the cursor sent back for the next page.
 */
data class ReviewListData(
    val list: List<ReviewListItem>,
    val last_id: Int
)
