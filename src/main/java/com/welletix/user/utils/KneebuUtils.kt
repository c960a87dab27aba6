/*
 * Groups app-wide helpers as static functions: date and time formatting, dialogs and the keyboard,
 * device country lookup, number rounding and formatting, and network calls for text translation
 * and currency rates. Most date helpers build a new SimpleDateFormat on each call, with its locale
 * chosen by getLocalForDateFormat from the app's selected language. The one piece of shared state
 * is pgDialog: showProgressDialog creates and shows it, and dismissProgressDialog closes and
 * clears it. The currency error path also calls dismissProgressDialog. getCurrencyValueAPI stores
 * a fetched rate in preferences, and getTheLocalCurrencyValue multiplies amounts by a rate string
 * such as that one.
 */
package com.welletix.user.utils

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.amazonaws.handlers.AsyncHandler
import com.amazonaws.services.translate.AmazonTranslateAsyncClient
import com.amazonaws.services.translate.model.TranslateTextRequest
import com.amazonaws.services.translate.model.TranslateTextResult
import com.google.firebase.iid.FirebaseInstanceId
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.StartAWSCredentials
import com.welletix.user.models.CurrencyResponseModel
import com.welletix.user.models.SignUpModelData
import com.welletix.user.models.UserCurrencyData
import com.welletix.user.retrofit.APIServices

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no instance state; every helper is in the companion object, so Kotlin callers use
 * KneebuUtils.name() without creating an instance.
 */
