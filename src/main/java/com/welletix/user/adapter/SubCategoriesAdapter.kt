/*
 * Shows subcategories in item_sub_category cells, each with a Fresco image of category_image and a
 * name. The list starts empty and only grows through setListItems, which redraws every cell.
 * onBindViewHolder hands the item at the position to bindForecast, which loads the picture, picks
 * the name's language and sends taps to the constructor's itemClick.
 */
package com.welletix.user.adapter

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.SubCategoryData
import kotlinx.android.synthetic.main.item_sub_category.view.*

/**
 * Grid of the subcategories of one category; a tap hands the subcategory to itemClick.
 */
class SubCategoriesAdapter(private val itemClick: (SubCategoryData) -> Unit) :
    RecyclerView.Adapter<SubCategoriesAdapter.ViewHolder>() {

    // Owned by the adapter and never cleared here, so the count is the sum of every list passed
    // in; for example, 4 and then 3 gives 7 cells.
    private val subCatList: MutableList<SubCategoryData> = mutableListOf()

    // Appends to the rows already shown. The rows need nothing from the activity.
    fun setListItems(activity: Activity, subCatList: List<SubCategoryData>) {
        this.subCatList.addAll(subCatList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sub_category, parent, false), itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(subCatList[position])
    }

    override fun getItemCount(): Int {
        return subCatList.size
    }

    class ViewHolder(view: View, private val itemClick: (SubCategoryData) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(subCategory: SubCategoryData) {
            // The picture is decoded at about 200 by 200 pixels, which keeps large images small in
            // memory while they fill the grid.
            val request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(subCategory.category_image))
                .setResizeOptions(ResizeOptions(200, 200))
                .build()

            // Reusing the recycled cell's old controller spares Fresco from building a fresh one
            // on every rebind.
            itemView.sdv_sub_category.controller = Fresco.newDraweeControllerBuilder()
                .setOldController(itemView.sdv_sub_category.controller)
                .setImageRequest(request)
                .build()

            // Spanish shows the Spanish name when there is one, as the detail screens do.
            if (KneebuApplication.selectedLang == "es" && subCategory.category_name_sp != "") {
                itemView.txt_sub_category_name.text = subCategory.category_name_sp
            } else {
                itemView.txt_sub_category_name.text = subCategory.category_name
            }

            // Set on every bind, so a recycled cell reports the subcategory it shows now.
            itemView.setOnClickListener { itemClick(subCategory) }
        }
    }
}
