/*
 * Shows a list of RequestsObjects as RecyclerView rows with a name, category, hourly rate, date,
 * image and a status badge. onCreateViewHolder inflates item_recurring_requests and hands the
 * row-click lambda to each ViewHolder. onBindViewHolder passes the item, plus the adapter's
 * context and activity, to bindForecast, which fills every view. A "work history" link opens
 * WorkHistoryFragment inside HomeActivity's frame container, so the context given to the adapter
 * must be a HomeActivity.
 */
package com.welletix.user.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Spannable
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
import com.welletix.user.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_recurring_requests.view.*

class RecurringRequestAdapter(private val activity: Activity, private val context: Context, private val recurringList: List<RequestsObjects>, private val itemClick: (RequestsObjects)->Unit): RecyclerView.Adapter<RecurringRequestAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recurring_requests, parent, false),itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bindForecast(recurringList[position], context, activity)
    }

    override fun getItemCount(): Int {
       return recurringList.size
    }

    // Returning the position gives every row its own view type, so RecyclerView only reuses a
    // holder for the same position; onCreateViewHolder ignores viewType and always inflates the
    // same layout.
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (RequestsObjects)->Unit): RecyclerView.ViewHolder(view) {

        fun bindForecast(recurringRequest: RequestsObjects, context: Context, activity: Activity) {

            with(recurringRequest){
                itemView.txt_name.text = context.getString(R.string.fullname,first_name,last_name)
                itemView.tv_service_type.text = category_name
                // The currency symbol always comes from the logged-in user, while the stored local
                // currency only decides whether the rate is converted.
                val data = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                val currency = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
                //For Hourly Rate
                if (TextUtils.isEmpty(currency)) {
                    itemView.tv_price.text = context.getString(R.string.rate_per_Hour,data.currency_symbol,KneebuUtils.getInDecimalPoint(rate))
                }
                else {

                    itemView.tv_price.text = context.getString(R.string.rate_per_Hour,data.currency_symbol,KneebuUtils.getInDecimalPoint(KneebuUtils.getTheLocalCurrencyValue(rate, currency)))
                }
                // datetime is parsed with toLong, so a non-numeric value throws
                // NumberFormatException during binding.
                itemView.tv_date.text = KneebuUtils.getDateFromTimestamp(datetime.toLong(), "MMM dd, yyyy")
                itemView.sdv_image.setImageURI(profile_image)
                val spanTxt =  activity.getString(R.string.work_history)
                itemView.txt_work_history.movementMethod = LinkMovementMethod.getInstance()
                itemView.txt_work_history.setText(spanTxt,TextView.BufferType.SPANNABLE)
                with((itemView.txt_work_history.text as Spannable)) {
                    // spanTxt.indexOf(spanTxt) is 0 for any string, so the underline covers the
                    // whole text (a 12-character label gets span 0..12); the cast to Spannable
                    // depends on the SPANNABLE buffer type used in setText.
                    setSpan(UnderlineSpan(), spanTxt.indexOf(spanTxt),spanTxt.indexOf(spanTxt) + spanTxt.length,
                       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                when {

                    this.status == context.getString(R.string.pending) ->{
                        with(itemView){
                            tv_request_status.text = activity.getString(R.string.Requested)
                            tv_request_status.background = ContextCompat.getDrawable(context, R.drawable.rounded_corner_requested)
                            tv_date.visibility = View.VISIBLE
                            txt_work_history.visibility = View.GONE

                        }
                    }

                    this.task_status == context.getString(R.string.in_progress) -> {

                        with(itemView){
                            tv_request_status.text = context.getString(R.string.In_Progress2)
                            tv_date.visibility = View.GONE
                            txt_work_history.visibility = View.VISIBLE
                            tv_request_status.background = ContextCompat.getDrawable(context, R.drawable.rounded_corner_yellow)

                        }
                    }

                    else -> {
                        with(itemView){
                            tv_request_status.text = context.getString(R.string.Accepted)
                            tv_request_status.background = ContextCompat.getDrawable(context, R.drawable.rounded_corner_green_d5df8a)
                            tv_date.visibility = View.GONE
                            txt_work_history.visibility = View.VISIBLE

                        }

                    }
                }

                // The listener is reset on every bind, so a recycled row opens the history of its
                // current request. The id travels under "request_id". Casting context to
                // HomeActivity throws ClassCastException for any other host. add with
                // addToBackStack keeps the list fragment underneath, and Back removes the history.
                itemView.txt_work_history.setOnClickListener {
                    val workHistoryFragment =  WorkHistoryFragment()
                    val args = Bundle()
                    args.putInt("request_id",request_id)
                    workHistoryFragment.arguments = args
                    val ft = (context as HomeActivity).supportFragmentManager.beginTransaction()
                    ft.addToBackStack(null)
                    ft.add(R.id.frameContainer,workHistoryFragment).commit()
                }
                // A tap anywhere on the row passes the bound item to the adapter's itemClick
                // lambda.
                itemView.setOnClickListener {

                    itemClick(recurringRequest)
                }

            }
        }
    }
}
