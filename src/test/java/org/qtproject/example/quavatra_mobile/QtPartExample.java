/*
 * Prints each result as "call -> result" instead of asserting, so the output shows what each
 * bridge returns on a Robolectric device. The launcher activity is built first because
 * showSoftKeyboard is given it. RingbackPlayer and AndroidVoiceIO are each stopped before the
 * method ends.
 */
package org.qtproject.example.quavatra_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the app's Qt part: opens the launcher activity, then makes the Qt part's JNI calls once
 * each and prints what came back. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class QtPartExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is found through the package's launch intent, so whatever activity the
        // manifest marks as launcher is built. asSubclass throws ClassCastException if that class
        // is not an Activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        print("launcher activity", activity.getClass().getName());

        // The name is given with spaces so the printed value shows the trimming.
        PushBridge.setActiveUsername(context, " alice ");
        print("PushBridge.getActiveUsername", PushBridge.getActiveUsername(context));
        print("PushBridge.getDeviceId", PushBridge.getDeviceId(context));
        PushBridge.requestPushToken(context);
        ShadowLooper.idleMainLooper();
        print("PushBridge.getCachedPushToken", PushBridge.getCachedPushToken(context));

        print("KeyboardBridge.showSoftKeyboard", KeyboardBridge.showSoftKeyboard(activity));

        RingbackPlayer.start(context, false);
        print("RingbackPlayer.start", "outgoing ringback on the earpiece");
        RingbackPlayer.stop();
        print("RingbackPlayer.stop", "stopped");

        print("AndroidVoiceIO.start", AndroidVoiceIO.start(context, 48000, 1, false));
        // 1920 zero bytes are 20 ms of 48000 Hz mono 16-bit PCM; the printed value is the count
        // writePlayback accepted.
        print("AndroidVoiceIO.writePlayback", AndroidVoiceIO.writePlayback(new byte[1920]));
        print("AndroidVoiceIO.readCaptured", AndroidVoiceIO.readCaptured(1920).length + " bytes (the emulated microphone is silent)");
        AndroidVoiceIO.stop();
        print("AndroidVoiceIO.stop", "stopped");
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
