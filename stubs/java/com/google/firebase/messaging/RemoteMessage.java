// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received message; the app only hands it on.
package com.google.firebase.messaging;

public final class RemoteMessage {
}
