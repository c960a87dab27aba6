/*
 * Walks a whole support flow in one test: the empty thread list, validation on the new-thread
 * form, sending, a thread's messages with paging and a reply, an unknown thread id, leaving before
 * a reply arrives, and a failed refresh. The private text helper scrolls a list to a position and
 * waits for its holder, so rows off screen can be read. Messages are seeded through the API and
 * the test server's store; thread 1 is the thread created through the form.
 */
package com.welletix.user.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welletix.user.AppTest
import com.welletix.user.R
import com.welletix.user.retrofit.APIServices
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Job 16: support threads. */
class SupportTest : AppTest() {

    private fun text(rv: RecyclerView, position: Int, id: Int): String {
        rv.scrollToPosition(position)
        // findViewHolderForAdapterPosition stays null until a layout pass binds the row, hence the
        // wait after the scroll.
        waitFor("row $position") { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    @Test
    fun newThreadThenMessagesWithPagingAndAReply() {
        signedIn()
        val home = home()
        home.drawer(R.id.nav_contact_us)
        val threads = screen<ThreadListFragment>(home)
        val threadRows = threads.find(R.id.rv_thread_list) as RecyclerView
        waitFor("empty list") { threads.find(R.id.rel_empty_list).visibility == android.view.View.VISIBLE }

        threads.find(R.id.iv_create_thread).performClick()
        waitFor("form") { home.top is ContactUsFragment }
        val form = home.top as ContactUsFragment
        // A subject of spaces alone is refused like an empty one; alerts() is read for its most
        // recent entry.
        form.type(R.id.et_subject, "  ")
        form.type(R.id.et_msg, "Hello")
        form.find(R.id.btn_submit).performClick()
        assertEquals(app.getString(R.string.val_enter_subject), alerts().last())
        form.type(R.id.et_subject, "Refund")
        // Likewise, a blank message is refused even with a valid subject.
        form.type(R.id.et_msg, " ")
        form.find(R.id.btn_submit).performClick()
        assertEquals(app.getString(R.string.val_enter_message), alerts().last())
        form.type(R.id.et_msg, "Please refund my last visit")
        form.find(R.id.btn_submit).performClick()
        // Only OK on the confirmation returns to the list, which must then hold the new thread.
        waitAlert("Your query has been sent")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("back on the list") { home.top === threads && threadRows.adapter!!.itemCount == 1 }
        assertEquals("Refund", text(threadRows, 0, R.id.txt_thread_name))

        // 24 more messages: the newest 20 show first, a swipe brings the older ones.
        val api = APIServices().apiInterface
        // 23 user notes plus the support reply make 24; with the message sent from the form that
        // is 25, the count expected once the older page loads.
        repeat(23) { api.replyMsgToThread(1, "Note $it", "user").blockingFirst() }
        server.store().supportReply(1, "We are on it")
        threadRows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("messages") { home.top is ThreadMessagesFragment }
        val thread = home.top as ThreadMessagesFragment
        val msgs = thread.find(R.id.rv_thread_msg) as RecyclerView
        // The first page holds the newest 20, so the support reply, sent last, sits at index 19.
        waitFor("first page") { msgs.adapter!!.itemCount == 20 }
        assertEquals("Refund", (thread.find(R.id.toolbar_title) as TextView).text.toString())
        assertEquals("We are on it", text(msgs, 19, R.id.tv_text_reciever))
        val swipe = thread.find(R.id.swipe_thread_msg) as SwipeRefreshLayout
        pull(swipe)
        waitFor("older page") { msgs.adapter!!.itemCount == 25 }
        // After the older page loads, index 0 is the first message of the thread, the one sent
        // from the form.
        assertEquals("Please refund my last visit", text(msgs, 0, R.id.tv_text_sender))

        // An empty message is sent first; the final alerts check shows it is dropped without a
        // Please enter message alert.
        thread.type(R.id.et_message, "")
        thread.find(R.id.iv_send).performClick()
        thread.type(R.id.et_message, "Thanks")
        thread.find(R.id.iv_send).performClick()
        // After sending, the list holds the newest 20 again, with the reply last.
        waitFor("reply shown") { msgs.adapter!!.itemCount == 20 && text(msgs, 19, R.id.tv_text_sender) == "Thanks" }
        // Read back from the server for thread 1: the reply is stored right after the support
        // answer.
        val last = api.listThreadMessages(1, 0).blockingFirst().data.list
        assertEquals(listOf("We are on it", "Thanks"), last.takeLast(2).map { it.message })
        assertEquals(false, alerts().contains("Please enter message"))

        home.onBackPressed()  // within the delay of the messages' scrolls
        // Idling 200 ms lets the delayed scroll work run after the fragment has gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Thread 99 is a thread the server does not have; even then the progress bar must end up
        // hidden.
        home.supportFragmentManager.beginTransaction().addToBackStack(null).add(R.id.frameContainer,
            ThreadMessagesFragment().apply { arguments = Bundle().apply { putString("thread_id", "99") } }).commit()
        waitFor("no such thread") { (home.top as? ThreadMessagesFragment)?.find(R.id.pb_messages)?.visibility == View.GONE }
        home.onBackPressed()

        threads.find(R.id.iv_create_thread).performClick()
        waitFor("form again") { home.top is ContactUsFragment }
        val again = home.top as ContactUsFragment
        again.type(R.id.et_subject, "Invoice")
        again.type(R.id.et_msg, "A copy, please")
        leaveBeforeReply(home) { again.find(R.id.btn_submit).performClick() }  // sent, confirmed after the user left

        server.stop()  // a pull to refresh that fails stops its spinner
        val threadSwipe = threads.find(R.id.swipe_thread_list) as SwipeRefreshLayout
        pull(threadSwipe)
        waitFor("refresh failed") { !threadSwipe.isRefreshing }
    }
}
