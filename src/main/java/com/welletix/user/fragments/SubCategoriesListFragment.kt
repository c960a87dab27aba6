/*
 * Shows the sub-categories of the category passed in as cat_id and cat_name in a two-column grid,
 * and opens a CategoryMapFragment for a tapped sub-category. onViewCreated sets the title from the
 * arguments, starts the request, and then attaches the grid and the adapter. The response,
 * delivered on the main thread, is passed to the adapter by getSubCategoryWS. The request uses the
 * catId field, so the arguments are read before the request starts.
 */
package com.welletix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.R
import com.welletix.user.adapter.SubCategoriesAdapter
import com.welletix.user.models.SubCategoryData
import com.welletix.user.models.SubCategoryModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SubCategoriesListFragment : BaseFragment() {


    private var catId: Int = 0
    private var catName: String = ""
    private lateinit var adapter: SubCategoriesAdapter
    private lateinit var categoryData: SubCategoryModel

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
                R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getInt returns a non-null Int whenever arguments exist, so this check passes exactly
        // when arguments is non-null; a missing cat_id then reads as 0.
        if (arguments?.getInt("cat_id") != null) {
            catId = requireArguments().getInt("cat_id")
            catName = requireArguments().getString("cat_name") ?: ""
        }

        // With no arguments the title stays empty.
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = catName

        getSubCategoryWS()

        requireView().findViewById<RecyclerView>(R.id.rv_categories).layoutManager = GridLayoutManager(context,2)
        // Each tapped item opens its own map screen.
        adapter = SubCategoriesAdapter {
            openCategoryMapFragment(it)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_categories).adapter = adapter

    }

    /**
     * Passes the sub-category's id and name under the same cat_id and cat_name keys this fragment
     * reads. It adds the new fragment over the current one in frameContainer with a back-stack
     * entry, so the back button returns here. If the activity is gone, the ?. calls skip the
     * transaction.
     */
    private fun openCategoryMapFragment(subCategory: SubCategoryData) {
        val fragment = CategoryMapFragment()
        val bundle = Bundle()
        bundle.putInt("cat_id", subCategory.id)
        bundle.putString("cat_name", subCategory.category_name)
        fragment.arguments = bundle
        val transction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
        transction?.addToBackStack(null)
        transction?.add(R.id.frameContainer, fragment)?.commit()
    }

    /**
     * Fetches the sub-category list once; status 200 fills the adapter, any other status shows the
     * server's message, and a failed request shows a generic error.
     */
    private fun getSubCategoryWS() {

        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)

            getData().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The list can arrive after the user left the screen.
                        if (!isAdded) return@subscribe
                        if (it != null) {
                            if (it.status == 200) {

                                KneebuUtils.dismissProgressDialog()
                                // Kept in a field as the last successful response.
                                categoryData = it
                                adapter.setListItems(requireActivity(), categoryData.data)

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(it.message, activity)
                            }
                        }
                    }, {

                        // The dialog is closed before the isAdded check, so it is dismissed even
                        // when the screen has been left.
                        KneebuUtils.dismissProgressDialog()

                        Log.e("API error", it.toString())
                        if (!isAdded) return@subscribe
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)

                    })

        } else {
            // Offline: no dialog was shown, so only the network error is displayed.
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Sends catId as a string; a new APIServices is created for each call.
     */
    private fun getData(): Observable<SubCategoryModel> {
        val apiServices: APIServices = APIServices()
        return apiServices.apiInterface.getSubCategory(catId.toString())
    }
}
