/*
 * Shows TimeSlotHistory entries as rows with start and end times and an underlined "view detail"
 * link. The link reports the slot's history_id through the OnItemClick listener registered with
 * setOnItemClick. That listener must be set before the first bind, because onBindViewHolder
 * dereferences it with !!.
 */
package com.welletix.user.adapter

import android.app.Activity
import android.content.Context
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.R
import com.welletix.user.models.TimeSlotHistory
import com.welletix.user.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_time_slots.view.*

class RecurringTimeSlotsAdapter(private val activity: Activity, private val context: Context, private val pendingList: ArrayList<TimeSlotHistory>, private val itemClick: (TimeSlotHistory)->Unit): RecyclerView.Adapter<RecurringTimeSlotsAdapter.ViewHolder>() {

    // Stays null until setOnItemClick is called; binding a row before then throws
    // NullPointerException.
    private var onItemClick : OnItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_time_slots, parent, false),itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bindForecast(pendingList[position], context, activity, onItemClick!!)
    }

    override fun getItemCount(): Int {
       return pendingList.size
    }

    fun setOnItemClick(onItemClick: OnItemClick){
        this.onItemClick = onItemClick
    }

    // Each position gets its own view type, so holders are only reused for the same position.
    override fun getItemViewType(position: Int): Int {
        return position
    }

    interface OnItemClick{
        fun onViewDetailClick(history_id: Int)
    }

    class ViewHolder(view: View, private val itemClick: (TimeSlotHistory)->Unit): RecyclerView.ViewHolder(view) {

        fun bindForecast(timeSlot: TimeSlotHistory, context: Context, activity: Activity, onItemClick: OnItemClick) {
            with(timeSlot) {
                // starttime and endtime are strings converted with toLong, then formatted as
                // 12-hour clock times; non-numeric values throw NumberFormatException.
                itemView.txt_start_time.text = KneebuUtils.getDateTimeFirebase(starttime.toLong(), "hh:mm a")
                itemView.txt_end_time.text = KneebuUtils.getDateTimeFirebase(endtime.toLong(), "hh:mm a")
                val spanTxt =  context.getString(R.string.view_detail)
                itemView.txt_view_details.movementMethod = LinkMovementMethod.getInstance()
                itemView.txt_view_details.setText(spanTxt,TextView.BufferType.SPANNABLE)
                with((itemView.txt_view_details.text as Spannable)) {
                    // The start index is always 0, so the underline spans the whole label.
                    setSpan(UnderlineSpan(), spanTxt.indexOf(spanTxt),spanTxt.indexOf(spanTxt) + spanTxt.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                itemView.txt_view_details.setOnClickListener {
                    // Only the history_id of the slot bound at this moment is reported, so a
                    // recycled row reports its current slot.
                    onItemClick.onViewDetailClick(timeSlot.history_id)
                }
            }
        }
    }
}
