/*
 * Shows the user's recent chats, read from the Firebase recent-chat reference ordered by
 * timestamp, in a list where tapping a row opens a ChatFragment for that provider. A child
 * listener turns each new chat into a row only after an asynchronous provider lookup fills in its
 * name and image. Changes to a known chat update its row and move it to the top. A one-shot value
 * listener hides the progress bar and shows or hides the empty view. The event-bus registration
 * made in onCreateView and the child listener are both released in onDestroy.
 */
package com.welletix.user.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.welletix.user.R
import com.welletix.user.adapter.ChatHistoryAdapter
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.welletix.user.firebasedb.firebasemodels.FirebaseRecentChatModel
import com.welletix.user.utils.AppConstants
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus

import java.util.Collections

import org.greenrobot.eventbus.Subscribe

class ChatHistoryFragment : BaseFragment() {
    /**
     * This is the adapter's backing list, changed in place. Rows are appended when each provider
     * lookup finishes, so their order follows lookup completion rather than the stored timestamps.
     */
    private var recentlyAddedArraylist = ArrayList<FirebaseRecentChatModel>()
    private lateinit var chatHistoryAdapter: ChatHistoryAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The event-bus registration is undone in onDestroy, so it lasts for the fragment's whole
        // lifetime rather than just the view's.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_chat_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.chat_history)
        val manager = LinearLayoutManager(requireActivity())
        // With reverseLayout set, the last index of the list is drawn at the top, so a newly
        // appended chat appears first.
        manager.reverseLayout = true
        manager.stackFromEnd = true
        requireView().findViewById<RecyclerView>(R.id.rv_chat_history).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.rv_chat_history).addItemDecoration(DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.rv_chat_history).context, DividerItemDecoration.VERTICAL))
        // The tap handler uses add instead of replace, so this fragment stays underneath the chat.
        // Adding to the back stack lets Back return to it.
        chatHistoryAdapter = ChatHistoryAdapter(recentlyAddedArraylist, requireActivity()) { firebaseRecentChatModel: FirebaseRecentChatModel ->
            val fragment = ChatFragment()
            val bundle = Bundle()
            bundle.putInt("provider_id", firebaseRecentChatModel.providerId)
            fragment.arguments = bundle
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            transaction?.add(R.id.frameContainer, fragment)?.commit()
        }
        requireView().findViewById<RecyclerView>(R.id.rv_chat_history).adapter = chatHistoryAdapter
        (requireView().findViewById<RecyclerView>(R.id.rv_chat_history).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        fetchRecentChatsFromFirebase()
    }

    private fun fetchRecentChatsFromFirebase() {
        // The listener is detached first so that a repeated call does not attach a second copy,
        // which would deliver every child twice and duplicate rows.
        FirebaseHelper.getRecenChatRef().removeEventListener(recentChatListEventListener)
        requireView().findViewById<ProgressBar>(R.id.pbChatList).visibility = View.VISIBLE
        FirebaseHelper.getRecenChatRef().orderByChild(AppConstants.MESSAGE.TIMESTAMP).addChildEventListener(recentChatListEventListener)
        // The one-shot read is used only to end the loading state and to decide whether the empty
        // view is shown. Rows come solely from the child listener.
        FirebaseHelper.getRecenChatRef().addListenerForSingleValueEvent(recentChatListSINGLEValueEventListener)
    }

    /**
     * If the provider record is missing or the read is cancelled, nothing is added, so that chat
     * never appears in the list. A full notifyDataSetChanged is used because rows are appended at
     * arbitrary times.
     */
    private fun fetchUserDataForChat(recentChatModel: FirebaseRecentChatModel, providerId: Int) {
        FirebaseHelper.getProviderDetails(providerId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    val firebaseCustomerModel = dataSnapshot.getValue(FirebaseCustomerModel::class.java)
                    if (firebaseCustomerModel != null) {
                        recentChatModel.name = firebaseCustomerModel.name
                        recentChatModel.imageUrl = firebaseCustomerModel.imageUrl
                        recentChatModel.providerId = providerId
                        recentlyAddedArraylist.add(recentChatModel)
                        chatHistoryAdapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    private val recentChatListEventListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.exists()) {
                // Callbacks can arrive after the fragment has been detached, so they are ignored
                // then.
                if (!isAdded) return
                val recentChatModel = dataSnapshot.getValue(FirebaseRecentChatModel::class.java)
                if (recentChatModel != null) {
                    // The child key must be the numeric provider id. A non-numeric key throws
                    // NumberFormatException.
                    val providerId = dataSnapshot.key!!.toInt()
                    fetchUserDataForChat(recentChatModel, providerId)
                }
            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.exists()) {
                if (!isAdded) return
                val recentChatModel = dataSnapshot.getValue(FirebaseRecentChatModel::class.java) ?: return
                val providerId = dataSnapshot.key!!.toInt()
                recentChatModel.providerId = providerId
                var isUpdated = false
                // This is a linear search for the row with the same provider. Only message, unread
                // count and timestamp are copied, so the name and image fetched earlier are kept.
                // Example: with 4 rows and a match at i = 1, the swaps (1,2) and (2,3) leave the
                // chat at index 3, the top row.
                for (i in 0 until recentlyAddedArraylist.size) {
                    if (recentlyAddedArraylist[i].providerId == providerId) {
                        recentlyAddedArraylist[i].message = recentChatModel.message
                        recentlyAddedArraylist[i].unreadCount = recentChatModel.unreadCount
                        recentlyAddedArraylist[i].timestamp = recentChatModel.timestamp
                        // The list is shown reversed, so the last index is the top row: the chat is
                        // swapped up to it one row at a time, and the rows above move down by one.
                        for (k in i until recentlyAddedArraylist.size - 1) swapPosition(k, k + 1)
                        isUpdated = true
                        break
                    }
                }
                // A change for a chat that has no row yet is handled like a new chat and goes
                // through the provider lookup.
                if (!isUpdated) {
                    fetchUserDataForChat(recentChatModel, providerId)
                }
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
        override fun onCancelled(databaseError: DatabaseError) {}
    }

    /**
     * This fires once with the whole recent-chat node. A missing node and a node with zero
     * children both show the empty view, and every path hides the progress bar.
     */
    private val recentChatListSINGLEValueEventListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (!isAdded) return
            if (dataSnapshot.exists()) {
                println("We're done loading chats ${dataSnapshot.childrenCount} items")
                requireView().findViewById<ProgressBar>(R.id.pbChatList).visibility = View.GONE
                if (dataSnapshot.childrenCount > 0) {
                    requireView().findViewById<ProgressBar>(R.id.pbChatList).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.rel_empty_chat_list).visibility = View.GONE
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.rel_empty_chat_list).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.pbChatList).visibility = View.GONE
                }
            } else {
                requireView().findViewById<ProgressBar>(R.id.pbChatList).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rel_empty_chat_list).visibility = View.VISIBLE
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    /**
     * Both positions are reported as changes, not moves, so the two rows rebind in place. Combined
     * with the disabled change animations, the reorder shows no motion.
     */
    private fun swapPosition(firstPosition: Int, secondPosition: Int) {
        Collections.swap(recentlyAddedArraylist, firstPosition, secondPosition)
        chatHistoryAdapter.notifyItemChanged(firstPosition)
        chatHistoryAdapter.notifyItemChanged(secondPosition)
    }

    /**
     * This is an event-bus subscriber. It matches the message against the current localized string
     * and, on a language refresh, reloads only the toolbar title, because the rows carry their own
     * data.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.chat_history)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The child listener is removed here because it holds this fragment. The one-shot
        // listeners detach themselves after firing.
        FirebaseHelper.getRecenChatRef().removeEventListener(recentChatListEventListener)
        GlobalBus.getBus().unregister(this)
    }
}
