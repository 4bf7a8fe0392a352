/*
 * Receives Firebase Cloud Messaging callbacks and turns them into local notifications through
 * QuavatraPushNotifier. Token rotations are stored with PushBridge.saveToken. Data messages are
 * first filtered against the active username stored by PushBridge, then dispatched on their "kind"
 * field: "call_cancel" removes the call notification, "call" posts an incoming-call notification,
 * and anything else posts a message notification. Nothing is posted while the app is in the
 * foreground. Messages without data fall back to their notification title and body.
 */
package org.qtproject.example.quavatra_mobile;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class QuavatraFirebaseService extends FirebaseMessagingService {
    private static final String TAG = "Invi6iblePush";

    /**
     * The token is passed to saveToken unchanged, so a null or blank token is ignored there; the
     * logged length is 0 for null.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Context context = getApplicationContext();
        PushBridge.saveToken(context, token);
        Log.i(TAG, "FCM token updated len=" + (token == null ? 0 : token.length()));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        if (message == null) {
            return;
        }

        Map<String, String> data = message.getData();
        if (data != null && !data.isEmpty()) {
            String kind = orEmpty(data.get("kind"));
            String title = orEmpty(data.get("title"));
            String body = orEmpty(data.get("body"));
            String sender = orEmpty(data.get("sender"));
            String fromLegacy = orEmpty(data.get("from"));
            // "sender" is preferred; the "from" key is used only when "sender" is missing or
            // empty.
            String from = sender.isEmpty() ? fromLegacy : sender;
            String recipient = orEmpty(data.get("recipient"));
            String active = PushBridge.getActiveUsername(getApplicationContext()).trim();

            // With no active username stored, every data push is dropped, whatever its recipient.
            if (active.isEmpty()) {
                Log.i(TAG, "Ignoring push: no active username, recipient=" + recipient);
                return;
            }
            // An empty recipient is accepted for any active user; otherwise the match ignores
            // case, so recipient "Alice" passes while "alice" is active.
            if (!recipient.isEmpty() && !active.equalsIgnoreCase(recipient)) {
                Log.i(TAG, "Ignoring push for recipient=" + recipient + " while active=" + active);
                return;
            }

            String callId = orEmpty(data.get("callId"));
            boolean video = "true".equalsIgnoreCase(orEmpty(data.get("video")));
            // deliveredNow only feeds the log line for skipped calls and does not change what is
            // shown.
            boolean deliveredNow = "true".equalsIgnoreCase(orEmpty(data.get("deliveredNow")));
            boolean foreground = QuavatraPushNotifier.isAppInForeground(getApplicationContext());

            // Handled before the foreground check, so a cancel works while the app is open. It
            // derives the notification id from the same callId and sender pair that
            // showIncomingCall used.
            if ("call_cancel".equalsIgnoreCase(kind)) {
                QuavatraPushNotifier.cancelIncomingCall(getApplicationContext(), callId, from);
                return;
            }
            if ("call".equalsIgnoreCase(kind)) {
                if (foreground) {
                    Log.i(TAG, "Skipping call notification: app is foreground callId=" + callId + " deliveredNow=" + deliveredNow);
                    return;
                }
                QuavatraPushNotifier.showIncomingCall(getApplicationContext(), title, body, callId, from, video);
            } else {
                if (foreground) {
                    return;
                }
                QuavatraPushNotifier.showMessage(getApplicationContext(), title, body, from);
            }
            return;
        }

        // Notification-only payloads skip the username filter and are shown with no sender.
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            if (QuavatraPushNotifier.isAppInForeground(getApplicationContext())) {
                return;
            }
            QuavatraPushNotifier.showMessage(getApplicationContext(), notification.getTitle(), notification.getBody(), "");
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
