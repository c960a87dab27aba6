package com.welletix.user.fragments.work

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.welletix.user.AppTest
import com.welletix.user.R
import com.welletix.user.retrofit.APIServices
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Screen helpers shared by the work, payment and after-payment tests (the provider side included). */
fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

/**
 * The last match in fragment order that is still added and has a view, child fragments included.
 * Null if none.
 */
inline fun <reified T : Fragment> FragmentActivity.shown(): T? = all(supportFragmentManager).lastOrNull { it is T && it.isAdded && it.view != null } as T?

fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)

/**
 * Throws if the fragment has no view.
 */
fun Fragment.text(id: Int) = v<TextView>(id).text.toString()

/** Lays the list out (no frames run here) and taps row i. */
fun RecyclerView.clickRow(i: Int) {
    // Gives the list a 1080×1920 size so that rows get bound and the row holder exists.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    findViewHolderForAdapterPosition(i)!!.itemView.performClick()
}

/** One layout pass of the whole screen (frames do not run here), e.g. after a ViewPager page change. */
fun Activity.layOut() = window.decorView.run {
    // Same fixed 1080×1920 size as clickRow.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/**
 * A missing list or adapter counts as 0 rows.
 */
fun rows(rv: RecyclerView?) = rv?.adapter?.itemCount ?: 0

/** The message of the alert on top (KneebuUtils.showSnackBar shows one), or null. */
fun alertText(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/**
 * Fails if the latest dialog is missing or not an AlertDialog.
 */
fun alertOk() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

/** A service request sent with the app's own API call, as ProfileDetailsFragment sends it. */
fun sendRequest(sp: Int, cat: Int, recurring: Boolean = false): Int = APIServices().apiInterface.makerequesttosp(
    mapOf("sp_user_id" to "$sp", "type" to "request", "category_id" to "$cat", "rate" to "0",
        "recurring_type" to if (recurring) "recurring" else "non_recurring")).blockingFirst().data.request_id

/** The provider app writes REQUESTS/{id} (times in ms). */
fun node(id: Int, status: Int, start: Long = 0, resume: Long = 0, total: Long = 0, now: Long = System.currentTimeMillis()) {
    // Replaces the whole node, so stop_time is always written as 0.
    FirebaseDatabase.getInstance().reference.child("REQUESTS").child("$id").setValue(mapOf("current_timestamp" to now,
        "start_time" to start, "resume_time" to resume, "stop_time" to 0L, "total_time" to total, "status" to status))
    // Runs the listeners the write started on the main looper before returning.
    shadowOf(Looper.getMainLooper()).idle()
}

fun nodeStatus(id: Int): Any? {
    // "unread" is left only if no callback ran. A missing node gives null.
    var value: Any? = "unread"
    FirebaseDatabase.getInstance().reference.child("REQUESTS").child("$id").child("status").addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(s: DataSnapshot) { value = s.value }
        override fun onCancelled(e: DatabaseError) {}
    })
    shadowOf(Looper.getMainLooper()).idle()
    return value
}

/** Opens the screen the app started for a result, taps its "pay"/"cancel" button and hands the result back. */
fun AppTest.answer(home: Activity, tag: String) {
    var intent: Intent? = null
    // The intent is taken from the app's started activities, so it must be started before this is
    // called.
    waitFor("PaymentActivity") { intent = shadowOf(app).nextStartedActivity; intent != null }
    val pay = Robolectric.buildActivity(com.paypal.android.sdk.payments.PaymentActivity::class.java, intent).setup().get()
    pay.window.decorView.findViewWithTag<View>(tag).performClick()
    // The result goes back to home with the intent that started the screen, as a real result
    // would.
    shadowOf(home).receiveResult(intent, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
}
