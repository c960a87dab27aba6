// Stand-in for the Google Maps SDK's OnMapReadyCallback (no Google Play services here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
