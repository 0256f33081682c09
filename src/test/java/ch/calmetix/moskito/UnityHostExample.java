package ch.calmetix.moskito;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import ch.selrovio.android.engine.gui.BFWebview;
import ch.selrovio.android.engine.social.BFFacebook;
import ch.selrovio.android.engine.social.BFSms;
import ch.selrovio.android.engine.social.BFTwitter;

import com.twitter.stub.TwitterApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: launches BFPlayer as Android would and calls the bridges as a game's script
 * would, printing every UnitySendMessage. Where Android's apps, the Facebook login, Twitter's sign-in
 * page or the user would answer, it plays them. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playGame() throws Exception {
        ShadowLog.stream = System.out;
        BFPlayer player = UnityHost.launch();

        System.out.println("canSendSMS without an SMS app: " + BFSms.canSendSMS());
        BFSms.sendSMS("+41790000000", "Join my game", "Game", "OnSms");
        UnityHost.installSmsApp(player);
        System.out.println("canSendSMS with an SMS app: " + BFSms.canSendSMS());
        BFSms.sendSMS("+41790000000", "Join my game", "Game", "OnSms");
        Intent sms = shadowOf(player).getNextStartedActivityForResult().intent;
        shadowOf(player).receiveResult(sms, Activity.RESULT_OK, null);

        BFWebview.addWebviewWithHTML("<html><body><h1>Hello World</h1></body></html>", 10, 20, 300, 200, "Game", "OnWebview");
        BFWebview.addWebviewWithURL("https://www.example.org/", 0, 0, 320, 480, "Game", "OnWebview");
        shadowOf(getMainLooper()).idle();
        for (WebView webView : UnityHost.webViews(player.getWindow().getDecorView())) {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        }
        BFWebview.removeBFWebview();
        shadowOf(getMainLooper()).idle();
        System.out.println("web views left: " + UnityHost.webViews(player.getWindow().getDecorView()).size());

        BFFacebook facebook = new BFFacebook("123456789", "app-secret", "Game", "OnFacebook");
        facebook.login();
        Intent login = shadowOf(player).getNextStartedActivityForResult().intent;
        shadowOf(player).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token-from-login").putExtra("expires_in", 3600L));
        facebook.postFacebook("https://www.example.org/game");
        UnityHost.tap(DialogInterface.BUTTON_POSITIVE);
        facebook.logout();

        TwitterApiServer twitterServer = TwitterApiServer.start();
        try {
            BFTwitter.postTwitter("I just played the game", "consumer-key", "consumer-secret", "Game", "OnTwitter");
            WebView signIn = UnityHost.dialogWebView();
            UnityHost.idleUntil(() -> shadowOf(signIn).getLastLoadedUrl() != null);
            shadowOf(signIn).getWebViewClient().onLoadResource(signIn, "http://www.oauth-return.example/?oauth_verifier=1");
            UnityHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            UnityHost.tap(DialogInterface.BUTTON_POSITIVE);
            UnityHost.idleUntil(() -> UnityHost.lastMessage().contains("Twitter post"));
            BFTwitter.followTwitter("783214", "consumer-key", "consumer-secret", "Game", "OnTwitter");
            UnityHost.idleUntil(() -> UnityHost.lastMessage().contains("Twitter Follow"));
        } finally {
            twitterServer.stop();
        }
    }
}
