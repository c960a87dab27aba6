/*
 * Holds one latitude and longitude pair, both starting at zero.
 */
package com.welletix.user.firebasedb.firebasemodels

data class FirebaseUserModel(
        var latitude: Double = 0.0,
        var longitude: Double = 0.0
)
