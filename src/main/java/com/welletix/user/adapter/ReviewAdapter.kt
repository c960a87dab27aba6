package com.welletix.user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.R
import com.welletix.user.models.ReviewListItem
import com.welletix.user.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_review.view.*

/**
 * Rows of a provider's reviews. The list is the caller's own, which adds pages to it and calls
 * notifyDataSetChanged itself.
 */
class ReviewAdapter(private val reviewList: ArrayList<ReviewListItem>, private val context: Context,
                    private val itemClick: (ReviewListItem) -> Unit) :
    RecyclerView.Adapter<ReviewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_review, parent, false), itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes the caller's list directly. The list must not change without a
        // notify, or positions go stale.
        holder.bindForecast(context, reviewList[position])
    }

    override fun getItemCount(): Int {
        return reviewList.size
    }

    class ViewHolder(view: View, private val itemClick: (ReviewListItem) -> Unit) : RecyclerView.ViewHolder(view) {
        /**
         * Shows the reviewer's photo and name, the stars, the text and the date in local time.
         */
        fun bindForecast(context: Context, review: ReviewListItem) {
            // Fresco loads the photo from this URI.
            itemView.sdv_reviewer.setImageURI(review.profile_image)
            itemView.txt_reviewer_name.text = context.getString(R.string.fullname, review.first_name, review.last_name)
            itemView.rating_bar_review.rating = review.rating
            itemView.txt_review.text = review.review
            // An empty review (stars only) hides the text row.
            itemView.txt_review.visibility = if (review.review.isEmpty()) View.GONE else View.VISIBLE
            // created_at is converted by KneebuUtils.getLocalTime before showing.
            itemView.txt_review_date.text = KneebuUtils.getLocalTime(review.created_at)

            // Set on every bind, so a recycled row reports the review it shows now.
            itemView.setOnClickListener { itemClick(review) }
        }
    }
}
