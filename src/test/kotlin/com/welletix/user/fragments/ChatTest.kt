/*
 * Tests the chat screens against the Firebase database. providerWrites plays the provider app: it
 * writes the provider's details, the user's recent-chat row with an unread count raised by one,
 * and a pushed message. The first test opens the chat history, checks its order and unread counts,
 * opens one chat, sends text and an image, and follows the provider's reply and the image viewer.
 * The second test leaves an empty history before it loads. Native graphics mode is on so that real
 * JPEG files can be written and cropped.
 */
package com.welletix.user.fragments

import android.Manifest
import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.welletix.user.AppTest
import com.welletix.user.R
import com.welletix.user.activities.SendImageActivity
import com.welletix.user.activities.ViewChatImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 15: chat with a provider, and FirebaseHelper's chat writes (issue 4). Real JPEG files need native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest : AppTest() {

    /** The provider app: its details, a message to the user and the user's recent-chat row. */
    private fun providerWrites(providerId: Int, userId: Int, name: String, text: String, at: Long) {
        val root = FirebaseDatabase.getInstance().reference
        root.child("USERSDETAILS/PROVIDER/$providerId").setValue(mapOf("name" to name, "imageUrl" to "", "isOnline" to 1))
        // A missing row reads as null and counts as 0. The first message from a provider therefore
        // gives 1, and a second message gives 2.
        val unread = ((db("RECENTCHAT/CUSTOMER/$userId/$providerId/unreadCount") as Long?) ?: 0L) + 1
        root.child("RECENTCHAT/CUSTOMER/$userId/$providerId").setValue(mapOf("message" to text, "type" to 1, "senderId" to providerId,
            "receiverId" to userId, "unreadCount" to unread, "timestamp" to at))
        // The thread key is the provider id, an underscore, then the user id, for example 101_7
        // for provider 101 and user 7.
        root.child("MESSAGE/${providerId}_$userId").push().setValue(mapOf("isProvider" to true, "message" to text, "type" to 1,
            "senderId" to providerId, "receiverId" to userId, "imageUrl" to "", "imageThumbUrl" to "", "timestamp" to at))
    }

    /**
     * The raw value is cast to a map of child maps. A missing path gives an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun children(path: String) =  // push keys sort in time order
        ((db(path) as Map<String, Any?>?) ?: emptyMap()).toSortedMap().values.map { it as Map<String, Any?> }

    private fun rowText(rv: RecyclerView, position: Int, id: Int): String {
        // Scrolls first because the view holder is null while the row is off screen.
        rv.scrollToPosition(position)
        waitFor("row $position") { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    @Test
    fun chatFromTheHistoryWithTextAndAnImage() {
        val me = signedIn().id
        providerWrites(103, me, "Carl Dahl", "Truck booked", 1000L)
        providerWrites(102, me, "Bruno Ek", "See you", 1500L)
        providerWrites(101, me, "Anna Berg", "Hello!", 2000L)
        providerWrites(101, me, "Anna Berg", "Are you home?", 3000L)
        val home = home()
        home.drawer(R.id.nav_chat_history)
        val history = screen<ChatHistoryFragment>(home)
        val rows = history.find(R.id.rv_chat_history) as RecyclerView
        // Four messages give three rows because the two messages from provider 101 share one row.
        waitFor("history") { rows.adapter!!.itemCount == 3 }
        // Shown newest first (reversed layout: the last position is the top row).
        assertEquals("Anna Berg", rowText(rows, 2, R.id.txt_name))
        // Both messages from provider 101 were written with no read in between, so the count is 2.
        assertEquals("2", rowText(rows, 2, R.id.txt_unread_count))
        assertEquals("Carl Dahl", rowText(rows, 0, R.id.txt_name))
        // A new message takes the oldest chat to the top; the others move down one row.
        providerWrites(103, me, "Carl Dahl", "Truck is here", 3500L)
        waitFor("Carl on top") { rowText(rows, 2, R.id.txt_name) == "Carl Dahl" }
        assertEquals(listOf("Bruno Ek", "Anna Berg"), listOf(rowText(rows, 0, R.id.txt_name), rowText(rows, 1, R.id.txt_name)))

        // After the reorder, position 1, the middle row, holds provider 101.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor("chat") { home.top is ChatFragment }
        val chat = home.top as ChatFragment
        val messages = chat.find(R.id.rv_chat) as RecyclerView
        waitFor("messages") { messages.adapter!!.itemCount == 2 }
        assertEquals("Anna Berg", (chat.find(R.id.toolbar_title) as TextView).text.toString())
        // Opening the chat resets the user's unread count for that provider to zero.
        assertEquals(0L, db("RECENTCHAT/CUSTOMER/$me/101/unreadCount"))

        // A message of only spaces is not sent, and the sent text is trimmed. So only one message
        // is added, and it reads "On my way".
        chat.type(R.id.et_message, "   ")
        chat.find(R.id.iv_send).performClick()
        chat.type(R.id.et_message, " On my way ")
        chat.find(R.id.iv_send).performClick()
        waitFor("sent") { messages.adapter!!.itemCount == 3 }
        val sent = children("MESSAGE/101_$me").last()
        assertEquals("On my way", sent["message"])
        assertEquals(me.toLong(), sent["senderId"])
        assertEquals(101L, sent["receiverId"])
        // Each sent text is also queued under QUEUE/tasks; the blank one never reaches the queue.
        assertEquals(listOf("On my way"), children("QUEUE/tasks").map { it["message"] })
        val providerRow = db("RECENTCHAT/PROVIDER/101/$me") as Map<*, *>
        // The provider's own recent-chat row counts one unread message from the user.
        assertEquals(1L, providerRow["unreadCount"])
        assertEquals("On my way", providerRow["message"])
        assertEquals("On my way", (db("RECENTCHAT/CUSTOMER/$me/101") as Map<*, *>)["message"])

        // A reply from the provider shows at once and its unread count is reset.
        providerWrites(101, me, "Anna Berg", "Great", System.currentTimeMillis())
        waitFor("reply") { messages.adapter!!.itemCount == 4 }
        waitFor("reset") { db("RECENTCHAT/CUSTOMER/$me/101/unreadCount") == 0L }

        // An image: crop, then SendImageActivity uploads it and the message carries its address.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        chat.find(R.id.iv_send_image).performClick()
        cropPicture(home)
        val sendIntent = shadowOf(app).nextStartedActivity
        assertEquals(SendImageActivity::class.java.name, sendIntent.component!!.className)
        val send = org.robolectric.Robolectric.buildActivity(SendImageActivity::class.java, sendIntent).setup().get()
        send.findViewById<android.view.View>(R.id.ib_send).performClick()
        // Uses a longer limit than the other waits and ends when SendImageActivity finishes after
        // its upload.
        waitFor("upload", 15000) { send.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(send).resultCode)
        // Hands the upload result back to Home as if the activity had returned, which adds the
        // image message to the chat.
        shadowOf(home).receiveResult(sendIntent, Activity.RESULT_OK, shadowOf(send).resultIntent)
        waitFor("image message") { messages.adapter!!.itemCount == 5 }
        val image = children("MESSAGE/101_$me").last()
        // Type 2 marks an image message; text messages use 1, as in providerWrites.
        assertEquals(2L, image["type"])
        assertTrue(image["imageUrl"].toString(), image["imageUrl"].toString().contains("/101_$me/"))
        assertTrue(image["imageThumbUrl"].toString().contains("THUMB_"))

        // An exact height of 5000 pixels lays out all five rows, so the image row at position 4
        // gets a view holder.
        val tall = android.view.View.MeasureSpec.makeMeasureSpec(5000, android.view.View.MeasureSpec.EXACTLY)
        messages.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), tall)
        messages.layout(0, 0, 1080, 5000)  // every row laid out, the image row among them
        waitFor("image row") { messages.findViewHolderForAdapterPosition(4) != null }
        messages.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        val viewer = next(ViewChatImageActivity::class.java)
        // Tapping the image row opens the viewer, with the message's image address as the
        // image_url extra.
        assertEquals(image["imageUrl"], viewer.intent.getStringExtra("image_url"))
    }

    @Test
    fun anEmptyHistoryLeftBeforeItLoads() {
        signedIn()
        val home = home()
        home.drawer(R.id.nav_chat_history)
        // Runs the drawer transaction so the history screen exists before Back removes it. Its
        // load then answers a screen that is gone.
        home.supportFragmentManager.executePendingTransactions()
        home.onBackPressed()
        waitFor("loaded") { true }
    }
}
