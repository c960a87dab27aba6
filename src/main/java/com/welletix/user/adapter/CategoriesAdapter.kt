package com.welletix.user.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.welletix.user.R
import com.welletix.user.models.GetCategoryData
import kotlinx.android.synthetic.main.item_category.view.*

class CategoriesAdapter(private val itemClick: (GetCategoryData) -> Unit) : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

    // Set only by setListItems; onBindViewHolder reads it, so binding before the first
    // setListItems call throws because it is uninitialized.
    private lateinit var context: Context
    private val catList: MutableList<GetCategoryData> = mutableListOf()

    fun setListItems(context: Context,catList: List<GetCategoryData>) {
        // Appends instead of replacing, so calling this twice keeps the earlier items and repeats
        // any that are passed again.
        this.catList.addAll(catList)
        this.context = context
        notifyDataSetChanged()
    }

    class ViewHolder(view: View, private val itemClick: (GetCategoryData) -> Unit) :
        RecyclerView.ViewHolder(view) {
        fun bindForecast(context: Context,category: GetCategoryData) {

            val request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(category.category_image))
                .setResizeOptions(ResizeOptions(200, 200))
                .build()

            // Passing the old controller lets Fresco reuse it when the holder is rebound instead
            // of building a fresh one.
            itemView.sdv_categories.controller = Fresco.newDraweeControllerBuilder()
                .setOldController(itemView.sdv_categories.controller)
                .setImageRequest(request)
                .build()
            itemView.txt_category_name.text = category.category_name
            // Only shown when the count is above zero; the other branch never hides it, so a
            // recycled view keeps the visibility from an earlier bind.
            if (category.subcategorycount>0){
                itemView.txt_subcat_count.visibility = View.VISIBLE
                itemView.txt_subcat_count.text = context.getString(R.string.subcategories_count, category.subcategorycount.toString())
            }

            itemView.setOnClickListener { itemClick(category) }
        }
    }

    // Inflates ViewHolder from XML
    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int): ViewHolder {
        var view: View? = null
        view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return ViewHolder(view, itemClick)
    }

    // Returning the position gives every row its own view type, so holders are never reused across
    // positions and a new one is inflated for each row.
    override fun getItemViewType(position: Int): Int {
        return position
    }
    // Binds each element within catList to a view
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        holder.bindForecast(context,catList[position])
    }
    //Return size of catList
    override fun getItemCount(): Int {
        return catList.size
    }
}
