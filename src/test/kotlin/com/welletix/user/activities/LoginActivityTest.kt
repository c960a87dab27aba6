/*
 * Signs in through the login screen with e-mail and password, and through Facebook or Google. Each
 * test then checks what was stored: the logged-in user in preferences and the online state in
 * Firebase. facebook and google fill the provider's sign-in screen and hand its result back to
 * login through pick. An unknown e-mail then shows the social form, which signUpSocially completes
 * up to the OTP screen and home. The validation tests reuse one screen and collect each alert, so
 * the expected lists fix the order of the checks.
 */
package com.welletix.user.activities

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.facebook.FacebookLoginActivity
import com.google.android.gms.auth.api.signin.SignInAccountActivity
import com.welletix.user.AppTest
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.customDialogs.SocialLoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Jobs 2 and 4: sign in with e-mail and password, and with Facebook or Google (unverified accounts: OTPVerificationTest). */
class LoginActivityTest : AppTest() {

    private fun str(id: Int) = app.getString(id)
    private fun storedUser() = KneebuApplication.getLoggedInUser(KneebuApplication.pref)

    @Test
    fun emailSignInOpensHomeAndPutsTheUserOnline() {
        val user = account("ann@example.com")
        loginScreen().signIn("ann@example.com", "Secret@123")
        next(HomeActivity::class.java)
        assertEquals(user.id, storedUser().id)
        // Firebase gives whole numbers back as Long, hence 1L rather than 1.
        assertEquals(mapOf("name" to "Ann Test", "imageUrl" to "", "isOnline" to 1L), firebase("USERSDETAILS/CUSTOMER/${user.id}"))
    }

    @Test
    fun signInChecksInOrderAndSessionExpiryGoesOffline() {
        val ann = signedIn("ann@example.com")
        val login = loginScreen()
        val attempts = listOf("" to "", "ann@" to "x", "ann@example.com" to "", "ann@example.com" to "Secret@123", "ann@example.com" to "Wrong@123")
        val messages = attempts.mapIndexed { i, (email, password) ->
            // The fourth attempt runs with an empty stored device token.
            if (i == 3) KneebuApplication.pref.edit().putString("device_token", "").commit()
            // With the key removed rather than left empty, the attempt gets past the app's own
            // check and the server's refusal comes back instead.
            if (i == 4) KneebuApplication.pref.edit().remove("device_token").commit()
            login.signIn(email, password)
            alert()
        }
        assertEquals(listOf(str(R.string.val_enter_email), str(R.string.val_invalid_email), str(R.string.val_enter_password),
                str(R.string.something_went_wrong), "Invalid email or password"), messages)

        // A session ended by the server reopens login, says so and marks the user offline.
        loginScreen(Intent(app, LoginActivity::class.java).putExtra("intent_key", "logout"))
        // The "logout" intent_key alone produces this alert; no sign-in happens first.
        assertEquals(str(R.string.session_expired), alert())
        assertEquals(0L, firebase("USERSDETAILS/CUSTOMER/${ann.id}/isOnline"))
    }

    private fun facebook(login: LoginActivity, email: String, first: String, last: String = "") {
        login.tap(R.id.btn_facebook)
        pick(login, FacebookLoginActivity::class.java) { fb ->
            val root = fb.window.decorView
            // The provider screen's fields are found by tag rather than by id: email, first_name
            // and last_name, then a continue button.
            listOf("email" to email, "first_name" to first, "last_name" to last).forEach { (tag, v) -> root.findViewWithTag<EditText>(tag).setText(v) }
            root.findViewWithTag<View>("continue").performClick()
        }
    }

    private fun google(login: LoginActivity, email: String, first: String, last: String = "") {
        login.tap(R.id.btn_google)
        pick(login, SignInAccountActivity::class.java) {
            it.email.setText(email); it.firstName.setText(first); it.lastName.setText(last); it.signIn.performClick()
        }
    }

