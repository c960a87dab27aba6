/*
 * Carries nine mutable, non-null strings for a Google sign-in user and their device; equality and
 * copy use all of them.
 */
package com.welletix.user.models

data class GoogleModel(
	var first_name:String,
	var last_name:String,
	var email:String,
	var google_id:String,
	var socialCountryCode:String,
	var socialPhoneNo:String,
	var newprofileImage:String,
	var device_type:String,
	var device_token:String
)
