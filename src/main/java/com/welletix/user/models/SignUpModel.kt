/*
 * Bundles a SignUpModelData payload with a message and an integer status; unlike SendRequestModel,
 * these fields can be reassigned.
 */
package com.welletix.user.models

data class SignUpModel(
    var data: SignUpModelData,
    var message: String,
    var status: Int
)
