// Stand-in for the Places SDK's PlacesClient (the app only creates it).
package com.google.android.libraries.places.api.net;

public final class PlacesClient {
    public PlacesClient() {}
}
