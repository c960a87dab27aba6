/*
 * Shows message threads in a RecyclerView, one row per entry of the list passed to the
 * constructor, and hands the tapped row's ThreadList to the itemClick callback. onCreateViewHolder
 * inflates item_thread_list and gives each ViewHolder the callback. onBindViewHolder then fills
 * that holder from threadList at the same position.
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
import com.welletix.user.models.ThreadList
import com.welletix.user.utils.KneebuUtils

/**
 * Rows always come from threadList, fixed at construction; addedThreads is never read by the count or
 * the bind, so setListItems and clearList change nothing on screen.
 */
class ThreadListAdapter(private val activity: Activity, private val context: Context, private val threadList: List<ThreadList>, private val itemClick: (ThreadList) -> Unit) :
    RecyclerView.Adapter<ThreadListAdapter.ViewHolder>() {

    private var addedThreads: MutableList<ThreadList> = ArrayList()

    /**
     * Appends rather than replaces, so calling it twice with the same list holds every item twice
     * in addedThreads.
     */
    fun setListItems(threads: List<ThreadList>) {
        addedThreads.addAll(threads)
        notifyDataSetChanged()
    }

    fun clearList() {
        addedThreads.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThreadListAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_thread_list, parent, false)
        return ThreadListAdapter.ViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: ThreadListAdapter.ViewHolder, position: Int) {
        holder.bindForecast(threadList[position], context, activity)

    }

    override fun getItemCount(): Int {
        return threadList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Each position is its own view type, so RecyclerView reuses a holder only for the
        // position it was first created for; with 10 rows there are 10 view types.
        return position
    }

    class ViewHolder(view: View, val itemClick: (ThreadList) -> Unit) : RecyclerView.ViewHolder(view) {
        /**
         * Looks up the three text views by id on every bind and shows the creation time converted
         * through KneebuUtils.getLocalTime.
         */
        fun bindForecast(threadRequest: ThreadList, context: Context, activity: Activity) {
            with(threadRequest) {
                itemView.findViewById<AppCompatTextView>(R.id.txt_thread_name).text = threadRequest.subject
                itemView.findViewById<AppCompatTextView>(R.id.txt_thread_description).text = threadRequest.message
                itemView.findViewById<AppCompatTextView>(R.id.txt_thread_date).text = KneebuUtils.getLocalTime(threadRequest.created_at)

                // The listener is set again on each bind, so a tap reports the item from the
                // latest bind rather than an earlier one.
                itemView.setOnClickListener { itemClick(threadRequest) }
            }
        }
    }
}
