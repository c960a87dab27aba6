/*
 * Robolectric tests cover the payment summary dialog's arithmetic, the stored-card screen, card
 * and PayPal payment of a finished request, and leaving the card screen during a save. The helper
 * endedRequest drives a request to an end-accepted state through the server store and the app's
 * API calls. The tests then pay for it through the UI and read the outcome back as payment_status.
 * Stripe and PaymentActivity hold static test switches. Each test that turns them on depends on
 * the @After reset, so the next test again starts with declines. Both summary callbacks write the
 * final amount into the `paid` field.
 */
package com.welletix.user.fragments

import com.welletix.user.fragments.work.*
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.paypal.android.sdk.payments.PaymentActivity
import com.stripe.android.Stripe
import com.welletix.user.AppTest
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.customDialogs.PaymentDetailsDialog
import com.welletix.user.retrofit.APIServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.Locale
import org.robolectric.shadows.ShadowDialog

/** Job 12: the payment summary, card (Stripe stand-in) and PayPal (PaymentActivity stand-in), the stored card. */
class PaymentTest : AppTest() {

    /**
     * Both switches are static, so approval would leak into later tests whose decline steps expect
     * them off.
     */
    @After
    fun billingOff() { Stripe.setTokensSucceedForTests(false); PaymentActivity.setApprovePaymentsForTests(false) }

    /** A request whose work has ended (end accepted), an hour long, through the app's own calls. */
    private fun endedRequest(sp: Int, cat: Int, recurring: Boolean = false): Int {
        // The steps must run in this order. The provider accepts and asks to start, the user
        // confirms in_progress, the clock moves one hour (3,600,000 ms), the provider asks to end,
        // and the user accepts the end.
        val id = sendRequest(sp, cat, recurring)
        val store = server.store(); val api = APIServices().apiInterface
        store.providerAccept(id); store.providerAskToStart(id)
        api.updatetaskstatus(hashMapOf("status" to "in_progress", "request_id" to "$id")).blockingFirst()
        store.advanceClock(3_600_000); store.providerAskToEnd(id, 0.0, "")
        api.updatetaskstatus(hashMapOf("status" to "end_accepted", "request_id" to "$id")).blockingFirst()
        return id
    }

    /**
     * This reads payment_status through the same API call the app uses. The tests expect "pending"
     * before payment and "paid" after it.
     */
    private fun paymentStatus(id: Int) = APIServices().apiInterface.getrequestdetailforuser(hashMapOf("request_id" to "$id")).blockingFirst().data.payment_status

    /** The total the summary hands to the payment. */
    private var paid = ""

