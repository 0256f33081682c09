package ch.selrovio.android.engine.gui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import ch.calmetix.moskito.BFPlayer;
import ch.calmetix.moskito.UnityHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BFWebviewTest {

    private BFPlayer player;

    @Before
    public void launch() {
        player = UnityHost.launch();
    }

    private List<WebView> webViews() {
        shadowOf(getMainLooper()).idle();
        return UnityHost.webViews(player.getWindow().getDecorView());
    }

    @Test
    public void urlWebviewIsPlacedAndReportsLoaded() {
        BFWebview.addWebviewWithURL("https://www.example.org/", 10, 20, 300, 200, "Game", "OnWebview");
        WebView webView = webViews().get(0);
        assertEquals("https://www.example.org/", shadowOf(webView).getLastLoadedUrl());
        View frame = (View) webView.getParent();
        assertEquals(310, frame.getLayoutParams().width);
        assertEquals(220, frame.getLayoutParams().height);
        assertEquals(10, frame.getPaddingLeft());
        assertEquals(20, frame.getPaddingTop());
        assertEquals(0, webView.getPaddingLeft());
        assertEquals(0, webView.getPaddingTop());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.example.org/");
        assertEquals("Game.OnWebview: Webview loaded OK", UnityHost.lastMessage());
    }

    @Test
    public void htmlWebviewShowsTheHtmlAndReportsLoadErrors() {
        String html = "<html><head></head><body><h1>Hello World</h1></body></html>";
        BFWebview.addWebviewWithHTML(html, 0, 0, 320, 480, "Game", "OnWebview");
        WebView webView = webViews().get(0);
        assertEquals(html, shadowOf(webView).getLastLoadData().data);
        assertEquals("text/html", shadowOf(webView).getLastLoadData().mimeType);

        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "unreachable", "about:blank");
        assertEquals("Game.OnWebview: Webview loaded ERROR", UnityHost.lastMessage());
    }

    @Test
    public void removeTakesOnlyTheLatestWebview() {
        BFWebview.instance = null;
        BFWebview.removeBFWebview();
        assertEquals(0, webViews().size());

        BFWebview.addWebviewWithURL("https://www.example.org/first", 0, 0, 320, 240, "Game", "OnWebview");
        BFWebview.addWebviewWithURL("https://www.example.org/second", 0, 240, 320, 240, "Game", "OnWebview");
        BFWebview.removeBFWebview();
        List<WebView> left = webViews();
        assertEquals(1, left.size());
        assertEquals("https://www.example.org/first", shadowOf(left.get(0)).getLastLoadedUrl());
        assertNull(UnityHost.lastMessage());
    }
}
