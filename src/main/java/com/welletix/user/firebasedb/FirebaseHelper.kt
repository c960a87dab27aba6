/*
 * Wraps Firebase Realtime Database paths for request state, user presence and details, chat
 * messages, recent chat summaries and a push queue. Every method goes through getBaseRef, which
 * lazily creates one shared root reference with offline persistence turned on. Plain writers
 * overwrite whole nodes with setValue. Recent chat summaries are updated through transactions,
 * because those updates read the stored entry and then change it. Getter methods only build
 * references, leaving callers to attach listeners, and several paths are keyed by the logged-in
 * user's id, read from KneebuApplication at each call.
 */
package com.welletix.user.firebasedb

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.welletix.user.KneebuApplication
import com.welletix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.welletix.user.firebasedb.firebasemodels.FirebaseMessageModel
import com.welletix.user.firebasedb.firebasemodels.FirebaseRecentChatModel
import com.welletix.user.firebasedb.firebasemodels.FirebaseRequestModel

class FirebaseHelper {
    companion object {

        /**
         * Path segment names for the database tree; each string must match the stored keys
         * exactly, case included, as with the lowercase tasks node under QUEUE.
         */
        private const val NODE_REQUESTS = "REQUESTS"
        private const val NODE_USERS = "USERS"
        private const val KEY_IS_ONLINE = "isOnline"
        private const val NODE_USERS_DETAILS = "USERSDETAILS"
        private const val NODE_PROVIDERS = "PROVIDER"
        private const val NODE_CUSTOMERS = "CUSTOMER"
        private const val NODE_MESSAGES = "MESSAGE"
        private const val NODE_RECENT_CHATS = "RECENTCHAT"
        private const val NODE_QUEUE_PUSH = "QUEUE"
        private const val NODE_TASKS = "tasks"

        /**
         * Cached root reference shared by every method in the companion; it stays null until the
         * first getBaseRef call.
         */
        private var firebase: DatabaseReference? = null

        /**
         * Returns the cached root and creates it on first use. setPersistenceEnabled has to run
         * before any other use of the FirebaseDatabase instance, or the SDK throws, so the null
         * check keeps it to one call here, ahead of the first reference.
         */
        private fun getBaseRef(): DatabaseReference {
            if (firebase == null) {
                FirebaseDatabase.getInstance().setPersistenceEnabled(true)
                firebase = FirebaseDatabase.getInstance().reference
            }
            return firebase!!
        }

        /**
         * Writes the whole model under REQUESTS/<requestId>, replacing anything already stored at
         * that key.
         */
        fun addRequestModel(requestId: Int, requestModel: FirebaseRequestModel) {
            getBaseRef().child(NODE_REQUESTS).child(requestId.toString()).setValue(requestModel)
        }

        fun markAsAcceptedRequestNode(requestId: Int) {
            // This replaces the whole request node with the accepted state (-2, no times), dropping
            // any other fields stored there, including current_timestamp.
            val requestModel = FirebaseRequestModel(0, 0, 0, 0, 0, -2)
            getBaseRef().child(NODE_REQUESTS).child(requestId.toString()).setValue(requestModel)
        }

        /**
         * Returns the request node itself, so a caller's listener sees every field, including
         * whatever markAsAcceptedRequestNode or addRequestModel write.
         */
        fun getRequestIdListener(requestId: Int): DatabaseReference {
            return getBaseRef().child(NODE_REQUESTS).child(requestId.toString())
        }

        fun getUserIdListener(userId: Int): DatabaseReference {
            return getBaseRef().child(NODE_USERS).child(userId.toString())
        }

        /**
         * Points at the current_timestamp child of a request; markAsAcceptedRequestNode removes
         * this child when it overwrites the parent.
         */
        fun getCurrentTimeStamp(requestId: Int): DatabaseReference {
            return getBaseRef().child(NODE_REQUESTS).child(requestId.toString()).child("current_timestamp")
        }

        /**
         * Sets isOnline under the logged-in customer's USERSDETAILS entry; the user id is looked
         * up on every call, so presence follows whichever user is logged in at that moment.
         */
        fun setOnlineStatus(isOnline: Int) {
            getBaseRef()
                    .child(NODE_USERS_DETAILS)
                    .child(NODE_CUSTOMERS)
                    .child(KneebuApplication.getLoggedInUser(KneebuApplication.pref).id.toString()).child(KEY_IS_ONLINE)
                    .setValue(isOnline).addOnCompleteListener {
                    }
        }

        /**
         * Overwrites the customer's detail node as a whole, so this also replaces any isOnline
         * value stored there earlier.
         */
        fun addNewUser(userId: Int, firebaseUserModel: FirebaseCustomerModel) {
            getBaseRef().child(NODE_USERS_DETAILS).child(NODE_CUSTOMERS).child(userId.toString()).setValue(firebaseUserModel)
        }

        /**
         * Updates the provider-side summary at RECENTCHAT/PROVIDER/<providerId>/<customerId>. A
         * transaction is used because unreadCount is read and incremented, and a plain set would
         * lose counts from concurrent writers.
         */
        fun addRecentChatEntryReceiver(message: FirebaseMessageModel, providerId: Int) {
            val customerId = KneebuApplication.getLoggedInUser(KneebuApplication.pref).id
            getBaseRef().child(NODE_RECENT_CHATS).child(NODE_PROVIDERS).child(providerId.toString()).child(customerId.toString())
                    .runTransaction(object : Transaction.Handler {
                        // The SDK may run this more than once: first against cached data, which
                        // can be null, and again whenever the server value differs. It must stay
                        // free of side effects, and a missing entry starts from a fresh model.
                        override fun doTransaction(currentData: MutableData): Transaction.Result {
                            var recentChatModel: FirebaseRecentChatModel? = currentData.getValue(FirebaseRecentChatModel::class.java)
                            if (recentChatModel == null) {
                                recentChatModel = FirebaseRecentChatModel()
                            }

                            recentChatModel.message = message.message
                            recentChatModel.type = message.type
                            recentChatModel.receiverId = customerId
                            recentChatModel.senderId = providerId
                            recentChatModel.timestamp = message.timestamp
                            // Example: a stored unreadCount of 3 becomes 4; a missing entry starts
                            // from the new model's default count, plus one.
                            recentChatModel.unreadCount = recentChatModel.unreadCount + 1

                            // Set value and report transaction success
                            currentData.value = recentChatModel
                            return Transaction.success(currentData)
                        }

                        // Only logs the outcome; a failed or uncommitted transaction is not
                        // retried or reported anywhere else.
                        override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                            // Transaction completed
                            Log.d("RecentChatEntryReceiver", "error:$error\ncommitted:$committed\ncurrentData:$currentData")
                        }
                    })
        }

