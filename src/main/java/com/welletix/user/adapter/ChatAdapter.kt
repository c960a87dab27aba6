package com.welletix.user.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welletix.user.R
import com.welletix.user.models.DummyMessages
import kotlinx.android.synthetic.main.item_reciever_text.view.*
import kotlinx.android.synthetic.main.item_sender_photo.view.*
import kotlinx.android.synthetic.main.item_sender_text.view.*

class ChatAdapter(private val messageList: ArrayList<DummyMessages>, private val itemClick: (DummyMessages) -> Unit) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    // These values must match the literals that the ViewHolder and onCreateViewHolder compare
    // against, which are 1, 2, 3 and 4.
    private val senderText = 1
    private val recieverText = 2
    private val senderEvent = 3
    private val recieverEvent = 4

    class ViewHolder(view: View,private val itemClick: (DummyMessages) -> Unit,private val viewType: Int) :
        RecyclerView.ViewHolder(view) {
        fun bindForecast(message: DummyMessages) {

            // Builds a "res" scheme URI from the image value, so for example image 7 becomes
            // res:7. It is only used by the photo branch.
            val uri = Uri.Builder().scheme("res").path(message.image.toString()).build()
            itemView.setOnClickListener { itemClick(message) }
            // Type 4, receiver event, is shown in the receiver text layout and bound like it.
            if(viewType == 1){
                itemView.tv_text_sender.text = message.textMessage
                itemView.tv_sender_time.text = message.textTime
            }
            else if(viewType == 2 || viewType == 4){
                itemView.tv_text_reciever.text = message.textMessage
                itemView.tv_receiver_time.text = message.textTime
            }
            else if(viewType == 3){
                itemView.tv_image_sender_time.text = message.textTime
                itemView.sdv_sender.setImageURI(uri)
            }
        }
    }

    // Maps uerType 1 to the sender layouts and any other value to the receiver layouts. A sender
    // message whose messageType is neither 1 nor 2 keeps the default of 1, sender text. A receiver
    // message of an unknown type falls back to receiver text.
    override fun getItemViewType(position: Int): Int {
        val messages: DummyMessages = messageList[position]
        var item:Int = 1
        if(messages.uerType == 1){
            if(messages.messageType == 1){
                item = senderText
            }
            else{
                if(messages.messageType == 2){
                    item = senderEvent
                }
            }
        }
        else{
            if(messages.messageType == 1){
                item = recieverText
            }
            else{
                if(messages.messageType == 2){
                    item = recieverEvent
                }
                else{
                    item = recieverText
                }
            }
        }
        return item
    }



    // Inflates ViewHolder from XML
    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int): ViewHolder {
        // All three layouts are inflated on every call even though only one is used. The other two
        // are discarded.
        val inflaterSenderText: View = LayoutInflater.from(parent.context).inflate(R.layout.item_sender_text, parent, false)
        val inflaterRecieverText: View = LayoutInflater.from(parent.context).inflate(R.layout.item_reciever_text, parent, false)
        val inflaterSenderPhoto: View = LayoutInflater.from(parent.context).inflate(R.layout.item_sender_photo, parent, false)
        var holder : ViewHolder

        if(viewType ==1){
            holder = ViewHolder(inflaterSenderText, itemClick, viewType)
        }
        else{
            if(viewType == 2){
                holder = ViewHolder(inflaterRecieverText, itemClick, viewType)
            }
            else{
                if(viewType == 3){
                    holder = ViewHolder(inflaterSenderPhoto, itemClick, viewType)
                }
                else{
                    holder = ViewHolder(inflaterRecieverText, itemClick, viewType)
                }
            }}
        return holder
    }

    // Binds each message in the ArrayList to a view
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int) {
        holder.bindForecast(messageList[position])
    }
    //Return Number of Items in the List
    override fun getItemCount(): Int {
        return messageList.size
    }
}
