package ch.selrovio.android.engine.social;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import ch.calmetix.moskito.BFPlayer;
import ch.calmetix.moskito.UnityHost;

import com.facebook.android.Facebook;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BFFacebookTest {

    private BFPlayer player;
    private SharedPreferences prefs;

    @Before
    public void launch() throws Exception {
        // The shared instance lives as long as the app; each test starts as a new app.
        Field shared = BFFacebook.class.getDeclaredField("fbInstance");
        shared.setAccessible(true);
        shared.set(null, null);
        player = UnityHost.launch();
        prefs = player.getPreferences(Context.MODE_PRIVATE);
    }

    private BFFacebook loggedIn() {
        prefs.edit().putString("FB_access_token", "saved-token")
                .putLong("FB_access_expires", System.currentTimeMillis() + 3600000).commit();
        return new BFFacebook("123456789", "app-secret", "Game", "OnFacebook");
    }

    private IntentForResult loginStarted(BFFacebook facebook) {
        facebook.login();
        return shadowOf(player).getNextStartedActivityForResult();
    }

    @Test
    public void initStoresTheAppAndCreatesOneSharedInstance() {
        assertNull(BFFacebook.getFacebookInstance());
        new BFFacebook("123456789", "app-secret", "Game", "OnFacebook");
        assertEquals("123456789", prefs.getString("FB_APP_ID", null));
        assertEquals("app-secret", prefs.getString("FB_APP_SECRET", null));
        Facebook facebook = BFFacebook.getFacebookInstance();
        assertNotNull(facebook);
        assertFalse(facebook.isSessionValid());

        new BFFacebook("987654321", "other-secret", "Game", "OnFacebook");
        assertSame(facebook, BFFacebook.getFacebookInstance());
    }

    @Test
    public void loginSavesTheSessionThatTheNextStartRestores() throws Exception {
        IntentForResult login = loginStarted(new BFFacebook("123456789", "app-secret", "Game", "OnFacebook"));
        assertEquals(BFPlayer.FACEBOOK_REQUEST_CODE, login.requestCode);

        shadowOf(player).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "new-token").putExtra("expires_in", 3600L));
        assertEquals("Game.OnFacebook: Facebook Login OK", UnityHost.lastMessage());
        assertEquals("new-token", prefs.getString("FB_access_token", null));
        long expires = prefs.getLong("FB_access_expires", 0);
        assertTrue(expires > System.currentTimeMillis());

        launch();
        assertEquals("new-token", BFFacebook.getFacebookInstance().getAccessToken());
        assertEquals(expires, BFFacebook.getFacebookInstance().getAccessExpires());
    }

    @Test
    public void cancelledOrFailedLoginIsReportedAndNothingSaved() {
        BFFacebook facebook = new BFFacebook("123456789", "app-secret", "Game", "OnFacebook");
        shadowOf(player).receiveResult(loginStarted(facebook).intent, Activity.RESULT_CANCELED, null);
        assertEquals("Game.OnFacebook: Facebook Login CANCEL", UnityHost.lastMessage());

        shadowOf(player).receiveResult(loginStarted(facebook).intent, Activity.RESULT_OK,
                new Intent().putExtra("error", "access_denied"));
        assertEquals("Game.OnFacebook: Facebook Login ERROR", UnityHost.lastMessage());
        assertFalse(prefs.contains("FB_access_token"));
    }

    @Test
    public void loginWithValidSessionDoesNothing() {
        assertNull(loginStarted(loggedIn()));
        assertNull(UnityHost.lastMessage());
    }

    @Test
    public void postShowsTheUrlAndReportsShareOrCancel() {
        BFFacebook facebook = loggedIn();
        facebook.postFacebook("https://www.example.org/game");
        UnityHost.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www.example.org/game",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("Game.OnFacebook: Facebook Post OK", UnityHost.lastMessage());

        facebook.postFacebook("https://www.example.org/game");
        UnityHost.tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Game.OnFacebook: Facebook Post CANCEL", UnityHost.lastMessage());
    }

    @Test
    public void postWithoutSessionIsAnError() {
        new BFFacebook("123456789", "app-secret", "Game", "OnFacebook").postFacebook("https://www.example.org/game");
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Game.OnFacebook: Facebook Post ERROR", UnityHost.lastMessage());
    }

    @Test
    public void logoutForgetsTheSession() {
        loggedIn().logout();
        assertFalse(prefs.contains("FB_access_token"));
        assertFalse(prefs.contains("FB_access_expires"));
        assertFalse(BFFacebook.getFacebookInstance().isSessionValid());
        assertEquals("Game.OnFacebook: Facebook Logout OK", UnityHost.lastMessage());
    }
}
