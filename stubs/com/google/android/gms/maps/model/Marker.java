// Stand-in for the Google Maps SDK's Marker: a point on a GoogleMap stand-in, drawn as an ImageView
// in the map view (the view's tag is this Marker; clicking it is a marker click).
package com.google.android.gms.maps.model;

import android.view.View;
import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    public final View view;

    public Marker(GoogleMap map, LatLng position, View view) {
        this.map = map;
        this.position = position;
        this.view = view;
    }

    public LatLng getPosition() { return position; }

    public void showInfoWindow() { map.showInfoWindow(this); }

    public boolean isInfoWindowShown() { return map.isInfoWindowShown(this); }
}
