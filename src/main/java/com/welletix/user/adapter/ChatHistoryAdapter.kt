package com.welletix.user.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welletix.user.R
import com.welletix.user.firebasedb.firebasemodels.FirebaseRecentChatModel
import com.welletix.user.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_chat_history.view.*

class ChatHistoryAdapter(private val firebaseRecentChatModelList: List<FirebaseRecentChatModel>,
                         var activity: Activity,
                         private val itemClick: (FirebaseRecentChatModel) -> Unit)
    : RecyclerView.Adapter<ChatHistoryAdapter.ViewHolder>() {


    class ViewHolder(view: View,private val itemClick: (FirebaseRecentChatModel) -> Unit) :
        RecyclerView.ViewHolder(view) {
        fun bindForecast(firebaseRecentChatModel: FirebaseRecentChatModel) {
            // setImageURI takes the URL string directly, so Fresco loads it without resize
            // options.
            itemView.sdv_provider.setImageURI(firebaseRecentChatModel.imageUrl)
            itemView.txt_name.text =firebaseRecentChatModel.name
            itemView.txt_noti_description.text = firebaseRecentChatModel.message
            // An unparsable or null timestamp is ignored, which leaves whatever date text the view
            // already held.
            try{
                itemView.txt_my_noti_date.text = KneebuUtils.getDateTimeForRecentChat(firebaseRecentChatModel.timestamp.toString().toLong(),"MMM dd, yyyy")
            }
            catch (e: Exception){}

            itemView.setOnClickListener { itemClick(firebaseRecentChatModel) }
            // Every view touched in the unread branch is reset in the else branch, so a recycled
            // row never keeps another chat's highlight or count.
            if(firebaseRecentChatModel.unreadCount>0){
                // The ARGB value 0x40 gives a translucent tint over the row.
                itemView.rel_chat_history.setBackgroundColor(Color.parseColor("#405CB646"))
                itemView.view_chat_history.visibility = View.VISIBLE
                itemView.txt_unread_count.text = firebaseRecentChatModel.unreadCount.toString()
                itemView.txt_unread_count.visibility = View.VISIBLE
            }
            else{
                itemView.view_chat_history.visibility = View.GONE
                itemView.rel_chat_history.setBackgroundColor(Color.parseColor("#FFFFFF"))
                itemView.txt_unread_count.visibility = View.GONE
                itemView.view_chat_history.visibility = View.GONE
            }
        }
    }

    // Each position becomes its own view type, so rows are never recycled between positions and
    // each row gets its own holder.
    override fun getItemViewType(position: Int): Int {
        return position
    }


    // Inflates the item views
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ChatHistoryAdapter.ViewHolder {
        var view: View? = null
        view = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.item_chat_history,
                parent,
                false
            )
        return ViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        holder.bindForecast(firebaseRecentChatModelList[position])
    }

    override fun getItemCount(): Int {
        return firebaseRecentChatModelList.size
    }
}
