/*
 * Binds a list of Spcategory items to item_sp_category rows, one text label per row.
 * onCreateViewHolder hands the constructor's click lambda to every new ViewHolder.
 * onBindViewHolder passes the item at the position to bindForecast, which picks the label's
 * language and wires the tap back to that lambda.
 */
package com.welletix.user.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.Spcategory
import kotlinx.android.synthetic.main.item_sp_category.view.*

/**
 * The categories a provider offers, one label each, laid out by the caller's flexbox.
 */
class SPCategoriesAdapter(private val catList: List<Spcategory>, private val itemClick: (Spcategory) -> Unit) :
    RecyclerView.Adapter<SPCategoriesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sp_category, parent, false), itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(catList[position])
    }

    override fun getItemCount(): Int {
        return catList.size
    }

    class ViewHolder(view: View, private val itemClick: (Spcategory) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(category: Spcategory) {
            // Spanish shows the Spanish name when there is one, as the detail screens do.
            if (KneebuApplication.selectedLang == "es" && category.category_name_sp != "") {
                itemView.txt_sp_category.text = category.category_name_sp
            } else {
                itemView.txt_sp_category.text = category.category_name
            }
            // The listener is set again on each bind, so a recycled row reports the category it
            // shows now, not the one it was first bound to.
            itemView.setOnClickListener { itemClick(category) }
        }
    }
}
