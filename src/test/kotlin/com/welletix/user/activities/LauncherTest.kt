/*
 * Checks where the launcher screens lead. A first start records the device language and ends on
 * login. A stored user goes home, to the OTP screen or to login depending on its state, and a
 * splash left before its delay starts nothing.
 */
package com.welletix.user.activities

import com.welletix.user.AppTest
import com.welletix.user.KneebuApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import java.util.Locale

/** Job 1: the launcher chain. `mvn -q test -Dtest=LauncherTest` also serves as the app's start. */
class LauncherTest : AppTest() {

    @Test
    fun firstStartSavesTheLanguageAndOpensLogin() {
        // Swedish is chosen so that the saved language differs from the US default restored at the
        // end.
        Locale.setDefault(Locale("sv", "SE"))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        println("screen: SplashActivity")
        assertEquals("sv", KneebuApplication.selectedLang)
        next(GIFSplashActivity::class.java)
        next(LoginActivity::class.java)
        Locale.setDefault(Locale.US)
    }

    @Test
    fun signedInUsersAreRoutedByState() {
        val user = signedIn()
        Robolectric.buildActivity(GIFSplashActivity::class.java).setup()
        next(HomeActivity::class.java)

        // With is_verified "0", the splash sends the user to the OTP screen under the
        // "signup_activity" flow instead of home.
        user.is_verified = "0"
        KneebuApplication.loginUser(user, KneebuApplication.pref, true)
        Robolectric.buildActivity(GIFSplashActivity::class.java).setup()
        assertEquals("signup_activity", next(OTPVerificationActivity::class.java).intent.getStringExtra("activity"))

        user.is_verified = "1"
        KneebuApplication.loginUser(user, KneebuApplication.pref, true)
        // Once this flag is stored, even a verified user is sent back to login.
        KneebuApplication.pref.edit().putBoolean("is_log_off", true).apply()
        Robolectric.buildActivity(GIFSplashActivity::class.java).setup()
        next(LoginActivity::class.java)
    }

    @Test
    fun leavingTheSplashEarlyOpensNothing() {
        Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy()
        Thread.sleep(3500)  // past its delay
        waitFor("the timers' time") { true }
        // nextStartedActivity is null only if no screen was started after the splash was torn
        // down.
        assertNull(org.robolectric.Shadows.shadowOf(app).nextStartedActivity)
    }
}
