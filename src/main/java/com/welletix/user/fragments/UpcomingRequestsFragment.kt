/*
 * Shows a paged list of the user's upcoming non-recurring requests, with pull-to-refresh and
 * loading of more rows on scroll. onViewCreated sets up the RecyclerView, the scroll and refresh
 * listeners and the adapter, then starts the first fetch. getRequests asks the API for one page
 * starting after lastId, appends the rows to the list it handed the adapter, and updates lastId
 * and loadNextpage for the next call. Tapping a row opens one of two detail fragments, chosen by
 * the row's task status.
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
import com.welletix.user.adapter.UpcomingRequestAdapter
import com.welletix.user.models.RequestsModel
import com.welletix.user.models.RequestsObjects
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.EndlessRecyclerViewScrollListener
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UpcomingRequestsFragment : BaseFragment() {

    /**
     * Holds every row fetched so far, across pages. It is cleared only by pull-to-refresh and is
     * handed to the adapter at construction.
     */
    private var upcomingReqestsArraylist = ArrayList<RequestsObjects>()
    /**
     * Cleared once a page comes back empty, so scrolling stops asking for more. Refresh sets it
     * again.
     */
    private var loadNextpage: Boolean = true
    /**
     * Paging cursor sent with each request. It is 0 on the first load and after a refresh, and is
     * then replaced by the last_id from each successful response.
     */
    private var lastId: Int = 0

    private lateinit var adapter : UpcomingRequestAdapter
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_requests, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.rv_service_requests).context,
            DividerItemDecoration.VERTICAL
        )
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).addItemDecoration(dividerItemDecoration)


        // Each onLoadMore callback fetches the next page with the current lastId, unless an
        // earlier empty page has turned loadNextpage off.
        scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {

                if (loadNextpage) {
                    getRequests()
                }
            }
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).setColorSchemeResources(
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark, R.color.colorPrimaryDark
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).setOnRefreshListener {
            // Resets the cursor, the paging flag and the rows before fetching, so the refresh
            // starts again at the first page. Notifying right after clearing keeps the adapter
            // from showing rows that are no longer in its list.
            lastId = 0
            loadNextpage = true
            upcomingReqestsArraylist.clear()
            adapter.notifyDataSetChanged()
            getRequests()
        }
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).addOnScrollListener(scrollListener)
        adapter = UpcomingRequestAdapter(requireActivity(),
            requireContext(),upcomingReqestsArraylist
        ) { bookings ->
            val bundle = Bundle()
            // Every tap passes the category id, the provider id and the category name to whichever
            // fragment opens.
            bundle.putInt("cat_id", bookings.category_id)
            bundle.putInt("provider_id", bookings.sp_user_id)
            bundle.putString("cat_name", bookings.category_name)
            // Rows with a status of started-not-accepted, in progress, end accepted or the literal
            // "pause" open AfterStartWorkFragment. Any other status opens ProfileDetailsFragment.
            if (bookings.task_status == getString(R.string.started_not_accepted) || bookings.task_status == getString(
                    R.string.in_progress
                ) || bookings.task_status == getString(
                    R.string.end_accepted
                ) || bookings.task_status == "pause"
            ) {
                val fragment = AfterStartWorkFragment()
                fragment.arguments = bundle
                // The fragment is added over this one rather than replacing it, and the
                // transaction goes on the back stack, so Back returns to this list.
                activity?.supportFragmentManager?.beginTransaction()?.apply {
                    addToBackStack(null)
                    add(R.id.frameContainer, fragment)?.commit()
                }
            } else{
                val fragment = ProfileDetailsFragment()
                fragment.arguments = bundle
                activity?.supportFragmentManager?.beginTransaction()?.apply {
                    addToBackStack(null)
                    add(R.id.frameContainer, fragment)?.commit()
                }

            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).adapter = adapter
        getRequests()
    }


    private fun getRequests() {
        // With no connection no progress dialog is shown and the swipe spinner is stopped.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            upcomingRequests().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    if (data != null) {
                        // Only status 200 is treated as success. Any other status shows the
                        // server's message, and a null response does nothing, leaving the progress
                        // dialog and spinner as they are.
                        if (data.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).isRefreshing = false
                            upcomingReqestsArraylist.addAll(data.data!!.list)
                            adapter.notifyDataSetChanged()

                            // The cursor is taken from the server, not from the rows, and the !!
                            // makes a missing last_id throw inside this handler.
                            lastId = data.data!!.last_id!!
                            // A page with 10 rows keeps paging on. An empty page sets this to
                            // false and stops further loads.
                            loadNextpage = data.data!!.list.isNotEmpty()
                            // Checks the rows gathered so far, not just this page, so an empty
                            // later page does not bring up the empty view over existing rows.
                            if (upcomingReqestsArraylist.isEmpty()) {
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_empty_view).text = getString(R.string.no_requests_found)
                            } else {
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.GONE

                            }

                        } else {
                            KneebuUtils.dismissProgressDialog()
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).isRefreshing = false
                            KneebuUtils.showSnackBar(data.message, activity)

                        }
                    }
                }, { error ->
                    if (isAdded) {
                        KneebuUtils.dismissProgressDialog()
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).isRefreshing = false
                        Log.e("API error", error.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            activity
                        )
                    }

                })

        } else {
            // With no connection the spinner is stopped and a network error is shown. lastId and
            // the list stay unchanged.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).isRefreshing = false
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                activity
            )
        }
    }

    private fun upcomingRequests(): Observable<RequestsModel> {
        // Asks for the "upcoming" and "non_recurring" requests after the current lastId. The
        // Observable is built fresh on each call, so it always uses the cursor's current value.
        return APIServices().apiInterface.getRequests("upcoming",lastId,"non_recurring")
    }
}
