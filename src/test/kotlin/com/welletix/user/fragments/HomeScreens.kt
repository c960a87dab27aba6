package com.welletix.user.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.welletix.user.AppTest
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Home as the launcher opens it for a signed-in user. */
fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

/** A tap on a drawer entry. */
fun HomeActivity.drawer(item: Int) {
    // Runs the entry's listener as a tap would, without opening the drawer.
    findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
}

/**
 * Null while nothing is in frameContainer.
 */
val HomeActivity.top: Fragment? get() = supportFragmentManager.findFragmentById(R.id.frameContainer)

fun Fragment.find(id: Int): View = requireView().findViewById(id)
fun Fragment.type(id: Int, text: String) = (find(id) as TextView).setText(text)

/** Messages of the alert dialogs shown so far (KneebuUtils.showSnackBar shows one). */
fun alerts(): List<String> = ShadowDialog.getShownDialogs().mapNotNull {
    (it as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}

fun AppTest.waitAlert(text: String) = waitFor("alert '$text'") { alerts().contains(text) }

/** Value stored at a path of the Firebase stand-in, as the SDK gives it (maps, Long, String). */
fun AppTest.db(path: String): Any? {
    // A single-value read; the wait runs the looper until one of the callbacks ends it.
    var value: Any? = null
    var done = false
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(s: DataSnapshot) { value = s.value; done = true }
        // A cancelled read also ends the wait and returns null, as an empty path does.
        override fun onCancelled(e: DatabaseError) { done = true }
    })
    waitFor("read $path") { done }
    return value
}

/** The crop screen the app started: the user picks a picture, crops it, and the result goes back to [host]. */
fun AppTest.cropPicture(host: Activity) {
    // A real JPEG on disk, because the crop screen decodes the picked file.
    val picture = File(app.cacheDir, "picked.jpg")
    val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(0xff3366cc.toInt())
    picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // The app starts the crop screen, and the crop screen then starts the picker; these two reads
    // must stay in that order.
    val cropIntent = shadowOf(app).nextStartedActivity
    val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
    val pick = shadowOf(app).nextStartedActivity
    shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
    // The crop button is found by its tag.
    crop.window.decorView.findViewWithTag<View>("crop").performClick()
    // Hands the crop's code and data to the host as the answer to its own request.
    shadowOf(host).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
}

/** The screen on top of Home once the pending transactions ran. */
inline fun <reified T : Fragment> AppTest.screen(home: HomeActivity): T {
    waitFor(T::class.java.simpleName) { home.top is T }
    return home.top as T
}

/**
 * The user goes back from the screen on top before the server's answer to what [act] asked reaches
 * it: the request is served at once and its answer waits on the main thread until the screen is
 * gone. An answer that still touches the screen ends the app (AppTest checks).
 */
fun AppTest.leaveBeforeReply(home: HomeActivity, act: () -> Unit) {
    // Requests run at once; their answers wait on the main thread until the back press below.
    RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    try {
        act()
        home.supportFragmentManager.executePendingTransactions()
        home.onBackPressed()
    } finally {
        // Reset in finally so other tests keep the normal IO scheduler even if act throws.
        RxJavaPlugins.setIoSchedulerHandler(null)
    }
    // Idles the looper so the held answers arrive after the screen is gone.
    waitFor("the late answer") { true }
}

/** A pull to refresh on [swipe], as the user's finger starts it. */
fun pull(swipe: SwipeRefreshLayout) {
    // Set first, as a real pull shows the spinner before the listener runs.
    swipe.isRefreshing = true
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}
