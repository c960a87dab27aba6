/*
 * Lists upcoming service requests. Each row shows the request's first and last name, its category,
 * an hourly rate, a date, a profile image and a status badge, and a tap passes the row's
 * RequestsObjects to itemClick. The currency symbol and the optional local currency value are read
 * through KneebuApplication.pref on every bind, so a change to either shows once the rows are
 * bound again.
 */
package com.welletix.user.adapter

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.RequestsObjects
import com.welletix.user.utils.KneebuUtils

class UpcomingRequestAdapter(private val activity: Activity, private val context: Context, private val upcomingReqestsArraylist: List<RequestsObjects>, private val itemClick: (RequestsObjects) -> Unit) :
    RecyclerView.Adapter<UpcomingRequestAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpcomingRequestAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_upcoming_requests, parent, false)
        return UpcomingRequestAdapter.ViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: UpcomingRequestAdapter.ViewHolder, position: Int) {
        holder.bindForecast(upcomingReqestsArraylist[position], context, activity)
    }

    override fun getItemCount(): Int {
        return upcomingReqestsArraylist.size
    }

    /**
     * Returning the position gives each row its own view type, so a holder is reused only for the
     * row it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, val itemClick: (RequestsObjects) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(upcomingRequest: RequestsObjects, context: Context, activity: Activity) {
            with(upcomingRequest) {

                itemView.findViewById<AppCompatTextView>(R.id.txt_name).text = context.getString(R.string.fullname, first_name, last_name)
                itemView.findViewById<AppCompatTextView>(R.id.tv_service_type).text = category_name
                // The logged-in user is read on every bind, and its currency_symbol is shown
                // whether or not the rate is converted.
                val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                val currencyVal = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
                // With no stored local currency value (null or empty), the raw rate is formatted.
                // Otherwise the rate is first converted with getTheLocalCurrencyValue. Both paths
                // go through getInDecimalPoint and the rate_per_Hour string.
                if (TextUtils.isEmpty(currencyVal)) {
                    itemView.findViewById<AppCompatTextView>(R.id.tv_price).text = context.getString(R.string.rate_per_Hour, user.currency_symbol, KneebuUtils.getInDecimalPoint(rate))
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.tv_price).text = context.getString(R.string.rate_per_Hour, user.currency_symbol, KneebuUtils.getInDecimalPoint(KneebuUtils.getTheLocalCurrencyValue(rate, currencyVal)))
                }

                // toLong() turns datetime into the value passed to getDateFromTimestamp, which
                // formats it as an abbreviated month, a two-digit day and a four-digit year.
                itemView.findViewById<AppCompatTextView>(R.id.tv_date).text = KneebuUtils.getDateFromTimestamp(datetime.toLong(), "MMM dd, yyyy")
                itemView.findViewById<SimpleDraweeView>(R.id.sdv_image).setImageURI(profile_image)

                // The branches are tried in order, so a status equal to the pending string shows
                // Requested even when task_status is in progress. Any other combination, including
                // nulls, falls to the green Accepted badge. Both fields are compared with string
                // resources, so matching depends on those resource values.
                when {
                    status == context.getString(R.string.pending) -> {
                        itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).text = context.getString(R.string.Requested)
                        itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).background = ContextCompat.getDrawable(context, R.drawable.rounded_corner_requested)
                    }
                    task_status == context.getString(R.string.in_progress) -> {
                        itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).text = context.getString(R.string.In_Progress2)
                        itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).background = ContextCompat.getDrawable(context, R.drawable.rounded_corner_yellow)
                    }
                    else -> {
                        itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).text = context.getString(R.string.Accepted)
                        itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).background = ContextCompat.getDrawable(context, R.drawable.rounded_corner_green_d5df8a)
                    }
                }
                itemView.setOnClickListener { itemClick(upcomingRequest) }
            }
        }

    }
}
