/*
 * Holds a changeable list of StateList rows in item_state views, each showing the state's label.
 * setListItems and clearList edit the list and redraw every row. A tap on rel_state reports the
 * state twice: first to the constructor lambda with the whole object, then to the optional
 * OnItemClick with the label and the id as strings.
 */
package com.welletix.user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.R
import com.welletix.user.models.StateList
import kotlinx.android.synthetic.main.item_state.view.*

/**
 * States of one country. Row taps go to the listener set through setOnItemClick, with the state's
 * label and its id as the code.
 */
class StateAdapter(private val context: Context, private val itemClick: (StateList) -> Unit) :
    RecyclerView.Adapter<StateAdapter.ViewHolder>() {

    private var stateList: MutableList<StateList> = ArrayList()
    // Null until setOnItemClick is called. It is read when a row binds, so set it before rows
    // bind; rows already bound keep the old value until they bind again.
    private var onItemClick: OnItemClick? = null

    // Appends, so a new set needs clearList() first.
    fun setListItems(list: List<StateList>) {
        stateList.addAll(list)
        notifyDataSetChanged()
    }

    fun clearList() {
        stateList.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_state, parent, false), itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(stateList[position], onItemClick)
    }

    override fun getItemCount(): Int {
        return stateList.size
    }

    class ViewHolder(view: View, private val itemClick: (StateList) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(state: StateList, onItemClick: OnItemClick?) {
            itemView.txt_state_name.text = state.label
            itemView.rel_state.setOnClickListener {
                itemClick(state)
                // The id goes out as text, so a state with id 12 arrives as stateCode "12".
                onItemClick?.onItemClick(state.label, state.id.toString())
            }
        }
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    interface OnItemClick {
        fun onItemClick(stateName: String, stateCode: String)
    }
}
