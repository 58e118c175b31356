// Stand-in for Firebase Cloud Messaging's service base: no push channel here; the hooks are no-ops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called when a new registration token is issued. */
    public void onNewToken(String token) {
    }

    /** Called for each message received while the app runs. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
