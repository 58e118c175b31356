// Stand-in for the Places SDK client: the app only creates it; no request is made through it.
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
