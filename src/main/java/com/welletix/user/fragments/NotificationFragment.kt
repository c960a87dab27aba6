/*
 * Shows the signed-in user's notifications as a list that loads page by page from the server,
 * using lastId as the cursor, and opens a detail screen for a tapped notification. onViewCreated
 * sets up the RecyclerView, the endless-scroll listener and pull-to-refresh, and all three call
 * getNotifications. That method appends each page to the list the adapter was built with and
 * stores the next cursor. Tapping an unread row first calls the read endpoint through
 * doReadNotification, which clears the matching system notification and lowers the stored unread
 * count before calling openRespectiveScreen; tapping a read row calls openRespectiveScreen
 * directly. The fragment listens on the global bus from onCreateView until onDestroy, so it can
 * re-title itself when the language changes.
 */
package com.welletix.user.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.adapter.NotificationAdapter
import com.welletix.user.models.CommonModel
import com.welletix.user.models.NotificationModel
import com.welletix.user.models.NotificationModelExtraParams
import com.welletix.user.models.NotificationModelItem
import com.welletix.user.models.SignUpModelData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.EndlessRecyclerViewScrollListener
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe

class NotificationFragment : BaseFragment() {
    /**
     * The scroll listener and the adapter are both assigned in onViewCreated, before any fetch or
     * refresh can use them.
     */
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    private lateinit var adapter: NotificationAdapter
    /**
     * The adapter is built with this list, and the list is only changed in place (clear, addAll,
     * item read flag), never reassigned.
     */
    private var notificationDataList: ArrayList<NotificationModelItem> = ArrayList()
    /**
     * This is the paging cursor sent to the server. A value of 0 requests the first page; after
     * each successful page it takes the server's last_id.
     */
    private var lastId: Int = 0
    /**
     * This flag is false once a page comes back empty. That stops scroll-triggered loads until a
     * refresh sets it to true again.
     */
    private var loadNextpage: Boolean = true
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This registration is paired with the unregister in onDestroy, so message() receives bus
        // events while the fragment exists.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            getString(R.string.notification)
        sharedPreferences = requireActivity().getSharedPreferences("pref_user", Context.MODE_PRIVATE)


        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_notification).layoutManager = layoutManager
        val dividerItemDecoration =
            DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.rv_notification).context, DividerItemDecoration.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.rv_notification).addItemDecoration(dividerItemDecoration)
        // The page and totalItemsCount arguments are ignored. Paging is driven by lastId and
        // loadNextpage instead, so reaching the end after an empty page fires no request.
        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(
                page: Int,
                totalItemsCount: Int,
                view: RecyclerView
            ) {
                if (loadNextpage) {
                    getNotifications()
                }
            }
        }


        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).setColorSchemeResources(
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark
        )

        // A refresh resets the cursor and the paging flag and empties the list before fetching.
        // The first page then replaces the old rows instead of being appended after them. The
        // adapter is assigned just below this, but the listener only runs on a later user swipe.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).setOnRefreshListener {
            lastId = 0
            loadNextpage = true
            notificationDataList.clear()
            adapter.notifyDataSetChanged()
            getNotifications()
        }
        // The tap callback compares the row's read value with the unread string resource. An
        // unread row is marked read on the server before it navigates; any other value navigates
        // at once.
        adapter = NotificationAdapter(
            requireActivity(), notificationDataList
        ) { data, position ->
            if (data.read == getString(R.string.unread)) {
                doReadNotification(data.id,data.extra_params, data.sp_user_id, position)
            } else {
                openRespectiveScreen(data.extra_params, data.sp_user_id, position)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv_notification).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_notification).addOnScrollListener(scrollListener)
        // This loads the first page with lastId at 0, once the adapter and the scroll listener are
        // attached.
        getNotifications()
    }

    /**
     * Offline it only stops the swipe spinner and shows a snackbar.
     */
    private fun getNotifications() {
        // The progress dialog is shown for every page, including pages loaded by scrolling, and
        // each result handler dismisses it.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            // The request runs on the io scheduler and its results arrive on the main thread, so
            // the handlers can touch views and the adapter directly.
            notifications()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { model ->
                        // A page can arrive after the user left the screen, whose views are gone.
                        if (!isAdded) return@subscribe
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).isRefreshing = false
                                // Pages are appended, so with scrolling the list grows across
                                // calls until a refresh clears it.
                                notificationDataList.addAll(model.data.list)
                                adapter.notifyDataSetChanged()
                                // Worked example: the first call sends 0, and the server returns
                                // 20 items with last_id 40. The next scroll sends 40. If that page
                                // has no items, loadNextpage becomes false and scrolling requests
                                // nothing more.
                                lastId = model.data.last_id
                                loadNextpage = model.data.list.isNotEmpty()

                                // The empty-state layout is chosen from the whole accumulated
                                // list, not from the size of this page.
                                if (notificationDataList.isEmpty()) {
                                    requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.GONE
                                }
                                // Opening the list counts as seeing every notification. After each
                                // successful page, the stored user's unread count is set to 0 and
                                // saved through loginUser. A success_read_msg is then posted so
                                // other bus subscribers can update.
                                val userDetails: SignUpModelData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)

                                userDetails.unread_notification_cnt = 0
                                KneebuApplication.loginUser(userDetails, sharedPreferences,true)
                                GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.success_read_msg)))
                            } else {
                                // On a non-200 status, the server's message is shown. The cursor,
                                // the paging flag and the list are all left unchanged, so the next
                                // scroll or refresh asks for the same page again.
                                KneebuUtils.dismissProgressDialog()
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).isRefreshing = false
                                KneebuUtils.showSnackBar(model.message, activity)
                            }
                        }
                    },
                    { throwable ->
                        KneebuUtils.dismissProgressDialog()
                        // A failed request also leaves lastId and loadNextpage unchanged, so a
                        // retry resumes from the same cursor.
                        if (!isAdded) return@subscribe
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).isRefreshing = false
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                    }
                )
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).isRefreshing = false
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * lastId is read when this is called, so the request carries whatever cursor the last
     * successful page left.
     */
    private fun notifications(): Observable<NotificationModel> {
        return APIServices().apiInterface.getnotificationlistforuser(lastId)
    }


    /**
     * Marks one notification read on the server and then navigates to it. Offline, only a snackbar
     * is shown, so an unread notification cannot be opened without a connection.
     */
    private fun doReadNotification(
        notificationId: Int,
        notificationModelExtraParams: NotificationModelExtraParams,
        sp_user_id: Int,
        position: Int
    ) {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            readNotfication(notificationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {

                        if (!isAdded) {
                            return@subscribe
                        }

                        if (it != null) {
                            if (it.status == 200) {

                                // Decides which system notification to cancel: touch_back is keyed
                                // by the provider id, promotions and support replies cancel
                                // nothing; every other type is keyed by
                                // request_id, which must parse as an Int or toInt throws.
                                if (notificationModelExtraParams.notification_for == getString(R.string.touch_back)) {
                                    KneebuUtils.removeNotification(requireActivity(), sp_user_id)

                                } else if (notificationModelExtraParams.notification_for == getString(R.string.promotion)) {
                                    // Nothing to do for promotions.
                                } else if (notificationModelExtraParams.notification_for == "support_reply") {
                                    // Its thread is opened by openRespectiveScreen below.
                                } else {
                                    KneebuUtils.removeNotification(
                                        requireActivity(), notificationModelExtraParams.request_id.toInt()
                                    )
                                }

                                KneebuUtils.dismissProgressDialog()

                                val userModel: SignUpModelData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                                // The stored count is lowered only while it is positive, so it
                                // never drops below zero. For example, 3 becomes 2, and 0 stays 0
                                // and is not saved again.
                                if (userModel.unread_notification_cnt > 0) {
                                    userModel.unread_notification_cnt = userModel.unread_notification_cnt - 1
                                    KneebuApplication.loginUser(userModel, sharedPreferences, true)
                                }
                                GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.success_read_msg)))
                                // Navigation happens only after the server returns 200. On a
                                // non-200 status or an error, the row stays unread and no screen
                                // opens.
                                openRespectiveScreen(notificationModelExtraParams, sp_user_id, position)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(it.message, activity)
                            }
                        }
                    },
                    { throwable ->

                        if (!isAdded) {
                            return@subscribe
                        }

                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                    }
                )
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Marks the tapped row read locally, then chooses a screen from notification_for. Types that
     * match no branch, such as promotions, are only marked read and open nothing. The position
     * must be a valid index into notificationDataList.
     */
    private fun openRespectiveScreen(
        notificationModelExtraParams: NotificationModelExtraParams,
        sp_user_id: Int,
        position: Int
    ) {

        // Rows that reach this method through doReadNotification are still unread locally, so they
        // are flipped here and the single row is redrawn.
        if (notificationDataList[position].read == getString(R.string.unread)) {
            notificationDataList[position].read = getString(R.string.read)
            adapter.notifyItemChanged(position)
        }
        // Resume, started and pause notifications open NotificationDetailsFragment for the
        // request. Completion opens the completed-service screen and also passes the recurring
        // type.
        if (notificationModelExtraParams.notification_for == getString(R.string.service_resume)) {
            openProviderProfile(
                notificationModelExtraParams,
                sp_user_id,
                notificationModelExtraParams.request_id
            )
        } else if (notificationModelExtraParams.notification_for == getString(R.string.service_completion)) {
            openServiceCompletionFragment(
                notificationModelExtraParams,
                sp_user_id,
                notificationModelExtraParams.request_id, notificationModelExtraParams.recurring_type
            )
        } else if (notificationModelExtraParams.notification_for == getString(R.string.service_started)) {
            openProviderProfile(
                notificationModelExtraParams,
                sp_user_id,
                notificationModelExtraParams.request_id
            )
        } else if (notificationModelExtraParams.notification_for == getString(R.string.service_pause)) {
            openProviderProfile(
                notificationModelExtraParams,
                sp_user_id,
                notificationModelExtraParams.request_id
            )
        } else if (notificationModelExtraParams.notification_for == getString(R.string.service_start)) {

            // Service-start and touch-back notifications open the provider profile without a
            // request id.
            openProviderProfileForTouch(
                notificationModelExtraParams,
                sp_user_id
            )
        } else if (notificationModelExtraParams.notification_for == getString(R.string.request_accepted)) {
            openSPProfile(
                notificationModelExtraParams,
                sp_user_id
            )
        } else if (notificationModelExtraParams.notification_for == getString(R.string.touch_back)) {
            openProviderProfileForTouch(
                notificationModelExtraParams,
                sp_user_id
            )
        } else if (notificationModelExtraParams.notification_for == "support_reply") {
            // A null or "0" contact_id means there is no thread to show, so nothing is opened for
            // that support reply.
            if (notificationModelExtraParams.contact_id != null && notificationModelExtraParams.contact_id != "0") {
                val bundle = Bundle()
                bundle.putString("thread_id", notificationModelExtraParams.contact_id)
                val fragment: Fragment = ThreadMessagesFragment()
                fragment.arguments = bundle
                // Every destination is added on top of this fragment with a back-stack entry, so
                // pressing back removes it and returns to this list.
                activity?.getSupportFragmentManager()?.beginTransaction()?.addToBackStack(null)
                    ?.add(R.id.frameContainer, fragment)?.commit()
            }
        }
    }

    /**
     * category_id and request_id arrive as strings and are parsed with toInt. A value that is not
     * numeric throws NumberFormatException before any fragment is shown.
     */
    private fun openProviderProfile(
        notificationModelExtraParams: NotificationModelExtraParams,
        sp_user_id: Int,
        request_id: String
    ) {
        val bundle = Bundle()
        bundle.putInt("cat_id", notificationModelExtraParams.category_id.toInt())
        bundle.putInt("provider_id", sp_user_id)
        bundle.putInt("request_id", request_id.toInt())
        val fragment: Fragment = NotificationDetailsFragment()
        fragment.arguments = bundle
        activity?.getSupportFragmentManager()?.beginTransaction()?.addToBackStack(null)
            ?.add(R.id.frameContainer, fragment)?.commit()
    }


    /**
     * This uses the same bundle keys as openProviderProfile, plus "recurring", which is passed
     * through unchanged as a string.
     */
    private fun openServiceCompletionFragment(
        notificationModelExtraParams: NotificationModelExtraParams,
        sp_user_id: Int,
        request_id: String,
        recurring_type: String
    ) {
        val bundle = Bundle()
        bundle.putInt("cat_id", notificationModelExtraParams.category_id.toInt())
        bundle.putInt("provider_id", sp_user_id)
        bundle.putInt("request_id", request_id.toInt())
        bundle.putString("recurring", recurring_type)
        val fragment: Fragment = CompletedServiceDetailFragment()
        fragment.arguments = bundle
        activity?.getSupportFragmentManager()?.beginTransaction()?.addToBackStack(null)
            ?.add(R.id.frameContainer, fragment)?.commit()
    }

    /**
     * Builds the same bundle and target fragment as openSPProfile: cat_id and provider_id only,
     * with no request id.
     */
    private fun openProviderProfileForTouch(
        notificationModelExtraParams: NotificationModelExtraParams,
        sp_user_id: Int
    ) {
        val bundle = Bundle()
        bundle.putInt("cat_id", notificationModelExtraParams.category_id.toInt())
        bundle.putInt("provider_id", sp_user_id)
        val fragment: Fragment = ProfileDetailsFragment()
        fragment.arguments = bundle
        activity?.getSupportFragmentManager()?.beginTransaction()?.addToBackStack(null)
            ?.add(R.id.frameContainer, fragment)?.commit()
    }

    private fun openSPProfile(
        notificationModelExtraParams: NotificationModelExtraParams,
        sp_user_id: Int
    ) {
        val bundle = Bundle()
        bundle.putInt("cat_id", notificationModelExtraParams.category_id.toInt())
        bundle.putInt("provider_id", sp_user_id)
        val fragment: Fragment = ProfileDetailsFragment()
        fragment.arguments = bundle
        activity?.getSupportFragmentManager()?.beginTransaction()?.addToBackStack(null)
            ?.add(R.id.frameContainer, fragment)?.commit()
    }

    /**
     * The numeric id is sent to the read endpoint as a string.
     */
    private fun readNotfication(notificationId: Int): Observable<CommonModel> {
        return APIServices().apiInterface.readNotification(notificationId.toString())
    }

    /**
     * This is the bus handler. It reacts only to the refresh_language message, re-reading the
     * toolbar title so it shows the string for the new locale, and ignores all other messages.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
                getString(R.string.notification)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        GlobalBus.getBus().unregister(this)
    }
}
