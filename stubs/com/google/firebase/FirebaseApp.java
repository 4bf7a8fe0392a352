/*
 * Stand-in for Firebase's FirebaseApp (firebase-common), with only the members this project calls.
 * The real client reads its options from the app's resources and talks to Google Play services and
 * Google's servers, which this build does not have; this one only keeps the default app, so that
 * getInstance fails until initializeApp has run.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final Object LOCK = new Object();
    private static FirebaseApp sDefault;

    private FirebaseApp() {
    }

    /** Creates the default app on the first call and returns it on every call. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            if (sDefault == null) {
                sDefault = new FirebaseApp();
            }
            return sDefault;
        }
    }

    /** Throws IllegalStateException until initializeApp has run, as the real client does. */
    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (sDefault == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized");
            }
            return sDefault;
        }
    }
}
