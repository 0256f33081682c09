package ch.calmetix.moskito;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays, under Robolectric, what Unity, Android's own apps and the user do around the plug-in.
 */
public final class UnityHost {

    public static BFPlayer launch() {
        return Robolectric.buildActivity(BFPlayer.class).setup().get();
    }

    /** Registers an app that answers BFPlayer's SMS intent. */
    public static void installSmsApp(Activity activity) throws IntentFilter.MalformedMimeTypeException {
        ComponentName sms = new ComponentName("org.example.sms", "org.example.sms.Compose");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(sms);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("vnd.android-dir/mms-sms");
        packageManager.addIntentFilterForActivity(sms, filter);
    }

    /** The last message that the plug-in sent to Unity, as the Unity stand-in logged it. */
    public static String lastMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    public static List<WebView> webViews(View view) {
        List<WebView> found = new ArrayList<>();
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(webViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The web view of the dialog shown last. */
    public static WebView dialogWebView() {
        shadowOf(getMainLooper()).idle();
        return webViews(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
    }

    /** Runs the main looper until the condition holds, or for ten seconds, while the plug-in's threads work. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        shadowOf(getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Taps a button of the alert dialog shown last. */
    public static void tap(int button) {
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
