/*
 * Runs the category screen from start to end. onViewCreated sets the title, gives rv_categories a
 * two-column GridLayoutManager and a CategoriesAdapter whose taps go to openCategory, then calls
 * getCategoryWS. getCategoryWS fetches the categories off the main thread through getData. Back on
 * the main thread, it saves the unread notification count into the stored user before handing the
 * list to the adapter. Failures and a missing network end in a snackbar.
 */
package com.welletix.user.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.adapter.CategoriesAdapter
import com.welletix.user.models.GetCategoryData
import com.welletix.user.models.GetCategoryModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * First screen of HomeActivity: a two-column grid of the categories. A category with
 * subcategories opens SubCategoriesListFragment, any other opens CategoryMapFragment.
 */
class HomeFragment : BaseFragment() {

    /**
     * Set in onViewCreated before getCategoryWS runs, so it is ready when the subscriber uses it.
     */
    private lateinit var adapter: CategoriesAdapter

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.app_name)

        requireView().findViewById<RecyclerView>(R.id.rv_categories).layoutManager = GridLayoutManager(context, 2)
        adapter = CategoriesAdapter {
            openCategory(it)
        }
        requireView().findViewById<RecyclerView>(R.id.rv_categories).adapter = adapter

        getCategoryWS()
    }

    /**
     * Both screens read cat_id and cat_name from their arguments; add keeps the grid under the
     * new screen, and the back-stack entry lets Back return to it.
     */
    private fun openCategory(category: GetCategoryData) {
        // For example, a count of 3 opens SubCategoriesListFragment, while 0 or a negative count
        // opens CategoryMapFragment.
        val fragment: Fragment = if (category.subcategorycount > 0) SubCategoriesListFragment() else CategoryMapFragment()
        val bundle = Bundle()
        bundle.putInt("cat_id", category.id)
        bundle.putString("cat_name", category.category_name)
        fragment.arguments = bundle
        activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                ?.add(R.id.frameContainer, fragment)?.commit()
    }

    private fun getCategoryWS() {
        // With no connection, no request is made and no progress dialog appears, only the network
        // snackbar.
        if (Connectivity.isConnected(activity)) {
            // The dialog is shown before subscribing. The success branch, the error-status branch
            // and the failure branch each dismiss it.
            KneebuUtils.showProgressDialog(requireActivity(), true)
            // subscribeOn moves the request to an IO thread, and observeOn brings the result back
            // to the main thread, where the views, the dialog and the preferences are used.
            getData().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The answer can come after the fragment left its activity; requireActivity
                        // would throw then, so it is dropped.
                        if (!isAdded) {
                            return@subscribe
                        }
                        if (it != null) {
                            // Only status 200 counts as success. Any other status shows the
                            // server's own message.
                            if (it.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // The response also carries the unread notification count, which
                                // is written to the stored user for the other screens.
                                val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                                user.unread_notification_cnt = it.unread_notification_cnt
                                KneebuApplication.loginUser(user, requireActivity().getSharedPreferences("pref_user", Context.MODE_PRIVATE), true)
                                adapter.setListItems(requireActivity(), it.data)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(it.message, activity)
                            }
                        }
                    }, {
                        KneebuUtils.dismissProgressDialog()
                        // The failure is logged with its text, and the user sees the generic
                        // message instead of the raw error.
                        Log.e("API error", it.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    private fun getData(): Observable<GetCategoryModel> {
        // A new APIServices is made on each call, and the Observable is returned unsubscribed;
        // getCategoryWS chooses its threads.
        return APIServices().apiInterface.getCategory()
    }
}
