package com.welletix.user.firebasedb.firebasemodels

/**
 * One row of RECENTCHAT: the last message with a provider and the unread count. name, imageUrl and
 * providerId are filled in by the chat history screen from the provider's details and its node key.
 */
data class FirebaseRecentChatModel(
        var name: String = "",
        var imageUrl: String? = "",
        var providerId: Int = 0,
        var message: String = "",
        var type: Int = 0,
        var senderId: Int = 0,
        var receiverId: Int = 0,
        var unreadCount: Int = 0,
        var timestamp: Any = 0L
)
