package org.qtproject.example.quavatra_mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

/**
 * Handles the Answer and Decline actions of the incoming-call notification. Both remove the
 * ringing notification, which is ongoing; Answer also opens the app as the notification's own tap
 * does, with quavatra_accept set so the Qt part takes the call at once.
 */
public class QuavatraCallActionReceiver extends BroadcastReceiver {
    private static final String TAG = "Invi6iblePush";
    static final String ACTION_ACCEPT_CALL = "org.qtproject.example.quavatra_mobile.ACTION_ACCEPT_CALL";
    static final String ACTION_DECLINE_CALL = "org.qtproject.example.quavatra_mobile.ACTION_DECLINE_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        boolean accept = ACTION_ACCEPT_CALL.equals(action);
        if (!accept && !ACTION_DECLINE_CALL.equals(action)) {
            return;
        }

        String callId = intent.getStringExtra("quavatra_call_id");
        String from = intent.getStringExtra("quavatra_from");
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("quavatra_notification_id", 0));
        Log.i(TAG, "Call action " + (accept ? "accept" : "decline") + " callId=" + callId + " from=" + from);
        if (!accept) {
            return;
        }

        Intent launch = QuavatraPushNotifier.callLaunchIntent(
                context, callId, from, intent.getBooleanExtra("quavatra_video", false));
        if (launch == null) {
            return;
        }
        launch.putExtra("quavatra_accept", true);
        context.startActivity(launch);
    }
}
