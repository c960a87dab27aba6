/*
 * Shows the user's completed, non-recurring service requests as a list that loads page by page.
 * Each page comes from `getRequests("completed", lastId, "non_recurring")` and is appended to one
 * list shared with the adapter. The returned `last_id` becomes the cursor for the next page.
 * Scrolling near the end asks for another page until an empty page arrives, and a swipe refresh
 * resets the cursor, the list and the flag. The first load starts either in `onViewCreated` or in
 * `setUserVisibleHint`, and the `visibleToUser` flag lets only one of them run it. Tapping a row
 * opens `CompletedServiceDetailFragment` for that request.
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
import com.welletix.user.adapter.CompletedRequestAdapter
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

class CompletedRequestsFragment : BaseFragment() {

    /**
     * Becomes true when the first load starts, from either entry point, and is never reset, so
     * later visibility changes do not reload.
     */
    private var visibleToUser = false
    /**
     * Set to false once a page arrives empty; scroll loads then do nothing until a swipe refresh
     * sets it back to true.
     */
    private var loadNextpage = true
    /**
     * The adapter holds this same instance, so rows are changed here and then followed by
     * `notifyDataSetChanged`.
     */
    private var completedReqestsArraylist: ArrayList<RequestsObjects> = ArrayList()
    private lateinit var adapter: CompletedRequestAdapter
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    /**
     * A value of 0 asks for the first page; each successful response replaces it with its
     * `last_id`, which the next request sends.
     */
    private var lastId = 0

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_requests, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).layoutManager = mLayoutManager
        val dividerItemDecoration = DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.rv_service_requests).context, DividerItemDecoration.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).addItemDecoration(dividerItemDecoration)

        // The page number passed in is ignored; which page comes next depends only on `lastId`.
        scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (loadNextpage) {
                    getCompletedRequests()
                }
            }
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimaryDark,
                R.color.colorPrimaryDark, R.color.colorPrimaryDark)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).setOnRefreshListener {
            // The cursor and flag are reset and the rows cleared before the fetch, so the first
            // page is appended to an empty list instead of after stale rows.
            lastId = 0
            loadNextpage = true
            completedReqestsArraylist.clear()
            adapter.notifyDataSetChanged()
            getCompletedRequests()
        }
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).addOnScrollListener(scrollListener)

        // `adapter` is assigned only here; the refresh and scroll lambdas above read it only when
        // they run, after this assignment.
        adapter = CompletedRequestAdapter(requireActivity(), requireContext(), completedReqestsArraylist) { item ->

            val bundle = Bundle()
            bundle.putInt("cat_id", item.category_id)
            bundle.putInt("provider_id", item.sp_user_id)
            bundle.putString("cat_name", item.category_name)
            bundle.putInt("request_id", item.request_id)
            val frag = CompletedServiceDetailFragment()
            frag.arguments = bundle
            // The detail screen is added over this list with a back-stack entry, so Back pops it
            // and shows the list underneath.
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.add(R.id.frameContainer, frag)?.commit()

        }
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).adapter = adapter
        // A tab selected directly gets its visible hint before this view exists; it loads now.
        if (!visibleToUser) {
            visibleToUser = true
            getCompletedRequests()
        }
    }

    /**
     * Offline, no request is sent; only the refresh spinner is stopped and a network snackbar is
     * shown.
     */
    private fun getCompletedRequests() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            completedRequests().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { model ->
                                // A page can arrive after the page's view was destroyed.
                                if (!isAdded) return@subscribe
                                if (model != null) {
                                    if (model.status == 200) {
                                        KneebuUtils.dismissProgressDialog()
                                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).isRefreshing = false
                                        // For example, a page of 10 rows grows a list of 20 to 30,
                                        // and the cursor moves to that page's `last_id`.
                                        completedReqestsArraylist.addAll(model.data.list)
                                        adapter.notifyDataSetChanged()
                                        lastId = model.data.last_id
                                        // An empty page means no more data, so further scrolling
                                        // makes no more requests.
                                        loadNextpage = model.data.list.isNotEmpty()

                                        // The check uses the accumulated list, so an empty later
                                        // page does not replace rows already shown with the empty
                                        // view.
                                        if (completedReqestsArraylist.isEmpty()) {
                                            requireView().findViewById<RelativeLayout>(R.id.rel_empty_list_for_completed_request).visibility = View.VISIBLE
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_empty_view_for_complete).text = getString(R.string.no_complete_requests_found)
                                        } else {
                                            requireView().findViewById<RelativeLayout>(R.id.rel_empty_list_for_completed_request).visibility = View.GONE
                                        }

                                    } else {
                                        KneebuUtils.dismissProgressDialog()
                                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).isRefreshing = false
                                        KneebuUtils.showSnackBar(model.message, activity)
                                    }
                                }
                            },
                            { e ->
                                KneebuUtils.dismissProgressDialog()
                                if (!isAdded) return@subscribe
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).isRefreshing = false
                                Log.e("API error", e.toString())
                                KneebuUtils.showSnackBar(getString(R.string.something_went_wrong),
                                        activity)
                            })
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_requests).isRefreshing = false
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }


    /**
     * `lastId` is read when this is called, so each request carries the cursor as it stood at that
     * moment.
     */
    private fun completedRequests(): Observable<RequestsModel> {
        return APIServices().apiInterface.getRequests("completed", lastId, "non_recurring")
    }

    /**
     * Loads once, when the fragment becomes visible while attached, unless onViewCreated has
     * loaded already.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(true)

        if (this.isVisible) {
            // The shared flag makes this path and `onViewCreated` start at most one first load
            // between them.
            if (isVisibleToUser && !visibleToUser) {
                visibleToUser = true
                getCompletedRequests()
            }
        }
    }
}
