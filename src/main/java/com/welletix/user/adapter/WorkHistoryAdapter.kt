/*
 * Shows a list of work-history days, each row giving the date and a nested list of that day's time
 * slots. onBindViewHolder passes each HistoryList to ViewHolder.bindForecast, which builds a new
 * nested adapter for the row and forwards its detail clicks to the listener set through
 * setOnItemClick. That listener is read when a row is bound, so it should be set before rows are
 * bound.
 */
package com.welletix.user.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.R
import com.welletix.user.models.HistoryList
import com.welletix.user.models.TimeSlotHistory

class WorkHistoryAdapter(
    private val activity: Activity,
    private val context: Context,
    private val pendingList: ArrayList<HistoryList>,
    private val itemClick: (HistoryList) -> Unit)
    : RecyclerView.Adapter<WorkHistoryAdapter.ViewHolder>() {
    /**
     * Stays null until setOnItemClick is called, and each row receives whatever value this field
     * holds when the row is bound.
     */
    private var onItemClick: OnItemClick? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_work_history, parent, false)
        return ViewHolder(view,itemClick)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = pendingList [position]
        holder.bindForecast(item, context,activity,onItemClick)
    }

    override fun getItemCount(): Int {
        return pendingList.size
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }


    /**
     * Returning the position makes every row its own view type, so RecyclerView reuses a holder
     * only for the same position and never shares one between rows.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }



    interface OnItemClick {
        fun onViewDetailClick(history_id: Int)
    }


    class ViewHolder(view: View, private val itemClick: (HistoryList) -> Unit) :
            RecyclerView.ViewHolder(view) {


        /**
         * Each bind rebuilds the row: both labels, the date, a copy of the time slots, and a new
         * layout manager and adapter for the nested list.
         */
        fun bindForecast(
            historyList: HistoryList,
            context: Context,
            activity: Activity, onItemClick: OnItemClick?
        ) {
            with(historyList) {
                itemView.findViewById<AppCompatTextView>(R.id.txt_start_time).text = context.getString(R.string.start_time)
                itemView.findViewById<AppCompatTextView>(R.id.txt_end_time).text = context.getString(R.string.end_time)
                // Because the slots are copied, adding or removing entries in historyList.timeSlot
                // afterwards does not change this row's nested list.
                val timeSlotList = ArrayList<TimeSlotHistory>()
                itemView.findViewById<AppCompatTextView>(R.id.txt_date).text = workingDate
                timeSlotList.addAll(historyList.timeSlot)
                val layoutManager = LinearLayoutManager(context)
                itemView.findViewById<RecyclerView>(R.id.rv_time_slots).layoutManager = layoutManager
                val adapter = RecurringTimeSlotsAdapter(activity, context, timeSlotList,{}
                )
                itemView.findViewById<RecyclerView>(R.id.rv_time_slots).adapter = adapter

                adapter.setOnItemClick(object : RecurringTimeSlotsAdapter.OnItemClick {
                    override fun onViewDetailClick(history_id: Int) {
                        // The !! makes a listener required: if setOnItemClick was not called
                        // before this row was bound, a detail click throws NullPointerException.
                        onItemClick!!.onViewDetailClick(history_id)
                    }
                })
            }
        }
    }


}
