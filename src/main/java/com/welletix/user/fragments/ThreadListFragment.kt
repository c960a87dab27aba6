/*
 * Shows a pull-to-refresh list of threads loaded from the server, and opens either a thread's
 * messages or a new-thread form on top of it. onViewCreated sets up the RecyclerView, swipe
 * refresh and adapter, then calls getThreadList. That method checks connectivity and subscribes to
 * the API observable on an io thread, delivering results on the main thread into threadList, which
 * the adapter renders. The fragment is registered on the event bus from onCreateView to
 * onDestroyView, and a matching refresh message clears and reloads the list.
 */
package com.welletix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.welletix.user.R
import com.welletix.user.adapter.ThreadListAdapter
import com.welletix.user.models.ThreadList
import com.welletix.user.models.ThreadListResponse
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_thread_list.view.*
import org.greenrobot.eventbus.Subscribe

class ThreadListFragment : BaseFragment() {
    /**
     * The same list instance is handed to the adapter, so changes here reach the screen once
     * notifyDataSetChanged is called.
     */
    private var threadList: ArrayList<ThreadList> = ArrayList()
    /**
     * Decides whether getThreadList shows the progress dialog; message sets it to true before
     * reloading.
     */
    private var showProgressDialog: Boolean = true
    /**
     * Assigned only in onViewCreated; the refresh listener set earlier uses it, but only when a
     * swipe happens later.
     */
    private lateinit var threadAdapter: ThreadListAdapter
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Paired with the unregister in onDestroyView, so events are received only while the view
        // exists.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_thread_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.toolbar_title.text = getString(R.string.tickets)

        val layoutManager = LinearLayoutManager((context))
        this.view!!.rv_thread_list.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(this.view!!.rv_thread_list.context, DividerItemDecoration.VERTICAL)
        this.view!!.rv_thread_list.addItemDecoration(dividerItemDecoration)

        //Refresh the listing of threads
        this.view!!.swipe_thread_list.setColorSchemeResources(
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark
        )
        // The list is cleared before fetching because results are appended with addAll, which
        // would otherwise repeat rows.
        this.view!!.swipe_thread_list.setOnRefreshListener {
            threadList.clear()
            threadAdapter.notifyDataSetChanged()
            getThreadList()
        }
        // The click callback passes the thread id as a string plus its subject, and uses add
        // rather than replace, so this fragment stays underneath on the back stack.
        threadAdapter = ThreadListAdapter(requireActivity(),requireContext(),threadList,{
                thread: ThreadList ->
            val threadMessagesFragment = ThreadMessagesFragment()
            val dblBundle = Bundle()
            dblBundle.putString("thread_id", thread.id.toString())
            dblBundle.putString("thread_subject",thread.subject)
            threadMessagesFragment.arguments = dblBundle
            activity?.supportFragmentManager?.beginTransaction()
                ?.addToBackStack(null)
                ?.add(R.id.frameContainer, threadMessagesFragment)
                ?.commit()
        })
        this.view!!.rv_thread_list.adapter = threadAdapter
        // Runs after the adapter is attached, so the notify call in the response handler reaches
        // the RecyclerView.
        getThreadList()


        this.view!!.iv_create_thread.setOnClickListener {
            val contactUsFragment = ContactUsFragment()
            val frmBundle = Bundle()
            contactUsFragment.arguments = frmBundle
            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            transaction.add(
                R.id.frameContainer, contactUsFragment
            ).setTransitionStyle(4099).addToBackStack(null)
            transaction.commit()
        }
    }

    private fun getThreadList() {
        if (Connectivity.isConnected(activity)) {
            if (showProgressDialog)
                KneebuUtils.showProgressDialog(requireActivity(), true)
            getAllThreads()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The response can arrive after the fragment is detached, and the view and
                    // resource calls below would fail then.
                    if (!isAdded) return@subscribe
                    if (it != null) {
                        //Stop refreshing
                        view!!.swipe_thread_list.isRefreshing =false
                        // A 200 appends data; any other status only shows the server's message.
                        // The empty-state check runs in both cases, so a failed first load shows
                        // the empty view.
                        if (it.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            threadList.addAll(it.data)
                            threadAdapter.notifyDataSetChanged()
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(it.message, activity)
                        }
                        //Empty State Handling
                        if (threadList.isEmpty()) {
                            view!!.rel_empty_list.visibility = View.VISIBLE
                            view!!.txt_empty_view.text = getString(R.string.no_thread_created)
                        } else view!!.rel_empty_list.visibility = View.GONE
                    }
                }, {
                    // Any network or parsing error ends here; it dismisses the dialog and stops
                    // the spinner when the fragment is still added.
                    if (isAdded) {
                        KneebuUtils.dismissProgressDialog()
                        view!!.swipe_thread_list.isRefreshing = false
                        Log.e("error", it.toString())
                        val message = getString(R.string.something_went_wrong)
                        KneebuUtils.showSnackBar(message, activity)
                    }
                })
        } else {
            // When offline, no request is made and no dialog is shown; only the refresh spinner is
            // stopped.
            view!!.swipe_thread_list.isRefreshing = false
            val errorMessage = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errorMessage, activity)
        }
    }

    private fun getAllThreads(): Observable<ThreadListResponse>{
        return APIServices().apiInterface.listAllThreads()
    }
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage){
        // Matches the event by comparing its text with a string resource.
        if(activityFragmentMessage.message==getString(R.string.refresh_thread_list)){
            showProgressDialog=true
            threadList.clear()
            threadAdapter.clearList()
            getThreadList()
            // The list is still empty at this point because the fetch is asynchronous; rows arrive
            // later through the shared list.
            threadAdapter.setListItems(threadList)
            view!!.rv_thread_list.adapter = threadAdapter
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }
}
