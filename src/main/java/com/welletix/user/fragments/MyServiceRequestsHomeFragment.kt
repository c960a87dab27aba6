/*
 * Shows a three-tab pager of service requests (requested, recurring, completed) and keeps it up to
 * date with app events. In onViewCreated, setViews fills the toolbar and builds the pager adapter,
 * and then the tab strip is bound to the pager. When the fragment is opened with a
 * notification_type argument, the recurring_type argument picks the starting tab. While its view
 * exists, the fragment listens on the global bus. A language-refresh message reruns setViews, so
 * titles and pages are rebuilt with the current strings.
 */
package com.welletix.user.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.welletix.user.R
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import org.greenrobot.eventbus.Subscribe

class MyServiceRequestsHomeFragment : BaseFragment() {

    /**
     * Read from the recurring_type argument; empty when that argument is missing.
     */
    private var recurringType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered here and unregistered in onDestroyView, so a view made again on the same
        // instance registers once, and the handler's views exist while it is registered.
        GlobalBus.getBus().register(this)
        KneebuUtils.getCurrencyValueAPI(requireContext(), requireActivity(), "USD", "")
        return inflater.inflate(R.layout.fragment_my_service_requests_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setViews()

        // Runs after setViews, so the pager already has its adapter and the tabs take their labels
        // from getPageTitle.
        requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(
            requireView().findViewById<ViewPager>(
                R.id.view_pager_service_request
            )
        )
        // Only a notification launch picks the tab; otherwise the pager stays on its first page.
        if (arguments?.getString("notification_type") != null) {
            recurringType = arguments!!.getString("recurring_type") ?: ""
            // For example, recurring_type "recurring" opens page 1, the recurring tab; an empty or
            // unknown value leaves the pager where it is.
            when (recurringType) {
                "non_recurring" -> {
                    requireView().findViewById<ViewPager>(R.id.view_pager_service_request)
                        .setCurrentItem(0)
                }
                "recurring" -> {
                    requireView().findViewById<ViewPager>(R.id.view_pager_service_request)
                        .setCurrentItem(1)
                }
                else -> {

                }
            }

        }




    }

    private fun setViews() {

        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            getString(R.string.my_service_req)

        requireView().findViewById<AppCompatEditText>(R.id.et_search_text).hint =
            getString(R.string.search_provider)



        // Each call builds a new adapter and new page fragments, in tab order: index 0 requested,
        // 1 recurring, 2 completed.
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(UpcomingRequestsFragment(), getString(R.string.RequestedTab))
        adapter.addFragment(RecurringRequestsFragment(), getString(R.string.recurring))
        adapter.addFragment(CompletedRequestsFragment(), getString(R.string.Completed))
        // With three pages, a limit of 1 keeps the pages next to the current one alive; from the
        // middle page, all three stay.
        requireView().findViewById<ViewPager>(R.id.view_pager_service_request).setOffscreenPageLimit(
            1
        )
        requireView().findViewById<ViewPager>(R.id.view_pager_service_request).setAdapter(adapter)
    }


    /**
     * Keeps pages and titles in two parallel lists indexed by position, and addFragment appends to
     * both so they stay the same length. After the three adds in setViews, getCount is 3 and
     * position 2 gives CompletedRequestsFragment with the Completed title.
     */
    class ViewPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {
        private val mFragmentList: MutableList<Fragment> = ArrayList()
        private val mFragmentTitleList: MutableList<String> = ArrayList()

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }


    private fun initViews() {

        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            getString(R.string.my_service_req)

        requireView().findViewById<AppCompatEditText>(R.id.et_search_text).hint =
            getString(R.string.search_provider)
    }


    /**
     * Compares the message text to the localized refresh_language string; only that message
     * rebuilds the views, and any other is ignored.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {

        when {
            activityFragmentMessage.message == getString(R.string.refresh_language) -> {
                setViews()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }
}
