/*
 * Checks the values PushBridge keeps in the quavatra_push shared preferences. These are a device
 * id taken once from ANDROID_ID or else a random UUID, an active username stored trimmed, and a
 * push token that QuavatraFirebaseService.onNewToken can replace.
 */
package org.qtproject.example.quavatra_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PushBridgeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdIsStoredAndStable() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", PushBridge.getDeviceId(context));
        // ANDROID_ID changes, yet the id stays a1b2c3, so once device_id is stored it is what the
        // call returns.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        assertEquals("a1b2c3", PushBridge.getDeviceId(context));
        assertEquals("a1b2c3", context.getSharedPreferences("quavatra_push", Context.MODE_PRIVATE)
                .getString("device_id", ""));
    }

    @Test
    public void blankAndroidIdGivesStoredUuid() {
        // A blank ANDROID_ID such as one space is not used and the id becomes a UUID. The round
        // trip through UUID.fromString shows it is in canonical form, and the second call returns
        // the same stored value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, " ");
        String id = PushBridge.getDeviceId(context);
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, PushBridge.getDeviceId(context));
    }

    @Test
    public void activeUserIsStoredTrimmedAndCleared() {
        PushBridge.setActiveUsername(context, "  alice ");
        assertEquals("alice", PushBridge.getActiveUsername(context));
        PushBridge.clearActiveUsername(context);
        assertEquals("", PushBridge.getActiveUsername(context));
    }

    @Test
    public void pushTokenIsCachedAndBlankNeverOverwrites() {
        PushBridge.requestPushToken(context);
        // The token comes back through a task listener on the main looper, so the looper has to be
        // idled before the cache is read.
        ShadowLooper.idleMainLooper();
        String token = PushBridge.getCachedPushToken(context);
        assertFalse(token.trim().isEmpty());

        QuavatraFirebaseService service = Robolectric.buildService(QuavatraFirebaseService.class).create().get();
        service.onNewToken("token-2");
        assertEquals("token-2", PushBridge.getCachedPushToken(context));
        // The first token is a random UUID, so this shows onNewToken really replaced it.
        assertNotEquals("token-2", token);
        // A blank or null token leaves the cached token-2 in place.
        service.onNewToken(" ");
        service.onNewToken(null);
        assertEquals("token-2", PushBridge.getCachedPushToken(context));
    }
}
