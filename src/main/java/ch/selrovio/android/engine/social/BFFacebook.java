/*
 * Lets Unity drive the Facebook SDK: log in, log out and post a link, with every outcome reported
 * back as a fixed status string through UnitySendMessage. The constructor records the Unity
 * callback target and stores the app id and secret in the activity's private preferences.
 * getFacebookInstance then lazily builds one shared Facebook object, restoring any access token
 * and expiry saved by an earlier login. login, logout and postFacebook use that static instance
 * directly, so an app id must have been stored, by the constructor now or on an earlier run,
 * before they are called.
 */
package ch.selrovio.android.engine.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import ch.calmetix.moskito.BFPlayer;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * This bridge is for calling the Facebook SDK from unity.
 * 
 * 
 */
public class BFFacebook {

    /**
     * Login and logout outcomes; each is sent as the message argument to the Unity callback
     * method.
     */
    private static final String FACEBOOK_LOGIN_CANCEL = "Facebook Login CANCEL";
    private static final String FACEBOOK_LOGIN_ERROR = "Facebook Login ERROR";
    private static final String FACEBOOK_LOGIN_OK = "Facebook Login OK";
    private static final String FACEBOOK_LOGOUT_OK = "Facebook Logout OK";

    /**
     * Outcomes of the publish dialog started by postFacebook, sent the same way as the login
     * strings.
     */
    private static final String FACEBOOK_POST_OK = "Facebook Post OK";
    private static final String FACEBOOK_POST_CANCEL = "Facebook Post CANCEL";
    private static final String FACEBOOK_POST_ERROR = "Facebook Post ERROR";

    /**
     * Preference keys for the app credentials; the access token and expiry use the literal keys
     * "FB_access_token" and "FB_access_expires" instead.
     */
    private static final String KEY_FB_APP_ID = "FB_APP_ID";
    private static final String KEY_FB_APP_SECRET = "FB_APP_SECRET";

    /**
     * Shared by every BFFacebook object and created at most once, the first time an app id is
     * found in preferences.
     */
    private static Facebook fbInstance = null;

    /**
     * Unity target for this object's callbacks, set once in the constructor.
     */
    private String callbackObj = null;
    private String callbackMethod = null;

    /**
     * Facebook Bridge Initialisation. Call this as fast as possible.
     * 
     * @param fb_app_id
     *            the facebook appid
     * @param fb_secret_id
     *            the facebook secret id
     * @param callbackObject
     *            the callback to the unity gameobject
     * @param callbackMethod
     *            the callback to the unity gameobject method
     */
    public BFFacebook(String fb_app_id, String fb_secret_id, String callbackObject, String callbackMethod) {
        callbackObj = callbackObject;
        this.callbackMethod = callbackMethod;
        Activity activity = UnityPlayer.currentActivity;

        // commit writes synchronously, so the getFacebookInstance call below already finds the app
        // id in the same activity preference file.
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(KEY_FB_APP_ID, fb_app_id);
        editor.putString(KEY_FB_APP_SECRET, fb_secret_id);
        editor.commit();

        // Only the first construction builds the SDK object; later constructions overwrite the
        // stored ids but keep the existing instance.
        if (fbInstance == null) {
            getFacebookInstance();
        }
    }

    /**
     * Get the facebook instance for facebook related calls.
     * 
     * @return the facebook instance, or null if no app id has been stored
     */
    public static Facebook getFacebookInstance() {
        // Returns null while no app id has been stored, and builds nothing in that case.
        if (fbInstance == null) {
            Activity activity = UnityPlayer.currentActivity;
            SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
            if (settings.contains(KEY_FB_APP_ID)) {
                fbInstance = new Facebook(settings.getString(KEY_FB_APP_ID, ""));
                // A missing token leaves the SDK without one, and an expiry of 0 means none was
                // saved, so neither setter is called.
                String access_token = settings.getString("FB_access_token", null);
                long expires = settings.getLong("FB_access_expires", 0);
                if (access_token != null) {
                    fbInstance.setAccessToken(access_token);
                }
                if (expires != 0) {
                    fbInstance.setAccessExpires(expires);
                }
            }
        }
        return fbInstance;
    }

