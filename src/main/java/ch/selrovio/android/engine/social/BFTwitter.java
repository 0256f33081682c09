/*
 * Tweets an edited text or follows a user for Unity through twitter4j, reporting each outcome as a
 * status string via UnitySendMessage. Each call builds a BFTwitter object whose constructor, on
 * the UI thread, configures a client from the consumer key and secret plus any access token saved
 * in TWITTER_PREFS. With a saved token it goes straight to the tweet edit dialog or runs follow on
 * a worker thread. Without one it shows a dialog holding a WebView, fetches a request token on a
 * worker thread, loads the authentication page, and when the WebView reaches the callback URL it
 * exchanges the request token for an access token, saves it and carries on. Network calls stay on
 * background threads and view changes are posted back to the UI thread.
 */
package ch.selrovio.android.engine.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class BFTwitter {

    /**
     * Status strings sent as the message argument of the Unity callback.
     */
    public static final String TWITTER_POST_ERROR = "Twitter post error";
    public static final String TWITTER_POST_OK = "Twitter post done";
    public static final String TWITTER_FOLLOW_ERROR = "Twitter Follow ERROR";
    public static final String TWITTER_FOLLOW_OK = "Twitter Follow OK";

    /**
     * The tweet text, or for a follow the numeric user id as text.
     */
    private String post = null;
    /**
     * Built inside the constructor's UI-thread runnable and later used from worker threads.
     */
    private Twitter twitter = null;
    /**
     * Holds webView and becomes the content of the dialog that addWebView creates.
     */
    private LinearLayout webLayout = null;
    private Dialog webDialog = null;
    /**
     * Non-null once the edit dialog exists; showText checks it so the dialog is built at most once
     * per object.
     */
    private Dialog inputDialog = null;

    private WebView webView = null;

    /**
     * Preference file holding the "twittertoken" and "twittersecrettoken" entries.
     */
    public static final String PREFS_NAME = "TWITTER_PREFS";
    private LinearLayout inputLayout = null;

    private String cbObj = null;

    private String cbMethod = null;

    @SuppressWarnings("unused")
    private String ok = null;

    @SuppressWarnings("unused")
    private String back = null;


    /**
     * Twitter Bridge Initialisation.
     * 
     * @param post
     *            the Twitter post.
     * @param oAuthKey
     *            the twitter Auth KEY
     * @param oAuthSecret
     *            the twitter Auth SECRET
     * @param callbackObject
     *            the callback to the unity gameobject
     * @param callbackMethod
     *            the callback to the unity gameobject method
     */
    public BFTwitter(final String post, final String oAuthKey, final String oAuthSecret, final String callbackObject,
            final String callbackMethod, final boolean doPost) {
        // Stored before the UI-thread work so follow and addInputView can read it.
        this.post = post;

        // Everything below creates views, so it runs on the activity's UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Thread() {
            public void run() {
                super.run();
                // Callback fields used by follow and the edit dialog; the authorisation error
                // paths use the captured parameters instead.
                cbObj = callbackObject;
                cbMethod = callbackMethod;
                webLayout = new LinearLayout(UnityPlayer.currentActivity);
                RelativeLayout.LayoutParams lparms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);
                lparms.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lparms.addRule(RelativeLayout.CENTER_VERTICAL);

                webView = new WebView(UnityPlayer.currentActivity);
                webLayout.addView(webView);

                ConfigurationBuilder cb = new ConfigurationBuilder();
                cb.setOAuthConsumerKey(oAuthKey);
                cb.setOAuthConsumerSecret(oAuthSecret);
                boolean hasAccess = false;
                // An empty string means no token, and both token and secret must be non-empty to
                // skip authorisation. The error paths reset them to empty so the next run authorises
                // again.
                SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String tok = prefs.getString("twittertoken", "");
                String tokSecret = prefs.getString("twittersecrettoken", "");
                // Example: token "abc" with secret "" fails this test, so the flow goes through
                // web authorisation.
                if (tok.length() > 0 && tokSecret.length() > 0) {
                    try {
                        cb.setOAuthAccessToken(tok);
                        cb.setOAuthAccessTokenSecret(tokSecret);
                        hasAccess = true;
                        Log.i("BFTwitter", "setOAuthTokens ok");
                    } catch (Exception e) {
                        Log.i("BFTwitter", "setOAuthTokens error:\n" + e);
                    }
                }

                // The configuration is fixed at build time; tokens obtained later are set on the
                // client directly.
                TwitterFactory tf = new TwitterFactory(cb.build());
                twitter = tf.getInstance();

                if (hasAccess) {
                    if (doPost) {
                        // showText only posts the edit dialog to the UI thread, so calling it here
                        // does not block.
                        showText();
                    } else {
                        // Twitter is reached off the UI thread, where Android allows no
                        // network access.
                        new Thread() {
                            public void run() {
                                follow();
                            }
                        }.start();
                    }
                } else {
                    // Posted to the UI queue, so the dialog appears after this runnable returns,
                    // while the worker thread below is already fetching the token.
                    addWebView();
                    // The request token is fetched off the UI thread; the web view is then set up
                    // back on it.
                    new Thread() {
                        public void run() {
                            try {
                                // The callback URL given here is what onLoadResource later watches
                                // for.
                                RequestToken requestToken = twitter.getOAuthRequestToken("http://www.oauth-return.example");
                                // The WebView may only be touched on the UI thread.
                                UnityPlayer.currentActivity.runOnUiThread(new Thread() {
                                    public void run() {
                                        webView.setWebViewClient(new WebViewClient() {
                                            // On a load error the dialog is closed, the saved
                                            // tokens are cleared so the next run authorises again,
                                            // and Unity gets the post error string in follow mode
                                            // too.
                                            public void onReceivedError(WebView view, int errorCode, String description,
                                                    String failingUrl) {
                                                super.onReceivedError(view, errorCode, description, failingUrl);
                                                removeWebView();
                                                Log.i("BFTwitter", "onReceivedError");
                                                SharedPreferences prefs = UnityPlayer.currentActivity
                                                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("twittertoken", "");
                                                editor.putString("twittersecrettoken", "");
                                                editor.commit();
                                                UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, TWITTER_POST_ERROR);
                                            };

                                            // Called for every resource the page loads; reaching
                                            // the callback URL marks the end of the user's
                                            // authorisation.
                                            public void onLoadResource(WebView view, String url) {
                                                Log.i("BFTwitter", "onLoadResource(" + url + ")");
                                                super.onLoadResource(view, url);
                                                if (url.contains("http://www.oauth-return.example")) {
                                                    // The dialog is closed first, then the token
                                                    // exchange runs on a worker thread because it needs
                                                    // the network.
                                                    removeWebView();
                                                    new Thread() {
                                                        public void run() {
                                                            try {
                                                                // Called without a verifier, this uses the request
                                                                // token the client kept from getOAuthRequestToken.
                                                                AccessToken at = twitter.getOAuthAccessToken();

                                                                // Then store it
                                                                SharedPreferences prefs = UnityPlayer.currentActivity
                                                                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                                                SharedPreferences.Editor editor = prefs.edit();
                                                                editor.putString("twittertoken", at.getToken());
                                                                editor.putString("twittersecrettoken", at.getTokenSecret());
                                                                editor.commit();
                                                                // Needed because this client was built before the
                                                                // access token existed.
                                                                twitter.setOAuthAccessToken(at);
                                                                if (inputLayout == null) {
                                                                    if (doPost) {
                                                                        showText();
                                                                    } else {
                                                                        // follow already runs on this worker thread, which
                                                                        // is off the UI thread as its network call requires.
                                                                        follow();
                                                                    }
                                                                }
                                                            } catch (TwitterException e) {
                                                                e.printStackTrace();
                                                                // A failed exchange reports the post error string in
                                                                // both post and follow mode.
                                                                UnityPlayer.UnitySendMessage(callbackObject, callbackMethod,
                                                                        TWITTER_POST_ERROR);
                                                            }
                                                        }
                                                    }.start();
                                                }
                                            }
                                        });
                                        webView.loadUrl(requestToken.getAuthenticationURL());
                                    }
                                });
                            } catch (TwitterException e) {
                                Log.i("BFTwitter", "TwitterException:\n" + e);
                                // Clearing the tokens makes the next run start web authorisation
                                // again.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("twittertoken", "");
                                editor.putString("twittersecrettoken", "");
                                editor.commit();
                                e.printStackTrace();
                                removeWebView();
                                UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, TWITTER_POST_ERROR);
                            }
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Parses post as a user id, e.g. "12345" becomes 12345L, and follows that user with
     * notifications on; non-numeric text throws and is reported as TWITTER_FOLLOW_ERROR. Does
     * network work, so it must run off the UI thread.
     */
    private void follow() {
        try {
            Log.i("test", "try to create friendship: " + this.post);
            long uid = Long.parseLong(this.post);
            User u = this.twitter.createFriendship(uid, true);
            Log.i("test", "follow twitter user: " + u + "\nuserID: " + uid);
            if (u != null) {
                UnityPlayer.UnitySendMessage(this.cbObj, this.cbMethod, TWITTER_FOLLOW_OK);
            } else {
                UnityPlayer.UnitySendMessage(this.cbObj, this.cbMethod, TWITTER_FOLLOW_OK);
            }
        } catch (Exception e) {
            Log.i("test", "twitter follow exception: " + e);
            UnityPlayer.UnitySendMessage(this.cbObj, this.cbMethod, TWITTER_FOLLOW_ERROR);
        }
    }

    /**
     * Posts the dismissal to the UI thread; does nothing if the web dialog was never created.
     */
    private void removeWebView() {
        if (webDialog != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Thread() {
                public void run() {
                    webDialog.dismiss();
                }
            });
        }
    }

    /**
     * Creates a new dialog with webLayout as its content on the UI thread.
     */
    private void addWebView() {
        UnityPlayer.currentActivity.runOnUiThread(new Thread() {
            public void run() {
                webDialog = new Dialog(UnityPlayer.currentActivity);
                webDialog.setContentView(webLayout);
                webDialog.show();
            }
        });
    }

    /**
     * Posts the dismissal to the UI thread; does nothing if the edit dialog was never created.
     */
    private void removeInputView() {
        if (inputDialog != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Thread() {
                public void run() {
                    inputDialog.dismiss();
                }
            });
        }
    }

    // show a dialog to edit and send the tweet
    private void addInputView() {
        // May be called from the UI thread or a worker thread; the dialog itself is always built
        // on the UI thread.
        Log.i("BFTwitter", "addInputView()");
        UnityPlayer.currentActivity.runOnUiThread(new Thread() {
            public void run() {
                Log.i("BFTwitter", "addInputView() run()");
                AlertDialog.Builder dialog = new AlertDialog.Builder(UnityPlayer.currentActivity);
                dialog.setTitle("Twitter");
                final EditText input = new EditText(UnityPlayer.currentActivity);
                // Prefilled with the text passed in, so the user can edit it before sending.
                input.setText(post);
                dialog.setView(input);

                dialog.setPositiveButton("send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.i("BFTwitter", "addInputView() onClick(send)");
                        // The tweet is sent off the UI thread, where Android allows no network access.
                        new Thread() {
                            public void run() {
                                try {
                                    // The dismissal is posted to the UI thread, then updateStatus
                                    // sends whatever text the field holds; any exception reports
                                    // TWITTER_POST_ERROR.
                                    removeInputView();
                                    twitter.updateStatus(input.getText().toString());
                                    UnityPlayer.UnitySendMessage(cbObj, cbMethod, TWITTER_POST_OK);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    UnityPlayer.UnitySendMessage(cbObj, cbMethod, TWITTER_POST_ERROR);
                                }
                            }
                        }.start();
                    }
                });

                dialog.setNegativeButton("abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.i("BFTwitter", "addInputView() onClick(back)");
                        removeInputView();
                        // There is no cancel status, so cancelling is reported to Unity as a post
                        // error.
                        UnityPlayer.UnitySendMessage(cbObj, cbMethod, TWITTER_POST_ERROR);
                    }
                });
                // Assigned so that showText and removeInputView see the dialog.
                inputDialog = dialog.create();
                inputDialog.show();
            }
        });
    }

    /**
     * Guarded by inputDialog so repeated calls on one object show the edit dialog only once.
     */
    public void showText() {
        Log.i("BFTwitter", "showText()");
        if (inputDialog == null) {
            addInputView();
        }
    }

    /**
     * Entry point for Unity; each call builds a fresh object in post mode.
     */
    public static void postTwitter(String post, String oAuthKey, String oAuthSecret, String callbackObject, String callbackMethod) {
        new BFTwitter(post, oAuthKey, oAuthSecret, callbackObject, callbackMethod, true);
    }

    /**
     * The user id travels in the post slot and is parsed by follow; doPost false selects follow
     * mode.
     */
    public static void followTwitter(String userID, String oAuthKey, String oAuthSecret, String callbackObject,
            String callbackMethod) {
        new BFTwitter(userID, oAuthKey, oAuthSecret, callbackObject, callbackMethod, false);
    }
}
