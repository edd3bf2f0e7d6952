// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service. No messaging
// server delivers anything here; the host side (a test) creates the service and calls
// onMessageReceived with a RemoteMessage, or onNewToken with a token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
