/*
 * Shows a paged list of reviews for a provider, or for a company when a company id is passed in,
 * loading one page at a time from the reviews API. onViewCreated reads the arguments, sets the
 * title, sets up the list, the endless-scroll listener and pull-to-refresh, and then asks for the
 * first page. Every load goes through doGetReviews, which sends lastId as a cursor and appends the
 * result to reviewsArrayList. The fields lastId and loadNextpage carry the paging state from one
 * call to the next, and refresh resets both before loading again.
 */
package com.welletix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welletix.user.R
import com.welletix.user.adapter.ReviewAdapter
import com.welletix.user.models.ReviewListItem
import com.welletix.user.models.ReviewListModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.EndlessRecyclerViewScrollListener
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReviewFragment : BaseFragment() {

    private var catId: Int = 0
    private var providerId: Int = 0
    /**
     * Cursor for the next request: 0 asks for the first page, and after each successful load it
     * holds the last_id the server returned.
     */
    private var lastId: Int = 0
    private var providerName: String = ""
    /**
     * Gate checked by onLoadMore; a page that comes back empty clears it and pull-to-refresh sets
     * it again.
     */
    private var loadNextpage: Boolean = true

    private var companyId = 0
    private var companyName:String = ""

    /**
     * Rows shown so far; successful loads append to it and refresh clears it, both in place, and
     * each change is followed by notifyDataSetChanged on the adapter built from it.
     */
    private var reviewsArrayList: ArrayList<ReviewListItem> = ArrayList()
    private lateinit var adapter: ReviewAdapter
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
                R.layout.fragment_reviews, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        catId = requireArguments().getInt("cat_id")
        providerId = requireArguments().getInt("provider_id")
        providerName = requireArguments().getString("provider_name") ?: ""

        // The company id arrives as a string; a missing key becomes "0", and the value must parse
        // as an integer or toInt throws NumberFormatException.
        companyId = (requireArguments().getString("company_id") ?: "0").toInt()
        companyName = requireArguments().getString("company_name").orEmpty()

        // Title choice, for example: company id 0 gives reviews_for with the provider name; id 7
        // with company name "X" gives prov_reviews followed by " X"; id 7 with an empty company
        // name falls back to the provider title.
        when {
            companyId == 0 -> {
                requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.reviews_for, providerName)
            }
            companyName != "" -> {
                requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = (getString(R.string.prov_reviews) + " " + companyName)
            }
            else -> {
                requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.reviews_for, providerName)
            }
        }

        val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_reviews).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_reviews).addItemDecoration(
                DividerItemDecoration(
                        requireView().findViewById<RecyclerView>(R.id.rv_reviews).context,
                        DividerItemDecoration.VERTICAL
                )
        )

        // The page number from the listener is ignored; the next page is chosen by lastId, and
        // loadNextpage stops further requests once the server has returned an empty page.
        scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(
                    page: Int,
                    totalItemsCount: Int,
                    view: RecyclerView?
            ) {
                if (loadNextpage) {
                    doGetReviews()
                }
            }
        }

        // The item callback is empty, so tapping a review does nothing here.
        adapter = ReviewAdapter(reviewsArrayList, requireContext()) {
        }

        requireView().findViewById<RecyclerView>(R.id.rv_reviews).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_reviews).addOnScrollListener(scrollListener)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews).setColorSchemeResources(
                R.color.colorPrimaryDark,
                R.color.colorPrimaryDark,
                R.color.colorPrimaryDark,
                R.color.colorPrimaryDark
        )

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews)
                .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    // Order matters: the cursor and gate are reset and the visible rows cleared
                    // before the fetch, so the first page is not appended after the old rows.
                    override fun onRefresh() {
                        lastId = 0
                        loadNextpage = true

                        reviewsArrayList.clear()
                        adapter.notifyDataSetChanged()

                        doGetReviews()
                    }

                })

        // This first load runs with lastId 0.
        doGetReviews()
    }

    /**
     * Loads one page and applies it: checks connectivity, shows the progress dialog, runs the
     * request on an IO thread and handles the result on the main thread.
     */
    private fun doGetReviews() {

        if (Connectivity.isConnected(activity)) {
            // requireActivity below throws when the fragment is not attached, so a detached
            // fragment returns before showing the dialog.
            if (!isAdded)
                return
            KneebuUtils.showProgressDialog(requireActivity(), true)

            getReviews().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({

                        if (it != null){
                            // The response can arrive after the fragment was removed, and
                            // requireView would then throw, so the result is dropped.
                            if (!isAdded) return@subscribe

                            if (it.status==200){
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews).isRefreshing = false
                                KneebuUtils.dismissProgressDialog()

                                reviewsArrayList.addAll(it.data.list)
                                adapter.notifyDataSetChanged()

                                lastId = it.data.last_id
                                // An empty page means there is nothing more to load
                                loadNextpage = it.data.list.isNotEmpty()

                                // The empty view follows the whole list, not the latest page:
                                // after three full pages and then an empty one, the rows stay and
                                // the empty view stays hidden.
                                if (reviewsArrayList.isEmpty()) {
                                    requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility =
                                            View.VISIBLE
                                }
                                else {
                                    requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility =
                                            View.GONE
                                }

                            }
                            else{

                                KneebuUtils.dismissProgressDialog()
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews).isRefreshing = false
                                // A non-200 response leaves the list and the cursor unchanged and
                                // shows the server's message.
                                KneebuUtils.showSnackBar(it.message,this@ReviewFragment.activity)
                            }


                        }

                    }, {

                        // Both the error path and the non-200 path stop the spinner and the
                        // dialog, so a failed load does not leave either running; a screen left
                        // meanwhile has neither.
                        KneebuUtils.dismissProgressDialog()
                        if (!isAdded) return@subscribe
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews).isRefreshing = false

                        Log.e("API error", it.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong),this@ReviewFragment.activity)
                    })
        }
        else {
            // Offline: no request is sent and no dialog is shown; only the refresh spinner is
            // stopped and a network error is shown.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_reviews).isRefreshing = false
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Builds the request parameters from the current fields, so lastId must already be set before
     * this runs; a new APIServices is created for each call.
     */
    private fun getReviews(): Observable<ReviewListModel> {
        val services = APIServices()
        val reqParam = HashMap<String, String>()
        reqParam["sp_user_id"] = providerId.toString()
        reqParam["cat_id"] = catId.toString()
        reqParam["last_id"] = lastId.toString()
        reqParam["company_id"] = companyId.toString()

        return services.apiInterface.getReviews(reqParam)
    }
}