        /**
         * Updates the customer-side summary at RECENTCHAT/CUSTOMER/<customerId>/<providerId>.
         * unreadCount is left untouched here, so it keeps the stored value, or the model default
         * for a new entry.
         */
        fun addRecentChatEntryCustomer(message: FirebaseMessageModel, providerId: Int) {
            val customerId = KneebuApplication.getLoggedInUser(KneebuApplication.pref).id
            getBaseRef().child(NODE_RECENT_CHATS).child(NODE_CUSTOMERS).child(customerId.toString()).child(providerId.toString())
                    .runTransaction(object : Transaction.Handler {
                        override fun doTransaction(currentData: MutableData): Transaction.Result {
                            var recentChatModel: FirebaseRecentChatModel? = currentData.getValue(FirebaseRecentChatModel::class.java)
                            if (recentChatModel == null) {
                                recentChatModel = FirebaseRecentChatModel()
                            }

                            recentChatModel.message = message.message
                            recentChatModel.type = message.type
                            recentChatModel.receiverId = providerId
                            recentChatModel.senderId = customerId
                            recentChatModel.timestamp = message.timestamp

                            // Set value and report transaction success
                            currentData.value = recentChatModel
                            return Transaction.success(currentData)
                        }

                        override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                            // Transaction completed
                            Log.d("RecentChatEntrySender", "error:$error\ncommitted:$committed\ncurrentData:$currentData")
                        }
                    })
        }

        /**
         * push() creates a unique, time-ordered key under MESSAGE/<provCusPair>. The same model is
         * then queued under QUEUE/tasks. These are two separate writes, so one can succeed while
         * the other fails.
         */
        fun addNewMessage(messageModel: FirebaseMessageModel, provCusPair: String) {
            getBaseRef().child(NODE_MESSAGES).child(provCusPair).push().setValue(messageModel)
            sendNotificationMsg(messageModel)
        }

        private fun sendNotificationMsg(messageModel: FirebaseMessageModel) {
            getBaseRef().child(NODE_QUEUE_PUSH).child(NODE_TASKS).push().setValue(messageModel)
        }

        /**
         * Works on the customer-side path (CUSTOMER/<customerId>/<providerId>), not the provider
         * branch. It sets unreadCount to 0 and keeps the other stored fields; if no entry exists,
         * it creates one with only default values.
         */
        fun resetUnreadCounterInProvider(providerId: Int) {
            val customerId = KneebuApplication.getLoggedInUser(KneebuApplication.pref).id
            getBaseRef().child(NODE_RECENT_CHATS).child(NODE_CUSTOMERS).child(customerId.toString()).child(providerId.toString())
                    .runTransaction(object: Transaction.Handler {
                        override fun doTransaction(currentData: MutableData): Transaction.Result {
                            var recentChatModel: FirebaseRecentChatModel? = currentData.getValue(FirebaseRecentChatModel::class.java)
                            if(recentChatModel == null) {
                                recentChatModel = FirebaseRecentChatModel()
                            }
                            recentChatModel.unreadCount = 0

                            // Set value and report transaction success
                            currentData.value = recentChatModel
                            return Transaction.success(currentData)
                        }

                        override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                            // Transaction completed
                            Log.d("resetUnreadCounter", "error:$error\ncommitted:$committed\ncurrentData:$currentData")
                        }
                    })
        }

        /**
         * Parent node of one conversation's pushed messages; provCusPair must be the same key that
         * was passed to addNewMessage.
         */
        fun getMessagesRef(provCusPair: String) : DatabaseReference {
            return getBaseRef().child(NODE_MESSAGES).child(provCusPair)
        }

        fun getProviderDetails(providerId: Int) : DatabaseReference {
            return getBaseRef().child(NODE_USERS_DETAILS).child(NODE_PROVIDERS).child(providerId.toString())
        }

        /**
         * Returns the logged-in customer's whole recent-chat branch, keyed by provider id, which
         * is where addRecentChatEntryCustomer writes.
         */
        fun getRecenChatRef() : DatabaseReference {
            val customerId = KneebuApplication.getLoggedInUser(KneebuApplication.pref).id
            return getBaseRef().child(NODE_RECENT_CHATS).child(NODE_CUSTOMERS).child(customerId.toString())
        }
    }
}
