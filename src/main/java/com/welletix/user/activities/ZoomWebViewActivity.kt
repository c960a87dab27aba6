/*
 * Loads an OAuth authorize page in a WebView and checks the URL each time a page finishes loading.
 * When that URL starts with the redirect address, it takes the "code" query parameter and returns
 * it to the caller as the "redirect_url" extra with RESULT_OK, then closes. If the redirect is
 * never reached, the activity stays open showing the page.
 */
package com.welletix.user.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.welletix.user.R
import kotlinx.android.synthetic.main.activity_zoom_web_screen.*

class ZoomWebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zoom_web_screen)
        // Scripts and DOM storage are enabled so the loaded page can run its scripts and keep
        // storage.
        webview_data.settings.javaScriptEnabled = true
        webview_data.settings.domStorageEnabled = true
        // Removes the "; wv" token, so pages see the user agent string without that marker.
        webview_data.settings.userAgentString = webview_data.settings.userAgentString.replace("; wv", "")
        webview_data.loadUrl("https://zoom.us/oauth/authorize?client_id=YOUR_ZOOM_CLIENT_ID&response_type=code&redirect_uri=https%3A%2F%2Fwww.clinic-app.example%2FmtnWebhook%2F")
        webview_data.webViewClient = object : WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                // Once the OAuth redirect page loads, hand the authorization code back to the caller
                if (url.toString().startsWith("https://www.clinic-app.example/mtnWebhook/")){
                    // For example, a redirect ending in "?code=abc" returns "abc", while a
                    // redirect without a code returns an empty string.
                    val redirectUri = Uri.parse(url)
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra("redirect_url",redirectUri.getQueryParameter("code")?:"")
                    })
                    finish()
                }
            }
        }
    }
}
