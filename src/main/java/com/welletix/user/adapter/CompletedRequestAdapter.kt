/*
 * Fills a RecyclerView of completed service requests. Each row shows the customer's name,
 * category, converted price, date, image and a fixed green Completed status. Recurring requests
 * also show a recurring label and an underlined work-history link. onBindViewHolder hands each
 * RequestsObjects to ViewHolder.bindForecast, which reads the logged-in user's currency symbol and
 * stored local currency value from preferences on every bind. Tapping the link pushes a
 * WorkHistoryFragment for that request onto the back stack, while tapping elsewhere on the row
 * calls the itemClick lambda given to the constructor.
 */
package com.welletix.user.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.fragments.WorkHistoryFragment
import com.welletix.user.models.RequestsObjects
import com.welletix.user.models.SignUpModelData
import com.welletix.user.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_upcoming_requests.view.*

class CompletedRequestAdapter(private val activity: Activity, private val context: Context,
                               private val completedRequestList: List<RequestsObjects>, private val itemClick: (RequestsObjects) -> Unit)  :
    RecyclerView.Adapter<CompletedRequestAdapter.ViewHolder>() {

    // Inflates with attachToRoot false because RecyclerView attaches the row itself; passing
    // parent still lets the layout params from item_upcoming_requests apply.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(
            parent.context).inflate(R.layout.item_upcoming_requests, parent, false), itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions range from 0 to getItemCount minus one, so indexing the list directly stays in
        // range while the list and its size agree.
        holder.bindForecast(completedRequestList[position], context, activity)
    }

    override fun getItemCount(): Int {
        return completedRequestList.size
    }

    // every position gets its own view type
    override fun getItemViewType(position: Int): Int {
        // RecyclerView pools holders by view type, so with a distinct type per position a holder
        // is only ever rebound at the position it was created for.
        return position
    }

    class ViewHolder(view: View, private val itemClick: (RequestsObjects) -> Unit) : RecyclerView.ViewHolder(view) {

        /**
         * Every view is set on each bind, including visibility in both branches of the recurring
         * check, so nothing from an earlier bind carries over.
         */
        fun bindForecast(completedRequests: RequestsObjects, context: Context, activity: Activity) {

            // underline the whole "work history" label
            val workHistoryLabel = context.getString(R.string.work_history)
            // LinkMovementMethod routes touches through the spanned text; the navigation itself is
            // done by the click listener set further down.
            itemView.tv_work_history.movementMethod = LinkMovementMethod.getInstance()
            // BufferType.SPANNABLE makes getText return a Spannable, so the next line can cast it
            // and add the span in place; with the default buffer type that cast would fail.
            itemView.tv_work_history.setText(workHistoryLabel, TextView.BufferType.SPANNABLE)
            (itemView.tv_work_history.getText() as Spannable).setSpan(UnderlineSpan(), workHistoryLabel.indexOf(workHistoryLabel), workHistoryLabel.indexOf(workHistoryLabel) + workHistoryLabel.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            itemView.tv_recurring_type.text = context.getString(R.string.recurring_service)
            // Formats first and last name through the fullname string resource.
            itemView.txt_name.text = context.getString(R.string.fullname,completedRequests.first_name,completedRequests.last_name)  //customer name
            itemView.tv_service_type.text= completedRequests.category_name

            //user currency symbol
            val signUp: SignUpModelData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
            // local currency value from prefs
            val localCurrencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
            // If no local currency value is stored
            if (TextUtils.isEmpty(localCurrencyValue)) {
                //without currency conversion and local pattern
                itemView.tv_price.text = context.getString(R.string.rate_per_Hour, signUp.currency_symbol,KneebuUtils.getInDecimalPoint(completedRequests.amount.toDouble()))
            } else {
                //with currency conversion and local pattern
                itemView.tv_price.text = context.getString(R.string.rate_per_Hour, signUp.currency_symbol,
                    KneebuUtils.getInDecimalPoint(KneebuUtils.getTheLocalCurrencyValue(completedRequests.amount.toDouble(), localCurrencyValue)))
            }

            val timeStamp = completedRequests.datetime
            // datetime is parsed with toLong, so a non-numeric value throws NumberFormatException
            // here before the row finishes binding.
            itemView.tv_date.text = KneebuUtils.getDateFromTimestamp(timeStamp.toLong(),"MMM dd, yyyy")  //date in words (ex. Jun 20, 2019)

            itemView.sdv_image.setImageURI(completedRequests.profile_image)

            itemView.tv_request_status.text=context.getString(R.string.Completed)
            // Status text and background do not depend on the request's data; every row gets the
            // same label and drawable.
            itemView.tv_request_status.background= ContextCompat.getDrawable(context, R.drawable.rounded_corner_green_b3de89)

            // The match is exact and case-sensitive; any other value, including an empty string,
            // hides both the label and the link.
            if(completedRequests.recurring_type =="recurring"){
                itemView.tv_recurring_type.visibility = View.VISIBLE
                itemView.tv_work_history.visibility= View.VISIBLE
            }else{
                itemView.tv_recurring_type.visibility = View.GONE
                itemView.tv_work_history.visibility= View.GONE

            }

            // The listener is replaced on each bind, so it always captures the request currently
            // shown in this row.
            itemView.tv_work_history.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val workHistoryFragment = WorkHistoryFragment()
                    val bundle = Bundle()
                    // The request's id travels to the fragment in its arguments under the key
                    // request_id.
                    bundle.putInt("request_id", completedRequests.request_id)
                    workHistoryFragment.arguments = bundle
                    val transaction = (context as HomeActivity).supportFragmentManager.beginTransaction()
                    // Adding to the back stack before commit lets Back remove the fragment; add
                    // rather than replace keeps this list underneath in frameContainer.
                    transaction.addToBackStack(null)
                    transaction.add(R.id.frameContainer, workHistoryFragment).commit()
                }
            })

            // Taps on the work-history view are consumed by its own listener, so only taps
            // elsewhere on the row reach this callback.
            itemView.setOnClickListener{itemClick(completedRequests)}
        }



    }
}
