/*
 * Holds one request id; as a plain class, not a data class, it gets no generated equals, toString
 * or copy.
 */
package com.welletix.user.models

class SendRequestDataModel(
    val request_id: Int
)
