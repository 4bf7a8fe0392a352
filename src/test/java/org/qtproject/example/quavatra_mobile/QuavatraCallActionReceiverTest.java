/*
 * Posts an incoming call through QuavatraPushNotifier.showIncomingCall and fires the Answer or
 * Decline PendingIntent stored in its extras. It checks that each action removes the notification
 * and that only Answer starts the launcher activity, carrying the call's extras and
 * quavatra_accept.
 */
package org.qtproject.example.quavatra_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QuavatraCallActionReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void answerAndDeclineRemoveTheCallAndAnswerOpensTheApp() throws Exception {
        sendAction(Notification.EXTRA_ANSWER_INTENT);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                started.getComponent());
        assertEquals("call", started.getStringExtra("quavatra_kind"));
        assertEquals("c7", started.getStringExtra("quavatra_call_id"));
        assertEquals("bob", started.getStringExtra("quavatra_from"));
        assertTrue(started.getBooleanExtra("quavatra_video", false));
        assertTrue(started.getBooleanExtra("quavatra_accept", false));
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver's
        // context, not from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        sendAction(Notification.EXTRA_DECLINE_INTENT);
        // The Answer launch was already taken by the first getNextStartedActivity, so null here
        // means Decline started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void sendAction(String extra) throws Exception {
        QuavatraPushNotifier.showIncomingCall(app, "Call", "", "c7", "bob", true);
        // The call is posted under the call id's hashCode.
        Notification call = shadowOf(notifications).getNotification("c7".hashCode());
        PendingIntent action = call.extras.getParcelable(extra, PendingIntent.class);
        action.send();
        // Idling the main looper delivers the broadcast to the receiver before the notification
        // count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notifications).size());
    }
}
