package com.welletix.user.models

/**
 * One page of service requests; last_id is the cursor sent back for the next page.
 */
data class RequestsModelData(
    val list: List<RequestsObjects>,
    val last_id: Int
)
