/*
 * Runs the sign-in screen: e-mail and password login, Facebook and Google login, and fingerprint
 * re-entry after log-off. On creation it requests location permission and settings, then geocodes
 * one fix into the country, state and currency sent with login calls. A social login first asks
 * the server whether the account exists; a known one signs in at once, a new one goes through
 * SocialLoginDialog, a second check with the entered phone, and an OTP choice handing a JSON model
 * to OTPVerificationActivity. The social fields carry dialog input between these asynchronous
 * steps, and onActivityResult feeds provider, country picker and location settings results back
 * in.
 */
package com.welletix.user.activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.Patterns
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.gson.Gson
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.base.AsteriskPasswordTransformationMethod
import com.welletix.user.customDialogs.OTPSelectorDialog
import com.welletix.user.customDialogs.SocialLoginDialog
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.welletix.user.models.FaceBookModel
import com.welletix.user.models.GetIsUserExist
import com.welletix.user.models.GoogleModel
import com.welletix.user.models.SignUpModel
import com.welletix.user.models.SignUpModelData
import com.welletix.user.models.UserCurrencyData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.EasyPermissions
import com.welletix.user.utils.FingerprintDialog
import com.welletix.user.utils.KneebuUtils
import com.welletix.user.utils.LocationActivityHelper
import com.welletix.user.utils.PermissionDialog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.Locale

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONObject

/**
 * Holds the state of one sign-in attempt across callbacks. The location fields fetchedCountryName,
 * fetchedState, countryNameCode and the currency fields stay empty until a geocoded fix arrives,
 * so a login sent before that carries empty location values.
 */
class LoginActivity : BaseActivity() {

    /**
     * Rebuilt and connected in every onStart and disconnected in onStop; signInWithGoogle uses it,
     * so nothing may touch it before the first onStart.
     */
    private lateinit var googleApiClient: GoogleApiClient
    /**
     * Request code for the Google sign-in intent; onActivityResult matches it to read the
     * GoogleSignInResult.
     */
    private val googleReqCode = 101

    /**
     * Request code for CountryCodeActivity, started from the country button of SocialLoginDialog;
     * the picked code comes back in onActivityResult as the extra send_country_code.
     */
    internal var successGetCountryCode = 12
    /**
     * Values typed into SocialLoginDialog. displayUserInfo and the Google result branch clear
     * phone and country code before the first existence check, so that check sends them empty;
     * buttonClick fills them before callIsUserExistForPhone repeats the check. socialEmail is
     * cleared only on a Google result and, when set, replaces the account e-mail in signInGoogle.
     */
    internal var socialEmail: String = ""
    internal var socialCountryCode: String = ""
    internal var socialPhoneNo: String = ""


    private lateinit var callbackManager: CallbackManager
    /**
     * Created only when the server reports a new social user; setTextForCountry and
     * showUserExistDialog use it later and depend on that having happened.
     */
    internal lateinit var socialDialog: SocialLoginDialog
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Assigned only in onPermissionsPermanentlyDeclined; onOkClickListener dismisses it, so that
     * listener belongs to this dialog alone.
     */
    private lateinit var permissionDialog: PermissionDialog
    private var mLocationManager: LocationManager? = null
    private var locationfetchSuccess = false
    /**
     * Request code passed to EasyPermissions and matched again in onRequestPermissionsResult.
     */
    val MY_PERMISSIONS_REQUEST_LOCATION = 111
    /**
     * Filled by the location callback and sent as country, state, currency_code, currency_symbol
     * and u_country_code in the login and existence requests.
     */
    private var fetchedCountryName = ""
    private var fetchedState = ""
    private var countryNameCode = ""
    private var currencyCode = ""
    private var currencySymbol = ""

    /**
     * The pref_user preferences, read for device_token; assigned in onCreate, so every click
     * handler and request builder relies on onCreate having run.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Cancel on the permission-denied dialog asks for location permission again.
     */
    internal var onCancelClickListener = DialogInterface.OnClickListener { _, _ -> checkPermission() }

    /**
     * OK dismisses the permission dialog and calls KneebuUtils.appDetailIntent for this activity.
     */
    internal var onOkClickListener = DialogInterface.OnClickListener { dialog, _ ->
        permissionDialog.dismiss()
        KneebuUtils.appDetailIntent(this@LoginActivity)
    }

