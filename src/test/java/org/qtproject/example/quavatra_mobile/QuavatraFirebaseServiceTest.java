/*
 * Feeds pushes to QuavatraFirebaseService.onMessageReceived and checks what the shadow
 * NotificationManager holds. setUp creates the service and makes alice the active user. A test
 * calls setBackground before any push that should post, since in these tests nothing is posted
 * while the process is listed as foreground. A call push posts a call notification with Answer and
 * Decline actions under callId.hashCode, and a call_cancel push with the same id removes it.
 * Message pushes and notification-only pushes become plain notifications.
 */
package org.qtproject.example.quavatra_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuavatraFirebaseServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private QuavatraFirebaseService service;

    /** Robolectric lists the app's process as foreground; no process listed means background. */
    static void setBackground(Context context) {
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    /**
     * Arguments alternate key and value, so push("kind", "call") gives the data {kind=call}. An
     * odd count throws ArrayIndexOutOfBoundsException when it reads the value for the last key.
     */
    static RemoteMessage push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data, null);
    }

    @Before
    public void setUp() {
        service = Robolectric.buildService(QuavatraFirebaseService.class).create().get();
        PushBridge.setActiveUsername(context, "alice");
    }

    @Test
    public void callPushPostsCallNotificationAndCancelRemovesIt() throws Exception {
        setBackground(context);
        // The recipient ALICE still matches the active user alice. The notification's
        // quavatra_from is bob, so sender is used ahead of from.
        service.onMessageReceived(push("kind", "call", "callId", "c1", "recipient", "ALICE",
                "sender", "bob", "from", "legacy", "title", "Bob calls"));

        Notification call = shadowOf(notifications).getNotification("c1".hashCode());
        assertNotNull(call);
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertNotNull(call.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT));
        assertNotNull(call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT));
        Intent open = shadowOf(call.contentIntent).getSavedIntent();
        assertEquals("call", open.getStringExtra("quavatra_kind"));
        assertEquals("bob", open.getStringExtra("quavatra_from"));

        // The cancel carries only kind, callId and recipient, and it removes the call
        // notification.
        service.onMessageReceived(push("kind", "call_cancel", "callId", "c1", "recipient", "alice"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void messagePushesBecomeMessageNotifications() {
        setBackground(context);
        service.onMessageReceived(push("kind", "message", "from", "bob", "title", "Hi", "body", "there"));
        Notification message = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hi", message.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals("message", open.getStringExtra("quavatra_kind"));
        assertEquals("bob", open.getStringExtra("quavatra_from"));

        // A push with no data payload, only a notification part, still posts, giving two
        // notifications.
        service.onMessageReceived(new RemoteMessage(null, new RemoteMessage.Notification("News", "body")));
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void pushesForOthersOrInForegroundPostNothing() {
        // Still in the foreground, none of the three kinds of push posts anything.
        service.onMessageReceived(push("kind", "call", "callId", "c2", "recipient", "alice"));
        service.onMessageReceived(push("kind", "message", "body", "hi"));
        service.onMessageReceived(new RemoteMessage(null, new RemoteMessage.Notification("News", "body")));
        assertEquals(0, shadowOf(notifications).size());

        setBackground(context);
        // In the background, a message for carol is dropped because alice is active. Once the
        // active user is cleared, a message with no recipient is dropped too.
        service.onMessageReceived(push("kind", "message", "recipient", "carol"));
        PushBridge.clearActiveUsername(context);
        service.onMessageReceived(push("kind", "message", "body", "hi"));
        assertEquals(0, shadowOf(notifications).size());
    }
}
