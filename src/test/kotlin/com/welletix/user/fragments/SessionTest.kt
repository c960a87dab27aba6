/*
 * Covers session handling in the user app: logout from the drawer, a token the server has
 * replaced, the required-update dialog and a language change. Each test signs in, opens home and
 * uses drawer, which fires a navigation menu item and then settles. Results are read from the next
 * started LoginActivity, the latest dialog or the preferences in KneebuApplication.pref.
 */
package com.welletix.user.fragments

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.welletix.user.AppTest
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.activities.LoginActivity
import com.welletix.user.retrofit.APIServices
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Job 22: logout, an ended session, the app-version check and the language change. */
class SessionTest : AppTest() {

    @After
    fun close() = closeHomes()

    private fun HomeActivity.drawer(item: Int) {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        settle()
    }

    @Test
    fun logoutOpensLoginWithTheEmailFilledIn() {
        signedIn("kim@example.com")
        val home = openHome()
        home.drawer(R.id.nav_logout)
        // Logout must start LoginActivity with the activity extra naming home, fill in the
        // signed-in email and set is_log_off in the preferences.
        val login = next(LoginActivity::class.java)
        assertEquals("home_activity", login.intent.getStringExtra("activity"))
        assertEquals("kim@example.com", login.findViewById<TextView>(R.id.et_email_id).text.toString())
        assertEquals(true, KneebuApplication.pref.getBoolean("is_log_off", false))
    }

    @Test
    fun aTokenTheServerNoLongerKnowsEndsTheSession() {
        signedIn()
        val home = openHome()
        // The same account signs in elsewhere: the server hands out a new token.
        APIServices().apiInterface.login(hashMapOf<String, String?>("email" to "ann@example.com", "password" to "Secret@123",
            "device_type" to "android", "device_token" to "t2")).blockingFirst()
        // The app still holds the token from signedIn. Opening My requests makes a call with it,
        // and the app must answer by starting LoginActivity with intent_key logout.
        home.drawer(R.id.nav_my_requests)
        assertEquals("logout", next(LoginActivity::class.java).intent.getStringExtra("intent_key"))
    }

    @Test
    fun aRequiredUpdateKeepsItsDialogAndTheCheck() {
        signedIn()
        // The server reports 9.0 for both version values; the preference flag turns the check on
        // when home starts.
        server.store().setAppVersion("9.0", "9.0")
        KneebuApplication.pref.edit().putBoolean("show_app_version_dialog", true).apply()
        val home = openHome()
        waitFor("update dialog") { settle(); ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(home.getString(R.string.app_update_required), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Pressing the positive button must leave the dialog showing and the flag still set, so a
        // required update cannot be dismissed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(true, dialog.isShowing)
        assertEquals(true, KneebuApplication.pref.getBoolean("show_app_version_dialog", false))
    }

    @Test
    fun aNewLanguageIsSavedAndTheScreensRerender() {
        signedIn()
        KneebuApplication.pref.edit().putString("locale_lang", "en").apply()
        val home = profile(101, 11)
        (home.view(R.id.btn_send_request) as TextView).text = ""
        // The button text was blanked just above, so the final assertion passes only if the change
        // redraws the screen and sets the text again.
        home.drawer(R.id.nav_language)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the language list is expected to store es in locale_lang.
        dialog.listView.performItemClick(null, 1, 1)
        waitFor("language saved") { settle(); KneebuApplication.pref.getString("locale_lang", "") == "es" }
        assertEquals(home.getString(R.string.send_service_req), home.text(R.id.btn_send_request))
    }
}
