/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, with only the members this project
 * calls. The real client gets its registration token from Google Play services and Google's
 * servers, which this build does not have; this one issues a random token of its own, kept for the
 * life of the process, through a real play-services-tasks Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    /** Needs the default FirebaseApp, like the real client. */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /** Listeners added to the returned task run on the main looper. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