    /**
     * Post to facebook the given URL. it shows a confirmation dialog on the
     * guiThread.
     * 
     * @param urlAttachement
     *            a URL which is posted to facebook (can be every http-Url).
     */
    public void postFacebook(final String urlAttachement) {
        final Bundle params = new Bundle();
        final Activity ctx = UnityPlayer.currentActivity;
        // The dialog is a UI element, so it is created and shown on the activity's UI thread.
        ctx.runOnUiThread(new Thread() {
            public void run() {
                // The given URL is passed to the stream.publish dialog under the "attachment"
                // parameter.
                params.putString("attachment", urlAttachement);
                fbInstance.dialog(ctx, "stream.publish", params, new Facebook.DialogListener() {

                    @Override
                    public void onFacebookError(FacebookError e) {
                        if (callbackObj != null) {
                            UnityPlayer.UnitySendMessage(callbackObj, callbackMethod, FACEBOOK_POST_ERROR);
                        }
                    }

                    @Override
                    public void onError(DialogError e) {
                        UnityPlayer.UnitySendMessage(callbackObj, callbackMethod, FACEBOOK_POST_ERROR);
                    }

                    @Override
                    public void onComplete(Bundle values) {
                        UnityPlayer.UnitySendMessage(callbackObj, callbackMethod, FACEBOOK_POST_OK);
                    }

                    @Override
                    public void onCancel() {
                        UnityPlayer.UnitySendMessage(callbackObj, callbackMethod, FACEBOOK_POST_CANCEL);
                    }
                });
            }
        });
    }

    /**
     * Logout from facebook. Removes stored access tokens.-
     */
    public void logout() {
        try {
            // If logout throws, the stored token is kept and nothing is sent to Unity, because
            // both catch blocks are empty.
            fbInstance.logout(UnityPlayer.currentActivity);
            SharedPreferences.Editor editor = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE).edit();
            // Removing the saved session keeps getFacebookInstance from restoring it in a later
            // process.
            editor.remove("FB_access_token");
            editor.remove("FB_access_expires");
            editor.commit();
            UnityPlayer.UnitySendMessage(callbackObj, callbackMethod, FACEBOOK_LOGOUT_OK);
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Login into facebook. Stores the access tokens if a login have happened.
     */
    public void login() {
        // With a session that is already valid nothing happens and no callback is sent.
        if (!fbInstance.isSessionValid()) {
            // No extra permissions are requested; the request code is passed on to the SDK's
            // authorisation call.
            fbInstance.authorize(UnityPlayer.currentActivity, new String[] {}, BFPlayer.FACEBOOK_REQUEST_CODE,
                    new Facebook.DialogListener() {
                @Override
                public void onComplete(Bundle values) {
                    SharedPreferences.Editor editor = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE).edit();
                    // Stored under the same keys getFacebookInstance reads, so the session
                    // survives a restart.
                    editor.putString("FB_access_token", fbInstance.getAccessToken());
                    editor.putLong("FB_access_expires", fbInstance.getAccessExpires());
                    editor.commit();
                    UnityPlayer.UnitySendMessage(callbackObj, callbackMethod, FACEBOOK_LOGIN_OK);
                }

                @Override
                public void onFacebookError(FacebookError e) {
                    UnityPlayer.UnitySendMessage(callbackObj, callbackMethod, FACEBOOK_LOGIN_ERROR);
                }

                @Override
                public void onError(DialogError e) {
                    UnityPlayer.UnitySendMessage(callbackObj, callbackMethod, FACEBOOK_LOGIN_ERROR);
                }

                @Override
                public void onCancel() {
                    UnityPlayer.UnitySendMessage(callbackObj, callbackMethod, FACEBOOK_LOGIN_CANCEL);
                }
            });
        }
    }
}
