/*
 * Stand-in for the Google Maps CameraPosition: where the camera points.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
