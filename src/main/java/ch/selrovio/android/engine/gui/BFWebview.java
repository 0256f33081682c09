package ch.selrovio.android.engine.gui;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

/**
 * Easy way to show webviews in your unity android app.
 * 
 */
public class BFWebview {

    /**
     * Unity's callback compares this exact text, so a change here must match the Unity side.
     */
    public static final String WEBVIEW_LOADED_OK = "Webview loaded OK";
    public static final String WEBVIEW_LOADED_ERROR = "Webview loaded ERROR";

    private FrameLayout frameLayout = null;
    public static BFWebview instance = null;


    /**
     * Only needed internaly: the webview is not shown.
     */
    public BFWebview() {

    }

    /**
     * Inits a webview in your unity app.
     * 
     * @param urlOrHtml
     *            represents a URL or HTML
     *            (<html><head></head><body><h1>Hello World</h1></body></html>)
     * @param x
     *            x position of the webview
     * @param y
     *            y position of the webview
     * @param w
     *            width the webview
     * @param h
     *            height the webview
     * @param callbackObject
     *            unity callbackObject
     * @param callbackMethod
     *            unity callbackMethod
     * @param isURL
     *            set true if urlOrHtml param is a url, else the webview
     *            interpretet it like html.
     */
    public BFWebview(final String urlOrHtml, final int x, final int y, final int w, final int h,
            final String callbackObject, final String callbackMethod, final boolean isURL) {
        // Set before the UI work runs. Each new webview replaces it, so removeBFWebview only
        // affects the most recently created one.
        instance = this;
        // Views must be created and attached on the UI thread. The Thread is used only as a
        // Runnable and is never started.
        UnityPlayer.currentActivity.runOnUiThread(new Thread() {
            public void run() {
                frameLayout = new FrameLayout(UnityPlayer.currentActivity);
                // Position comes from padding, so the layout has to grow by the offset. For
                // example, x=10, y=20, w=300, h=200 gives a 310x220 layout padded 10 left and 20
                // top, which leaves a 300x200 area.
                FrameLayout.LayoutParams lparms = new FrameLayout.LayoutParams(w + x, h + y);
                frameLayout.setPadding(x, y, 0, 0);
                frameLayout.setLayoutParams(lparms);
                WebView wv = new WebView(UnityPlayer.currentActivity);
                wv.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, WEBVIEW_LOADED_OK);
                    }

                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, WEBVIEW_LOADED_ERROR);
                    };
                });

                if (isURL) {
                    wv.loadUrl(urlOrHtml);
                } else {
                    wv.loadData(urlOrHtml, "text/html", null);
                }
                frameLayout.addView(wv);
                // The same layout params are reused for the content view. Every call adds another
                // layer on top of the activity.
                UnityPlayer.currentActivity.addContentView(frameLayout, lparms);
            }
        });
    }


    /**
     * Call from unity to show the webview to the URL.
     * 
     * @param url
     *            the URL to load
     * @param x
     *            x position of the webview
     * @param y
     *            y position of the webview
     * @param w
     *            width the webview
     * @param h
     *            height the webview
     * @param callbackObject
     *            unity callbackObject
     * @param callbackMethod
     *            unity callbackMethod
     */
    public static void addWebviewWithURL(String url, int x, int y, int w, int h, String callbackObject, String callbackMethod) {
        new BFWebview(url, x, y, w, h, callbackObject, callbackMethod, true);
    }

    /**
     * Call from unity to show the webview with the given HTML.
     * 
     * @param html
     *            the HTML to show
     *            (<html><head></head><body><h1>Hello World</h1></body></html>)
     * @param x
     *            x position of the webview
     * @param y
     *            y position of the webview
     * @param w
     *            width the webview
     * @param h
     *            height the webview
     * @param callbackObject
     *            unity callbackObject
     * @param callbackMethod
     *            unity callbackMethod
     */
    public static void addWebviewWithHTML(String html, int x, int y, int w, int h, String callbackObject, String callbackMethod) {
        new BFWebview(html, x, y, w, h, callbackObject, callbackMethod, false);
    }

    /**
     * Call from unity to remove the webview.
     */
    public static void removeBFWebview() {
        // If no webview was ever created, nothing happens.
        if (instance != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Thread() {
                public void run() {
                    // This clears only the WebView children. The empty FrameLayout stays in the
                    // content view, and instance is kept, so repeated calls do nothing more.
                    instance.frameLayout.removeAllViews();
                }
            });
        }
    }
}
