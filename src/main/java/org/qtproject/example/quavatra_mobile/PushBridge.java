/*
 * Keeps push-related identity on the device: the latest FCM registration token, a device id and
 * the username whose pushes should be shown. requestPushToken initializes Firebase and fetches the
 * token asynchronously, storing it through saveToken. The messaging service also calls saveToken
 * when the token rotates. getCachedPushToken returns whatever was stored last, which is empty
 * until a fetch or rotation has completed. The messaging service reads the active username to
 * filter incoming data pushes.
 */
package org.qtproject.example.quavatra_mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

/**
 * All state lives in the private "quavatra_push" preferences. Writes use apply(), so later reads
 * in this process see them at once while the disk write happens in the background.
 */
public final class PushBridge {
    private static final String TAG = "Invi6iblePush";
    private static final String PREFS = "quavatra_push";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_DEVICE_ID = "device_id";

    private PushBridge() {}

    public static String getCachedPushToken(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString(KEY_TOKEN, "");
    }

    /**
     * The id is created on the first call and then persisted, so later calls return the stored
     * value without reading ANDROID_ID again. A read that throws, returns null or returns blank
     * falls through to a random UUID.
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String existing = prefs.getString(KEY_DEVICE_ID, "");
        if (existing != null && !existing.trim().isEmpty()) {
            return existing;
        }

        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            Log.w(TAG, "ANDROID_ID read failed", e);
        }

        if (androidId == null || androidId.trim().isEmpty()) {
            androidId = UUID.randomUUID().toString();
        }

        prefs.edit().putString(KEY_DEVICE_ID, androidId).apply();
        return androidId;
    }

    /**
     * Returns at once; the token arrives later on the listener. A failed task or a blank token is
     * only dropped, so any previously cached token stays in place.
     */
    public static void requestPushToken(final Context context) {
        if (context == null) {
            return;
        }
        if (!ensureFirebaseInit(context)) {
            Log.w(TAG, "Firebase init failed; cannot request token");
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM token failed", task.getException());
                    return;
                }
                String token = task.getResult();
                if (token == null || token.trim().isEmpty()) {
                    return;
                }
                saveToken(context, token);
                Log.i(TAG, "FCM token refreshed len=" + token.length());
            }
        });
    }

    /**
     * Null is stored as an empty string and other names are trimmed. An empty stored name makes
     * the messaging service drop every data push, just as clearActiveUsername does.
     */
    public static void setActiveUsername(Context context, String username) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uname = username == null ? "" : username.trim();
        prefs.edit().putString("active_username", uname).apply();
        Log.i(TAG, "Active username set to '" + uname + "'");
    }

    public static void clearActiveUsername(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().remove("active_username").apply();
        Log.i(TAG, "Active username cleared");
    }

    public static String getActiveUsername(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString("active_username", "");
    }

    /**
     * Package-private so the messaging service can store rotated tokens. Blank tokens are ignored,
     * so they never overwrite a stored one.
     */
    static void saveToken(Context context, String token) {
        if (context == null || token == null || token.trim().isEmpty()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * Reports true when initializeApp yields an app or a default app already exists. getInstance
     * throws when neither holds, and that error, like any other, is caught and reported as false.
     */
    private static boolean ensureFirebaseInit(Context context) {
        try {
            FirebaseApp app = FirebaseApp.initializeApp(context);
            if (app != null) {
                return true;
            }
            // If initializeApp returned null, ensure default app already exists.
            FirebaseApp.getInstance();
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "Firebase initialization error", e);
            return false;
        }
    }
}
