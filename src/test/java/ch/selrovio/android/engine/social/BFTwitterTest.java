package ch.selrovio.android.engine.social;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;

import ch.calmetix.moskito.BFPlayer;
import ch.calmetix.moskito.UnityHost;

import com.twitter.stub.TwitterApiServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BFTwitterTest {

    private TwitterApiServer server;
    private SharedPreferences prefs;
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private PrintStream stdout;
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private URI mainThreadCall;

    @Before
    public void launch() throws Exception {
        server = TwitterApiServer.start();
        BFPlayer player = UnityHost.launch();
        prefs = player.getSharedPreferences(BFTwitter.PREFS_NAME, 0);
        stdout = System.out;
        System.setOut(new PrintStream(serverLog, true));
        // Every connection asks the proxy selector first, on the thread that opens it.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if (getMainLooper().isCurrentThread()) {
                    mainThreadCall = uri;
                }
                return List.of(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void stop() {
        ProxySelector.setDefault(proxySelector);
        System.setOut(stdout);
        server.stop();
        assertNull("Android allows no network access on the main thread", mainThreadCall);
    }

    private void saveTokens(String token, String secret) {
        prefs.edit().putString("twittertoken", token).putString("twittersecrettoken", secret).commit();
    }

    /** The sign-in dialog's web view, once it shows Twitter's sign-in page. */
    private WebView signInPage() {
        WebView page = UnityHost.dialogWebView();
        UnityHost.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/oauth/authenticate?oauth_token="));
        return page;
    }

    /** Plays the end of Twitter's sign-in, which reaches the callback address. */
    private void signIn(WebView page) {
        shadowOf(page).getWebViewClient().onLoadResource(page, "http://www.oauth-return.example/?oauth_verifier=1");
    }

    private static void awaitMessage() {
        UnityHost.idleUntil(() -> UnityHost.lastMessage() != null);
    }

    @Test
    public void postSignsInSavesTokensAndSendsTheEditedText() {
        BFTwitter.postTwitter("I just played", "consumer-key", "consumer-secret", "Game", "OnTwitter");
        signIn(signInPage());
        UnityHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(prefs.getString("twittertoken", "").isEmpty());
        assertFalse(prefs.getString("twittersecrettoken", "").isEmpty());

        EditText input = (EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals("I just played", input.getText().toString());
        input.setText("I just played, edited");
        UnityHost.tap(DialogInterface.BUTTON_POSITIVE);
        awaitMessage();
        assertTrue(serverLog.toString().contains("status update \"I just played, edited\""));
        assertEquals("Game.OnTwitter: Twitter post done", UnityHost.lastMessage());
    }

    @Test
    public void savedTokensGoStraightToTheEditDialogWhereCancelIsAnError() {
        saveTokens("1-token", "token-secret");
        BFTwitter.postTwitter("I just played", "consumer-key", "consumer-secret", "Game", "OnTwitter");
        UnityHost.tap(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(serverLog.toString().contains("status update"));
        assertEquals("Game.OnTwitter: Twitter post error", UnityHost.lastMessage());
    }

    @Test
    public void loadErrorOfTheSignInPageClearsTheTokens() {
        saveTokens("1-token", "");
        BFTwitter.postTwitter("I just played", "consumer-key", "consumer-secret", "Game", "OnTwitter");
        WebView page = signInPage();
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "unreachable", shadowOf(page).getLastLoadedUrl());
        shadowOf(getMainLooper()).idle();
        assertEquals("", prefs.getString("twittertoken", null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Game.OnTwitter: Twitter post error", UnityHost.lastMessage());
    }

    @Test
    public void followSignsInAndFollowsTheUser() {
        BFTwitter.followTwitter("783214", "consumer-key", "consumer-secret", "Game", "OnTwitter");
        signIn(signInPage());
        awaitMessage();
        assertTrue(serverLog.toString().contains("follow user_id 783214"));
        assertEquals("Game.OnTwitter: Twitter Follow OK", UnityHost.lastMessage());
    }

    @Test
    public void savedTokensFollowWithoutSignIn() {
        saveTokens("1-token", "token-secret");
        BFTwitter.followTwitter("783214", "consumer-key", "consumer-secret", "Game", "OnTwitter");
        awaitMessage();
        assertTrue(serverLog.toString().contains("follow user_id 783214"));
        assertEquals("Game.OnTwitter: Twitter Follow OK", UnityHost.lastMessage());
    }

    @Test
    public void failedRequestTokenIsAnError() {
        server.stop();
        BFTwitter.postTwitter("I just played", "consumer-key", "consumer-secret", "Game", "OnTwitter");
        awaitMessage();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Game.OnTwitter: Twitter post error", UnityHost.lastMessage());
    }

    @Test
    public void failedAccessTokenIsAnError() {
        BFTwitter.followTwitter("783214", "consumer-key", "consumer-secret", "Game", "OnTwitter");
        WebView page = signInPage();
        server.stop();
        signIn(page);
        awaitMessage();
        assertEquals("Game.OnTwitter: Twitter post error", UnityHost.lastMessage());
    }

    @Test
    public void followOfAUserIdThatIsNotANumberIsAnError() {
        saveTokens("1-token", "token-secret");
        BFTwitter.followTwitter("@player", "consumer-key", "consumer-secret", "Game", "OnTwitter");
        awaitMessage();
        assertFalse(serverLog.toString().contains("follow user_id"));
        assertEquals("Game.OnTwitter: Twitter Follow ERROR", UnityHost.lastMessage());
    }
}
