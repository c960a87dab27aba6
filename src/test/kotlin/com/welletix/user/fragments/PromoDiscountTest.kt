/*
 * A Robolectric test of the promo code screen covers a blank code, an unknown code and a valid
 * code. A valid code shows its details, and the code is stored uppercase on the local user.
 * Opening the screen again shows the code from the server. Applying a code is also checked when
 * the reply comes after the user has left.
 */
package com.welletix.user.fragments

import android.view.View
import android.widget.TextView
import com.welletix.user.AppTest
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 18: the promo code screen. */
class PromoDiscountTest : AppTest() {

    @Test
    fun emptyWrongAndValidCodes() {
        signedIn()
        val home = home()
        home.drawer(R.id.nav_promo_notification)
        val promo = screen<PromoDiscountFragment>(home)
        // The details block stays hidden until a code is applied.
        assertEquals(View.GONE, promo.find(R.id.ll_hide_promo_detail).visibility)
        // A code of only spaces counts as empty and is refused before any server call.
        promo.type(R.id.et_promo_code, "  ")
        promo.find(R.id.btn_apply_promo_code).performClick()
        assertEquals(app.getString(R.string.val_enter_promo_code), alerts().last())
        promo.type(R.id.et_promo_code, "nosuch")
        promo.find(R.id.btn_apply_promo_code).performClick()
        waitAlert("Invalid promo code")
        // A lowercase code is accepted, and the local user keeps it uppercase as "WELCOME10".
        promo.type(R.id.et_promo_code, "welcome10")
        promo.find(R.id.btn_apply_promo_code).performClick()
        waitFor("code shown") { promo.find(R.id.ll_hide_promo_detail).visibility == View.VISIBLE }
        assertEquals("10% off your next service", (promo.find(R.id.txt_promo_code_percentage) as TextView).text.toString())
        assertEquals("WELCOME10", KneebuApplication.getLoggedInUser(KneebuApplication.pref).promocode)

        // Kept: the screen opened again shows the code from the server.
        home.drawer(R.id.nav_promo_notification)
        // The identity check waits for a new instance rather than the screen already on top.
        waitFor("opened again") { home.top is PromoDiscountFragment && home.top !== promo }
        val again = home.top as PromoDiscountFragment
        waitFor("details") { (again.find(R.id.txt_promo_code_percentage) as TextView).text.toString() == "10% off your next service" }
        assertTrue((again.find(R.id.txt_promo_text) as TextView).text.contains("WELCOME10"))

        again.type(R.id.et_promo_code, "welcome10")
        leaveBeforeReply(home) { again.find(R.id.btn_apply_promo_code).performClick() }  // applied after the user left
    }
}
