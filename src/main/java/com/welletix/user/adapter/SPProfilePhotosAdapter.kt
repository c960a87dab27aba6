/*
 * Shows a list of Spimage items as Fresco thumbnails in item_sp_photo rows. The adapter keeps the
 * host activity only to pass it into each bind, where it becomes the owner of the enlarge dialog.
 * Each row decodes a downsized copy of image_url, while a tap passes the same URL on unchanged.
 */
package com.welletix.user.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.welletix.user.R
import com.welletix.user.customDialogs.EnlargeImageDialog
import com.welletix.user.models.Spimage
import kotlinx.android.synthetic.main.item_sp_photo.view.*

/**
 * Thumbnails of a provider's photos; a tap opens the photo full size in EnlargeImageDialog.
 */
class SPProfilePhotosAdapter(private val imageList: List<Spimage>, private val activity: FragmentActivity) :
    RecyclerView.Adapter<SPProfilePhotosAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sp_photo, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(imageList[position], activity)
    }

    override fun getItemCount(): Int {
        return imageList.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindForecast(image: Spimage, activity: FragmentActivity) {
            // ResizeOptions asks Fresco to decode the image at about 200 by 200 pixels, so a large
            // photo costs only thumbnail memory in the list.
            val request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(image.image_url))
                .setResizeOptions(ResizeOptions(200, 200))
                .build()

            // Passing the old controller lets Fresco reuse it when a recycled row is bound again,
            // instead of building a controller from nothing.
            itemView.sdv_sp_photo.controller = Fresco.newDraweeControllerBuilder()
                .setOldController(itemView.sdv_sp_photo.controller)
                .setImageRequest(request)
                .build()

            itemView.setOnClickListener {
                EnlargeImageDialog(activity, image.image_url).showDialog()
            }
        }
    }
}