    /**
     * Delivers fixes to callback once create() and resume() are called from switchOnLocation or
     * from the location settings result.
     */
    private var locationActivityHelper = LocationActivityHelper()
    private var callback: LocationActivityHelper.Callback = object : LocationActivityHelper.Callback {
        // Pauses the helper first so later fixes stop arriving, then reverse-geocodes this one
        // into at most one Address. Locality becomes fetchedState, country name and ISO code are
        // stored together, and the currency comes from java.util.Currency for that country, for
        // example code US gives currencyCode USD. The result is saved through
        // KneebuApplication.setCurrencyData, which callSignInWithGoogle later reads.
        override fun onLocation(location: Location) {

            locationActivityHelper.pause()
            val mLat = location.latitude
            val mLng = location.longitude
            Log.d("Latitute is ", mLat.toString())
            Log.d("Longitute is ", mLng.toString())
            val geoCoder = Geocoder(this@LoginActivity, Locale.getDefault())
            try {
                // The Geocoder lookup throws IOException when it cannot be served, which lands in
                // the catch below.
                val addressesList: List<Address>? = geoCoder.getFromLocation(mLat, mLng, 1)
                if (addressesList != null && !addressesList.isEmpty()) {
                    Log.d("Address is ", addressesList.get(0).countryName)
                }
                // No address found for this position
                if (addressesList.isNullOrEmpty()) return
                // An Address without locality or country name leaves the earlier fetched values in
                // place.
                if (!addressesList.get(0).locality.isNullOrEmpty())
                    fetchedState = addressesList.get(0).locality
                if (!addressesList.get(0).countryName.isNullOrEmpty()) {
                    fetchedCountryName = addressesList.get(0).countryName
                    countryNameCode = addressesList.get(0).countryCode
                }
                // A Locale with empty language and only the country is enough for
                // Currency.getInstance; symbol is rendered for the device's default locale, so the
                // same currency can show different symbols on different devices.
                currencyCode = java.util.Currency.getInstance(Locale("", addressesList.get(0).countryCode)).currencyCode.toString()
                currencySymbol = java.util.Currency.getInstance(Locale("", addressesList.get(0).countryCode)).symbol.toString()
                locationfetchSuccess = true
                val userCurrencyData = UserCurrencyData(fetchedCountryName, fetchedState, currencyCode, currencySymbol, countryNameCode)
                KneebuApplication.setCurrencyData(userCurrencyData, KneebuApplication.pref)

            } catch (e: IOException) {
                // Clears state and country name so the following requests send them empty.
                fetchedState = ""
                fetchedCountryName = ""
            }
        }

        // Helper errors are only printed; the location fields then stay as they were.
        override fun onError(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * Order matters here: the location callback is wired before checkPermission can start it, the
     * preferences are loaded before any click reads device_token, and callbackManager is created
     * before a Facebook result can reach onActivityResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        Log.d("Into", "Sign In Activity")
        locationActivityHelper.setActivity(this)
        locationActivityHelper.setCallback(callback)
        mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        this.checkPermission()

        // A logout hand-off shows the non-cancelable session-expired notice and marks the user
        // offline in Firebase with status 0.
        if (intent.hasExtra("intent_key")) {
            if (intent.getStringExtra("intent_key") == "logout") {
                showSessionExpireDialog()
                FirebaseHelper.setOnlineStatus(0)
            }
        }
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        et_password.transformationMethod = AsteriskPasswordTransformationMethod()

        txt_forgot_password.setOnClickListener {
            showOTPOptions()
        }
        // Opens the sign up screen
        txt_sign_up.setOnClickListener {
            startActivity(Intent(this@LoginActivity, SignUpActivity::class.java))
        }
        // Facebook login asks for email and public_profile; its result comes back through
        // onActivityResult to the callback registered further down.
        btn_facebook.setOnClickListener { LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile")) }
        btn_google.setOnClickListener { signInWithGoogle() }
        //Sign In button is clicked
        btn_sign_in.setOnClickListener {
            KneebuUtils.hideKeyboard(applicationContext, btn_sign_in)
            // The device token prefers the stored device_token preference and falls back to
            // KneebuUtils.firebaseToken; when both are empty no request is sent and a generic
            // error is shown. getString returns its default only for an absent key, so a stored
            // empty string also reaches the firebaseToken branch.
            if (isValidate()) {
                val deviceToken: String = if (sharedPreferences.getString("device_token", "") != null && !TextUtils.isEmpty(sharedPreferences.getString("device_token", ""))) {
                    sharedPreferences.getString("device_token", "") ?: ""
                } else {
                    if (KneebuUtils.firebaseToken != null)
                        KneebuUtils.firebaseToken.toString()
                    else
                        ""
                }
                if (TextUtils.isEmpty(deviceToken)) {
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this@LoginActivity)
                } else {
                    callSignIn(deviceToken)
                }
            }
        }

        // Coming back from HomeActivity pre-fills the e-mail for non-social accounts and skips
        // fingerprint; any other source, or none, offers fingerprint login when
        // KneebuApplication.isLogoff is set.
        if (intent.hasExtra("activity")) {
            if (intent.getStringExtra("activity") == "home_activity") {
                val userResponseModel: SignUpModelData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                if (userResponseModel.social_signup != 1) {
                    et_email_id.setText(userResponseModel.email)
                }
            } else if (KneebuApplication.isLogoff) {
                showFingerprintDialog()
            }
        } else if (KneebuApplication.isLogoff) {
            showFingerprintDialog()
        }


        callbackManager = CallbackManager.Factory.create()
        // On success a Graph me request fetches the profile asynchronously and passes the JSON to
        // displayUserInfo; cancel and error are only logged.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.e("fb", "success")
                val request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken()
                ) { userJson, response -> displayUserInfo(userJson) }
                val parameters = Bundle()
                // The picture field asks for a 600 by 600 image, which displayUserInfo reads from
                // picture.data.url.
                parameters.putString("fields", "id,first_name,last_name,email,picture.width(600).height(600)")
                request.setParameters(parameters)
                request.executeAsync()
            }

