/*
 * Bundles an SP's profile fields with the details of one request or booking in a single record:
 * schedule times, payment, status, review state, and company and recurrence info.
 */
package com.welletix.user.models

/**
 * payment_status is the only var, so it alone can be reassigned after construction; every other
 * field, including both lists, keeps the reference it was built with.
 */
data class SPProfileData(
    val first_name: String,
    val last_name: String,
    val email: String,
    val profile_image: String,
    val average_rating: String,
    val total_reviews:Int,
    val is_available: String,
    val about_me: String,
    val category_name: String,
    val category_name_sp: String,
    val country_code: String,
    val phone: String,
    val spcategories: List<Spcategory>,
    val spimages: List<Spimage>,
    val userrequests: Userrequests,
    val datetime: String,
    val starttime: String,
    val duration: String,
    val endtime: String,
    var payment_status: String,
    val paid_amount: String,
    val sp_user_id: Int,
    val rate: Float,
    val status: String,
    val review_submitted: String,
    val request_type: String,
    val request_id:Int,
    val recurring_type:String,
    val history_id:Int,
    val company_name:String,
    val company_id:Int,
    val description: String,
    val spoken_language:String
)
