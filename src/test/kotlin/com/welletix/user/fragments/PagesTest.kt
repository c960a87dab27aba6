/*
 * Robolectric tests check what the web views of the static pages and of the Zoom authorization
 * screen load. Each drawer item pushes an AboutUsFragment, and the test reads that fragment's
 * toolbar title and the HTML last handed to its web view. The terms link on the sign-up screen
 * opens PrivacyPolicyActivity; a "Stripe" title extra makes that activity load a remote address
 * instead. For Zoom, the demo screen starts the web view activity. Page-finished callbacks decide
 * whether it closes, and the code from the redirect travels back as the demo's activity result.
 */
package com.welletix.user.fragments

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.welletix.user.AppTest
import com.welletix.user.R
import com.welletix.user.activities.PrivacyPolicyActivity
import com.welletix.user.activities.SignUpActivity
import com.welletix.user.activities.ZoomDemoActivity
import com.welletix.user.activities.ZoomWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Job 19: static pages; job 21: the Zoom authorization. */
class PagesTest : AppTest() {

    /**
     * All three drawer items show the same fragment class, so each pass must tell a newly pushed
     * page apart from the one already on top.
     */
    @Test
    fun drawerPagesAndTheTermsPage() {
        signedIn()
        val home = home()
        for ((item, title, text) in listOf(Triple(R.id.nav_about_us, "About Us", "Find trusted local service providers."),
                Triple(R.id.nav_terms, "Terms and Conditions", "Use the service fairly."),
                Triple(R.id.nav_privacy, "Privacy Policy", "We keep only what the service needs."))) {
            // The previous top is kept because it is also an AboutUsFragment, so without the
            // identity check the wait would pass at once on the old page.
            val before = home.top
            home.drawer(item)
            waitFor("page $title") { home.top is AboutUsFragment && home.top !== before }
            val page = home.top as AboutUsFragment
            // The title is awaited before the web view is read, so the body is checked only once
            // the page has been filled in.
            waitFor(title) { (page.find(R.id.toolbar_title) as TextView).text.toString() == title }
            // The shadow records the last loadDataWithBaseURL call, and only a substring of its
            // data is compared, not the whole page.
            assertTrue(shadowOf(page.find(R.id.webview_data) as WebView).lastLoadDataWithBaseURL.data.contains(text))
        }
        leaveBeforeReply(home) { home.drawer(R.id.nav_about_us) }  // the page comes after the user left

        // The sign-up activity is built on its own, outside the home screen, and the tap on its
        // terms link is what starts PrivacyPolicyActivity.
        Robolectric.buildActivity(SignUpActivity::class.java).setup().get().findViewById<android.view.View>(R.id.txt_terms).performClick()
        val terms = next(PrivacyPolicyActivity::class.java)
        // Loaded as HTML with a base URL: a plain data URL would end the page at the colour's "#".
        waitFor("terms") { shadowOf(terms.findViewById<WebView>(R.id.webview_data)).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(terms.findViewById<WebView>(R.id.webview_data)).lastLoadDataWithBaseURL.data.contains("color:#2a6f97\">Terms</h2><p>Use the service fairly."))

        // The "staticPageTitleKey" extra selects the page. With "Stripe", the activity loads a URL
        // through loadUrl, so lastLoadedUrl is checked rather than the loaded data.
        val stripe = Robolectric.buildActivity(PrivacyPolicyActivity::class.java,
            Intent(app, PrivacyPolicyActivity::class.java).putExtra("staticPageTitleKey", "Stripe")).setup().get()
        assertEquals("https://stripe.com/us/connect-account/legal", shadowOf(stripe.findViewById<WebView>(R.id.webview_data)).lastLoadedUrl)
    }

    @Test
    fun zoomAuthorizeReturnsTheCode() {
        val demo = Robolectric.buildActivity(ZoomDemoActivity::class.java).setup().get()
        demo.findViewById<android.view.View>(R.id.bt_authorize).performClick()
        // The intent that the authorize tap started is taken from the application shadow. It is
        // used once to build the web view activity and again to deliver that activity's result, so
        // the demo can match the result to its request.
        val started = shadowOf(app).nextStartedActivity
        val web = Robolectric.buildActivity(ZoomWebViewActivity::class.java, started).setup().get()
        val view = web.findViewById<WebView>(R.id.webview_data)
        // Only the prefix of the authorize URL is checked, not its query parameters.
        assertTrue(shadowOf(view).lastLoadedUrl.startsWith("https://zoom.us/oauth/authorize?"))
        // The web view reports the pages it finished: the login page keeps the screen, the redirect ends it.
        val client = shadowOf(view).webViewClient
        client.onPageFinished(view, "https://zoom.us/signin")
        assertTrue(!web.isFinishing)
        // The redirect carries a code parameter. The activity finishes, and the extra holds the
        // bare code "abc123", not the whole URL.
        client.onPageFinished(view, "https://www.clinic-app.example/mtnWebhook/?code=abc123")
        assertTrue(web.isFinishing)
        assertEquals("abc123", shadowOf(web).resultIntent.getStringExtra("redirect_url"))
        // Feeding the result back through receiveResult makes the demo handle it, and the demo
        // logs "received" under the tag "Authorize code".
        shadowOf(demo).receiveResult(started, Activity.RESULT_OK, shadowOf(web).resultIntent)
        assertTrue(ShadowLog.getLogsForTag("Authorize code").any { it.msg == "received" })
    }
}
