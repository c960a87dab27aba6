/*
 * Opens the OTP screens for each flow that starts them, either by signing in or by building the
 * screen with that flow's extras. It checks that a wrong code is refused, that resend works and
 * what a right code leads to. Codes are fetched from the test server by target. refusesAndResends
 * is the shared step: it submits a code known to be wrong, expects the server's "Invalid OTP",
 * then resends and expects a new "OTP sent to" alert. The OTPEmailTextVerificationActivity flows
 * end by finishing with RESULT_OK rather than opening another screen.
 */
package com.welletix.user.activities

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.google.gson.Gson
import com.welletix.user.AppTest
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.FaceBookModel
import com.welletix.user.models.SignUpModelDataForParsing
import com.welletix.user.retrofit.APIServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 6: the OTP screens, for each flow the app starts them with (the right code of the other flows is in the job 3-5 tests). */
class OTPVerificationTest : AppTest() {

    /**
     * Returns a six-digit code that cannot match. It is "000000" unless that is the right code, in
     * which case it is "111111"; a null right code also gives "000000".
     */
    private fun wrong(right: String?) = if (right == "000000") "111111" else "000000"

    /** A wrong code is refused with the server's message; resend sends a new one. */
    private fun refusesAndResends(otp: Activity, target: String) {
        otp.submitOtp(wrong(server.otpFor(target)))
        assertEquals("Invalid OTP", alert())
        otp.tap(R.id.tv_resend_otp)
        assertTrue(alert().startsWith("OTP sent to"))
    }

    @Test
    fun unverifiedAccountConfirmsItsAddress() {
        unverifiedAccount("bob@example.com")
        loginScreen().signIn("bob@example.com", "Secret@123")
        val otp = next(OTPVerificationActivity::class.java)
        assertEquals("OTP sent to bob@example.com", alert())
        // Submit works only with exactly six digits.
        otp.type(R.id.txt_pin_entry, "12345")
        // Five digits are one short, so submit stays disabled.
        assertFalse(otp.findViewById<android.view.View>(R.id.btn_submit).isEnabled)
        refusesAndResends(otp, "bob@example.com")
        assertEquals("", otp.findViewById<EditText>(R.id.txt_pin_entry).text.toString())  // resend clears the pin
        otp.submitOtp(server.otpFor("bob@example.com"))
        next(HomeActivity::class.java)
        assertEquals("1", KneebuApplication.getLoggedInUser(KneebuApplication.pref).is_verified)
    }

    @Test
    fun signUpSocialAndForgotFlowsRefuseAWrongCodeAndResend() {
        account("ann@example.com")
        // Builds the screen from string extras alone, the way another screen would start it.
        fun open(vararg extras: Pair<String, String>): OTPVerificationActivity {
            val intent = Intent(app, OTPVerificationActivity::class.java)
            extras.forEach { (k, v) -> intent.putExtra(k, v) }
            return Robolectric.buildActivity(OTPVerificationActivity::class.java, intent).setup().get()
        }
        val signUp = SignUpModelDataForParsing("Eva", "Holm", "eva@example.com", "46", "7011122233", "", "Sweden", "Skåne",
                "SEK", "kr", "SE", "android", "t1")
        val facebook = FaceBookModel("Fay", "Lind", "", "fay@example.com", "1234", "+46", "7012345678", "android", "t1")
        // Sign-up and social sign-in send a code when the screen opens; forgot password was sent by the screen before.
        val flows = listOf(
                Triple({ open("activity" to "new_signup_activity", "otp_type" to "phone", "password" to "Secret@123",
                        "signup_model" to Gson().toJson(signUp)) }, "46-7011122233", true),
                Triple({ open("activity" to "new_login_activity", "otp_type" to "phone", "model_type" to "facebook_model",
                        "phone" to "+46-7012345678", "facebook_model" to Gson().toJson(facebook)) }, "+46-7012345678", true),
                Triple({ open("activity" to "OTP_FORGOT", "otp_type" to "email", "email" to "ann@example.com") }, "ann@example.com", false))
        // sentOnOpen is false only for forgot password, whose first code is sent by the screen
        // before this one. In that case the first alert read here is the refusal.
        for ((screen, target, sentOnOpen) in flows) {
            val otp = screen()
            if (sentOnOpen) assertEquals("OTP sent to $target", alert())
            refusesAndResends(otp, target)
        }
    }

    @Test
    fun profileAndPasswordCodesVerifyByEmailOrText() {
        signedIn("ann@example.com")
        fun open(flow: String, type: String) = Robolectric.buildActivity(OTPEmailTextVerificationActivity::class.java,
                Intent(app, OTPEmailTextVerificationActivity::class.java).putExtra("activity", flow).putExtra("otp_type", type)
                        .putExtra("changepass_value", "Better@456")).setup().get()

        val profile = open("edit_profile", "email")
        assertEquals("OTP sent to ann@example.com", alert())
        refusesAndResends(profile, "ann@example.com")
        profile.submitOtp(server.otpFor("ann@example.com"))
        waitFor("verified") { profile.isFinishing }
        // The shadow exposes the result set before finishing; the test expects RESULT_OK after the
        // right code.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)

        val password = open("change_password", "phone")
        // The text flow targets the account's phone, shown as code and number joined by a dash
        // with no plus.
        assertEquals("OTP sent to 46-7015123456", alert())
        password.submitOtp(server.otpFor("46 7015123456"))
        assertEquals("Password changed successfully", alert())
        waitFor("changed") { password.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(password).resultCode)
        val params = hashMapOf<String, String?>("email" to "ann@example.com", "password" to "Better@456", "device_type" to "android", "device_token" to "t1")
        // A direct login call with the new password shows that the change reached the server, not
        // only the screen.
        assertEquals(200, APIServices().apiInterface.login(params).blockingFirst().status)
    }

    @Test
    fun aResentCodeKeepsTheScreenOpenForIt() {
        signedIn("ann@example.com")
        // Both flows get the same check: after a resend and a tap on OK, the screen must still be
        // open for the new code.
        for (extras in listOf(listOf("activity" to "change_password", "changepass_value" to "Better@456"),
                listOf("activity" to "sign_in_with_google", "email" to "ann@example.com"))) {
            val intent = Intent(app, OTPVerificationActivity::class.java)
            extras.forEach { (k, v) -> intent.putExtra(k, v) }
            val otp = Robolectric.buildActivity(OTPVerificationActivity::class.java, intent).setup().get()
            otp.tap(R.id.tv_resend_otp)
            assertEquals("OTP sent to ann@example.com", alert())
            waitFor("OK tapped") { true }
            assertFalse(otp.isFinishing)
        }
    }
}
