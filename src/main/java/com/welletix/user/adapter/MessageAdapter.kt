/*
 * Turns a list of chat messages into RecyclerView rows of four kinds: text or image, each drawn on
 * either the sender side or the receiver side. getItemViewType picks the kind from the message's
 * isProvider flag and type. onCreateViewHolder inflates the matching layout. The ViewHolder keeps
 * that kind so bindForecast knows which view ids to fill. A tap on a bound row passes its message
 * to the itemClick callback.
 */
package com.welletix.user.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.welletix.user.R
import com.welletix.user.firebasedb.firebasemodels.FirebaseMessageModel
import com.welletix.user.utils.KneebuUtils

class MessageAdapter(private val messageList: ArrayList<FirebaseMessageModel>, private val itemClick: (FirebaseMessageModel) -> Unit) :
    RecyclerView.Adapter<MessageAdapter.ViewHolder>() {
    /**
     * These four view-type codes, 1 to 4, are matched again as plain literals in
     * ViewHolder.bindForecast, so changing a value here means changing it there too.
     */
    private val senderText: Int = 1
    private val recieverText: Int = 2
    private val senderEvent: Int = 3
    private val recieverEvent: Int = 4


    /**
     * Messages with isProvider set go on the receiver side and all others on the sender side. Type
     * 2 selects the image layout, and type 1 or any other value selects text. Example: isProvider
     * true with type 2 gives recieverEvent (4), and isProvider false with type 7 gives senderText
     * (1).
     */
    override fun getItemViewType(position: Int): Int {
        return if (messageList[position].isProvider) {
            if (messageList[position].type == 1) {
                recieverText
            } else if (messageList[position].type == 2) {
                recieverEvent
            } else
                recieverText
        } else if (messageList[position].type == 1) {
            senderText
        } else if (messageList[position].type == 2) {
            senderEvent
        } else
            senderText

    }


    /**
     * All four layouts are inflated on every call, and only the one matching viewType is kept. A
     * code outside 1 to 4 falls back to the receiver text layout, but bindForecast then fills
     * nothing in it because its when has no branch for that code.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val senderTextView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sender_text, parent, false)
        val receiverTextView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reciever_text, parent, false)
        val senderPhotoView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_sender_photo, parent, false)
        val receiverPhotoView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_receiver_photo, parent, false)
        return when (viewType) {
            senderText -> ViewHolder(senderTextView, itemClick, viewType)
            recieverText -> ViewHolder(receiverTextView, itemClick, viewType)
            senderEvent -> ViewHolder(senderPhotoView, itemClick, viewType)
            recieverEvent -> ViewHolder(receiverPhotoView, itemClick, viewType)
            else -> ViewHolder(receiverTextView, itemClick, viewType)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(messageList[position])
    }

    override fun getItemCount(): Int = messageList.size


    /**
     * viewType is fixed when the holder is created and decides which view ids bindForecast looks
     * up, so it must be the same code that chose the inflated view.
     */
    class ViewHolder(
        view: View,
        val itemClick: (FirebaseMessageModel) -> Unit,
        private val viewType: Int
    ) :
        RecyclerView.ViewHolder(view) {

        fun bindForecast(firebaseMessageModel: FirebaseMessageModel) {
            with(itemView) {
                // The listener is set again on each bind so that a recycled row reports its
                // current message, not the one it showed before.
                setOnClickListener { itemClick(firebaseMessageModel) }
                when (viewType) {

                    1 -> {
                        findViewById<AppCompatTextView>(R.id.tv_text_sender).text =
                            firebaseMessageModel.message
                        // timestamp is turned into a Long through its text form, so any value
                        // whose text is not a whole number throws NumberFormatException here. The
                        // result is shown as hour, minute and AM/PM.
                        findViewById<AppCompatTextView>(R.id.tv_sender_time).text =
                            KneebuUtils.gmttoLocalDateWithoutTime(
                                firebaseMessageModel.timestamp.toString().toLong(),
                                "hh:mm a"
                            )
                    }
                    2 -> {
                        findViewById<AppCompatTextView>(R.id.tv_text_reciever).text =
                            firebaseMessageModel.message
                        findViewById<AppCompatTextView>(R.id.tv_receiver_time).text =
                            KneebuUtils.gmttoLocalDateWithoutTime(
                                firebaseMessageModel.timestamp.toString().toLong(),
                                "hh:mm a"
                            )
                    }
                    3 -> {
                        findViewById<AppCompatTextView>(R.id.tv_image_sender_time).text =
                            KneebuUtils.gmttoLocalDateWithoutTime(
                                firebaseMessageModel.timestamp.toString().toLong(),
                                "hh:mm a"
                            )
                            // Image rows show a time but no message text. The image is loaded from
                            // imageUrl and downscaled to 200 by 200 pixels before it is decoded
                            // for display.
                            val request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(firebaseMessageModel.imageUrl))
                                .setResizeOptions(ResizeOptions(200, 200))
                                .build()

                            // Passing the view's current controller lets Fresco reuse it when the
                            // row is recycled, instead of building a fresh one.
                            findViewById<SimpleDraweeView>(R.id.sdv_sender).controller =
                                Fresco.newDraweeControllerBuilder()
                                    .setOldController(findViewById<SimpleDraweeView>(R.id.sdv_sender).controller)
                                    .setImageRequest(request)
                                    .build()
                    }
                    4 -> {

                        findViewById<AppCompatTextView>(R.id.tv_image_receiver_time).text =
                            KneebuUtils.gmttoLocalDateWithoutTime(
                                firebaseMessageModel.timestamp.toString().toLong(),
                                "hh:mm a"
                            )
                            // This works the same way as the sender image branch, using the
                            // receiver's image and time views.
                            val request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(firebaseMessageModel.imageUrl))
                                .setResizeOptions(ResizeOptions(200, 200))
                                .build()

                            findViewById<SimpleDraweeView>(R.id.sdv_receiver).controller =
                                Fresco.newDraweeControllerBuilder()
                                    .setOldController(findViewById<SimpleDraweeView>(R.id.sdv_receiver).controller)
                                    .setImageRequest(request)
                                    .build()
                        }
                }
            }
        }
    }
}
