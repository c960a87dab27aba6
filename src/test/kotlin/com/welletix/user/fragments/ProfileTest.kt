/*
 * Robolectric tests cover the profile screen, its edit behind the current password or an e-mailed
 * code, and the password change. The profile test saves a wrong e-mail locally, so the e-mail
 * shown can only have come from the server. The edit form is checked field by field, then a photo
 * upload is made to fail and then succeed, and the saved profile is read back through the API. The
 * helper enterOtp drives the OTP activity the app started and returns its result to the home
 * activity. The password test ends by logging in with the new password.
 */
package com.welletix.user.fragments

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.welletix.user.AppTest
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.activities.OTPEmailTextVerificationActivity
import com.welletix.user.retrofit.APIServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 17: the profile, its edit behind the current password, and the password change (issue 6). */
class ProfileTest : AppTest() {

    /**
     * This taps the positive button of the latest dialog, which must be an AlertDialog or the cast
     * fails. It then idles the main looper so the work posted by the tap runs before the next
     * step.
     */
    private fun ok() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The OTP screen the app opened: the user types the code the server sent and confirms. */
    private fun enterOtp(home: HomeActivity, email: String, done: String?) {
        // The OTP activity is built from the intent the app started, and its result is later
        // returned to home with that same intent. A null done skips the success alert. Either way
        // the screen must close with RESULT_OK.
        val started = shadowOf(app).nextStartedActivity
        val otp = org.robolectric.Robolectric.buildActivity(OTPEmailTextVerificationActivity::class.java, started).setup().get()
        waitFor("otp sent") { server.otpFor(email) != null && alerts().any { it.startsWith("OTP sent") } }
        ok()
        otp.findViewById<EditText>(R.id.txt_pin_entry).setText(server.otpFor(email))
        otp.findViewById<android.view.View>(R.id.btn_submit).performClick()
        if (done != null) {
            waitAlert(done)
            ok()
        }
        waitFor("otp screen closed") { otp.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(otp).resultCode)
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, shadowOf(otp).resultIntent)
    }

    @Test
    fun profileFromTheServerThenEditBehindTheCurrentPassword() {
        // The local copy gets a different e-mail, so showing the signed-in e-mail proves the
        // screen took its data from the server.
        val user = signedIn("ann@example.com")
        user.email = "stale@example.com"
        KneebuApplication.loginUser(user, KneebuApplication.pref, true)
        val home = home()
        home.drawer(R.id.nav_my_profile)
        val profile = screen<MyProfileFragment>(home)
        waitFor("server profile") { (profile.find(R.id.tv_email_id) as TextView).text.toString() == "ann@example.com" }

        profile.find(R.id.btn_edit_profile).performClick()
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        val password = dialog.findViewById<EditText>(R.id.et_current_pass)
        val submit = dialog.findViewById<android.view.View>(R.id.txt_verification)
        // An empty password sets an error on the field instead of raising an alert.
        submit.performClick()
        assertEquals(app.getString(R.string.enter_current_password), password.error)
        password.setText("Wrong@123")
        submit.performClick()
        waitFor("wrong password") { password.error == "Incorrect password" }
        password.setText("Secret@123")
        submit.performClick()
        waitFor("edit screen") { home.top is EditProfileFragment }
        val edit = home.top as EditProfileFragment

        // Each field check, in order, then a new photo and a changed e-mail.
        val checks = listOf(
            Triple(R.id.et_first_name, " ", R.string.val_enter_first_name),
            Triple(R.id.et_last_name, "", R.string.val_enter_last_name),
            Triple(R.id.et_email_id, "", R.string.val_enter_email),
            Triple(R.id.et_email_id, "ann@", R.string.val_invalid_email),
            Triple(R.id.et_country_code, "+", R.string.val_enter_country_code),
            Triple(R.id.et_mobile_no, "", R.string.val_enter_mob_no),
            Triple(R.id.et_mobile_no, "70123", R.string.val_mob_no_length))
        val good = mapOf(R.id.et_first_name to "Anna", R.id.et_last_name to "Lind", R.id.et_email_id to "anna.lind@example.com",
            R.id.et_country_code to "+46", R.id.et_mobile_no to "7012345678")
        // Each pass first restores every valid value and then breaks a single field. Only that
        // field's rule can fail, and its message must be the last alert.
        for ((field, bad, message) in checks) {
            good.forEach { (id, text) -> edit.type(id, text) }
            edit.type(field, bad)
            edit.find(R.id.btn_update).performClick()
            assertEquals(app.getString(message), alerts().last())
        }
        good.forEach { (id, text) -> edit.type(id, text) }
        // Storage permissions are granted first so the photo tap goes on to picking and cropping.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        edit.find(R.id.sdv_profile).performClick()
        cropPicture(home)
        val bucketRoot = System.getProperty("s3.standin.dir")
        // The previous property value is kept and restored afterwards. The failed upload must also
        // leave no progress dialog showing.
        System.setProperty("s3.standin.dir", java.io.File(app.cacheDir, "picked.jpg").path)  // a file, no folder: the upload fails
        edit.find(R.id.btn_update).performClick()
        waitAlert("Image upload error")
        assertEquals(false, com.welletix.user.utils.KneebuUtils.pgDialog?.isShowing == true)
        if (bucketRoot == null) System.clearProperty("s3.standin.dir") else System.setProperty("s3.standin.dir", bucketRoot)
        edit.find(R.id.btn_update).performClick()
        waitAlert("Profile updated successfully")
        // The server copy is read back, and the locally stored user is checked as well.
        val saved = APIServices().apiInterface.getProfile().blockingFirst().data
        assertEquals("anna.lind@example.com", saved.email)
        assertEquals("Anna", KneebuApplication.getLoggedInUser(KneebuApplication.pref).first_name)
        assertEquals("7012345678", saved.phone)
        // The image key is the last path segment of profile_image, and a file for it must exist
        // under the bucket's local folder.
        val key = saved.profile_image.substringAfterLast("/")
        assertTrue(saved.profile_image, com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility.localObject("your-s3-bucket", key).isFile)
        ok()
        // Confirming the alert opens a new profile screen that shows the changed e-mail.
        waitFor("profile again") { home.top is MyProfileFragment && home.top !== profile }
        assertEquals("anna.lind@example.com", ((home.top as MyProfileFragment).find(R.id.tv_email_id) as TextView).text.toString())
    }

    @Test
    fun socialAccountsEditAfterAnEmailCode() {
        val user = signedIn("sam@example.com")
        // With social_signup set to 1, the edit dialog offers an e-mailed code instead of only the
        // password.
        user.social_signup = 1
        KneebuApplication.loginUser(user, KneebuApplication.pref, true)
        val home = home()
        home.drawer(R.id.nav_my_profile)
        val profile = screen<MyProfileFragment>(home)
        profile.find(R.id.btn_edit_profile).performClick()
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<android.view.View>(R.id.tv_email).performClick()
        // No success alert is expected here, so done is null.
        enterOtp(home, "sam@example.com", null)
        waitFor("edit screen") { home.top is EditProfileFragment }
    }

    @Test
    fun changePasswordRulesThenOtp() {
        signedIn("ann@example.com")
        val home = home()
        home.drawer(R.id.nav_change_password)
        val change = screen<ChangePasswordFragment>(home)
        // Each pair breaks one rule in order: a missing password, "secret12" failing the password
        // rule that "Secret@1" passes, a missing confirmation, and a mismatch.
        val checks = listOf(
            Triple("", "", R.string.val_enter_new_password),
            Triple("secret12", "", R.string.valid_regrex_password),
            Triple("Secret@1", "", R.string.val_enter_confirm_password),
            Triple("Secret@1", "Secret@2", R.string.val_password_not_match))
        for ((pass, confirm, message) in checks) {
            change.type(R.id.et_new_pass, pass)
            change.type(R.id.et_confirm_pass, confirm)
            change.find(R.id.bt_change_pw).performClick()
            assertEquals(app.getString(message), alerts().last())
        }
        change.type(R.id.et_new_pass, "Better#2024")
        change.type(R.id.et_confirm_pass, "Better#2024")
        change.find(R.id.bt_change_pw).performClick()
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<android.view.View>(R.id.tv_email).performClick()
        enterOtp(home, "ann@example.com", "Password changed successfully")
        waitFor("screen closed") { home.top !is ChangePasswordFragment }
        val login = hashMapOf<String, String?>("email" to "ann@example.com", "password" to "Better#2024", "device_type" to "android", "device_token" to "t1")
        // Status 200 from login shows the server stored the new password.
        assertEquals(200, APIServices().apiInterface.login(login).blockingFirst().status)
    }
}
