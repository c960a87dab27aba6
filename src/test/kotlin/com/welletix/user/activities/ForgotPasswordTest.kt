/*
 * Drives the forgot-password flow through the real screens. The login screen's link opens a choice
 * dialog, and the screen chosen there sends a code. confirmAndSignIn then carries on through the
 * OTP and change-password screens to a sign-in with the new password. Each step waits on the
 * previous alert, since alert() waits for the showing dialog, reads its message and taps OK. The
 * last test opens each screen on its own and feeds it inputs one at a time, so the expected lists
 * also fix the order in which the checks run.
 */
package com.welletix.user.activities

import android.content.Intent
import com.welletix.user.AppTest
import com.welletix.user.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** Job 5: forgot password by e-mail or by phone, a new password, then sign in with it. */
class ForgotPasswordTest : AppTest() {

    /** From the OTP screen (OTP_FORGOT) to signing in with the new password. */
    private fun confirmAndSignIn(codeFor: String) {
        val otp = next(OTPVerificationActivity::class.java)
        // The OTP screen serves several flows and is told which one by the "activity" extra; this
        // flow must carry "OTP_FORGOT".
        assertEquals("OTP_FORGOT", otp.intent.getStringExtra("activity"))
        otp.submitOtp(server.otpFor(codeFor))
        val change = next(ChangePasswordActivity::class.java)
        change.type(R.id.et_new_pass, "Better@456")
        change.type(R.id.et_confirm_pass, "Better@456")
        change.tap(R.id.bt_change_pw)
        assertEquals("Password changed successfully", alert())
        val login = next(LoginActivity::class.java)
        // This login screen is not opened through loginScreen(), so its permission request is
        // drained by hand before signing in.
        skipPermissionRequest()
        login.signIn("ann@example.com", "Better@456")
        next(HomeActivity::class.java)
    }

    @Test
    fun resetByEmailThenSignInWithTheNewPassword() {
        account("ann@example.com")
        loginScreen().tap(R.id.txt_forgot_password)
        tapInDialog(R.id.tv_email)
        val forgot = next(ForgotPassActivity::class.java)
        forgot.type(R.id.et_email_id, "ann@example.com")
        forgot.tap(R.id.btn_submit)
        assertEquals("OTP sent to ann@example.com", alert())
        confirmAndSignIn("ann@example.com")
    }

    @Test
    fun resetByPhoneThenSignInWithTheNewPassword() {
        account("ann@example.com")
        loginScreen().tap(R.id.txt_forgot_password)
        tapInDialog(R.id.tv_text)
        val forgot = next(ForgotPassPhoneActivity::class.java)
        forgot.tap(R.id.et_country_code)
        pick(forgot, CountryCodeActivity::class.java) {
            it.type(R.id.et_search_text, "swe")
            tapFirstRow(it.findViewById(R.id.rv_country_code_list), R.id.rel_country_code)
        }
        forgot.type(R.id.et_mobile_no, "7015123456")  // account() gives "70" + e-mail length + "123456"
        forgot.tap(R.id.btn_submit)
        // The alert joins code and number with a dash, while the key used to fetch the server's
        // code keeps the plus and uses a space.
        assertEquals("OTP sent to +46-7015123456", alert())
        confirmAndSignIn("+46 7015123456")
    }

    @Test
    fun resetChecksInOrderAndShowsTheServersRefusals() {
        fun str(id: Int) = app.getString(id)
        val forgot = Robolectric.buildActivity(ForgotPassActivity::class.java).setup().get()
        // One screen takes three inputs in turn: empty, malformed, then well-formed but unknown,
        // which only the server can refuse.
        val byMail = listOf("", "ann@", "nobody@example.com").map { forgot.type(R.id.et_email_id, it); forgot.tap(R.id.btn_submit); alert() }
        assertEquals(listOf(str(R.string.val_enter_email), str(R.string.val_invalid_email), "No account with this email"), byMail)

        val byPhone = Robolectric.buildActivity(ForgotPassPhoneActivity::class.java).setup().get()
        val phoneMessages = listOf("" to "", "+46" to "", "+46" to "7000000000").map { (code, number) ->
            byPhone.type(R.id.et_country_code, code); byPhone.type(R.id.et_mobile_no, number); byPhone.tap(R.id.btn_submit); alert()
        }
        assertEquals(listOf(str(R.string.val_enter_country_code), str(R.string.val_enter_mob_no), "No account with this mobile number"), phoneMessages)

        // The new password's rules, then a code the server does not know.
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java, Intent(app, ChangePasswordActivity::class.java)
                .putExtra("otp_type", "email").putExtra("user_email", "ann@example.com").putExtra("user_entered_otp", "123456")).setup().get()
        // Each pair gets one check further: no password, one failing the pattern, no confirmation,
        // a mismatch, then a match that reaches the server, which refuses the "123456" code given
        // in the extras.
        val passwords = listOf("" to "", "better456" to "", "Better@456" to "", "Better@456" to "Better@457", "Better@456" to "Better@456")
        val messages = passwords.map { (new, confirm) ->
            change.type(R.id.et_new_pass, new); change.type(R.id.et_confirm_pass, confirm); change.tap(R.id.bt_change_pw); alert()
        }
        assertEquals(listOf(str(R.string.val_enter_new_password), str(R.string.valid_regrex_password), str(R.string.val_enter_confirm_password),
                str(R.string.val_password_not_match), "Invalid OTP"), messages)
    }
}
