/*
 * Tests the notification list and notifications opened from outside the app, using data created on
 * the test server: a support reply, promotions, and a provider's accept of a touch request. Paging
 * is checked by a first load of ten rows, then twelve after scrolling to the last row. Taps are
 * checked by the screen left on top and by readState, which fetches the list from the API and
 * finds the row by id. ReadNotificationActivity is started with notification extras and must lead
 * to the right Home screen, or to login when the user is logged off.
 */
package com.welletix.user.fragments

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.AppTest
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.activities.LoginActivity
import com.welletix.user.activities.ReadNotificationActivity
import com.welletix.user.retrofit.APIServices
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** Job 14: notifications, in the list and tapped outside the app. */
class NotificationTest : AppTest() {

    private fun rows(list: NotificationFragment) = list.find(R.id.rv_notification) as RecyclerView

    /**
     * Scrolls so the row is bound before clicking its view.
     */
    private fun tap(rv: RecyclerView, position: Int) {
        rv.scrollToPosition(position)
        waitFor("row $position") { rv.findViewHolderForAdapterPosition(position) != null }
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Returns the read field of the notification with that id, which the tests compare with "read"
     * or "unread".
     */
    private fun readState(id: Int) = APIServices().apiInterface.getnotificationlistforuser(id + 1)
        .blockingFirst().data.list.first { it.id == id }.read

    @Test
    fun listPagesAndATapMarksReadAndOpensTheThread() {
        val user = signedIn()
        APIServices().apiInterface.createNewThreadForContactUs(mapOf("subject" to "Late", "message" to "Where are you?")).blockingFirst()
        server.store().supportReply(1, "On the way")                  // notification 1
        repeat(11) { server.store().sendPromotion(user.id, "Offer $it") }  // notifications 2..12
        val home = home()
        home.drawer(R.id.nav_notifications)
        val list = screen<NotificationFragment>(home)
        val rv = rows(list)
        // The first page holds ten of the twelve notifications; scrolling to the last loaded row
        // fetches the other two.
        waitFor("first page") { rv.adapter!!.itemCount == 10 }
        rv.scrollToPosition(9)
        waitFor("second page") { rv.adapter!!.itemCount == 12 }

        tap(rv, 11)  // the oldest: the support reply
        waitFor("thread") { home.top is ThreadMessagesFragment }
        // The tap adds exactly one thread screen.
        assertEquals(1, home.supportFragmentManager.fragments.count { it is ThreadMessagesFragment })
        assertEquals("read", readState(1))
        // Only the tapped notification becomes read; notification 2 stays unread.
        assertEquals("unread", readState(2))
    }

    @Test
    fun eachKindOpensItsScreen() {
        val user = signedIn()
        val api = APIServices().apiInterface
        // A touch request to provider 101 in category 11. The provider's accept creates the
        // touch_back notification.
        api.makerequesttosp(mapOf("sp_user_id" to "101", "category_id" to "11", "type" to "touch")).blockingFirst()
        server.store().providerAccept(server.store().lastRequestId())  // touch_back, notification 1
        server.store().sendPromotion(user.id, "Spring offer")            // notification 2
        val home = home()
        home.drawer(R.id.nav_notifications)
        val list = screen<NotificationFragment>(home)
        val rv = rows(list)
        waitFor("rows") { rv.adapter!!.itemCount == 2 }

        tap(rv, 0)  // a promotion opens nothing, it is only marked read
        waitFor("promotion read") { readState(2) == "read" }
        // The list stays on top after the promotion is tapped.
        assertEquals(list, home.top)

        tap(rv, 1)  // touch_back: the provider's profile
        waitFor("provider profile") { home.top is ProfileDetailsFragment }
        assertEquals(101, home.top!!.requireArguments().getInt("provider_id"))
        assertEquals(11, home.top!!.requireArguments().getInt("cat_id"))
        assertEquals("read", readState(1))
        leaveBeforeReply(home) { home.drawer(R.id.nav_notifications) }  // the list comes after the user left
    }

    @Test
    fun aNotificationTappedOutsideTheApp() {
        val user = signedIn()
        APIServices().apiInterface.createNewThreadForContactUs(mapOf("subject" to "Late", "message" to "Where are you?")).blockingFirst()
        server.store().supportReply(1, "On the way")
        // Started as a tapped system notification would start it; the support_reply type and the
        // contact id lead Home to open the thread.
        Robolectric.buildActivity(ReadNotificationActivity::class.java, Intent(app, ReadNotificationActivity::class.java)
            .putExtra("notification_type", "support_reply").putExtra("notification_id", "1").putExtra("contact_id", "1")).setup()
        val home = next(HomeActivity::class.java)
        waitFor("thread") { home.top is ThreadMessagesFragment }
        assertEquals("read", readState(1))

        // A chat message opens the chat; for a logged-off user the login screen comes first.
        val chat = Intent(app, ReadNotificationActivity::class.java).putExtra("notification_type", "chat").putExtra("senderId", "101")
        Robolectric.buildActivity(ReadNotificationActivity::class.java, chat).setup()
        val chatHome = next(HomeActivity::class.java)
        waitFor("chat") { chatHome.top is ChatFragment }
        assertEquals(101, chatHome.top!!.requireArguments().getInt("provider_id"))

        // Marks the user as logged off, using commit so the preference is written before the next
        // start.
        KneebuApplication.pref.edit().putBoolean("is_log_off", true).commit()
        Robolectric.buildActivity(ReadNotificationActivity::class.java, chat).setup()
        // The login screen receives the senderId, and the signed-in user's record stays in the
        // preferences.
        assertEquals("101", next(LoginActivity::class.java).intent.getStringExtra("senderId"))
        assertEquals(user.id, KneebuApplication.getLoggedInUser(KneebuApplication.pref).id)
    }
}
