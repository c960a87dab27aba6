// Stand-in for the Places SDK's Place: the place picked on PlacePickerActivity (only the fields asked for are set).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    public enum Field { ADDRESS, LAT_LNG }

    private final String address;
    private final LatLng latLng;

    public Place(String address, LatLng latLng) {
        this.address = address;
        this.latLng = latLng;
    }

    public String getAddress() { return address; }

    public LatLng getLatLng() { return latLng; }
}