class KneebuUtils {
    companion object {

        /**
         * Decides the language of month names, weekday names and AM/PM markers: "es" selects
         * Spanish (Spain), and any other value selects English.
         */
        private fun getLocalForDateFormat(): Locale {
            return if (KneebuApplication.selectedLang == "es") {
                Locale("es", "ES")
            } else {
                Locale.ENGLISH
            }
        }

        /**
         * Hides the soft keyboard for the window that owns view, using no flags.
         */
        fun hideKeyboard(context: Context, view: View) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * formats a timestamp given in seconds
         */
        fun getDateFromTimestamp(time: Long, dateFormat: String): String {
            // The argument is in seconds, so it is scaled to milliseconds; for example
            // 1,700,000,000 becomes 1,700,000,000,000. No time zone is set, so the text uses the
            // device's default zone.
            val dateTime = Date()
            dateTime.time = (time.times(1000))
            val simpleDateFormat = SimpleDateFormat(dateFormat, getLocalForDateFormat())
            return simpleDateFormat.format(dateTime)
        }

        /**
         * Same as getDateFromTimestamp except that date is already in epoch milliseconds.
         */
        fun getDateTimeFirebase(date: Long, dateTimeFormat: String): String {
            val dateTime = Date()
            dateTime.time = date
            val simpleDateFormat =
                SimpleDateFormat(dateTimeFormat, getLocalForDateFormat())
            return simpleDateFormat.format(dateTime)
        }

        fun getDateTimeForRecentChat(date: Long, dateTimeFormat: String): String {
            val dateTime = Date()
            dateTime.time = date
            // isToday compares against the current day in the device's zone. Entries from today
            // show only the 12-hour time, such as "03:05 PM", and older ones use the caller's
            // pattern.
            if (DateUtils.isToday(date)) {
                return SimpleDateFormat(
                    "hh:mm a",
                    getLocalForDateFormat()
                ).format(dateTime)
            } else {
                return SimpleDateFormat(
                    dateTimeFormat,
                    getLocalForDateFormat()
                ).format(dateTime)
            }
        }

        /**
         * The format-and-parse round trips below only decide whether the day is today. Both
         * branches format the returned text from mills itself through getDateTimeFirebase.
         */
        fun gmttoLocalDateWithoutTime(mills: Long?, dateTimeFormat: String): String {
            var localTime = ""
            val sdf = SimpleDateFormat("dd-MM-yyyy hh:mm:ss", getLocalForDateFormat())
            val calendar = Calendar.getInstance()
            calendar.timeZone = TimeZone.getTimeZone("UTC")
            // The null check happens outside the try, so a null mills throws instead of returning
            // "".
            calendar.timeInMillis = mills!!
            val utcDateString = sdf.format(calendar.time)
            try {
                //object of gmt date
                val gmtDate = sdf.parse(utcDateString)
                //setting date and time format
                val localFormat =
                    SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss a",
                        getLocalForDateFormat()
                    )
                //converting gmt date to local date
                localFormat.timeZone = TimeZone.getDefault()
                val ourDate = localFormat.format(gmtDate)
                //creating only time as per our date format
                val localDate =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss a", getLocalForDateFormat()).parse(
                        ourDate
                    )
                Log.d("OurDate", localFormat.format(localDate))
                //creating date string as per the current date
                if (DateUtils.isToday(localDate.time)) {
                    localTime = getDateTimeFirebase(mills, dateTimeFormat)
                } else {
                    // Entries from other days use the full month name, the day and the 12-hour
                    // time, with no year.
                    localTime = getDateTimeFirebase(mills, "MMMM dd, hh:mm a")
                }
            } catch (ex: Exception) {
            }
            // Stays "" when any step inside the try throws, because the catch leaves it unchanged.
            return localTime
        }


        /**
         * Expects input exactly in "yyyy-MM-dd HH:mm:ss" and returns "" when it cannot be parsed.
         */
        fun changeDateFormat(dateString: String, requiredDateFormat: String): String {
            val inputFormat = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                getLocalForDateFormat()
            )
            val outputFormat =
                SimpleDateFormat(requiredDateFormat, getLocalForDateFormat())
            var date: Date? = null
            var formattedDate: String = ""
            try {
                date = inputFormat.parse(dateString)
                formattedDate = outputFormat.format(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return formattedDate
        }


        /**
         * Prefers the SIM's country and falls back to the network's country only on non-CDMA
         * phones. Each must be a two-letter code, and it is returned in lower case.
         */
        fun getUserCountry(context: Context): String {
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val simCountry = tm.simCountryIso
                if (simCountry != null && simCountry.length == 2) { // SIM country code is available
                    Log.d("SimCountry", simCountry.toLowerCase(Locale.US))
                    return simCountry.toLowerCase(Locale.US)
                } else if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) { // device is not a CDMA phone
                    val networkCountry = tm.networkCountryIso
                    if (networkCountry != null && networkCountry.length == 2) { // network country code is available
                        Log.d("networkCountry", networkCountry.toLowerCase(Locale.US))
                        return networkCountry.toLowerCase(Locale.US)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached when neither code is usable or the lookup throws.
            return ""
        }

        /**
         * For example, 3725 seconds gives hours 1, minutes 2 and seconds 5, so the text is "1
         * hours 2 mins", a line break, then "5 sec". When hours is positive, minutes and seconds
         * are shown even if they are zero. 120 gives "2 mins". Zero or negative input falls
         * through to "0 sec".
         */
        fun getDuration(totalSecs: Long, context: Context): String {
            val hours = totalSecs / 3600
            val minutes = totalSecs % 3600 / 60
            val seconds = totalSecs % 60
            if (hours > 0) {
                return hours.toString() + " " + context.getString(R.string.hours) + " " + minutes.toString() + " " + context.getString(
                    R.string.mins
                ) + " \n" +
                        seconds.toString() + " " + context.getString(R.string.sec)
            } else if (minutes > 0 && seconds > 0) {
                return minutes.toString() + " " + context.getString(R.string.mins) + " " + seconds.toString() + " " + context.getString(
                    R.string.sec
                )
            } else if (minutes > 0) {
                return minutes.toString() + " " + context.getString(R.string.mins)
            } else if (seconds > 0) {
                return seconds.toString() + " " + context.getString(R.string.sec)
            }
            return "0 " + context.getString(R.string.sec)
        }

        /**
         * sdf formats and parses in the device's default zone, so the UTC calendar zone does not
         * change the instant. The result is the given moment with its milliseconds dropped.
         */
        fun getDateTimeFromTimestamp(mills: Long): Date {
            val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", getLocalForDateFormat())
            val calendar = Calendar.getInstance()
            calendar.timeZone = TimeZone.getTimeZone("UTC")
            calendar.timeInMillis = mills
            val utcDateString = sdf.format(calendar.time)
            return sdf.parse(utcDateString)
        }

        /**
         * Cancels the notification that was posted with this id and no tag.
         */
        fun removeNotification(ctx: Context, notifyId: Int) {
            val manager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(notifyId)
        }

        /**
         * Despite its name, shows a modal AlertDialog with the app name as its title. It does
         * nothing for a null activity, and because it is not cancelable, only the OK button closes
         * it.
         */
        fun showSnackBar(message: String, activity: Activity?) {
            activity?.let {
                val alertDialogBuilder = AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                val alertDialog = alertDialogBuilder.create()
                alertDialog.apply {
                    setTitle(activity.getString(R.string.app_name))
                    setMessage(message)
                    setCancelable(false)
                    setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        activity.getString(R.string.ok)
                    ) { dialog, which ->
                        alertDialog.dismiss()
                    }
                    show()

                    // Sets the width after show(), once the dialog window exists, to 90% of the
                    // screen; for example, a 1080 px wide screen gives 972 px.
                    window?.setLayout((getScreenWidth(activity) * 0.9f).toInt(), WRAP_CONTENT)
                }
            }

        }

        /**
         * requestWindowFeature must come before setContentView, or the window rejects the feature
         * request. The result is a full-screen, transparent, untitled dialog that back presses and
         * outside touches cannot close.
         */
        fun getProgressDialog(context: Context): Dialog {
            val dialog = Dialog(context)
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null, false)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(view)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.window?.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    context,
                    android.R.color.transparent
                )
            )
            dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
            return dialog
        }

        /**
         * The single progress dialog shared by all callers. It keeps the Dialog, and through it
         * the context it was built with, until dismissProgressDialog clears it.
         */
        var pgDialog: Dialog? = null

        fun showProgressDialog(context: Context, cancelable: Boolean) {
            // The first call, or any call after a dismiss, builds a new dialog and shows it.
            if (pgDialog == null) {
                pgDialog = KneebuUtils.getProgressDialog(context)
                pgDialog?.show()
            } else {
                // A second call while the dialog is visible keeps it up; a hidden one is built again
                // for the given context rather than reused from an earlier activity. The
                // cancelable argument is never used.
                if (!pgDialog?.isShowing!!) {
                    pgDialog = KneebuUtils.getProgressDialog(context)
                    pgDialog?.show()
                }
            }
        }

        /**
         * Can be called when nothing is showing. Setting the field to null makes the next
         * showProgressDialog build a new dialog.
         */
        fun dismissProgressDialog() {
            if (pgDialog != null) {
                pgDialog?.dismiss()
                pgDialog = null
            }
        }

        /**
         * Opens the system settings screen for this app's own package. A null activity throws at
         * the !! below.
         */
        fun appDetailIntent(activity: FragmentActivity?) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", activity!!.packageName, null);
            intent.data = uri
            activity.startActivity(intent)
        }

        /**
         * Returns the width in pixels that the default display reports through getSize.
         */
        fun getScreenWidth(activity: Activity): Int {
            val size = Point()
            activity.windowManager.defaultDisplay.getSize(size)
            return size.x
        }

        /**
         * Reads the bundled country list into one buffer sized by available(), decodes it as
         * UTF-8, and returns null if opening or reading fails.
         */
        fun loadJSONFromAsset(activity: Activity): String? {
            var json: String? = null
            try {
                val ins = activity.assets.open("json/country_list_json.json")
                val size = ins.available()
                val buffer = ByteArray(size)
                ins.read(buffer)
                ins.close()
                json = String(buffer, Charsets.UTF_8)
            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }
            return json
        }

        /**
         * Rounds down to a multiple of 5; for example, 27 gives 25. A negative input such as -3
         * gives -5, because -0.6 floors to -1.
         */
        fun roundDown5(x: Double): Int {
            val dividedBy5 = x / 5.0
            val floor = Math.floor(dividedBy5)
            // Values below 5 floor to 0, so they are returned truncated instead of becoming 0;
            // e.g. 3.7 gives 3, while 13.7 gives 10.
            if (floor * 5.0 == 0.0)
                return x.toInt()
            return (Math.floor(dividedBy5) * 5.0).toInt()
        }

        fun roundDown5(x: Int): Int = roundDown5(x.toDouble())

        fun round(value: Double, numberOfDigitsAfterDecimalPoint: Int): Double {
            // A negative digit count rounds to tens and above, so 123.0 with -1 gives 120.0. NaN
            // or infinity make the BigDecimal constructor throw NumberFormatException.
            val bigDecimal = BigDecimal(value)
            // Rounds half up; BigDecimal(value) keeps the exact
            // binary value of the double, so 2.675 becomes 2.67 because it is stored slightly
            // below 2.675.
            val roundedWithScale = bigDecimal.setScale(numberOfDigitsAfterDecimalPoint, RoundingMode.HALF_UP)
            return roundedWithScale.toDouble()
        }

        /**
         * Pads to two digits, so 7 becomes "07" and 12 stays "12".
         */
        fun changeMonthFormat(month: Int): String {
            return if (month < 10) "0${month}" else month.toString()
        }

        /**
         * Keeps the last two digits as a number, so a year ending in 05 gives 5, with no leading
         * zero.
         */
        fun changeYearFormat(year: Int): Int {
            return year % 100
        }

        /**
         * Puts the provider id first and the logged-in user's id second; for example, provider 12
         * and user 40 give "12_40".
         */
        fun createChatPair(providerId: Int): String {
            val loggedInUser: SignUpModelData =
                KneebuApplication.getLoggedInUser(KneebuApplication.pref)
            return "${providerId}_${loggedInUser.id}"
        }

        /**
         * Returns "" when dateString does not match oldFormat or newFormat is not a valid pattern.
         * An invalid oldFormat throws, because that formatter is built before the try.
         */
        fun convertDateFormat(
            oldFormat: String,
            newFormat: String,
            dateString: String
        ): String {
            val sdf: SimpleDateFormat =
                SimpleDateFormat(oldFormat, getLocalForDateFormat());
            var newDate: Date? = null;
            try {
                newDate = sdf.parse(dateString);
                return SimpleDateFormat(newFormat, getLocalForDateFormat()).format(newDate)
            } catch (e: Exception) {
                e.printStackTrace();
                return ""
            }
        }

        /**
         * JvmName renames the property getter so that, on the JVM, it does not clash with the
         * getFirebaseToken() function below, which it simply calls.
         */
        @get:JvmName("firebaseTokenValue")
        val firebaseToken: String? get() = getFirebaseToken()

        /**
         * Returns "" instead of null while the instance has no token yet.
         */
        public fun getFirebaseToken(): String? {
            if (FirebaseInstanceId.getInstance().token != null) {
                return FirebaseInstanceId.getInstance().token
            }
            return ""
        }


        /**
         * Whole values print without decimals, so 3.0f gives "3" and 2.5f gives "2.5".
         */
        fun formatFloat(value: Float): String {
            val wholeValue = value.toLong()
            return if (value == wholeValue.toFloat()) {
                String.format("%d", wholeValue)
            } else {
                String.format("%s", value)
            }
        }

        /**
         * Returns "" without sending any request when StartAWSCredentials has no credentials.
         * Otherwise it builds a new async client for each call.
         */
        fun awsTranslate(
            sourceLanguage: String,
            targetLanguage: String,
            translateTextMessage: String
        ): String {
            var translated: String = ""
            Log.d("AWS Translate method", "called")

            val credentials = StartAWSCredentials.getAWSCredentials()
            if (credentials != null) {

                val client = AmazonTranslateAsyncClient(
                    /* awsCredentials = */ credentials
                )
                var result = client.translateTextAsync(
                    /* request = */ TranslateTextRequest()
                        .withText(translateTextMessage)
                        .withSourceLanguageCode(sourceLanguage)
                        .withTargetLanguageCode(targetLanguage),
                    /* asyncHandler = */
                    object : AsyncHandler<TranslateTextRequest, TranslateTextResult> {
                        override fun onSuccess(
                            request: TranslateTextRequest?,
                            translationResult: TranslateTextResult?
                        ) {
                            // Runs on the client's worker thread. This write is replaced by the
                            // value read through get() below.
                            translated = translationResult!!.translatedText


                            Log.d("Requested Text", "Original Text: ${request!!.text}")
                            Log.e(
                                "TranslatedAWS Text in" + (targetLanguage),
                                "Translated Text: ${translationResult!!.translatedText}"
                            )
                        }

                        override fun onError(exception: Exception?) {
                            // failures surface through get() below
                        }

                    }
                )
                // Blocks the calling thread until the translation request completes, so the value
                // returned is the one from get(), not the one written in onSuccess; an error in
                // the request is rethrown here as an ExecutionException. The client's threads are
                // released either way.
                try {
                    translated = result.get().translatedText.toString()
                } finally {
                    client.shutdown()
                }
            }
            return translated
        }

        /**
         * No locale is passed, so both patterns use the device's default locale, unlike the other
         * helpers. A malformed string throws ParseException to the caller. For example, 18:30 UTC
         * on a device at UTC+05:30 becomes 12:00 AM of the next day.
         */
        fun getLocalTime(dateString: String): String {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            inputFormat.timeZone = TimeZone.getTimeZone("UTC") // the date string is parsed as UTC
            val date = inputFormat.parse(dateString)

            val outputFormat = SimpleDateFormat("MMM dd, yyyy hh:mm aa")
            // Converts to the device's zone, not to any fixed zone.
            outputFormat.timeZone = TimeZone.getDefault()
            return outputFormat.format(date)

        }


        /**
         * calling service for getting the local currency rate
         * @param context
         * @param activity
         */
        fun getCurrencyValueAPI(
            context: Context,
            activity: Activity,
            baseCurrency: String,
            targetCurrency: String
        ): String {
            // The subscription delivers on the main thread only after the request finishes, so the
            // value returned at the end is not where the rate arrives. Callers get it through
            // setLocalCurrencyValue.
            var currencyValue = ""
            if (Connectivity.isConnected(context)) {

                val currencyData: UserCurrencyData =
                    KneebuApplication.getCurrencyData(KneebuApplication.pref)

                var targetCurrencyCode = ""

                // An empty target uses the stored user currency code, and "USD" if that code is
                // null.
                if (TextUtils.isEmpty(targetCurrency)) {
                    targetCurrencyCode = currencyData.currency_code ?: "USD"
                } else {
                    targetCurrencyCode = targetCurrency
                }

                getCurrencyData(baseCurrency, targetCurrencyCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ currencyResponse: CurrencyResponseModel? ->
                        currencyResponse?.let { it ->
                            if ((it.status) == 200) {
                                currencyValue = it.data.rate
                                KneebuApplication.setLocalCurrencyValue(
                                    currencyValue,
                                    KneebuApplication.pref
                                )
                            } else {
                                showSnackBar(it.message, activity)
                            }
                        }
                    }, { e ->
                        dismissProgressDialog()
                        // Network and parsing failures end here and show a generic message instead
                        // of the error text.
                        Log.e("API error", e.toString())
                        val errorMsg = context.getString(R.string.something_went_wrong)
                        showSnackBar(errorMsg, activity)
                    })
            } else {
                // When offline, no request is made, a network message is shown and "" is returned.
                val errorMsg = context.getString(R.string.err_network_response)
                showSnackBar(errorMsg, activity)
            }
            return currencyValue
        }

        /**
         * using this hitting service for currency API
         */
        private fun getCurrencyData(
            base_currency: String,
            target_currency: String
        ): Observable<CurrencyResponseModel> {
            // Each call sends both codes as a key-value map through a new APIServices instance.
            val map = HashMap<String, String>()
            map["base_currency"] = base_currency
            map["target_currency"] = target_currency
            return APIServices().apiInterface.getCurrency(map)
        }

        /**
         * return amount with selected currency
         * @param baseRate : actual amount
         * @param rate : rate which is get from currency API
         */
        fun getTheLocalCurrencyValue(baseRate: Double, rate: String): Double {
            return if (TextUtils.isEmpty(rate)) {
                baseRate
            } else {
                val currRate: Double = rate.toDouble()
                baseRate * currRate
            }

        }

        /**
         * Widens the Float first, so 0.1f takes part as 0.10000000149011612.
         */
        fun getTheLocalCurrencyValue(baseRate: Float, rate: String): Double = getTheLocalCurrencyValue(baseRate.toDouble(), rate)

        fun getInDecimalPoint(doubleValue: Double): String {
            // The symbols are Locale.US ones, so the decimal separator is always the "." that the
            // check below and the callers' Float.valueOf expect.
            val df = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
            // Keeps at most two decimals using DecimalFormat's default half-even rounding, so
            // 3.456 gives "3.46". With "#" as the integer part, 0.5 gives ".5".
            var decimalPoint: String = df.format(doubleValue)
            // Uses the text as its own format pattern with no arguments. Digits, a minus sign and
            // a dot come back unchanged.
            decimalPoint = String.format(decimalPoint)

            if (!decimalPoint.contains(".")) {
                // Whole numbers get a trailing ".0", so 4.0 is returned as "4.0" and not "4".
                decimalPoint = "$decimalPoint.0"
            }
            return decimalPoint
        }

        /**
         * Widens the Float first, so 1.1f is formatted from 1.100000023841858 and still gives
         * "1.1".
         */
        fun getInDecimalPoint(floatValue: Float): String = getInDecimalPoint(floatValue.toDouble())

        fun metersToMiles(meters: Double): Double {
            // Divides by the international mile in meters, so 5000 meters gives about 3.107 miles.
            return meters / 1609.344
        }

        /**
         * Widens the Float to Double before converting.
         */
        fun metersToMiles(meters: Float): Double = metersToMiles(meters.toDouble())
    }
}
