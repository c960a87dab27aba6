/*
 * Holds one message entry: integer type fields and image, plus message text and time text.
 */
package com.welletix.user.models

data class DummyMessages(
    val uerType:Int,
    val messageType:Int,
    val image: Int,
    val textMessage:String,
    val textTime:String
)
