package com.ralvalix.toapp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // With no logged-in user, the token is held in TOApplication.firebaseInstanceId so it can
        // be saved after login. If saving fails, the token is held there as well.
        if (User.getCurrentUser() != null) {
            // save the firebase token to the current user
            User.getCurrentUser().saveFirebaseToken(s, new BCPStringCallback<String>() {
                @Override
                public void done(String object, Exception e) {
                    if (e != null) {
                        TOApplication.firebaseInstanceId = s;
                    }
                }
            });
        }
        else {
            // hold this firebase token to save to the user once they've logged in
            TOApplication.firebaseInstanceId = s;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // This only delegates to the superclass. Messages get no handling here.
        super.onMessageReceived(remoteMessage);
    }
}
