/*
 * Shows notifications in a RecyclerView, using one item_notification row per item. Each row shows
 * the sender name, date, message and read state. The adapter passes each row's position along with
 * its item into bindForecast, so the click callback receives both.
 */
package com.welletix.user.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.user.R
import com.welletix.user.models.NotificationModelItem
import com.welletix.user.utils.KneebuUtils

class NotificationAdapter(
    private val context: Context,
    private val notificationList: List<NotificationModelItem>,
    private val itemClick: (NotificationModelItem, Int) -> Unit
) :
    RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return ViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(context, notificationList[position],position)
    }

    override fun getItemCount(): Int = notificationList.size

    /**
     * Returning the position gives every row its own view type, so a holder is only ever reused
     * for the same position.
     */
    override fun getItemViewType(position: Int): Int = position

    class ViewHolder(view: View, val itemClick: (NotificationModelItem, Int) -> Unit) :
        RecyclerView.ViewHolder(view) {

        fun bindForecast(context: Context, notification: NotificationModelItem,position :Int) {
            with(itemView) {
                findViewById<SimpleDraweeView>(R.id.sdv_image).setImageURI(notification.profile_image)

                // The full name is shown only when both names are non-null and the first name is
                // not empty; otherwise a fixed app label is shown. An empty last name still passes
                // this check.
                if (notification.first_name != null && notification.last_name != null && notification.first_name != "") {
                    findViewById<AppCompatTextView>(R.id.txt_name).text =
                        context.getString(R.string.fullname, notification.first_name,notification.last_name)
                }else {
                    findViewById<AppCompatTextView>(R.id.txt_name).text = "Nibu App"
                }
                // When datetime is null, the date view is left holding whatever text it had
                // before.
                if (notification.extra_params.datetime != null)
                    findViewById<AppCompatTextView>(R.id.txt_my_noti_date).text = KneebuUtils.changeDateFormat(notification.extra_params.datetime,"MMM dd, yyyy")
                findViewById<AppCompatTextView>(R.id.txt_noti_description).text = notification.msg


                setOnClickListener { itemClick(notification, position) }

                // A row counts as unread only when read exactly equals the unread string resource.
                // Unread rows get a tinted background and a visible marker. All other rows get a
                // white background, and their marker is removed from the layout.
                if (notification.read == context.getString(R.string.unread)){
                    findViewById<RelativeLayout>(R.id.rel_notification).setBackgroundColor(Color.parseColor("#405CB646"))
                    findViewById<View>(R.id.view_notification).visibility = View.VISIBLE
                }else {
                    findViewById<RelativeLayout>(R.id.rel_notification).setBackgroundColor(Color.parseColor("#FFFFFF"))
                    findViewById<View>(R.id.view_notification).visibility = View.GONE
                }
            }
        }
    }
}
