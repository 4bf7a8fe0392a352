/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, with only the members this
 * project calls. The real service is started by Google Play services with messages from Google's
 * servers, which this build does not have; whoever plays FCM calls onNewToken and onMessageReceived
 * on the app's subclass.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
