/*
 * Shows a full-screen splash layout for four seconds, then opens login, OTP verification or home
 * depending on flags held by KneebuApplication. On a run with no language chosen yet, it stores a
 * language code in preferences and applies it, picking Spanish, Italian or Swedish when the device
 * locale matches one of them and English otherwise. It also logs a digest of each signing
 * certificate. A single Timer schedules startApp, and onDestroy cancels it so no navigation starts
 * after the screen is gone.
 */
package com.welletix.user.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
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

class GIFSplashActivity : BaseActivity() {

    private var mCountTime: Long = 4000 // 4 second.
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature must be requested before setContentView, or the call fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_app_gif)

        // Runs only when no language is selected yet, so a saved choice is never overwritten here.
        if (KneebuApplication.selectedLang == null) {
            when (Locale.getDefault().language) {
                "es" -> {
                    KneebuApplication.getPref().edit().putString("locale_lang", "es").apply()
                    LocaleHelper.updateNewLocale(this@GIFSplashActivity, "es")
                }
                "it" -> {
                    KneebuApplication.getPref().edit().putString("locale_lang", "it").apply()
                    LocaleHelper.updateNewLocale(this@GIFSplashActivity, "it")
                }
                "sv" -> {
                    KneebuApplication.getPref().edit().putString("locale_lang", "sv").apply()
                    LocaleHelper.updateNewLocale(this@GIFSplashActivity, "sv")
                }
                else -> {
                    KneebuApplication.getPref().edit().putString("locale_lang", "en").apply()
                    LocaleHelper.updateNewLocale(this@GIFSplashActivity, "en")
                }
            }
        }

        printHashKey()
        // TimerTask runs on a background thread, so startApp launches activities off the main
        // thread after the 4000 ms delay, unless the activity is left first (onDestroy).
        timer.schedule(object : TimerTask() {
            override fun run() {
                startApp()
            }
        }, mCountTime)
    }

    override fun onDestroy() {
        // Cancelling stops a pending startApp, so leaving the splash early opens no other screen.
        timer.cancel()
        super.onDestroy()
    }

    private fun startApp() {
        // Routing: not logged in opens login; logged in but unverified opens OTP verification
        // marked "signup_activity"; verified and logged off opens login; otherwise home.
        if (KneebuApplication.isLogin) {
            if (KneebuApplication.isVerified) {
                if (KneebuApplication.isLogoff) {
                    openLoginActivity()
                } else {
                    openHomeActivity()
                }
            } else {
                startActivity(Intent(this, OTPVerificationActivity::class.java)
                    .putExtra("activity", "signup_activity")
                )
                finish()
            }
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun printHashKey() {
        // Logs the hash of each signing certificate
        try {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                // One digest per signature, since a fresh MessageDigest is made each time; each
                // hash is Base64 with Base64.DEFAULT, keeping the trailing newline.
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val hashKey: String = String(Base64.encode(md.digest(), Base64.DEFAULT))
                Log.e(GIFSplashActivity::class.java.simpleName, "printHashKey() Hash Key: $hashKey")
            }
        } catch (e: NoSuchAlgorithmException) {
            Log.e(GIFSplashActivity::class.java.simpleName, "printHashKey()", e)
        } catch (e: Exception) {
            Log.e(GIFSplashActivity::class.java.simpleName, "printHashKey()", e)
        }
    }

    private fun openHomeActivity() {
        // Clears the logoff flag and sets show_app_version_dialog before home opens, then finishes
        // the splash so back does not return to it.
        KneebuApplication.getPref().edit().putBoolean("is_log_off", false).apply()
        KneebuApplication.getPref().edit().putBoolean("show_app_version_dialog",true).apply()
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    private fun openLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
