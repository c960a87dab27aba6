package com.welletix.user.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.welletix.user.AppTest
import com.welletix.user.R
import com.welletix.user.models.SignUpModelData
import com.welletix.user.retrofit.APIServices
import okhttp3.MultipartBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Steps shared by the sign-in, sign-up, password and OTP job tests. */

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

/** The login screen, where the launcher takes a new user (LauncherTest). */
fun AppTest.loginScreen(intent: Intent? = null): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get().also { skipPermissionRequest() }

/** Drops the location permission request the login screen makes (recorded as a started activity). */
fun AppTest.skipPermissionRequest() {
    val started = shadowOf(app)
    // Drops every leading start with no component, such as the permission request. It stops at the
    // first explicit one, so the next screen stays queued.
    while (started.peekNextStartedActivity()?.let { it.component == null } == true) started.nextStartedActivity
}

fun LoginActivity.signIn(email: String, password: String) {
    type(R.id.et_email_id, email)
    type(R.id.et_password, password)
    tap(R.id.btn_sign_in)
}

/** An account made on the server without confirming its address, so signing in leads to the OTP screen. */
fun AppTest.unverifiedAccount(email: String): SignUpModelData {
    // No phone is given and no code is confirmed, so the account stays unverified. The password
    // matches the one the tests sign in with.
    val form = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("first_name", "Bob")
            .addFormDataPart("email", email).addFormDataPart("password", "Secret@123").build()
    return APIServices().apiInterface.signup(form).blockingFirst().data
}

/** Types the code and submits it on the OTP screen. */
fun Activity.submitOtp(code: String?) {
    // A null code is typed as empty.
    type(R.id.txt_pin_entry, code ?: "")
    tap(R.id.btn_submit)
}

/** The dialog now showing that holds view [id] (the OTP choice, the social form, an alert's message). */
fun AppTest.shownDialog(id: Int): Dialog {
    // Only the latest dialog is looked at. A dialog still showing beneath it is ignored.
    waitFor("a dialog") { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(id) != null } == true }
    return ShadowDialog.getLatestDialog()
}

/** Waits for the app's alert (snackbar stand-in or confirmation), returns its message and taps OK. */
fun AppTest.alert(): String {
    val d = shownDialog(android.R.id.message) as AlertDialog
    val message = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
    // Tapping OK closes the alert, so the next alert() will not find it still showing.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    return message
}

/** Taps a view of the dialog now showing. */
fun AppTest.tapInDialog(id: Int) {
    shownDialog(id).findViewById<View>(id).performClick()
}

/** Opens the screen [from] started for a result, lets [act] use it, and hands its result back. */
fun <T : Activity> AppTest.pick(from: Activity, type: Class<T>, act: (T) -> Unit) {
    val screen = next(type)
    act(screen)
    waitFor("${type.simpleName} to close") { screen.isFinishing }
    // Robolectric does not deliver activity results by itself; this passes the picker's result to
    // [from], and the wait runs what it posts.
    shadowOf(from).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    waitFor("result") { true }
}

/** Taps the first row of a picker list (after any search filter). */
fun AppTest.tapFirstRow(list: RecyclerView, rowId: Int) {
    waitFor("rows") { (list.adapter?.itemCount ?: 0) > 0 }
    // A RecyclerView binds no rows until it is measured and laid out. Without this, the view
    // holder lookup below returns null.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(rowId).performClick()
}

/** Reads a Firebase node as the provider app would see it. */
fun AppTest.firebase(path: String): Any? {
    var value: Any? = null
    var read = false
    // This is a single read. A cancelled read also ends the wait, and then the result is null.
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value; read = true }
        override fun onCancelled(error: DatabaseError) { read = true }
    })
    waitFor(path) { read }
    return value
}
