package com.welletix.user.firebasedb.firebasemodels

/**
 * One chat message under MESSAGE/{providerId}_{userId}. type 1 is text and 2 an image (imageUrl
 * and imageThumbUrl then hold the uploaded files); timestamp is ServerValue.TIMESTAMP when written
 * and the server's milliseconds when read. All fields have defaults, so it can be built empty.
 */
data class FirebaseMessageModel(
        var isProvider: Boolean = false,
        var message: String = "",
        var type: Int = 0,
        var senderId: Int = 0,
        var receiverId: Int = 0,
        var imageUrl: String = "",
        var imageThumbUrl: String = "",
        var timestamp: Any = 0L
)
