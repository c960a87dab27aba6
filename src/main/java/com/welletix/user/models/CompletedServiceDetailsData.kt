/*
 * Holds one completed service booking as an immutable value: its ids and times, charge, promo code
 * and refund figures, a person's name, contact and rating data, and the category and company
 * names.
 */
package com.welletix.user.models

/**
 * Every property is a non-null val, so each must be given when an instance is built. Most amounts
 * are Strings and need parsing before arithmetic, while tip, refund_amount and rate are Float and
 * promocode_amount_for_user is Double. As a data class, its equals, hashCode and copy use all
 * these fields.
 */
data class CompletedServiceDetailsData(

    val id : Int,
    val user_id : Int,
    val sp_user_id : Int,
    val category_id : Int,
    val datetime : String,
    val starttime : String,
    val endtime : String,
    val duration : String,
    val labour_amount : String,
    val promocode : String,
    val promocode_type : String,
    val payment_status : String,
    val promocode_value : String,
    val other_amount : String,
    val tip : Float,
    val app_fee : String,
    val paid_amount : String,
    val promocode_amount_for_user : Double,

    val first_name : String,
    val last_name : String,
    val review_submitted : String,
    val profile_image : String,
    val country_code : String,
    val phone : String,
    val email : String,
    val refund_percentage : String,
    val refund_status : String,
    val refund_amount : Float,

    val average_rating : String,
    val total_reviews : Int,
    val category_name : String,
    val category_name_sp : String,
    val rate : Float,
    val is_available : String,
    val recurring_type : String,
    val request_type: String,
    val status: String,
    val company_id : Int,
    val company_name : String,
    val description : String
)
