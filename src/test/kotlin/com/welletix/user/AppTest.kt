package com.welletix.user

import android.app.Activity
import android.content.Intent
import android.os.Looper
import apiserver.ApiServer
import com.welletix.user.models.SignUpModelData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.retrofit.RequestParameters
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's job tests: the REST server stand-in runs at RequestParameters.BASE_URL, the
 * app's own threads are waited for, and each screen the app starts is opened as the system would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: ApiServer
    /**
     * The application Robolectric created for the current test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /** Errors that the app's Rx callbacks let through: on a phone each one ends the app. */
    private val crashes = mutableListOf<Throwable>()

    @Before
    fun startServer() {
        // Errors are collected instead of ending the process, so a crash on a background thread
        // fails the test in stopServer.
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        server = ApiServer.start(HttpUrl.get(RequestParameters.BASE_URL).port())
    }

    @After
    fun stopServer() {
        server.stop()
        // Reset before the check, so a failing test does not leave this handler for the next one.
        RxJavaPlugins.reset()
        // Only the first error is reported. It fails the test even if every assertion passed.
        crashes.firstOrNull()?.let { throw AssertionError("the app crashed", it) }
        // screens of this test stay registered on the app's static event bus: a new bus for the next test
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 10000, done: () -> Boolean) {
        // The timeout is in wall time. Each round runs every task due on the main looper, then
        // sleeps 20 ms so the app's other threads can progress.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Waits for the next screen the app starts, checks it is [type] and opens it. */
    fun <T : Activity> next(type: Class<T>, timeoutMs: Long = 10000): T {
        var intent: Intent? = null
        // Permission requests (recorded as started activities without a component) are skipped.
        waitFor(type.simpleName, timeoutMs) { intent = shadowOf(app).nextStartedActivity; intent != null && intent!!.component != null }
        // Compared by class name, because the intent carries only the component.
        assertEquals(type.name, intent!!.component!!.className)
        println("screen: ${type.simpleName}")
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** An account made on the server through the app's own API calls, not yet signed in on the phone. */
    fun account(email: String, password: String = "Secret@123"): SignUpModelData {
        val api = APIServices().apiInterface
        api.getSignUpOTP(email).blockingFirst()
        api.verifyOTP(email, server.otpFor(email), 1).blockingFirst()
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("first_name", "Ann").addFormDataPart("last_name", "Test")
            .addFormDataPart("email", email).addFormDataPart("password", password)
            .addFormDataPart("country_code", "46").addFormDataPart("phone", "70" + email.length + "123456")
            .addFormDataPart("currency_code", "SEK").addFormDataPart("currency_symbol", "kr").build()
        return api.signup(form).blockingFirst().data
    }

    /** An account signed in on the phone, as after a successful login. */
    fun signedIn(email: String = "ann@example.com"): SignUpModelData {
        // The password matches the default of account().
        val params = hashMapOf<String, String?>("email" to email, "password" to "Secret@123", "device_type" to "android", "device_token" to "t1")
        account(email)
        val user = APIServices().apiInterface.login(params).blockingFirst().data
        // Saves the user in the app's preferences as signed in.
        KneebuApplication.loginUser(user, KneebuApplication.pref, true)
        return user
    }
}
