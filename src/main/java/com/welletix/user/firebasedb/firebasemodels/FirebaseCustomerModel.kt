package com.welletix.user.firebasedb.firebasemodels

/**
 * A person's chat details under USERSDETAILS (name, picture, isOnline 1 or 0); the provider's
 * node is read into it too. All fields have defaults, so it can be built empty.
 */
data class FirebaseCustomerModel(
        var name: String = "",
        var imageUrl: String? = "",
        var isOnline: Int = 0
)
