package com.welletix.user.models

/**
 * Response of getspreviewlist: one page of reviews with a message and an integer status.
 */
data class ReviewListModel(
    val data: ReviewListData,
    val message: String,
    val status: Int
)
