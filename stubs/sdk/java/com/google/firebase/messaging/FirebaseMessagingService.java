// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging). There is
// no messaging server behind it: only a caller (a test) that calls onMessageReceived delivers a message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    // Nothing binds to the service.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
