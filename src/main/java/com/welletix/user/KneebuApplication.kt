package com.welletix.user

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.google.gson.Gson
import com.welletix.user.activities.LoginActivity
import com.welletix.user.models.SignUpModelData
import com.welletix.user.models.UserCurrencyData

/**
 * Holds the session: the "pref_user" preferences with the login flags, the chosen language, the
 * logged-in user and the currency data, each stored as JSON.
 */
class KneebuApplication : Application() {

    /**
     * Set first, because every companion member reads it. Using any of them before onCreate runs
     * throws, since instance is lateinit.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        // Fresco decodes in Java (no native libraries), so images show on every host
        val imageConfig = ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
        imageConfig.experiment().setNativeCodeDisabled(true)
        Fresco.initialize(this, imageConfig.build(), null, false)
    }

    companion object {
        private lateinit var instance: KneebuApplication

        /**
         * Java callers call pref(). Without this name, the generated getter would be getPref() and
         * clash with the function below.
         */
        @get:JvmName("pref")
        val pref: SharedPreferences
            get() = instance.getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        fun getPref(): SharedPreferences = pref

        fun applicationContext(): Context = instance.applicationContext

        val isLogin: Boolean
            get() = pref.getBoolean("is_login", false)

        /** The stored user's is_verified is "1" once the OTP was accepted. */
        val isVerified: Boolean
            get() = isLogin && getLoggedInUser(pref).is_verified == "1"

        val isLogoff: Boolean
            get() = pref.getBoolean("is_log_off", false)

        /** "en", "es", "it" or "sv"; null until the first start saves one. */
        val selectedLang: String?
            get() = pref.getString("locale_lang", null)

        /**
         * Gives "" rather than null when no token was ever saved.
         */
        fun googleAccessToken(): String? = pref.getString("GOOGLE_ACCESS_TOKEN", "")

        /**
         * The user JSON and the flag go in one edit, so they are written together.
         */
        fun loginUser(user: SignUpModelData, pref: SharedPreferences, isLogin: Boolean) {
            pref.edit()
                .putString("user_data", Gson().toJson(user))
                .putBoolean("is_login", isLogin)
                .apply()
        }

        fun getLoggedInUser(pref: SharedPreferences): SignUpModelData {
            return Gson().fromJson(pref.getString("user_data", ""), SignUpModelData::class.java)
        }

        fun setCurrencyData(currencyData: UserCurrencyData, pref: SharedPreferences) {
            pref.edit().putString("currency_data", Gson().toJson(currencyData)).apply()
        }

        /**
         * With nothing stored, Gson parses "" to null, so a default UserCurrencyData comes back
         * instead.
         */
        fun getCurrencyData(pref: SharedPreferences): UserCurrencyData {
            return Gson().fromJson(pref.getString("currency_data", ""), UserCurrencyData::class.java)
                ?: UserCurrencyData()
        }

        fun setLocalCurrencyValue(value: String, pref: SharedPreferences) {
            pref.edit().putString("local_currency_value", value).apply()
        }

        /**
         * An empty string when no value was ever saved.
         */
        fun getLocalCurrencyValue(pref: SharedPreferences): String {
            return pref.getString("local_currency_value", "") ?: ""
        }

        /** The server refused the session (401): sign in again, told that the session expired. */
        fun logoutFromApp(context: Context) {
            // apply() updates memory at once, so the login screen already reads is_login as false.
            pref.edit().putBoolean("is_login", false).apply()
            context.startActivity(loginIntent(context).putExtra("intent_key", "logout"))
        }

        /** The server forbade the user (403): back to the login screen. */
        fun logoutFromAppForbidden(context: Context) {
            pref.edit().putBoolean("is_login", false).apply()
            context.startActivity(loginIntent(context))
        }

        /**
         * NEW_TASK lets a non-activity context start it. CLEAR_TASK drops every open screen, so
         * Back can't return to signed-in ones.
         */
        private fun loginIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
    }
}
