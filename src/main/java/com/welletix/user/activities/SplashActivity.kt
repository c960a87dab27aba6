/*
 * Shows a full-screen splash, and on first launch picks the app language from the device locale.
 * It then logs the signing-certificate digest and, after mCountTime milliseconds, opens
 * GIFSplashActivity and finishes. The language is stored under "locale_lang" in
 * KneebuApplication.pref only when no language is selected yet. Swedish, Italian and Spanish are
 * kept as they are, and anything else becomes "en". The timer is a field so that onDestroy can
 * cancel the pending jump. startApp holds a route chosen from the login, verification and log-off
 * flags.
 */
package com.welletix.user.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Base64
import android.util.Log
import android.view.Window
import android.view.WindowManager

import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.utils.LocaleHelper

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.text.Charsets

class SplashActivity : BaseActivity() {

    /**
     * Delay in milliseconds before GIFSplashActivity opens.
     */
    private var mCountTime = 3000L
    /**
     * A Timer runs its tasks on its own background thread, one per Timer instance.
     */
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)


        val content = SpannableString(getString(R.string.imagine_simple))
        content.setSpan(UnderlineSpan(), 0, content.length, 0)

        // For example, a device language of "fr" falls to the else branch and stores "en".
        if (KneebuApplication.selectedLang == null){
            when(Locale.getDefault().language){
                "sv" -> {
                    KneebuApplication.pref.edit().putString("locale_lang", "sv").apply()
                    LocaleHelper.updateNewLocale(this, "sv")
                }"it" -> {
                    KneebuApplication.pref.edit().putString("locale_lang", "it").apply()
                    LocaleHelper.updateNewLocale(this, "it")
                } "es" -> {
                    KneebuApplication.pref.edit().putString("locale_lang", "es").apply()
                    LocaleHelper.updateNewLocale(this, "es")
                } "en" -> {
                    KneebuApplication.pref.edit().putString("locale_lang", "en").apply()
                    LocaleHelper.updateNewLocale(this, "en")
                } else -> {
                KneebuApplication.pref.edit().putString("locale_lang", "en").apply()
                LocaleHelper.updateNewLocale(this, "en")
            }
            }
        }

        // This runs synchronously on the main thread before the timer is scheduled, so it adds to
        // the splash time.
        printHashKey()

        // TimerTask.run executes on a timer thread, not the main thread; leaving the activity before
        // the three seconds pass cancels it (onDestroy).
        timer.schedule(object : TimerTask() {
            override fun run() {

                startActivity(Intent(this@SplashActivity, GIFSplashActivity::class.java))
                finish()

            }
        }, mCountTime)
    }

    override fun onDestroy() {
        // cancel drops the scheduled task if it has not started yet, but it does not interrupt one
        // that is already running.
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Not logged in goes to login. Logged in but unverified goes to OTP verification with
     * activity=signup_activity. Verified and logged off goes to login. Otherwise it goes home.
     */
    private fun startApp() {
        if (KneebuApplication.isLogin) {
            if (KneebuApplication.isVerified) {
                if (KneebuApplication.isLogoff) {
                    openLoginActivity()
                } else {
                    openHomeActivity()
                }
            } else {
                startActivity(Intent(this, OTPVerificationActivity::class.java)
                        .putExtra("activity", "signup_activity"))
                finish()
            }
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

    }

    /**
     * Each signing certificate is hashed with MessageDigest "SHA" (SHA-1 under the standard
     * providers), Base64-encoded and logged at error level. Failures are only logged and never
     * stop the splash.
     */
    private fun printHashKey() {
        try {
            @SuppressLint("PackageManagerGetSignatures")
            val info = this.packageManager.getPackageInfo(this.packageName, PackageManager.GET_SIGNATURES)
            // If signatures is null, the !! throws, and the general Exception catch logs it.
            for (signature in info.signatures!!) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.e(SplashActivity::class.java.simpleName, "printHashKey() Hash Key: " + String(Base64.encode(md.digest(), Base64.DEFAULT), Charsets.UTF_8))
            }
        } catch (e: NoSuchAlgorithmException) {
            Log.e(SplashActivity::class.java.simpleName, "printHashKey()", e)
        } catch (e: Exception) {
            Log.e(SplashActivity::class.java.simpleName, "printHashKey()", e)
        }

    }


    /**
     * Clears the log-off flag and requests the app-version dialog before opening home. Each edit
     * is committed separately and asynchronously by apply.
     */
    private fun openHomeActivity() {
        val pref = KneebuApplication.pref
        pref.edit().putBoolean("is_log_off", false).apply()
        pref.edit().putBoolean("show_app_version_dialog", true).apply()
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    private fun openLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
