/*
 * Robolectric tests that send calls through the app's API client to a local MockWebServer and
 * check the request headers or what the app does with the answer. The server starts before each
 * test and shuts down after it, so each test begins with an empty answer queue. The tests first
 * set the login or language state in KneebuApplication, then make the call.
 */
package com.welletix.user.retrofit

import com.welletix.user.KneebuApplication
import com.welletix.user.models.SignUpModelData
import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class APIServicesTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        // The server listens on the port from BASE_URL, so the client's requests reach it only if
        // BASE_URL names this machine.
        server.start(HttpUrl.get(RequestParameters.BASE_URL).port())
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun logout(): RecordedRequest {
        // The answer has to be queued before the call, because the server answers from its queue
        // in order. takeRequest then returns the request that the blocking call sent.
        server.enqueue(MockResponse().setBody("""{"message":"ok","status":200}"""))
        APIServices().apiInterface.logout().blockingFirst()
        return server.takeRequest()
    }

    @Test
    fun guestHeadersFollowTheChosenLanguage() {
        // Each pair is a saved locale and the Language header the test expects. For example, "de"
        // and a missing value (null) both expect "en", so an unlisted or absent language is sent
        // as English.
        for ((saved, sent) in listOf("es" to "es", "it" to "it", "sv" to "sv", "de" to "en", null to "en")) {
            KneebuApplication.pref.edit().putString("locale_lang", saved).apply()
            val request = logout()
            assertEquals(sent, request.getHeader(RequestParameters.LANGUAGE))
            assertEquals(RequestParameters.USER_TYPE_USER, request.getHeader(RequestParameters.USER_TYPE))
            assertEquals(RequestParameters.H_XAPI_KEY, request.getHeader(RequestParameters.X_API))
            assertEquals(RequestParameters.ORIGIN_SOURCE_VALUE, request.getHeader(RequestParameters.ORIGIN_SOURCE))
            assertNull(request.getHeader(RequestParameters.ACCESS_TOKEN))
        }
    }

    @Test
    fun loggedInUserSendsTokenAndId() {
        val user = Gson().fromJson("""{"id":7,"access_token":"tok-7","is_verified":"1"}""", SignUpModelData::class.java)
        KneebuApplication.loginUser(user, KneebuApplication.pref, true)
        val request = logout()
        assertEquals("tok-7", request.getHeader(RequestParameters.ACCESS_TOKEN))
        assertEquals("7", request.getHeader(RequestParameters.ID))
    }

    @Test
    fun unauthorizedAnswerLogsOut() {
        val user = Gson().fromJson("""{"id":7,"access_token":"old","is_verified":"1"}""", SignUpModelData::class.java)
        KneebuApplication.loginUser(user, KneebuApplication.pref, true)
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"message":"expired","status":401}"""))
        // Empty success and error handlers swallow the 401 error, so the test can go on to check
        // the logout state.
        APIServices().apiInterface.getCategory().blockingSubscribe({}, {})
        assertFalse(KneebuApplication.isLogin)
        // Robolectric records activities started from the application. If nothing was started,
        // nextStartedActivity is null and the component!! below throws.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.welletix.user.activities.LoginActivity", started.component!!.className)
        assertEquals("logout", started.getStringExtra("intent_key"))
    }
}
