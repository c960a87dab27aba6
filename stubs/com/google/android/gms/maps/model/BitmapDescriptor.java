// Stand-in for the Google Maps SDK's BitmapDescriptor: a drawable resource used as a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resId;

    BitmapDescriptor(int resId) { this.resId = resId; }
}
