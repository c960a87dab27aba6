/*
 * Shows a static content page: the page name comes from the fragment's arguments and is sent to
 * the page API on a background thread. The reply's title fills the toolbar and its HTML
 * description loads into the web view. A progress dialog covers the request and is dismissed by
 * the reply or error handler, while no connection or a non-200 status ends in a snackbar.
 */
package com.welletix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.welletix.user.R
import com.welletix.user.models.GetPageModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import im.delight.android.webview.AdvancedWebView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class AboutUsFragment : BaseFragment() {

    private var staticPageName: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment must be created with arguments, or this throws; a missing page key falls
        // back to an empty name.
        val bundle: Bundle = arguments!!
        staticPageName = bundle.getString("staticPageTitleKey") ?: ""

        // Runs only after staticPageName is set, since getData reads that field.
        callStaticContentWS()
    }

    private fun callStaticContentWS() {
        // Offline, no request is made and no progress dialog is shown; only the network error
        // snackbar appears.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            getData()!!.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { response ->
                        // The page can arrive after the user left the screen.
                        if (!isAdded) return@Consumer
                        if (null != response) {
                            // Only status 200 counts as success; any other status shows the
                            // server's message instead of the page.
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = response.data.title
                                requireView().findViewById<AdvancedWebView>(R.id.webview_data).loadHtml(
                                        response.data.description,
                                        "text/html; charset=UTF-8",
                                        "UTF-8")
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, Consumer { throwable ->
                        KneebuUtils.dismissProgressDialog()
                        // The dialog is dismissed and the error logged before the attachment
                        // check, so both happen even after the screen is gone; getString needs an
                        // attached fragment.
                        Log.e("API error", throwable.toString())
                        if (!isAdded) return@Consumer
                        val error = getString(R.string.something_went_wrong)
                        KneebuUtils.showSnackBar(error, activity)
                    })
        } else {
            val error = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(error, activity)
        }
    }

    /**
     * Each call builds a new client, and the returned request carries the current staticPageName.
     */
    private fun getData(): Observable<GetPageModel>? {
        val client = APIServices()
        return client.apiInterface.getPage(staticPageName)
    }
}
