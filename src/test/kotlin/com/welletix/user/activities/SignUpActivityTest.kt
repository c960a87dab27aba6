/*
 * Fills in the sign-up form and its pickers, then follows the code through the OTP screen to home.
 * It then checks the stored user and the name in Firebase. The pickers are separate screens:
 * tapping a field opens CountryCodeActivity or StateActivity, pick returns the chosen row, and the
 * form writes it into the field. The checks test walks the form one field at a time, so each
 * step's expected message fixes which check runs after the previous one passes.
 */
package com.welletix.user.activities

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.AppTest
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 3 (sign up with an OTP) and job 7 (country code, country and state pickers). */
class SignUpActivityTest : AppTest() {

    private fun openSignUp(): SignUpActivity {
        loginScreen().tap(R.id.txt_sign_up)
        return next(SignUpActivity::class.java)
    }

    private fun text(screen: SignUpActivity, id: Int) = screen.findViewById<EditText>(id).text.toString()

    @Test
    fun signUpWithAnEmailedCodeOpensHome() {
        val signUp = openSignUp()
        signUp.type(R.id.et_first_name, "Eva")
        signUp.type(R.id.et_last_name, "Holm")
        signUp.type(R.id.et_email_id, "eva@example.com")
        signUp.type(R.id.et_mobile_no, "7011122233")
        // First rows: Australia's code from the bundled list, the United States and California from the server.
        for ((field, list, row) in listOf(Triple(R.id.et_country_code, R.id.rv_country_code_list, R.id.rel_country_code),
                        Triple(R.id.et_country, R.id.rv_country_code_list, R.id.rel_country_code), Triple(R.id.et_state, R.id.rv_state_name, R.id.rel_state))) {
            // CountryCodeActivity serves both the code and the country field; only the state field
            // opens StateActivity.
            signUp.tap(field)
            if (field == R.id.et_state) pick(signUp, StateActivity::class.java) { tapFirstRow(it.findViewById(list), row) }
            else pick(signUp, CountryCodeActivity::class.java) { tapFirstRow(it.findViewById(list), row) }
        }
        signUp.type(R.id.et_password, "Secret@123")
        signUp.type(R.id.et_confirm_password, "Secret@123")
        signUp.findViewById<CheckBox>(R.id.cb_terms).isChecked = true
        signUp.tap(R.id.btn_sign_up)
        // Choosing e-mail makes the OTP screen's first alert name the address rather than the
        // phone.
        tapInDialog(R.id.tv_email)

        val otp = next(OTPVerificationActivity::class.java)
        assertEquals("new_signup_activity", otp.intent.getStringExtra("activity"))
        assertEquals("OTP sent to eva@example.com", alert())
        otp.submitOtp(server.otpFor("eva@example.com"))
        next(HomeActivity::class.java)
        val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        // The country code is expected without a plus sign, and is_verified is "1" once the code
        // is confirmed.
        assertEquals(listOf("eva@example.com", "61", "7011122233", "United States", "California", "USD", "1"),
                listOf(user.email, user.country_code, user.phone, user.useraddress.country, user.useraddress.state, user.currency_code, user.is_verified))
        assertEquals("Eva Holm", (firebase("USERSDETAILS/CUSTOMER/${user.id}") as Map<*, *>)["name"])
    }

