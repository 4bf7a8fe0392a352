/*
 * Posts and removes the app's local notifications for messages and incoming calls. Each show
 * method first creates the two channels, then builds a launch intent for the app's own launcher
 * activity. That intent carries "quavatra_*" extras describing what was tapped, and is wrapped in
 * an immutable PendingIntent and posted through NotificationManagerCompat. A call notification's
 * id is the hash of its call id, or of the sender when the call id is blank. cancelIncomingCall
 * and the Decline/Answer broadcasts derive the same value, so they address the same notification.
 * isAppInForeground lets callers skip notifications while the app is visible.
 */
package org.qtproject.example.quavatra_mobile;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.util.List;

public final class QuavatraPushNotifier {
    private static final String TAG = "Invi6iblePush";
    /**
     * createNotificationChannel does not change the sound, vibration or Do Not Disturb settings of
     * a channel that already exists. Edits to those settings in ensureChannels only reach devices
     * under a new channel id.
     */
    private static final String CHANNEL_MESSAGES = "quavatra_messages";
    private static final String CHANNEL_CALLS = "quavatra_calls_v2";

    private QuavatraPushNotifier() {}

    static void showMessage(Context context, String title, String body, String from) {
        if (context == null) {
            return;
        }

        ensureChannels(context);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return;
        }
        launch.putExtra("quavatra_kind", "message");
        launch.putExtra("quavatra_from", safe(from, ""));
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is the sender's hash, so there is one PendingIntent per sender and
        // UPDATE_CURRENT refreshes its extras. All messages without a sender share request code
        // "".hashCode(), which is 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                safe(from, "").hashCode(),
                        launch,
                        pendingFlags());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(resolveSmallIcon(context))
                .setContentTitle(safe(title, "Quavatra"))
                        .setContentText(safe(body, "New message"))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(safe(body, "New message")))
                        .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        // The id comes from the current time with the sign bit masked off, so each message posts a
        // separate notification instead of replacing the last. Two posts in the same millisecond
        // share an id.
        NotificationManagerCompat.from(context).notify(
                (int) (System.currentTimeMillis() & 0x7fffffff),
                builder.build());
    }

    static void showIncomingCall(Context context, String title, String body, String callId, String from, boolean video) {
        if (context == null) {
            return;
        }

        ensureChannels(context);

        Intent launch = callLaunchIntent(context, callId, from, video);
        if (launch == null) {
            return;
        }

        // For example, callId "abc" gives "abc".hashCode(). A blank callId with sender "bob" gives
        // "bob".hashCode().
        int notificationId = safe(callId, from).hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                notificationId,
                        launch,
                        pendingFlags());

        // Decline and answer are broadcasts to QuavatraCallActionReceiver rather than activity
        // launches. Their request codes differ by action, so neither replaces the other.
        PendingIntent declineIntent = buildCallActionIntent(context, notificationId, callId, from, video, false);
        PendingIntent answerIntent = buildCallActionIntent(context, notificationId, callId, from, video, true);

        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        String callerName = safe(from, "Unknown caller");
        Person caller = new Person.Builder()
                .setName(callerName)
                .setImportant(true)
                .build();

        // Ongoing keeps the call from being swiped away, and setTimeoutAfter removes it after 45
        // s. The vibrate pattern alternates off and on times: no delay, 350 ms on, 250 off, 350
        // on, 250 off, 600 on. On Android 8 and later, the channel's sound and vibration settings
        // govern instead of these builder values.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(resolveSmallIcon(context))
                .setContentTitle(safe(title, video ? "Incoming video call" : "Incoming audio call"))
                .setContentText(safe(body, "Open app to answer"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(safe(body, "Open app to answer")))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(ringtoneUri)
                .setVibrate(new long[]{0, 350, 250, 350, 250, 600})
                .setContentIntent(contentIntent)
                .setFullScreenIntent(contentIntent, true)
                .setTimeoutAfter(45_000L);

        // From Android 12 (API 31), CallStyle supplies the Decline and Answer buttons. Older
        // versions get two plain actions carrying the same intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            NotificationCompat.CallStyle style = NotificationCompat.CallStyle
                    .forIncomingCall(caller, declineIntent, answerIntent)
                    .setIsVideo(video);
            builder.setStyle(style);
        } else {
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declineIntent);
            builder.addAction(android.R.drawable.sym_action_call, "Answer", answerIntent);
        }

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        Log.i(TAG, "Incoming call notification posted callId=" + callId + " from=" + from);
    }

    /**
     * The intent the call notification's tap opens, also used by the Answer action. Null when the
     * package has no launch intent.
     */
    static Intent callLaunchIntent(Context context, String callId, String from, boolean video) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return null;
        }
        launch.putExtra("quavatra_kind", "call");
        launch.putExtra("quavatra_call_id", safe(callId, ""));
        launch.putExtra("quavatra_from", safe(from, ""));
        launch.putExtra("quavatra_video", video);
        // NEW_TASK is needed to start an activity from a service or receiver context. SINGLE_TOP
        // with CLEAR_TOP reuses a running instance, which receives the extras through onNewIntent
        // instead of a second copy being created.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return launch;
    }

    /**
     * Only removes the right notification when given the same callId and sender as the show call.
     * After a show with a blank callId and sender "bob", cancel with a blank callId and "bob" too.
     */
    public static void cancelIncomingCall(Context context, String callId, String from) {
        if (context == null) {
            return;
        }
        int notificationId = safe(callId, from).hashCode();
        NotificationManagerCompat.from(context).cancel(notificationId);
        Log.i(TAG, "Incoming call notification canceled callId=" + callId + " from=" + from);
    }

    /**
     * Runs before every post so both channels exist; recreating an existing channel leaves its
     * user-changed settings alone.
     */
    private static void ensureChannels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        NotificationChannel messages = new NotificationChannel(
                CHANNEL_MESSAGES,
                "Quavatra messages",
                NotificationManager.IMPORTANCE_HIGH);
        messages.enableVibration(true);
        manager.createNotificationChannel(messages);

        NotificationChannel calls = new NotificationChannel(
                CHANNEL_CALLS,
                "Quavatra calls",
                NotificationManager.IMPORTANCE_HIGH);
        calls.enableVibration(true);
        // Calls may sound through Do Not Disturb and use the default ringtone, tagged with
        // ringtone usage so the system treats it as ringing rather than a short alert.
        calls.setBypassDnd(true);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        calls.setSound(ringtoneUri, attrs);
        calls.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(calls);
    }

    /**
     * Counts the app as foreground when a running process named exactly like the package has
     * foreground or visible importance. Processes with other names, such as ":suffix" service
     * processes, are not matched. Any exception, including a null process list, is logged and
     * reported as false.
     */
    static boolean isAppInForeground(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            String pkg = context.getPackageName();
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process == null || process.processName == null || !process.processName.equals(pkg)) {
                    continue;
                }
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    return true;
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "isAppInForeground check failed", e);
        }
        return false;
    }

    /**
     * Uses the application's icon; when it is 0 or cannot be read, the system info icon stands in.
     */
    private static int resolveSmallIcon(Context context) {
        try {
            int smallIcon = context.getApplicationInfo().icon;
            if (smallIcon != 0) {
                return smallIcon;
            }
        } catch (Throwable ignored) {
        }
        return android.R.drawable.ic_dialog_info;
    }

    /**
     * A blank or whitespace-only value counts as missing. Any other value comes back untrimmed.
     */
    private static String safe(String value, String fallback) {
        return (value == null || value.trim().isEmpty()) ? fallback : value;
    }

    /**
     * The extras include the notification id, so the receiver can address the posted call
     * notification. The request code hashes the call key plus "|" plus the action, keeping accept
     * and decline PendingIntents for one call apart.
     */
    private static PendingIntent buildCallActionIntent(Context context,
                                                        int notificationId,
                                                        String callId,
                                                        String from,
                                                        boolean video,
                                                        boolean accept) {
        String action = accept
                ? QuavatraCallActionReceiver.ACTION_ACCEPT_CALL
                : QuavatraCallActionReceiver.ACTION_DECLINE_CALL;
        Intent i = new Intent(context, QuavatraCallActionReceiver.class);
        i.setAction(action);
        i.putExtra("quavatra_call_id", safe(callId, ""));
        i.putExtra("quavatra_from", safe(from, ""));
        i.putExtra("quavatra_video", video);
        i.putExtra("quavatra_notification_id", notificationId);
        return PendingIntent.getBroadcast(
                context,
                (safe(callId, from) + "|" + action).hashCode(),
                i,
                pendingFlags());
    }

    /**
     * Immutable PendingIntents are required when targeting Android 12 and later. UPDATE_CURRENT
     * replaces the extras of a matching existing PendingIntent with the new ones.
     */
    private static int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
