// Stand-in for Unity's UnityPlayer, with only what the plug-in calls. Unity brings the real class.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Unity hands the message to the game object's method; here it is logged under the tag "Unity".
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
