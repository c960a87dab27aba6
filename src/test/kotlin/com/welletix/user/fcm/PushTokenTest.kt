/*
 * Builds the push service with Robolectric and gives it two tokens in a row, checking that each
 * new token replaces the value saved under device_token in the app's preferences.
 */
package com.welletix.user.fcm

import com.welletix.user.AppTest
import com.welletix.user.KneebuApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** Job 20 (issue 4): a new push token from FCM is kept as device_token. */
class PushTokenTest : AppTest() {

    @Test
    fun newTokenIsSavedAsDeviceToken() {
        val service = Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get()
        service.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", KneebuApplication.pref.getString("device_token", null))
        service.onNewToken("fcm-token-2")
        assertEquals("fcm-token-2", KneebuApplication.pref.getString("device_token", null))
    }
}
