/*
 * Declares the app's backend endpoints as Retrofit methods, with paths relative to
 * RequestParameters.BASE_URL. Through the RxJava2 call adapter, each method returns an Observable
 * that sends its request only when subscribed and parses the body into the given model with Gson.
 * Most endpoints are form-encoded POSTs. Sign-up and profile edit send multipart bodies, country
 * and state lists use GET, and location update uses PUT. No headers are declared here; language,
 * user type, key and token headers are added by LanguageAndAuthInterceptor.
 */
package com.welletix.user.retrofit

import com.welletix.user.models.AddCardModel
import com.welletix.user.models.AppVersionModel
import com.welletix.user.models.CardDetailModel
import com.welletix.user.models.CategoryMapData
import com.welletix.user.models.CheckLocationModel
import com.welletix.user.models.CommonModel
import com.welletix.user.models.CompletedServiceDetailsModel
import com.welletix.user.models.CurrencyResponseModel
import com.welletix.user.models.GetCategoryModel
import com.welletix.user.models.GetCountryCodeModel
import com.welletix.user.models.GetIsUserExist
import com.welletix.user.models.GetPageModel
import com.welletix.user.models.GetProfileModel
import com.welletix.user.models.GetStateModel
import com.welletix.user.models.NotificationModel
import com.welletix.user.models.PaymentDetailsModel
import com.welletix.user.models.PromocodeModel
import com.welletix.user.models.RequestsModel
import com.welletix.user.models.ReviewListModel
import com.welletix.user.models.SPProfileModel
import com.welletix.user.models.SendRequestModel
import com.welletix.user.models.SignUpModel
import com.welletix.user.models.SubCategoryModel
import com.welletix.user.models.ThreadListResponse
import com.welletix.user.models.ThreadMsgResponse
import com.welletix.user.models.WorkHistoryResponse
import io.reactivex.Observable
import java.util.HashMap
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface ApiServiceInterface {

    // Sign Up
    @POST("sign-up")
    fun signup(@Body body: MultipartBody): Observable<SignUpModel>

    // Check Version
    @POST("getversion")
    fun checkVersionOfApp(): Observable<AppVersionModel>

    // Sign Up OTP
    @FormUrlEncoded
    @POST("getotp")
    fun getSignUpOTP(@Field("email") email: String): Observable<CommonModel>

    // Verify OTP
    @FormUrlEncoded
    @POST("verifyotp")
    fun verifyOTP(
        @Field("email") email: String,
        @Field("otp") otp: String,
        @Field("signupotp") signupotp: Int
    ): Observable<CommonModel>

    // Sign Up With Google
    @FormUrlEncoded
    @POST("signupwithgoogle")
    fun signInWithGoogle(
        @Field("first_name") first_name: String?,
        @Field("last_name") last_name: String?,
        @Field("email") email: String?,
        @Field("device_type") device_type: String,
        @Field("google_id") google_id: String?,
        @Field("country_code") country_code: String,
        @Field("phone") phone: String,
        @Field("profile_image") profile_image: String?,
        @Field("device_token") device_token: String,
        @Field("country") country: String,
        @Field("state") state: String,
        @Field("currency_code") currencyCode: String,
        @Field("currency_symbol") currencySymbol: String,
        @Field("u_country_code") u_country_code: String
    ): Observable<SignUpModel>

    // Sign In With Facebook
    @FormUrlEncoded
    @POST("signupwithfb")
    fun signInWithFacebook(@FieldMap hashMap: Map<String, String?>): Observable<SignUpModel>

    // Logout
    @POST("logout")
    fun logout(): Observable<CommonModel>

    // Edit Profile
    @POST("editprofile")
    fun editProfile(@Body body: MultipartBody): Observable<SignUpModel>

    // Forget Password
    @FormUrlEncoded
    @POST("forgotpassword")
    fun forgetPassword(@FieldMap hashMap: Map<String, String?>): Observable<CommonModel>

    // Double OTP
    @FormUrlEncoded
    @POST("getotp")
    fun getOTP(@Field("id") id: Int): Observable<CommonModel>

    // Get OTP with custom fields
    @FormUrlEncoded
    @POST("getotp")
    fun getOTP(@FieldMap hashMap: Map<String, String?>): Observable<CommonModel>

    // CHANGE FORGOTPASSWORD
    @FormUrlEncoded
    @POST("changefpPassword")
    fun changefpPassword(@FieldMap hashMap: Map<String, String?>): Observable<CommonModel>

    // Edit Profile OTP
    @FormUrlEncoded
    @POST("verifyotp")
    fun checkEditProfileOTPCode(@FieldMap hashMap: Map<String, String?>): Observable<CommonModel>

    // Forget Password OTP
    @FormUrlEncoded
    @POST("verifyotp")
    fun checkFPCode(@FieldMap hashMap: Map<String, String?>): Observable<SignUpModel>

    // Get Profile
    @POST("getprofile")
    fun getProfile(): Observable<GetProfileModel>

    // Verify Current Password
    @FormUrlEncoded
    @POST("verifypassword")
    fun verifyCurrentPW(@Field("password") password: String): Observable<CommonModel>

    // Verify Double OTP
    @FormUrlEncoded
    @POST("verifyotp")
    fun verifyOTP(@FieldMap hashMap: Map<String, String?>): Observable<CommonModel>

    // Change Password
    @FormUrlEncoded
    @POST("changepassword")
    fun changePassword(
        @Field("otp") otp: String,
        @Field("new_password") new_password: String
    ): Observable<CommonModel>

    // Login
    @FormUrlEncoded
    @POST("login")
    fun login(@FieldMap hashMap: Map<String, String?>): Observable<SignUpModel>

    // get all categories
    @POST("category")
    fun getCategory(): Observable<GetCategoryModel>

    // get sub categories
    @FormUrlEncoded
    @POST("getsubcategorylist")
    fun getSubCategory(@Field("category_id") categoryId: String): Observable<SubCategoryModel>

    // get category and sub category on map
    @FormUrlEncoded
    @POST("getmapdata")
    fun getMapData(@FieldMap hashMap: Map<String, String?>): Observable<CategoryMapData>

    // get list on map
    @FormUrlEncoded
    @POST("getmaplistdata")
    fun getMapListData(@FieldMap hashMap: Map<String, String?>): Observable<CategoryMapData>

    // Make Request To SP
    @FormUrlEncoded
    @POST("makerequesttosp")
    fun makerequesttosp(@FieldMap hashMap: Map<String, String?>): Observable<SendRequestModel>

    // Get User Service List
    @FormUrlEncoded
    @POST("getuserservicerequest")
    fun getRequests(
        @Field("status") status: String,
        @Field("last_id") last_id: Int,
        @Field("recurring_type") recurring_type: String
    ): Observable<RequestsModel>

    // Get SP Profile
    @FormUrlEncoded
    @POST("getspprofile")
    fun getSPProfile(@FieldMap hashMap: Map<String, String?>): Observable<SPProfileModel>

    // Cancel Service Request
    @FormUrlEncoded
    @POST("cancelservicerequest")
    fun cancelservicerequest(@Field("request_id") requestId: String): Observable<CommonModel>

    // Update Task Status
    @FormUrlEncoded
    @POST("updatetaskstatus")
    fun updatetaskstatus(@FieldMap hashMap: Map<String, String?>): Observable<CommonModel>

    // Get Request Details
    @FormUrlEncoded
    @POST("getrequestdetailforuser")
    fun getrequestdetailforuser(@FieldMap hashMap: Map<String, String?>): Observable<SPProfileModel>

    // Get Completed Service Details
    @FormUrlEncoded
    @POST("getcompletedservicedetailforuser")
    fun getCompletedServiceDetailsForUser(@FieldMap hashMap: Map<String, String?>): Observable<CompletedServiceDetailsModel>

    // Get Completed Recurring Details
    @FormUrlEncoded
    @POST("getcompletedrecurringdetailforuser")
    fun getRecurringDetails(
        @Field("request_id") requested_id: Int, @Field(
            "history_id"
        ) history_id: Int
    ): Observable<CompletedServiceDetailsModel>

    // Get Recurring Request History
    @FormUrlEncoded
    @POST("getrecurringrequesthistory")
    fun getRecurringHistory(@Field("request_id") requested_id: Int): Observable<WorkHistoryResponse>

    // Update User Setting
    @FormUrlEncoded
    @POST("updateusersetting")
    fun updateUserSetting(@FieldMap hashMap: Map<String, String?>): Observable<CommonModel>

    // Get Cards
    @FormUrlEncoded
    @POST("getccdetail")
    fun getccdetail(@FieldMap hashMap: Map<String, String?>): Observable<CardDetailModel>

    // Add Card
    @FormUrlEncoded
    @POST("addccdetail")
    fun addccdetail(@FieldMap hashMap: Map<String, String?>): Observable<AddCardModel>

    // Add SP Review
    @FormUrlEncoded
    @POST("addspreview")
    fun addSPReview(@FieldMap hashMap: Map<String, String?>): Observable<CommonModel>

    // Get SP Reviews
    @FormUrlEncoded
    @POST("getspreviewlist")
    fun getReviews(@FieldMap hashMap: Map<String, String?>): Observable<ReviewListModel>

    // Read Notification
    @FormUrlEncoded
    @POST("setnotificationasreadforuser")
    fun readNotification(@Field("notification_id") notifiIdToRead: String): Observable<CommonModel>

    // GEt Notifications
    @FormUrlEncoded
    @POST("getnotificationlistforuser")
    fun getnotificationlistforuser(
        @Field("last_id") last_id: Int
    ): Observable<NotificationModel>

    // Get Page
    @FormUrlEncoded
    @POST("getpage")
    fun getPage(@Field("name") name: String): Observable<GetPageModel>

    // Contact Us
    @FormUrlEncoded
    @POST("contactus")
    fun contactUs(@FieldMap hashMap: Map<String, String?>): Observable<CommonModel>

    // Get Ongoing Payment Summary
    @FormUrlEncoded
    @POST("getpaymentsummary")
    fun getpaymentsummary(@Field("request_id") requestId: String): Observable<PaymentDetailsModel>

    // Get Payment Summary For Recurring
    @FormUrlEncoded
    @POST("getrecurringpaymentsummary")
    fun getpaymentsummaryForRecurring(
        @Field("request_id") requestId: String,
        @Field("history_id") historyId: Int
    ): Observable<PaymentDetailsModel>

    // Confirm Payment
    @FormUrlEncoded
    @POST("confirmpayment")
    fun confirmPayment(
        @Field("promocode_id") promocode_id: Int,
        @Field("total_amount")total_amount: Float,
        @Field("tip")tip: Float,
        @Field("request_id")request_id: Int
    ): Observable<CommonModel>

    // Confirm Payment For Recurring
    @FormUrlEncoded
    @POST("confirmrecurringpayment")
    fun confirmPaymentForRecurring(
        @Field("promocode_id") promocodeId: String,
        @Field("tip") tip: String,
        @Field("request_id") requestedId: Int,
        @Field("history_id") historyId: Int
    ): Observable<CommonModel>

    // Confirm Payment via Paypal
    @FormUrlEncoded
    @POST("payout-to-provider")
    fun confirmPaypalPayouts(
        @Field("promocode_id") promocode_id: Int,
        @Field("tip") tip: Float,
        @Field("request_id") request_id: Int,
        @Field("transaction_id") transaction_id: String?
    ): Observable<CommonModel>

    // Confirm Payment for Recurring via Paypal
    @FormUrlEncoded
    @POST("payout-to-provider-recurring")
    fun confirmPaypalPayoutsForRecurring(
        @Field("promocode_id") promocode_id: Int,
        @Field("tip") tip: Float,
        @Field("request_id") request_id: Int,
        @Field("history_id") history_id: Int,
        @Field("transaction_id") transaction_id: String?
    ): Observable<CommonModel>

    // Final End Recurring Service
    @FormUrlEncoded
    @POST("endrecurringservice")
    fun finalEndRecurringService(@Field("request_id") requestedId: Int): Observable<CommonModel>

    // Contact Us New
    @FormUrlEncoded
    @POST("inquiry/contactus_new")
    fun createNewThreadForContactUs(@FieldMap hashMap: Map<String, String?>): Observable<CommonModel>

    // Get Threads List
    @POST("inquiry/listing")
    fun listAllThreads(): Observable<ThreadListResponse>

    // Get Thread Messages
    @FormUrlEncoded
    @POST("inquiry/listing_all_threads")
    fun listThreadMessages(
        @Field("id") threadId: Int,
        @Field("last_id") lastId: Int
    ): Observable<ThreadMsgResponse>

    // Reply to a Thread
    @FormUrlEncoded
    @POST("inquiry/reply_to_topic")
    fun replyMsgToThread(
        @Field("id") threadId: Int,
        @Field("message") threadMessage: String,
        @Field("reply_by") replyBy: String
    ): Observable<CommonModel>

    // update current language code
    @FormUrlEncoded
    @POST("update-language")
    fun updateLangAPI(@FieldMap hashMap: Map<String, String?>): Observable<CommonModel>

    // Get Country Name
    @GET("countries")
    fun getCountryList(): Observable<GetCountryCodeModel>

    // Get State Name
    @GET("states")
    fun getStateList(@Query("country_id") country_id: Int): Observable<GetStateModel>

    // get promo code details
    @FormUrlEncoded
    @POST("getpromocodedetail")
    fun getPromoCodeDetailsWS(
        @Field("promocode") promoCode: String,
        @Field("promocode_for") promoCodeFor: String
    ): Observable<PromocodeModel>


    // add promocode id for user
    @FormUrlEncoded
    @POST("addpromocodeforuser")
    fun addPromoCode(
        @Field("promocode") addPromoCode: String,
        @Field("promocode_for") promoCodeFor: String
    ): Observable<PromocodeModel>


    /**
     * Posts whatever form fields the caller places in the map and parses the reply as
     * CurrencyResponseModel. Keys and values are form-URL-encoded by Retrofit, so a value such as
     * "a b" is sent as "a+b".
     */
    @FormUrlEncoded
    @POST("getCurrency")
    fun getCurrency(@FieldMap hashMap: Map<String, String?>): Observable<CurrencyResponseModel>

    // update location details
    @FormUrlEncoded
    @PUT("users/update_location_details")
    fun updateLocationDetails(@FieldMap hashMap: Map<String, String?>) : Observable<CommonModel>

    // check location details
    @GET("users/check_location_details")
    fun checkLocationDetails() : Observable<CheckLocationModel>

    @FormUrlEncoded
    @POST("isuserexist")
    fun isUserExist(@FieldMap hashMap: Map<String, String?>): Observable<GetIsUserExist>

}
