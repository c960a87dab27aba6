/*
 * Checks that KneebuApplication stores the login state, the user, the verified flag and the
 * currency values in the given preferences, and that it reads the same values back.
 */
package com.welletix.user

import com.google.gson.Gson
import com.welletix.user.models.SignUpModelData
import com.welletix.user.models.UserCurrencyData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KneebuApplicationTest {

    @Test
    fun loginStateRoundTrip() {
        val pref = KneebuApplication.pref
        assertFalse(KneebuApplication.isLogin)
        // An is_verified value of "0" makes the first login read as unverified.
        val user = Gson().fromJson("""{"id":3,"email":"a@b.se","is_verified":"0"}""", SignUpModelData::class.java)
        KneebuApplication.loginUser(user, pref, true)
        assertTrue(KneebuApplication.isLogin)
        assertFalse(KneebuApplication.isVerified)
        assertEquals("a@b.se", KneebuApplication.getLoggedInUser(pref).email)

        // Logging in again with this field changed turns isVerified true, so loginUser overwrites
        // the stored user.
        user.is_verified = "1"
        KneebuApplication.loginUser(user, pref, true)
        assertTrue(KneebuApplication.isVerified)

        KneebuApplication.setCurrencyData(UserCurrencyData("Sweden", "Skane", "SEK", "kr", "SE"), pref)
        assertEquals("SEK", KneebuApplication.getCurrencyData(pref).currency_code)
        KneebuApplication.setLocalCurrencyValue("10.5", pref)
        assertEquals("10.5", KneebuApplication.getLocalCurrencyValue(pref))
    }
}