            override fun onCancel() {
                Log.e("fb", "cancel")
            }

            override fun onError(exception: FacebookException) {
                exception.printStackTrace()
                Log.e("facebook_error", Unit.toString())
            }
        })
        // Underlines the whole provider-link text, from index 0 to its length.
        val spanString = SpannableString(getString(R.string.nibu_provider))
        spanString.setSpan(UnderlineSpan(), 0, spanString.length, 0)

        txtProviderLink.text = spanString
        txtProviderLink.setOnClickListener {
            createDynamicLinkToOpenProviderApp()
        }
    }

    /**
     * Opens a fixed link with ACTION_VIEW in a new task; when no app can handle it the
     * ActivityNotFoundException is caught and printed, so the tap has no visible effect.
     */
    private fun createDynamicLinkToOpenProviderApp() {

        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/provider"))
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(webIntent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }

    }


    /**
     * Turns the Graph response into the arguments of callIsUserExist. optString yields empty text
     * for a missing key, so a user who withheld e-mail is checked with an empty email. The
     * Facebook id fills both signupId and the googleID slot, and the raw picture JSON goes in as
     * photoURL; phone and country code are cleared first so the check is by account only.
     */
    internal fun displayUserInfo(userJson: JSONObject) {
        val email = userJson.optString("email")
        val fbID = userJson.optString("id")
        val first_name = userJson.optString("first_name")
        var last_name: String? = userJson.optString("last_name")
        // picture.data.url holds the image address from the Graph fields request; optString gives
        // empty text when url is missing.
        var profilePic: String? = userJson.optJSONObject("picture").optJSONObject("data").optString("url")
        val picture = userJson.optString("picture")
        Log.d("Email", userJson.optString("email"))
        Log.d("LastName", userJson.optString("last_name"))
        Log.d("fbID", userJson.optString("id"))
        Log.d("FaceBookFName", userJson.optString("first_name"))
        Log.d("Profile Picture", userJson.optString("picture"))

        if (last_name == null) {
            last_name = ""
        }
        if (profilePic == null) {
            profilePic = ""
        }

        socialPhoneNo = ""
        socialCountryCode = ""

        callIsUserExist("facebook", fbID, first_name, last_name, profilePic, email, fbID, picture)

    }

    /**
     * Logs in a Facebook user the server already knows. On status 200 KneebuApplication.loginUser
     * stores the user and KneebuApplication.isVerified decides between HomeActivity and OTP
     * verification with activity extra signup_activity. Other statuses show the server message,
     * stream errors a generic one.
     */
    internal fun callSignInWithFaceBook(email: String?, fb_id: String?, first_name: String?, countryCode: String, phoneNo: String) {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            signInFacebook(email, fb_id, first_name, countryCode, phoneNo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // Marks the account as social, which makes the e-mail pre-fill in
                                // onCreate and showFingerprintDialog skip it later.
                                response.data.social_signup = 1
                                KneebuApplication.loginUser(response.data, sharedPreferences, true)
                                if (KneebuApplication.isVerified) {
                                    startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                                } else {
                                    startActivity(Intent(this@LoginActivity, OTPVerificationActivity::class.java)
                                            .putExtra("activity", "signup_activity"))
                                }
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, this@LoginActivity)
                            }
                        }
                    }, { e ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", e.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this@LoginActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    /**
     * Builds the Facebook login form: identity, device data, the phone fields given by the caller
     * and the location fields as currently fetched. The firebaseToken default for device_token
     * applies only when the preference key is absent.
     */
    private fun signInFacebook(email: String?, fb_id: String?, first_name: String?, countryCode: String, phoneNo: String): Observable<SignUpModel> {
        val apiService = APIServices()
        val params = HashMap<String, String?>()
        params["first_name"] = first_name
        params["email"] = email
        params["facebook_id"] = fb_id
        params["device_type"] = "android"
        params["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.firebaseToken) ?: ""
        params["country_code"] = countryCode
        params["phone"] = phoneNo
        params["country"] = fetchedCountryName
        params["state"] = fetchedState
        params["currency_code"] = currencyCode
        params["currency_symbol"] = currencySymbol
        params["u_country_code"] = countryNameCode

        return apiService.apiInterface.signInWithFacebook(params)
    }

    /**
     * to SignIn with Google
     */
    private fun signInWithGoogle() {
        // connect() is asynchronous, so when the client is not connected yet this only starts the
        // connection and the check below returns without opening sign-in.
        if (!googleApiClient.isConnected) {
            googleApiClient.connect()
        }
        if (!googleApiClient.isConnected) {
            return
        }
        // Signing out first makes the sign-in intent ask for an account again instead of reusing
        // the last one; the result callback only logs.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback {
            Log.e("google_signin", "Log Out")
        }
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), googleReqCode)
    }

    /**
     * Handles the results of Facebook and Google sign-in, the country code picker
     * and the location settings dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is forwarded to the Facebook CallbackManager, which ignores request codes
        // that are not its own; the checks below then handle the other codes independently.
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
        if (requestCode == googleReqCode) {
            // Cleared for each Google result so signInGoogle uses the account e-mail unless
            // SocialLoginDialog later sets another.
            socialEmail = ""
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            val acct = result.signInAccount
            if (result.isSuccess) {
                var firstName: String?
                val displayName = acct?.displayName.toString()
                var lastName = acct?.familyName.toString()
                var photoURL: String?
                if (displayName.contains(" ")) {
                    firstName = displayName.split(" ")[0]
                    lastName = displayName.split(" ")[1]
                } else
                    firstName = displayName
                val email = acct?.email.toString()
                // The Google id fills both signupId and googleID, and photoURL is passed both as
                // profilePic and as photoURL.
                val googleID: String? = acct?.id.toString()
                photoURL = acct?.photoUrl.toString()
                Log.d("FirstName = ", firstName)
                Log.d("LastName = ", lastName)
                Log.d("Email = ", email)
                Log.d("PhotoURl = ", photoURL)

                socialPhoneNo = ""
                socialCountryCode = ""

                callIsUserExist("google", googleID, firstName, lastName, photoURL, email, googleID, photoURL)
            }
        }

        // The picked country code is shown in SocialLoginDialog through the plus_ string; a
        // missing extra shows it with an empty code.
        if (requestCode == successGetCountryCode && resultCode == RESULT_OK) {
            socialDialog.setTextForCountry(getString(R.string.plus_, data!!.getStringExtra("send_country_code") ?: ""))
        }

        // Request code 1 is the location settings resolution started in switchOnLocation.
        // Accepting starts location updates; declining calls switchOnLocation again, so the
        // settings dialog returns until the user accepts.
        when (requestCode) {
            1 -> when (resultCode) {
                RESULT_OK -> {
                    Log.i("LoginActivity", "User agreed to make required location settings changes.")
                    locationActivityHelper.create()
                    locationActivityHelper.resume()
                }

                RESULT_CANCELED -> {
                    switchOnLocation()
                    Log.i("LoginActivity", "User chose not to make required location settings changes.")
                }
            }
        }
    }

    /**
     * First step of every social login: asks the server whether this provider account exists. A
     * known Facebook account signs in with the server's e-mail and name; a known Google account
     * saves the returned access token as GOOGLE_ACCESS_TOKEN and signs in. An unknown account
     * opens SocialLoginDialog, whose submit stores e-mail, country code and phone in the social
     * fields and repeats the check, and whose country button opens the picker.
     */
    private fun callIsUserExist(signupType: String, signupId: String?, firstName: String?, lastName: String?, profilePic: String?, email: String?, googleID: String?, photoURL: String?) {
        if (Connectivity.isConnected(this)) {

            // Returns before starting a request when the activity is already closing, since the
            // callbacks below show dialogs on it.
            if (isFinishing) {
                return
            }

            KneebuUtils.showProgressDialog(this, true)
            userExist(signupType, signupId, email)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()

                                if (response.data.isuserexist) {
                                    if (signupType == "facebook") {
                                        // For an existing account the phone and country code go
                                        // out empty and the server's e-mail replaces the
                                        // provider's.
                                        callSignInWithFaceBook(response.data.email, signupId, response.data.first_name + response.data.last_name, "", "")
                                    }

                                    if (signupType == "google") {
                                        KneebuApplication.pref.edit().putString("GOOGLE_ACCESS_TOKEN", response.data.access_token).apply()
                                        callSignInWithGoogle(response.data.first_name, response.data.last_name, response.data.email, googleID, response.data.profile_image)
                                    }
                                } else {
                                    // email.orEmpty() pre-fills the dialog with the provider
                                    // e-mail, or with nothing when it was withheld.
                                    socialDialog = SocialLoginDialog(this, this, email.orEmpty())
                                    socialDialog.showDialog()
                                    socialDialog.setOnItemClick(object : SocialLoginDialog.OnItemClick {
                                        override fun buttonClick(email: String, countryCode: String, phoneNo: String) {
                                            socialEmail = email
                                            socialCountryCode = countryCode
                                            socialPhoneNo = phoneNo
                                            Log.d("socialEmail", socialEmail)
                                            Log.d("socialCountryCode", socialCountryCode)
                                            Log.d("socialPhoneNo", socialPhoneNo)
                                            callIsUserExistForPhone(signupType, signupId, firstName, lastName, profilePic, email, googleID, photoURL)
                                        }

                                        override fun countryClick() {
                                            startActivityForResult(Intent(applicationContext, CountryCodeActivity::class.java), successGetCountryCode)
                                        }
                                    })
                                }

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, this@LoginActivity)
                            }
                        }
                    }, { e ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", e.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this@LoginActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    /**
     * Shared request for both existence checks: phone and country_code come from the social
     * fields, so they are empty on the first check and filled once SocialLoginDialog has been
     * submitted.
     */
    private fun userExist(signupType: String, signupId: String?, email: String?): Observable<GetIsUserExist> {
        val params = HashMap<String, String?>()
        params["signuptype"] = signupType
        params["signupid"] = signupId
        params["email"] = email
        params["phone"] = socialPhoneNo
        params["country_code"] = socialCountryCode
        params["device_type"] = "android"
        params["email"] = email
        params["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.firebaseToken) ?: ""
        params["country"] = fetchedCountryName
        val apiService = APIServices()
        return apiService.apiInterface.isUserExist(params)
    }

    /**
     * Logs in a Google user. On status 200 the currency held by KneebuApplication.getCurrencyData
     * overrides the server's currency_code and currency_symbol before loginUser saves the user. A
     * verified user is also written to Firebase with full name, profile image and flag 1 before
     * HomeActivity opens; in both cases the activity finishes so back does not return here.
     */
    internal fun callSignInWithGoogle(firstName: String?, lastName: String?, email: String?, googleID: String?, profilePic: String?) {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            signInGoogle(firstName, lastName, email, googleID, profilePic)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                response.data.social_signup = 1
                                val currencyData = KneebuApplication.getCurrencyData(KneebuApplication.pref)
                                response.data.currency_code = currencyData.currency_code
                                response.data.currency_symbol = currencyData.currency_symbol
                                KneebuApplication.loginUser(response.data, sharedPreferences, true)
                                if (KneebuApplication.isVerified) {

                                    val name = getString(R.string.fullname, response.data.first_name, response.data.last_name)
                                    val pic = response.data.profile_image
                                    val model = FirebaseCustomerModel(name, pic, 1)
                                    FirebaseHelper.addNewUser(response.data.id, model)

                                    startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                                } else {
                                    startActivity(Intent(this@LoginActivity, OTPVerificationActivity::class.java)
                                            .putExtra("activity", "signup_activity"))
                                }
                                finish()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, this@LoginActivity)
                            }
                        }
                    }, { e ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", e.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this@LoginActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    /**
     * A null profilePic becomes empty text, because String?.equals(null, ignoreCase = true) is
     * true only for null. The two calls differ only in e-mail: the SocialLoginDialog entry when
     * one was given, otherwise the account e-mail.
     */
    private fun signInGoogle(firstName: String?, lastName: String?, email: String?, googleID: String?, profilePic: String?): Observable<SignUpModel> {
        var profilePic = profilePic
        val apiService = APIServices()
        profilePic = if (profilePic.equals(null, ignoreCase = true)) {
            ""
        } else {
            profilePic
        }
        return if (socialEmail.isEmpty()) {
            apiService.apiInterface.signInWithGoogle(firstName, lastName, email, "android", googleID,
                    socialCountryCode, socialPhoneNo, profilePic,
                    sharedPreferences.getString("device_token", KneebuUtils.firebaseToken) ?: "", fetchedCountryName, fetchedState, currencyCode, currencySymbol, countryNameCode)
        } else {
            apiService.apiInterface.signInWithGoogle(firstName, lastName, socialEmail, "android", googleID,
                    socialCountryCode, socialPhoneNo, profilePic,
                    sharedPreferences.getString("device_token", KneebuUtils.firebaseToken) ?: "", fetchedCountryName, fetchedState, currencyCode, currencySymbol, countryNameCode)
        }
    }

    /**
     * Checks run in order and stop at the first failure with its own message: empty e-mail, e-mail
     * not matching Patterns.EMAIL_ADDRESS after trimming, empty password, then no token in
     * device_token or as the firebaseToken default.
     */
    private fun isValidate(): Boolean {
        when {
            TextUtils.isEmpty(et_email_id.text.toString()) -> {
                KneebuUtils.showSnackBar(getString(R.string.val_enter_email), this)
                return false
            }
            !Patterns.EMAIL_ADDRESS.matcher(et_email_id.text!!.trim()).matches() -> {
                KneebuUtils.showSnackBar(getString(R.string.val_invalid_email), this)
                return false
            }
            TextUtils.isEmpty(et_password.text.toString()) -> {
                KneebuUtils.showSnackBar(getString(R.string.val_enter_password), this)
                return false
            }
            sharedPreferences.getString("device_token", KneebuUtils.firebaseToken).isNullOrEmpty() -> {
                KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this)
                return false
            }
            else -> return true
        }
    }

    /**
     * Logs in with e-mail and password. On status 200 the user is stored, written to Firebase with
     * full name, profile image and flag 1, and sent to HomeActivity when verified or to OTP
     * verification otherwise; finish() then removes this screen from the back stack.
     */
    private fun callSignIn(deviceToken: String?) {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            signIn(deviceToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                KneebuApplication.loginUser(response.data, sharedPreferences, true)

                                val name = getString(R.string.fullname, response.data.first_name, response.data.last_name)
                                val pic = response.data.profile_image
                                val model = FirebaseCustomerModel(name, pic, 1)
                                FirebaseHelper.addNewUser(response.data.id, model)

                                if (KneebuApplication.isVerified) {
                                    startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                                } else {
                                    startActivity(Intent(this@LoginActivity, OTPVerificationActivity::class.java)
                                            .putExtra("activity", "signup_activity"))
                                }
                                finish()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, this@LoginActivity)
                            }
                        }
                    }, { e ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", e.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this@LoginActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    /**
     * Sends the text fields as typed, the chosen device token and, of the location fields, only
     * the country name.
     */
    private fun signIn(deviceToken: String?): Observable<SignUpModel> {
        val params = HashMap<String, String?>()
        params["email"] = et_email_id.text.toString()
        params["password"] = et_password.text.toString()
        params["device_type"] = "android"
        params["device_token"] = deviceToken
        params["country"] = fetchedCountryName
        val apiService = APIServices()
        return apiService.apiInterface.login(params)
    }

    /**
     * Any selection other than the literal Text Message opens the e-mail reset flow; Text Message
     * opens the phone flow.
     */
    private fun showOTPOptions() {
        val dialog = OTPSelectorDialog(this@LoginActivity, this@LoginActivity, getString(R.string.send_ver_code_to), false)
        dialog.showDialog()
        dialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(selection: String) {
                if (selection != "Text Message") {
                    val intent = Intent(applicationContext, ForgotPassActivity::class.java)
                    intent.putExtra("otp_type", "email")
                    startActivity(intent)
                } else {
                    val intent = Intent(applicationContext, ForgotPassPhoneActivity::class.java)
                    intent.putExtra("otp_type", "phone")
                    startActivity(intent)
                }
            }
        })
    }

    /**
     * Serialises the new Facebook user, with the e-mail, country code and phone from
     * SocialLoginDialog, to JSON for OTPVerificationActivity. The phone variant also passes the
     * number as country code, a hyphen and phone, so 1 and 5551234 give 1-5551234; model_type
     * tells the receiver which model the JSON holds.
     */
    private fun showOTPOptionsForFacebook(firstName: String?, lastName: String?, profilePic: String?, signupId: String?) {
        val dialog = OTPSelectorDialog(this@LoginActivity, this@LoginActivity, getString(R.string.send_ver_code_to), false)
        dialog.showDialog()
        dialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(selection: String) {
                val facebookModel = FaceBookModel(firstName.orEmpty(), lastName.orEmpty(), profilePic.orEmpty(), socialEmail, signupId.orEmpty(), socialCountryCode,
                        socialPhoneNo, "android", sharedPreferences.getString("device_token", KneebuUtils.firebaseToken) ?: "")
                val jsonObject = Gson().toJson(facebookModel)
                // Any choice except Text Message sends otp_type email; both variants set activity
                // to new_login_activity for the receiver.
                if (selection != "Text Message") {
                    startActivity(Intent(applicationContext, OTPVerificationActivity::class.java)
                            .putExtra("facebook_model", jsonObject)
                            .putExtra("otp_type", "email")
                            .putExtra("model_type", "facebook_model")
                            .putExtra("activity", "new_login_activity"))
                } else {
                    startActivity(Intent(applicationContext, OTPVerificationActivity::class.java)
                            .putExtra("facebook_model", jsonObject)
                            .putExtra("otp_type", "phone")
                            .putExtra("phone", socialCountryCode + "-" + socialPhoneNo)
                            .putExtra("model_type", "facebook_model")
                            .putExtra("activity", "new_login_activity"))
                }
            }
        })
    }


    /**
     * Same hand-off as the Facebook variant but with a GoogleModel; the e-mail passed in is
     * socialEmail, and a null picture URL becomes empty text before serialising.
     */
    private fun showOTPOptionsForGoogle(firstName: String?, lastName: String?, profilePic: String?, email: String?, googleID: String?) {
        val dialog = OTPSelectorDialog(this@LoginActivity, this@LoginActivity, getString(R.string.send_ver_code_to), false)
        dialog.showDialog()
        dialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(selection: String) {
                var picUrl = profilePic
                picUrl = if (picUrl.equals(null, ignoreCase = true)) {
                    ""
                } else {
                    picUrl
                }
                val googleModel = GoogleModel(firstName.orEmpty(), lastName.orEmpty(), email.orEmpty(),
                        googleID.orEmpty(), socialCountryCode, socialPhoneNo, picUrl.orEmpty(), "android", sharedPreferences.getString("device_token", KneebuUtils.firebaseToken) ?: "")
                val jsonObject = Gson().toJson(googleModel)
                if (selection != "Text Message") {
                    startActivity(Intent(applicationContext, OTPVerificationActivity::class.java)
                            .putExtra("google_model", jsonObject)
                            .putExtra("otp_type", "email")
                            .putExtra("model_type", "google_model")
                            .putExtra("activity", "new_login_activity"))
                } else {
                    startActivity(Intent(applicationContext, OTPVerificationActivity::class.java)
                            .putExtra("google_model", jsonObject)
                            .putExtra("otp_type", "phone")
                            .putExtra("phone", socialCountryCode + "-" + socialPhoneNo)
                            .putExtra("model_type", "google_model")
                            .putExtra("activity", "new_login_activity"))
                }
            }
        })
    }

    /**
     * Overridden method to initialize the GoogleApiClient
     */
    override fun onStart() {
        super.onStart()
        // A new client with e-mail scope is built on every start, replacing the one onStop
        // disconnected, and connect() is called here so signInWithGoogle can find it connected.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        googleApiClient = GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()
        googleApiClient.connect()
    }

    /**
     * Overridden method to disconnect the googleAPiClient whenever not in use
     */
    override fun onStop() {
        super.onStop()
        // Only a connected client is disconnected; onStart builds a fresh one next time.
        if (googleApiClient.isConnected) {
            googleApiClient.disconnect()
        }
    }


    /**
     * Second existence check, run after SocialLoginDialog, now with the entered phone in the
     * request. When the server reports a match the phone-taken dialog appears and its button
     * reopens SocialLoginDialog; otherwise the OTP choice for the provider starts, with Google
     * passing socialEmail and photoURL.
     */
    internal fun callIsUserExistForPhone(signupType: String, signupId: String?, firstName: String?, lastName: String?, profilePic: String?, email: String?, googleID: String?, photoURL: String?) {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            userExist(signupType, signupId, email)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()

                                if (response.data.isuserexist) {
                                    showUserExistDialog(getString(R.string.phone_no_is_already_taken))
                                } else {
                                    if (signupType == "facebook") {
                                        showOTPOptionsForFacebook(firstName, lastName, profilePic, signupId)
                                    }

                                    if (signupType == "google") {
                                        showOTPOptionsForGoogle(firstName, lastName, photoURL, socialEmail, googleID)
                                    }
                                }

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, this@LoginActivity)
                            }
                        }
                    }, { e ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", e.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this@LoginActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    /**
     * Non-cancelable notice for a logout hand-off; its only button just closes it.
     */
    private fun showSessionExpireDialog() {
        val alertDilog = AlertDialog.Builder(this, R.style.AlertDialogStyle).create()
        alertDilog.setTitle(getString(R.string.app_name))
        alertDilog.setCancelable(false)
        alertDilog.setMessage(getString(R.string.session_expired))
        alertDilog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), DialogInterface.OnClickListener { dialog, which -> alertDilog.dismiss() })
        alertDilog.show()
    }

    /**
     * Its button closes the notice and shows socialDialog again so another phone number can be
     * entered.
     */
    private fun showUserExistDialog(message: String?) {
        val alertDilog = AlertDialog.Builder(this, R.style.AlertDialogStyle).create()
        alertDilog.setTitle(getString(R.string.app_name))
        alertDilog.setCancelable(false)
        alertDilog.setMessage(message)
        alertDilog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), DialogInterface.OnClickListener { _, _ ->
            alertDilog.dismiss()
            socialDialog.showDialog()
        })
        alertDilog.show()
    }

    /**
     * Pre-fills the e-mail for non-social accounts, then offers fingerprint login only when the
     * device has a sensor, has enrolled fingerprints and the user's fingerprint_facial_setting
     * equals the yes string. Success goes through openHomeActivity; error and cancel leave the
     * password form in place.
     */
    private fun showFingerprintDialog() {
        val userResponseModel: SignUpModelData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        if (userResponseModel.social_signup != 1) {
            et_email_id.setText(userResponseModel.email)
        }
        val fingerprintManager = FingerprintManagerCompat.from(applicationContext)
        if (fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()) {
            if (userResponseModel.usersetting.fingerprint_facial_setting == getString(R.string.yes)) {
                val fp = FingerprintDialog.newInstance(getString(R.string.sign_in),
                        getString(R.string.confirm_your_fingerprint),
                        object : FingerprintDialog.OnDialogClickListener {
                            override fun onError() {

                            }

                            override fun onAuthenticated() {
                                openHomeActivity()
                            }

                            override fun onCancel() {
                            }
                        })
                fp.show(supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)
            }
        }
    }

    /**
     * Clears is_log_off so the stored session counts as active again, then replaces this screen
     * with HomeActivity.
     */
    private fun openHomeActivity() {
        KneebuApplication.pref.edit().putBoolean("is_log_off", false).apply()
        startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
        finish()
    }

    /**
     * A grant moves on to the location settings check, a plain denial asks again at once, and a
     * permanent decline builds the PermissionDialog whose buttons call appDetailIntent or ask
     * again.
     */
    private fun checkPermission() {
        EasyPermissions.requestPermissions(this@LoginActivity, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                switchOnLocation()
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                checkPermission()
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                permissionDialog = PermissionDialog(this@LoginActivity, onOkClickListener, onCancelClickListener, "Location Permission denied", getString(R.string.app_name))
            }
        }, "Please enable location permission", MY_PERMISSIONS_REQUEST_LOCATION, "android.permission-group.LOCATION")
    }

    /**
     * Only the first grant result is checked: granted goes to the location settings check,
     * anything else, including an empty array, requests the permission again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switchOnLocation()
            } else {
                checkPermission()
            }
        }
    }

    /**
     * Asks Play services whether current settings allow a high-accuracy request every 10 s, at
     * most every 5 s. If they do, location updates start. If the user can fix them, the resolution
     * dialog starts with request code 1 and onActivityResult continues; if not, a toast points to
     * Settings. Other status codes are ignored.
     */
    private fun switchOnLocation() {
        val mSettingsClient = LocationServices.getSettingsClient(this)
        val builder = LocationSettingsRequest.Builder()
        val mLocationRequestStartLocation = LocationRequest()
        mLocationRequestStartLocation.interval = 10000
        mLocationRequestStartLocation.fastestInterval = 5000L
        mLocationRequestStartLocation.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        builder.addLocationRequest(mLocationRequestStartLocation)
        val task = mSettingsClient.checkLocationSettings(builder.build())
        task.addOnCompleteListener(this, OnCompleteListener { taskToShowDialog ->
            try {
                // getResult rethrows a settings failure as ApiException, which the catch sorts by
                // status code.
                taskToShowDialog.getResult(ApiException::class.java)
                locationActivityHelper.create()
                locationActivityHelper.resume()
            } catch (exception: ApiException) {
                when (exception.statusCode) {
                    CommonStatusCodes.RESOLUTION_REQUIRED ->
                        // Location settings are not satisfied. But could be fixed by showing the
                        // user a dialog.
                        try {
                            Log.i("LogInActivity", "Show location enable library")
                            // Cast to a resolvable exception.
                            val resolvable = exception as ResolvableApiException
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            resolvable.startResolutionForResult(
                                    this@LoginActivity,
                                    1)
                        } catch (e: IntentSender.SendIntentException) {
                            Log.i("LogInActivity", "PendingIntent unable to execute request.")
                        }

                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        Log.i("LogInActivity", "Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
                        Toast.makeText(this@LoginActivity, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }
}
