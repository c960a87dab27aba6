/*
 * Renders the messages of one thread as a chat. Messages whose reply_by is "user" use the sender
 * layout, and all others use the receiver layout. getItemViewType picks the type from each
 * message. onCreateViewHolder inflates the matching layout and stores the type in the ViewHolder,
 * and bindForecast uses that stored type to choose which text views to fill. Rows come only from
 * the list given at construction.
 */
package com.welletix.user.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.R
import com.welletix.user.models.ThreadMsgListResponse
import com.welletix.user.utils.KneebuUtils

class ThreadMessageAdapter(private val activity: Activity, private val context: Context, private val threadList: List<ThreadMsgListResponse>, private val itemClick: (ThreadMsgListResponse) -> Unit) :
    RecyclerView.Adapter<ThreadMessageAdapter.ViewHolder>() {
    /**
     * These are the view type codes returned by getItemViewType: 1 selects the sender layout and 2
     * selects the receiver layout.
     */
    private val userText = 1
    private val adminText = 2


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThreadMessageAdapter.ViewHolder {

        val senderView = LayoutInflater.from(parent.context).inflate(R.layout.item_sender_text, parent, false)
        val receiverView = LayoutInflater.from(parent.context).inflate(R.layout.item_reciever_text, parent, false)
        return if (viewType == userText) {
            ThreadMessageAdapter.ViewHolder(senderView, itemClick, viewType)
        } else {
            ThreadMessageAdapter.ViewHolder(receiverView, itemClick, viewType)
        }
    }

    override fun onBindViewHolder(holder: ThreadMessageAdapter.ViewHolder, position: Int) {
        holder.bindForecast(threadList[position], context, activity)

    }

    override fun getItemViewType(position: Int): Int {
        // Only an exact, case-sensitive match on "user" gives the sender type. Null or any other
        // value, such as "User", is shown as a receiver message.
        return if (threadList[position].reply_by == "user") {
            userText
        } else {
            adminText
        }
    }

    override fun getItemCount(): Int {
        return threadList.size
    }

    class ViewHolder(view: View, val itemClick: (ThreadMsgListResponse) -> Unit, private val viewType: Int) : RecyclerView.ViewHolder(view) {
        fun bindForecast(threadRequest: ThreadMsgListResponse, context: Context, activity: Activity) {
            with(threadRequest) {
                // The literal 1 must stay equal to userText, so that holders built with the sender
                // layout look up the sender text views.
                if (viewType == 1) {
                    itemView.findViewById<AppCompatTextView>(R.id.tv_text_sender).text = threadRequest.message
                    itemView.findViewById<AppCompatTextView>(R.id.tv_sender_time).text = KneebuUtils.getLocalTime(threadRequest.created_at)

                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.tv_text_reciever).text = threadRequest.message
                    itemView.findViewById<AppCompatTextView>(R.id.tv_receiver_time).text = KneebuUtils.getLocalTime(threadRequest.created_at)
                }

                itemView.setOnClickListener { itemClick(threadRequest) }
            }
        }
    }
}