    @Test
    fun signUpChecksInOrderAndShowsTheServersRefusal() {
        account("ann@example.com")
        val s = openSignUp()
        s.tap(R.id.et_state)
        // Tapping the state before any country gives an alert instead of opening the state picker.
        assertEquals(app.getString(R.string.val_select_country), alert())
        // Each step changes one field and then taps sign up, and the expected message is the first
        // check still failing. For example, once the first name is set, the last name is the next
        // missing field.
        val steps = listOf<Pair<() -> Unit, Int>>(
                {} to R.string.val_enter_first_name,
                { s.type(R.id.et_first_name, "Eva") } to R.string.val_enter_last_name,
                { s.type(R.id.et_last_name, "Holm") } to R.string.val_enter_email,
                { s.type(R.id.et_email_id, "eva@") } to R.string.val_invalid_email,
                { s.type(R.id.et_email_id, "ann@example.com") } to R.string.val_enter_country_code,
                { s.type(R.id.et_country_code, "+46") } to R.string.val_enter_mob_no,
                { s.type(R.id.et_mobile_no, "70111") } to R.string.val_mob_no_length,
                { s.type(R.id.et_mobile_no, "7011122233") } to R.string.val_select_country,
                { s.type(R.id.et_country, "Sweden") } to R.string.val_select_state,
                { s.type(R.id.et_state, "Skåne") } to R.string.val_enter_password,
                { s.type(R.id.et_password, "secret123") } to R.string.valid_regrex_password,
                { s.type(R.id.et_password, "Secret@123") } to R.string.val_enter_confirm_password,
                { s.type(R.id.et_confirm_password, "Secret@124") } to R.string.val_password_not_match,
                { s.type(R.id.et_confirm_password, "Secret@123") } to R.string.val_accept_terms)
        for ((step, message) in steps) {
            step()
            s.tap(R.id.btn_sign_up)
            assertEquals(app.getString(message), alert())
        }
        // All checks pass, but the address belongs to an account already: the OTP screen says so.
        s.findViewById<CheckBox>(R.id.cb_terms).isChecked = true
        s.tap(R.id.btn_sign_up)
        tapInDialog(R.id.tv_email)
        // The taken address is refused on the OTP screen, not on the form, so the refusal arrives
        // as that screen's alert.
        next(OTPVerificationActivity::class.java)
        assertEquals("Email is already registered", alert())
    }

    /**
     * Waits until the list has an adapter, types the filter and returns how many rows remain.
     */
    private fun search(screen: android.app.Activity, text: String, listId: Int): Int {
        val list = screen.findViewById<RecyclerView>(listId)
        waitFor("the list") { list.adapter != null }
        screen.type(R.id.et_search_text, text)
        return list.adapter!!.itemCount
    }

    @Test
    fun pickersFilterByNameAndReturnThePick() {
        val s = openSignUp()
        s.tap(R.id.et_country_code)
        // The counts are the rows left after each search; 22 is the whole list, since an empty
        // search keeps every row.
        pick(s, CountryCodeActivity::class.java) {
            // Any part of the name, in any case; an empty search brings every country back.
            assertEquals(listOf(8, 22, 1), listOf("AN", "", "swe").map { t -> search(it, t, R.id.rv_country_code_list) })
            // After "swe" one row is left, and its "+46" is what the field then shows.
            tapFirstRow(it.findViewById(R.id.rv_country_code_list), R.id.rel_country_code)
        }
        assertEquals("+46", text(s, R.id.et_country_code))

        s.tap(R.id.et_country)
        pick(s, CountryCodeActivity::class.java) {
            val list = it.findViewById<RecyclerView>(R.id.rv_country_code_list)
            // "spa" leaves a single country, which the form later shows as Spain.
            assertEquals(1, search(it, "spa", R.id.rv_country_code_list))
            tapFirstRow(list, R.id.rel_country_code)
            // Country names only: the calling code is hidden.
            assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.txt_country_code).visibility)
        }
        s.tap(R.id.et_state)
        pick(s, StateActivity::class.java) {
            // Spain's state list has 3 rows, and "CAT" narrows it to one.
            assertEquals(listOf(3, 1), listOf("", "CAT").map { t -> search(it, t, R.id.rv_state_name) })
            tapFirstRow(it.findViewById(R.id.rv_state_name), R.id.rel_state)
        }
        assertEquals(listOf("Spain", "Catalonia"), listOf(text(s, R.id.et_country), text(s, R.id.et_state)))

        // Another country empties the state, which belonged to the old one.
        s.tap(R.id.et_country)
        pick(s, CountryCodeActivity::class.java) {
            search(it, "ita", R.id.rv_country_code_list)
            tapFirstRow(it.findViewById(R.id.rv_country_code_list), R.id.rel_country_code)
        }
        assertEquals(listOf("Italy", ""), listOf(text(s, R.id.et_country), text(s, R.id.et_state)))
    }
}
