// Stand-in for the Google Maps SDK's UiSettings: keeps the my-location-button flag.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButton = true;

    UiSettings() {}

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
}
