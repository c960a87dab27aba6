// Stand-in for the Google Maps SDK's VisibleRegion: the corners of the map view.
package com.google.android.gms.maps.model;

/**
 * Has no latLngBounds field, unlike the Maps SDK's VisibleRegion.
 */
public final class VisibleRegion {
    public final LatLng nearLeft, nearRight, farLeft, farRight;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
    }
}
