/*
 * Shows a selectable list of countries with an optional calling-code column. Callers fill the list
 * with setListItems and empty it with clearList, each followed by a full refresh. The mode string
 * fixed at construction hides the code column when it equals for_country_name. Row taps go to the
 * OnItemClick listener set through setOnItemClick, which onBindViewHolder passes into each
 * holder's bindForecast.
 */
package com.welletix.user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.R
import com.welletix.user.models.CountryCodeData
import kotlinx.android.synthetic.main.item_country_code.view.*

class CountryCodeAdapter(private val context: Context, private val forCountryNameOrCode:String,
                          private val itemClick: (CountryCodeData) -> Unit) :
    RecyclerView.Adapter<CountryCodeAdapter.ViewHolder>() {

    // Owned by the adapter and starts empty, so getItemCount is zero until setListItems is first
    // called.
    private var countryList: MutableList<CountryCodeData> = ArrayList()

    // this method appends the given countries to the list
    fun setListItems(countries: List<CountryCodeData>) {
        // Duplicates are kept: passing the same list twice shows every country twice, so call
        // clearList first to replace the contents.
        countryList.addAll(countries)
        notifyDataSetChanged()
    }

    fun clearList(){
        countryList.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_country_code, parent, false),itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener is read at bind time, so one set after rows are bound only reaches rows
        // bound afterwards.
        holder.bindForecast(countryList[position], position,forCountryNameOrCode,context,onItemClick)
    }

    override fun getItemCount(): Int {
        return countryList.size
    }

    class ViewHolder(view: View, private val itemClick: (CountryCodeData) -> Unit) : RecyclerView.ViewHolder(view) {

        fun bindForecast(codeData: CountryCodeData, position: Int, forCountryNameOrCode: String,
                         context: Context, onItemClick: OnItemClick?) {

            itemView.txt_country_name.text = codeData.name
            // Prefixes the plus string resource to the calling code.
            itemView.txt_country_code.text= context.getString(R.string.plus) + codeData.callingCode

            // Any other mode value, including an empty string, leaves the code visible.
            if(forCountryNameOrCode == "for_country_name"){
                itemView.txt_country_code.visibility = View.GONE
            }else{
                itemView.txt_country_code.visibility = View.VISIBLE
            }

            itemView.rel_country_code.setOnClickListener{
                // With no listener set, the ?. call turns the tap into a no-op.
                onItemClick?.onItemClick(codeData.id, codeData.callingCode, codeData.name, codeData.code)
            }
        }
    }

    // every position gets its own view type
    override fun getItemViewType(position: Int): Int {
        return position
    }

    // make onItemClick a nullable member variable
    private var onItemClick: OnItemClick? = null

    // set up the OnItemClick setter
    fun  setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    // define the OnItemClick interface
    interface OnItemClick{
        /**
         * Receives the tapped country's id, calling code, display name and short code, in that
         * order.
         */
        fun onItemClick(countryId: Int, countryCode: String, countryName: String, countryShortName: String)
    }


}
