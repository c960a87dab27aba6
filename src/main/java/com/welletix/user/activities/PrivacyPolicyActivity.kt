/*
 * Shows one static page in a WebView, with the page name passed in the "staticPageTitleKey" extra
 * and shown as the toolbar title. If the name equals the stripe string resource, a fixed external
 * URL is loaded with JavaScript, DOM storage and zoom turned on. For any other name, the name is
 * sent to the getPage endpoint. The returned HTML description is then rendered, and the returned
 * title replaces the toolbar text. staticPageName must be set in onCreate before
 * callStaticContentWS runs, because getData reads it to build the request.
 */
package com.welletix.user.activities

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import com.welletix.user.R
import com.welletix.user.models.GetPageModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_about_us.*

class PrivacyPolicyActivity : BaseActivity() {

    // Read by getData when building the request. Falls back to an empty string when the extra is
    // absent.
    private var staticPageName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)

        // setSupportActionBar must run before setNavigationHomeAsUp, because supportActionBar is
        // null until a toolbar is installed.
        toolbar.setBackgroundColor(ContextCompat.getColor(this@PrivacyPolicyActivity, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        staticPageName = intent.getStringExtra("staticPageTitleKey") ?: ""
        common_toolbar_title.text = staticPageName

        // Compares against the localized resource text, so the caller must pass that same
        // localized string to get the WebView branch.
        if (staticPageName == getString(R.string.stripe)) {
            webview_data.loadUrl("https://stripe.com/us/connect-account/legal")

            // Enable Javascript
            webview_data.settings.javaScriptEnabled = true
            webview_data.settings.domStorageEnabled = true
            webview_data.webChromeClient = WebChromeClient()
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webview_data.webViewClient = WebViewClient()

            //webview setting
            webview_data.settings.useWideViewPort = true
            webview_data.settings.loadWithOverviewMode = true
            webview_data.settings.builtInZoomControls = true
            webview_data.settings.displayZoomControls = false
            // Font size is in CSS pixels and applies only where the page sets no size of its own.
            webview_data.settings.defaultFontSize = 20
            webview_data.isVerticalScrollBarEnabled = true
            webview_data.isHorizontalScrollBarEnabled = true
            webview_data.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        } else {
            callStaticContentWS()
        }
    }

    // The built-in title is hidden because the layout's common_toolbar_title shows the page name
    // instead.
    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }


    // Runs the request on the io scheduler and delivers the result on the main thread. Both the
    // success and error paths dismiss the progress dialog that was shown just before.
    private fun callStaticContentWS() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            getData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    data?.let { getPageModel ->
                        if (getPageModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            common_toolbar_title.text = getPageModel.data.title
                            // With a null base URL, relative links or images in the description
                            // have nothing to resolve against.
                            webview_data.loadDataWithBaseURL(null, getPageModel.data.description, "text/html", "UTF-8", null)
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(getPageModel.message, this@PrivacyPolicyActivity)
                        }
                    }
                }, { error ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", error.toString())
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this@PrivacyPolicyActivity)
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    // The home id is the toolbar's up arrow. The activity finishes, and the event still goes on to
    // super, whose result is returned.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    // A new APIServices instance is built on each call.
    private fun getData(): Observable<GetPageModel> {
        return APIServices().apiInterface.getPage(staticPageName)
    }
}
