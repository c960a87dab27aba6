// Stand-in for the Google Maps SDK's Projection: Web Mercator maths for a snapshot of the camera
// and the map view's size (256 dp world tile at zoom 0, camera target at the view's centre).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double world, width, height, cx, cy;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        world = 256.0 * density * Math.pow(2, camera.zoom);
        width = widthPx;
        height = heightPx;
        cx = worldX(camera.target.longitude);
        cy = worldY(camera.target.latitude);
    }

    private double worldX(double lng) { return (lng + 180) / 360 * world; }

    private double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    /** Screen pixel {x, y} of a point. */
    double[] toScreen(LatLng p) {
        return new double[] {worldX(p.longitude) - cx + width / 2, worldY(p.latitude) - cy + height / 2};
    }

    LatLng fromScreen(double x, double y) {
        double wx = cx + x - width / 2, wy = cy + y - height / 2;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
        return new LatLng(lat, wx / world * 360 - 180);
    }

    /**
     * Assumes a north-up view with no tilt, unlike the Maps SDK, whose corners follow the camera's
     * bearing and tilt.
     */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreen(0, height), fromScreen(width, height),
                fromScreen(0, 0), fromScreen(width, 0));
    }
}
