/*
 * Shows a paged list of upcoming recurring service requests from the server and opens a detail
 * screen when a row is tapped. onViewCreated sets up the list, an endless-scroll listener and
 * pull-to-refresh, then loads the first page, and every later load also goes through getRequests.
 * Paging state is shared: lastId carries the server's cursor into the next call, and loadNextpage
 * stops further loads once a page comes back empty. A refresh resets both and empties the list the
 * adapter displays.
 */
package com.welletix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.R
import com.welletix.user.adapter.RecurringRequestAdapter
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
import kotlinx.android.synthetic.main.fragment_requests.*
import kotlinx.android.synthetic.main.fragment_requests.view.*

class RecurringRequestsFragment : BaseFragment() {
    // Cursor sent with each request; 0 asks for the first page, and each successful page replaces
    // it with the server's last_id.
    private var lastId = 0
    private lateinit var recurringReqAdapter: RecurringRequestAdapter
    // The adapter holds this same instance, so it is changed in place and followed by
    // notifyDataSetChanged rather than reassigned.
    private var recurringRequestList: ArrayList<RequestsObjects> = ArrayList()
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    // Becomes false after an empty page, so scrolling to the bottom sends no more requests until a
    // refresh sets it back.
    private var loadNextpage: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_requests, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linearLayoutManager = LinearLayoutManager(context)
        view.rv_service_requests.layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(rv_service_requests.context, DividerItemDecoration.VERTICAL)
        view.rv_service_requests.addItemDecoration(dividerItemDecoration)
        // Built before the adapter exists; onLoadMore fires only after scrolling, by which point
        // the adapter is set.
        scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // this method will get called when user scrolls to bottom of recyclerview
                if (loadNextpage) {
                    getRequests()
                }
            }
        }
        view.rv_service_requests.addOnScrollListener(scrollListener)

        view.swipe_requests.setColorSchemeResources(R.color.colorPrimaryDark,
                R.color.colorPrimaryDark,
                R.color.colorPrimaryDark,
                R.color.colorPrimaryDark)
        view.swipe_requests.setOnRefreshListener {
            // The cursor, flag and list are reset before the call, so the first page replaces the
            // old rows instead of being appended after them.
            lastId = 0
            loadNextpage = true
            recurringRequestList.clear()
            recurringReqAdapter.notifyDataSetChanged()
            getRequests()
        }

        recurringReqAdapter = RecurringRequestAdapter(requireActivity(), requireContext(),recurringRequestList,
                (fun(it: RequestsObjects) {
                    val bundle = Bundle()
                    bundle.putInt("cat_id", it.category_id)
                    bundle.putInt("provider_id", it.sp_user_id)
                    bundle.putString("cat_name", it.category_name)
                    // Statuses for started-not-accepted, in progress, end-accepted or the literal
                    // "pause" open the work screen; any other status opens the profile screen.
                    // Both receive the category id, provider id and category name.
                    val fragment: Fragment = if (it.task_status == getString(R.string.started_not_accepted) || it.task_status == getString(R.string.in_progress)
                            || it.task_status == getString(R.string.end_accepted) || it.task_status == "pause") {
                        AfterStartWorkFragment()
                    } else {
                        ProfileDetailsFragment()
                    }

                    fragment.arguments = bundle
                    val manager = activity?.supportFragmentManager
                    val fragmentTransaction = manager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    // Using add rather than replace keeps this list underneath, and the back stack
                    // entry lets Back return to it.
                    fragmentTransaction?.add(R.id.frameContainer, fragment)?.commit()
                }))
        rv_service_requests.adapter = recurringReqAdapter
        getRequests()
    }

    private fun getRequests() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            // The request runs on the IO scheduler and its result is handled on the main thread,
            // because the handlers update views.
            recurringRequests()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A page can arrive after the view was destroyed, with no views to update.
                        if (!isAdded) return@subscribe
                        if (it != null) {
                            if (it.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                if (swipe_requests != null)
                                    swipe_requests.isRefreshing = false
                                // Pages are appended: with lastId 0 the first page fills the list,
                                // and if it returns last_id 20, the next scroll sends 20 and adds
                                // the following rows.
                                recurringRequestList.addAll(it.data.list)
                                recurringReqAdapter.notifyDataSetChanged()
                                lastId = it.data.last_id
                                // A page with no rows, for example the one after the last real
                                // page, ends paging.
                                loadNextpage = it.data.list.isNotEmpty()
                                // The empty view appears only when nothing has been loaded at all,
                                // which means the first page was empty.
                                if(recurringRequestList.isEmpty()){
                                    rel_empty_list_for_recurring_service.visibility = View.VISIBLE
                                    txt_empty_view_for_recurring.text = getString(R.string.no_recurring_requests_found)
                                }else{
                                    rel_empty_list_for_recurring_service.visibility = View.GONE
                                }
                            } else {
                                // Any status other than 200 leaves the list and cursor unchanged
                                // and shows the server's message.
                                KneebuUtils.dismissProgressDialog()
                                swipe_requests.isRefreshing = false
                                KneebuUtils.showSnackBar(it.message, activity)
                            }
                        }
                    }, {
                        // The dialog is dismissed before the isAdded check, so it still closes
                        // when the view is already gone.
                        KneebuUtils.dismissProgressDialog()
                        if (!isAdded) return@subscribe
                        swipe_requests.isRefreshing = false
                        Log.e("API error", it.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                    })
        } else {
            // Offline, no dialog is opened, so nothing needs dismissing; a refresh spinner stops.
            swipe_requests.isRefreshing = false
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }
    private fun recurringRequests(): Observable<RequestsModel> {
        // Fixed filters select upcoming recurring requests; lastId is read when the call is built,
        // so it always uses the latest cursor.
        return APIServices().apiInterface.getRequests("upcoming", lastId,"recurring")
    }
}
