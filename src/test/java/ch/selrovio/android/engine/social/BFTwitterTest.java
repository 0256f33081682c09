package ch.selrovio.android.engine.social;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.PrintStream;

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

    @Before
    public void launch() throws Exception {
        server = TwitterApiServer.start();
        BFPlayer player = UnityHost.launch();
        prefs = player.getSharedPreferences(BFTwitter.PREFS_NAME, 0);
        stdout = System.out;
        System.setOut(new PrintStream(serverLog, true));
    }

    @After
    public void stop() {
        System.setOut(stdout);
        server.stop();
    }

    private void saveTokens(String token, String secret) {
        prefs.edit().putString("twittertoken", token).putString("twittersecrettoken", secret).commit();
    }

    /** Plays Twitter's sign-in page, which ends at the callback address. */
    private void signIn() {
        WebView page = UnityHost.dialogWebView();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/oauth/authenticate?oauth_token="));
        shadowOf(page).getWebViewClient().onLoadResource(page, "http://www.oauth-return.example/?oauth_verifier=1");
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void postSignsInSavesTokensAndSendsTheEditedText() {
        BFTwitter.postTwitter("I just played", "consumer-key", "consumer-secret", "Game", "OnTwitter");
        signIn();
        assertFalse(prefs.getString("twittertoken", "").isEmpty());
        assertFalse(prefs.getString("twittersecrettoken", "").isEmpty());

        EditText input = (EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals("I just played", input.getText().toString());
        input.setText("I just played, edited");
        UnityHost.tap(DialogInterface.BUTTON_POSITIVE);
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
        WebView page = UnityHost.dialogWebView();
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "unreachable", shadowOf(page).getLastLoadedUrl());
        shadowOf(getMainLooper()).idle();
        assertEquals("", prefs.getString("twittertoken", null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Game.OnTwitter: Twitter post error", UnityHost.lastMessage());
    }

    @Test
    public void followSignsInAndFollowsTheUser() {
        BFTwitter.followTwitter("783214", "consumer-key", "consumer-secret", "Game", "OnTwitter");
        signIn();
        assertTrue(serverLog.toString().contains("follow user_id 783214"));
        assertEquals("Game.OnTwitter: Twitter Follow OK", UnityHost.lastMessage());
    }

    @Test
    public void followOfAUserIdThatIsNotANumberIsAnError() {
        saveTokens("1-token", "token-secret");
        BFTwitter.followTwitter("@player", "consumer-key", "consumer-secret", "Game", "OnTwitter");
        shadowOf(getMainLooper()).idle();
        assertFalse(serverLog.toString().contains("follow user_id"));
        assertEquals("Game.OnTwitter: Twitter Follow ERROR", UnityHost.lastMessage());
    }
}
