/*
 * Shows the work history of one request, identified by the request_id argument, as a list with a
 * fallback for when it is empty. onViewCreated sets both titles, starts the fetch, then binds a
 * RecyclerView to workHistoryList through WorkHistoryAdapter and opens ViewDetailsFragment when an
 * entry's detail is clicked. getWorkHistory checks connectivity, runs getWorkHistoryData on the io
 * scheduler and handles the result on the main thread. There it appends to the shared list and
 * switches between the list and the empty view. Failures and being offline both end in a snackbar.
 */
package com.welletix.user.fragments

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.adapter.WorkHistoryAdapter
import com.welletix.user.models.HistoryList
import com.welletix.user.models.WorkHistoryResponse
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WorkHistoryFragment : BaseFragment() {


    /**
     * The adapter shares this list by reference, so entries appended here appear once
     * notifyDataSetChanged is called; the code here only adds to it and never clears it.
     */
    private var workHistoryList:ArrayList<HistoryList> = ArrayList()
    private lateinit var workHistoryAdapter: WorkHistoryAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_recurring_service_history, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById(R.id.toolbar_title) as AppCompatTextView).text = getString(R.string.work_duration_history)
        (requireView().findViewById(R.id.txt_work_history_title) as AppCompatTextView).text = getString(R.string.work_duration_history)

        // Falls back to 0 when the argument is absent; the same id is later passed on to
        // ViewDetailsFragment.
        val requestId = requireArguments().getInt("request_id" , 0)

        // This is called before the adapter exists; the result arrives through the main-thread
        // scheduler, so the callback runs after this method returns and workHistoryAdapter is set
        // by then.
        getWorkHistory(requestId)


        val mLayoutManager = LinearLayoutManager(activity)
        (requireView().findViewById(R.id.rv_work_history) as RecyclerView).layoutManager = mLayoutManager
        // The trailing lambda is empty; clicks are handled by the OnItemClick set below.
        workHistoryAdapter = WorkHistoryAdapter(requireActivity(),requireContext(), workHistoryList){}
        (requireView().findViewById(R.id.rv_work_history) as RecyclerView).adapter = workHistoryAdapter

        workHistoryAdapter.setOnItemClick(object :WorkHistoryAdapter.OnItemClick{
            override fun onViewDetailClick(history_id  : Int) {
                val transaction: FragmentTransaction
                val fragment = ViewDetailsFragment()
                val bundle = Bundle()
                bundle.putInt("request_id", requestId)
                bundle.putInt("send_history_id", history_id)
                fragment.arguments = bundle
                // Requires the host to be HomeActivity; add keeps this list under the details
                // screen, and addToBackStack lets Back return to it.
                transaction = (context as HomeActivity).supportFragmentManager.beginTransaction()
                transaction.addToBackStack(null)
                transaction.add(R.id.frameContainer, fragment).commit()
            }
        })

    }


    private fun getWorkHistory(requested_id : Int){


        if (Connectivity.isConnected(context)) {

            KneebuUtils.showProgressDialog(requireContext(),true)
            getWorkHistoryData(requested_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ workHistory ->
                    // Ignore results that arrive after the fragment was detached
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isAdded) {
                        return@subscribe
                    }
                    run {
                        if (workHistory != null) {
                            KneebuUtils.dismissProgressDialog()
                            // Only status 200 appends entries; any other status leaves the list as
                            // it was, yet the visibility check below still runs.
                            if (workHistory.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                workHistoryList.addAll(workHistory.data.list)
                                workHistoryAdapter.notifyDataSetChanged()
                            }
                            // With, say, 3 entries the list is shown and the empty panel hidden;
                            // with 0 the empty panel is shown with the no-finished-service
                            // message.
                            if(workHistoryAdapter.itemCount>0) {
                                (requireView().findViewById(R.id.llr_work_history) as LinearLayout).visibility = View.VISIBLE
                                (requireView().findViewById(R.id.rel_empty_list) as RelativeLayout).visibility = View.GONE
                            }else{
                                (requireView().findViewById(R.id.llr_work_history) as LinearLayout).visibility = View.GONE
                                (requireView().findViewById(R.id.rel_empty_list) as RelativeLayout).visibility = View.VISIBLE
                                (requireView().findViewById(R.id.txt_empty_view) as AppCompatTextView).text = getString(R.string.no_service_is_yet_finished)
                            }
                        }


                    }
                }) { e ->
                    KneebuUtils.dismissProgressDialog()
                    // Network and parse failures both end here with a generic message, unless the
                    // fragment was detached meanwhile.
                    Log.e("error", e.toString())
                    if (!isAdded) return@subscribe
                    val msgServerFailure: String = getString(R.string.something_went_wrong)
                    KneebuUtils.showSnackBar(msgServerFailure, activity)
                }

        } else {
            // When offline, no request is made and no progress dialog is shown.
            val msgNetworkError: String = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(msgNetworkError, activity)
        }
    }




    /**
     * Creates a new APIServices on each call and only builds the request Observable;
     * getWorkHistory chooses its threads and subscribes.
     */
    private fun getWorkHistoryData(request_id: Int): Observable<WorkHistoryResponse>{
        val apiService = APIServices()
        return apiService.apiInterface.getRecurringHistory(request_id)
    }


}