    /**
     * The refund percentage is fixed at "20" and the type at "non_recurring". A positive refund
     * passes "paid" as the status argument. The dialog's decor view is returned so callers can
     * read its text views by id.
     */
    private fun summary(home: HomeActivity, service: String, other: String, promo: String = "", type: String = "", value: Float = 0f,
                        receipt: Boolean = false, tip: Float = 0f, refund: Float = 0f): View {
        PaymentDetailsDialog(home, home, service, other, tip, promo, type, value, if (refund > 0) "paid" else "", "20", refund,
            receipt, "non_recurring", true, "", 0.0).apply {
            // Both callbacks store the final amount, so a confirm through either the card path or
            // the PayPal path lands in `paid`.
            setOnItemClick(object : PaymentDetailsDialog.OnItemClick {
                override fun buttonClick(finalAmount: String, tip: String, paymentDescription: String) { paid = finalAmount }
                override fun callPaypalPaymentClick(finalAmount: String, tip: String, paymentDescription: String) { paid = finalAmount }
            })
        }.showDialog()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private fun View.t(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

    /**
     * Each summary call builds a fresh dialog, and the assertions read only the latest one.
     */
    @Test
    fun summaryDialogTotals() {
        signedIn()  // pays in "kr"
        val home = home()
        // An empty local currency value leaves amounts unconverted: 40 plus 5 shows as "kr45.00".
        KneebuApplication.setLocalCurrencyValue("", KneebuApplication.pref)
        var d = summary(home, "40", "5")
        assertEquals("kr45.00", d.t(R.id.tv_final_amount))
        d.findViewById<EditText>(R.id.et_tip).setText("5")  // a typed tip is added
        assertEquals("kr50.00", d.t(R.id.tv_final_amount))
        // A 10% code takes 4.00 off the service charge of 40, so 45 − 4 = 41. Discounted totals
        // print with one decimal ("kr41.0"), not two.
        d = summary(home, "40", "5", "WELCOME10", "percentage", 10f)
        assertEquals("kr4.00 (10.0%)", d.t(R.id.tv_promocode_discount))
        assertEquals("kr41.0", d.t(R.id.tv_final_amount))
        d = summary(home, "40", "5", "FLAT5", "flat", 5f)
        assertEquals("kr40.0", d.t(R.id.tv_final_amount))
        // The flat 5 is limited to the service charge of 3, so the total is 0 + 5 = 5.
        d = summary(home, "3", "5", "FLAT5", "flat", 5f)  // a fixed discount never goes past the service charge
        assertEquals("kr5.0", d.t(R.id.tv_final_amount))
        // The total is 40 + 5 + 2 (tip) = 47, minus the refund of 10, which gives 37. The "20" on
        // the refund line is the percentage that summary passes.
        d = summary(home, "40", "5", receipt = true, tip = 2f, refund = 10f)  // receipt: tip shown, refund taken off
        assertEquals("kr10.00 (20%)", d.t(R.id.tv_refund_amount))
        assertEquals("kr37.00", d.t(R.id.tv_final_amount))
        // With a rate of 10.5, the service charge 40 becomes 420 and the total 45 becomes 472.5.
        KneebuApplication.setLocalCurrencyValue("10.5", KneebuApplication.pref)  // shown in the local currency
        d = summary(home, "40", "5")
        assertEquals("kr420.0", d.t(R.id.tv_service_charge))
        assertEquals("kr472.5", d.t(R.id.tv_final_amount))
        // The discount line is 4 × 10.5 = 42, and the final amount is 41 × 10.5 = 430.5, so the
        // rate is not applied twice.
        d = summary(home, "40", "5", "WELCOME10", "percentage", 10f)  // the discount is converted once, for its line
        assertEquals("kr42.00 (10.0%)", d.t(R.id.tv_promocode_discount))
        assertEquals("kr430.5", d.t(R.id.tv_final_amount))
        // The confirm callback gets the unconverted 41.00, not the displayed 430.5.
        d.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("41.00", paid)  // paid in the account's own currency

        KneebuApplication.setLocalCurrencyValue("", KneebuApplication.pref)
        // Even with a German default locale the total prints with a point: 45 + 5 − 4.5 = 45.5.
        // The finally block restores Locale.US, not whatever default was set before.
        Locale.setDefault(Locale.GERMANY)  // a decimal comma
        try {
            d = summary(home, "45", "5", "WELCOME10", "percentage", 10f)
            assertEquals("kr45.5", d.t(R.id.tv_final_amount))
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    /**
     * Save checks the fields in a fixed order: number, then date, then CVV. Each click shows only
     * the first failing field's alert.
     */
    @Test
    fun storedCardIsCheckedSavedShownAndReset() {
        signedIn()
        val home = home()
        home.drawer(R.id.nav_payment_method)
        waitFor("payment method") { home.shown<PaymentMethodFragment>() != null }
        var f = home.shown<PaymentMethodFragment>()!!
        val number = f.v<EditText>(R.id.et_card_number); val date = f.v<EditText>(R.id.et_expire_date); val cvv = f.v<EditText>(R.id.et_cvv)
        val save = f.v<View>(R.id.bt_save_payment)
        save.performClick()
        assertEquals(app.getString(R.string.enter_valid_card_number), alertText())
        number.setText("4242424242424242")
        // The number is grouped in fours with dashes as it is typed.
        assertEquals("4242-4242-4242-4242", number.text.toString())
        save.performClick()
        assertEquals(app.getString(R.string.enter_valid_date_mm_yy), alertText())
        date.setText("1/")  // a one-digit month and a slash get no second slash
        // A one-digit year after the slash is refused.
        date.setText("12/3"); save.performClick()
        assertEquals(app.getString(R.string.enter_valid_date_mm_yy), alertText())
        date.setText("12/30"); save.performClick()
        assertEquals(app.getString(R.string.enter_cvv), alertText())
        cvv.setText("123"); save.performClick()  // the card service declines unless billing is on
        waitFor("declined") { alertText() == app.getString(R.string.invalid_card_details) }
        Stripe.setTokensSucceedForTests(true)
        save.performClick()
        waitFor("saved") { alertText() == "Card saved" }
        // After a save the number is masked down to its last four digits and the field is locked.
        assertEquals("XXXX-XXXX-XXXX-4242", number.text.toString())
        assertFalse(number.isEnabled)

        home.drawer(R.id.nav_payment_method)  // shown again from the server
        // The identity check makes sure the fragment read is the newly pushed one, filled from the
        // server, not the one the card was typed into.
        waitFor("card shown") { home.shown<PaymentMethodFragment>()!!.let { it !== f && it.text(R.id.et_card_number) == "XXXX-XXXX-XXXX-4242" } }
        f = home.shown<PaymentMethodFragment>()!!
        assertEquals("12/30", f.text(R.id.et_expire_date))
        // Reset clears the number and shows the save button again.
        f.v<View>(R.id.bt_reset_card_detail).performClick()
        assertEquals("", f.text(R.id.et_card_number))
        assertEquals(View.VISIBLE, f.v<View>(R.id.bt_save_payment).visibility)
        leaveBeforeReply(home) { home.drawer(R.id.nav_payment_method) }  // the stored card comes after the user left
    }

    @Test
    fun cardPaymentIsDeclinedThenAddsTheCardAndPays() {
        signedIn()
        // The request is finished and paid for through the UI, which starts from the request list.
        val id = endedRequest(101, 11)
        node(id, 4)
        val home = home()
        home.drawer(R.id.nav_my_requests)
        waitFor("requested row") { rows(home.shown<UpcomingRequestsFragment>()?.view?.findViewById(R.id.rv_service_requests)) > 0 }
        home.shown<UpcomingRequestsFragment>()!!.v<RecyclerView>(R.id.rv_service_requests).clickRow(0)
        waitFor("summary") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_pay_by_card)?.isShown == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_pay_by_card).performClick()
        waitFor("card screen") { home.shown<AddCardAndPayFragment>()?.view != null }
        val f = home.shown<AddCardAndPayFragment>()!!
        f.v<EditText>(R.id.et_card_number).setText("4000056655665556")
        f.v<EditText>(R.id.et_cvv).setText("321")
        f.v<EditText>(R.id.et_expire_date).setText("1/")  // no second slash for a one-digit month
        // Five digits with no slash do not form a valid MM/YY date.
        f.v<EditText>(R.id.et_expire_date).setText("12345")  // the slash deleted: the date is refused
        f.v<View>(R.id.bt_save_payment).performClick()
        assertEquals(app.getString(R.string.enter_valid_date_mm_yy), alertText())
        f.v<EditText>(R.id.et_expire_date).setText("11/31"); f.v<EditText>(R.id.et_cvv).setText("321")
        f.v<View>(R.id.bt_save_payment).performClick()
        // The decline leaves the request unpaid. The next tap reuses the same typed card once the
        // switch allows tokens.
        waitFor("declined") { alertText()?.contains("not available") == true }
        assertEquals("pending", paymentStatus(id))
        Stripe.setTokensSucceedForTests(true)
        f.v<View>(R.id.bt_save_payment).performClick()
        waitFor("paid") { alertText() == "Payment successful" }
        assertEquals("paid", paymentStatus(id))
        // Confirming the success alert leads to the receipt screen.
        alertOk()
        waitFor("receipt") { home.shown<AfterPaymentFragment>() != null }
    }

    @Test
    fun payPalCancelledThenApprovedAndTheRecurringServiceEnded() {
        signedIn()
        val id = endedRequest(101, 11, recurring = true)
        node(id, 4)
        val home = home()
        home.drawer(R.id.nav_my_requests)
        waitFor("recurring row") { rows(home.shown<RecurringRequestsFragment>()?.view?.findViewById(R.id.rv_service_requests)) > 0 }
        home.shown<RecurringRequestsFragment>()!!.v<RecyclerView>(R.id.rv_service_requests).clickRow(0)
        waitFor("summary") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_confirm)?.isShown == true }
        // The fragment under the dialog is kept so that its Pay Now and end buttons can be used
        // after the dialog is gone.
        val f = home.shown<AfterStartWorkFragment>()!!
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        // A cancelled PayPal screen leaves the payment pending.
        answer(home, "cancel")
        assertEquals("pending", paymentStatus(id))

        PaymentActivity.setApprovePaymentsForTests(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))  // Pay Now ignores taps within a second (of boot, here)
        f.v<View>(R.id.bt_paynow).performClick()
        waitFor("summary again") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_confirm)?.isShown == true }
        // The tip is typed into the second summary before it is confirmed.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_tip).setText("2")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        answer(home, "pay")
        // The wait needs both the success alert and node status 6, so the node update is checked
        // as well as the alert.
        waitFor("paid") { alertText() == "Payment successful" && nodeStatus(id) == 6L }
        assertEquals("paid", paymentStatus(id))
        alertOk()
        // The end-recurring button appears only after payment. Tapping it moves the node to 7 and
        // opens the receipt.
        waitFor("end button") { f.v<View>(R.id.llr_recurring_service_btn).visibility == View.VISIBLE }
        f.v<View>(R.id.btn_end_recurring_service).performClick()
        waitFor("ended") { nodeStatus(id) == 7L && home.shown<AfterPaymentFragment>() != null }
    }

    /**
     * The card screen is added directly with request_id 1 and no list behind it. The user leaves
     * while the token request is still in flight.
     */
    @Test
    fun theCardScreenLeftWhileTheCardIsSaved() {
        signedIn()
        Stripe.setTokensSucceedForTests(true)
        val home = home()
        home.supportFragmentManager.beginTransaction().addToBackStack(null).add(R.id.frameContainer, AddCardAndPayFragment().apply {
            arguments = android.os.Bundle().apply { putInt("request_id", 1); putString("recurring_type", "non_recurring") } }).commit()
        waitFor("card screen") { home.shown<AddCardAndPayFragment>() != null }
        val f = home.shown<AddCardAndPayFragment>()!!
        f.v<EditText>(R.id.et_card_number).setText("4242424242424242")
        f.v<EditText>(R.id.et_expire_date).setText("11/31"); f.v<EditText>(R.id.et_cvv).setText("321")
        leaveBeforeReply(home) { f.v<View>(R.id.bt_save_payment).performClick() }
    }
}