    /** The social form for an unknown account: e-mail locked, code picked from the list, then the mobile; then the OTP. */
    private fun signUpSocially(login: LoginActivity, mobile: String, choice: Int, codeFor: String) {
        val form = shownDialog(R.id.txt_social_signup)
        // The e-mail comes from the provider and is locked, so only the code and the mobile are
        // entered.
        assertFalse(form.findViewById<EditText>(R.id.et_email_id).isEnabled)
        form.findViewById<View>(R.id.et_country_code).performClick()
        pick(login, CountryCodeActivity::class.java) {
            it.type(R.id.et_search_text, "swe")
            tapFirstRow(it.findViewById(R.id.rv_country_code_list), R.id.rel_country_code)
        }
        // Searching "swe" leaves one row, and its code is "+46".
        assertEquals("+46", form.findViewById<EditText>(R.id.et_country_code).text.toString())
        form.findViewById<EditText>(R.id.et_mobile_no).setText(mobile)
        form.findViewById<View>(R.id.txt_social_signup).performClick()
        // choice picks how the code is sent in the follow-up dialog; the callers pass tv_text with
        // a phone key and tv_email with an e-mail key.
        tapInDialog(choice)
        val otp = next(OTPVerificationActivity::class.java)
        assertEquals("new_login_activity", otp.intent.getStringExtra("activity"))
        // This alert announces the sent code and is dismissed before the code is entered.
        alert()
        otp.submitOtp(server.otpFor(codeFor))
        next(HomeActivity::class.java)
    }

    @Test
    fun facebookNewAccountSignsUpWithATextedCode() {
        val login = loginScreen()
        facebook(login, "fay@example.com", "Fay", "Lind")
        signUpSocially(login, "7012345678", R.id.tv_text, "+46 7012345678")
        val user = storedUser()
        // The "+" is stripped before comparing, so the check holds whether or not the stored code
        // has one; social_signup is compared as an Int and is_verified as a String.
        assertEquals(listOf("fay@example.com", "46", "7012345678", 1, "1"),
                listOf(user.email, user.country_code.removePrefix("+"), user.phone, user.social_signup, user.is_verified))
    }

    @Test
    fun googleNewAccountSignsUpWithAnEmailedCode() {
        val login = loginScreen()
        google(login, "gus@example.com", "Gus", "Berg")
        signUpSocially(login, "7098765432", R.id.tv_email, "gus@example.com")
        val user = storedUser()
        assertEquals(listOf("gus@example.com", "Gus", "Berg", 1), listOf(user.email, user.first_name, user.last_name, user.social_signup))
    }

    @Test
    fun knownAccountsGoStraightHome() {
        val ann = account("ann@example.com")
        google(loginScreen(), "ann@example.com", "Ann")
        next(HomeActivity::class.java)
        assertEquals(ann.id, storedUser().id)

        // Clearing preferences removes the stored user, so the Facebook attempt starts with
        // nothing saved.
        KneebuApplication.pref.edit().clear().commit()
        facebook(loginScreen(), "ann@example.com", "Ann")
        next(HomeActivity::class.java)
        assertEquals(ann.id, storedUser().id)
    }

    @Test
    fun socialFormChecksInOrderAndRefusesATakenPhone() {
        val login = loginScreen()
        // The dialog is shown directly, without a provider sign-in, so each field can be checked
        // starting from empty.
        val dialog = SocialLoginDialog(login, login, "")
        dialog.showDialog()
        val form = shownDialog(R.id.txt_social_signup)
        val (email, code, mobile) = listOf(R.id.et_email_id, R.id.et_country_code, R.id.et_mobile_no).map { form.findViewById<EditText>(it) }
        // Each submit returns the error on the field expected to fail next, or null if that field
        // has none.
        fun submit(field: EditText): String? {
            form.findViewById<View>(R.id.txt_social_signup).performClick()
            return field.error?.toString()
        }
        val errors = listOf(submit(email),
                run { email.setText("kim@"); submit(email) },
                run { email.setText("kim@example.com"); submit(code) },
                run { dialog.setTextForCountry("+46"); submit(mobile) },
                run { mobile.setText("70123"); submit(mobile) })
        // "70123" is too short, so the length message follows the empty-mobile one.
        assertEquals(listOf(R.string.val_enter_email, R.string.val_invalid_email, R.string.val_enter_country_code,
                R.string.val_enter_mob_no, R.string.val_mob_no_length).map { str(it) }, errors)
        form.dismiss()

        // A phone that belongs to an account already: told so, and the form comes back.
        account("ann@example.com")
        google(login, "kim@example.com", "Kim")
        val social = shownDialog(R.id.txt_social_signup)
        social.findViewById<EditText>(R.id.et_country_code).setText("+46")
        social.findViewById<EditText>(R.id.et_mobile_no).setText("7015123456")  // account(): "70" + e-mail length + "123456"
        social.findViewById<View>(R.id.txt_social_signup).performClick()
        assertEquals(str(R.string.phone_no_is_already_taken), alert())
        // After the refusal the social form is shown again instead of closing, so another phone
        // can be entered.
        assertEquals(true, shownDialog(R.id.txt_social_signup).isShowing)
    }
}
