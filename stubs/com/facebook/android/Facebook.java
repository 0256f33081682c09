// Stand-in for the Facebook SDK's Facebook class, with only what the plug-in calls. Facebook's login
// app and servers are not reached: the login is an activity started for result, whose answer carries
// "access_token" and "expires_in" (seconds, 0 for none) or an "error", and the post dialog is local.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

    private static final String LOGIN_ACTION = "com.facebook.android.LOGIN";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken = null;
    private long accessExpires = 0;
    private int authorizeRequestCode;
    private DialogListener authorizeListener;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        authorizeRequestCode = activityCode;
        authorizeListener = listener;
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", String.join(",", permissions));
        activity.startActivityForResult(intent, activityCode);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != authorizeRequestCode || authorizeListener == null) {
            return;
        }
        if (data != null && data.getStringExtra("error") != null) {
            authorizeListener.onError(new DialogError(data.getStringExtra("error")));
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            setAccessToken(data.getStringExtra("access_token"));
            long expiresIn = data.getLongExtra("expires_in", 0);
            setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
            authorizeListener.onComplete(data.getExtras());
        } else {
            authorizeListener.onCancel();
        }
    }

    public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener) {
        if (!isSessionValid()) {
            listener.onFacebookError(new FacebookError("No valid session for " + action));
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(action)
                .setMessage(parameters.getString("attachment"))
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onComplete(parameters);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    public void logout(Context context) throws MalformedURLException, IOException {
        setAccessToken(null);
        setAccessExpires(0);
    }
}
