/*
 * Adapts a list of service providers to rows in a RecyclerView, each showing a Fresco-loaded
 * profile image, full name, rating, hourly rate, distance and an availability dot. setListItems
 * supplies the rows and the Context used during binding, so it has to run before any row is bound.
 * onBindViewHolder passes the current OnItemClick listener to the ViewHolder, and a row click
 * reports the provider id to it.
 */
package com.welletix.user.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.CategoryMapDataData
import com.welletix.user.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_provider_details.view.*

class ProviderListViewAdapter(private val itemClick: (CategoryMapDataData) -> Unit)
    : RecyclerView.Adapter<ProviderListViewAdapter.ViewHolder>() {

    // Only setListItems assigns this, and onBindViewHolder reads it, so binding before
    // setListItems throws UninitializedPropertyAccessException.
    private lateinit var context: Context
    private var onItemClick: OnItemClick? = null
    private val catList = mutableListOf<CategoryMapDataData>()

    fun setListItems(context: Context, catList: List<CategoryMapDataData>) {
        // Appends rather than replaces, so calling it twice without clearList shows every earlier
        // provider again.
        this.catList.addAll(catList)
        this.context = context
        notifyDataSetChanged()
    }

    fun clearList() {
        catList.clear()
        notifyDataSetChanged()
    }

    /**
     * Inflate the item_provider_details view for each provider in the list
     * */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_provider_details, parent, false), itemClick)

    /**
     * Return list item size
     * */
    override fun getItemCount(): Int = catList.size

    /**
     * Bind to specific pos val will get the data from list
     * */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bindForecast(context, catList[position], onItemClick)

    /**
     * Will set on item click listener
     * */
    fun setOnItemClick(onItemClick: OnItemClick) {
        // The listener is captured in each row's click handler at bind time, so rows bound before
        // this call keep the earlier (possibly null) listener until they are rebound.
        this.onItemClick = onItemClick
    }

    /**
     * Interface for sending click events
     * */
    interface OnItemClick {
        fun onItemClick(spId: Int)
    }

    // Every position gets its own view type, so RecyclerView never hands a holder built for one
    // position to another.
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (CategoryMapDataData) -> Unit)
        : RecyclerView.ViewHolder(view) {
        /**
         * Bind the data to the item view
         * */
        fun bindForecast(context: Context, spData: CategoryMapDataData, onItemClick: OnItemClick?) = with(itemView) {
            val imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(spData.profile_image))
                .setResizeOptions(ResizeOptions(200, 200))
                .build()

            // Passing the old controller lets Fresco reuse it when the same view is bound again.
            sdv_user.controller = Fresco.newDraweeControllerBuilder()
                .setOldController(sdv_user.controller)
                .setImageRequest(imageRequest)
                .build()

            tv_provider_name.text = context.getString(R.string.fullname, spData.first_name, spData.last_name)

            // The rating bar's height is set to the filled star drawable's intrinsic height; if
            // the drawable cannot be loaded, the !! below throws a NullPointerException.
            val drawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.rating_profile_filled)
            val height: Int? = drawable?.intrinsicHeight
            val layoutParams: ViewGroup.LayoutParams = itemView.rating_bar_reviews.layoutParams
            layoutParams.height = height!!
            itemView.rating_bar_reviews.rating = spData.average_rating.toFloat()

            val userDetails = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
            var currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
            // With no stored local currency value the raw rate is shown; otherwise it is converted
            // first, and both branches use the logged-in user's currency symbol.
            if (TextUtils.isEmpty(currencyValue)) {
                itemView.tv_per_hour_rate.text = context.getString(R.string.rate_per_hour,
                        userDetails.currency_symbol, KneebuUtils.getInDecimalPoint(spData.rate))
            } else {
                itemView.tv_per_hour_rate.text = context.getString(R.string.rate_per_hour, userDetails.currency_symbol,
                    KneebuUtils.getInDecimalPoint(KneebuUtils
                        .getTheLocalCurrencyValue(spData.rate, currencyValue)))
            }

            // distanceBetween writes its result in meters into element 0 of this array.
            val meters = FloatArray(1)
            Location.distanceBetween(spData.userLatitude, spData.userLongitude, spData.latitude.toDouble(), spData.longitude.toDouble(), meters)
            val miles: Double = KneebuUtils.metersToMiles(meters[0])

            itemView.tv_distance.text = context.getString(R.string.miles, "%.2f".format(miles))

            // The shown distance is the provider's distance field formatted to two decimals, e.g.
            // 3.456 becomes "3.46", replacing the text set just above.
            itemView.tv_distance.text = context.getString(R.string.miles, "%.2f".format(spData.distance))

            // Values other than 0, 1 and 2 leave the status background as it was.
            when (spData.is_available.toInt()) {
                0 -> iv_sp_status.setBackgroundResource(R.drawable.grey_circle)
                1 -> iv_sp_status.setBackgroundResource(R.drawable.online_user)
                2 -> iv_sp_status.setBackgroundResource(R.drawable.circle_red)
            }

            /**
             * Notifies the click listener with the provider id
             */
            itemView.setOnClickListener {
                // With no listener set, a click does nothing.
                onItemClick?.onItemClick(spData.id)
            }
        }
    }
}
