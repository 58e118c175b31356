// Stand-in for the Firebase Realtime Database's GenericTypeIndicator: names the type a snapshot's value is read as.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
