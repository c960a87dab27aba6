// Stand-in for im.delight.android.webview.AdvancedWebView (library not available here): a plain
// WebView with the loadHtml form the app calls.
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {
    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows html as a page with the given base URL and history URL. */
    public void loadHtml(String html, String baseUrl, String historyUrl) {
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", historyUrl);
    }
}
