/*
 * Stand-in for the Google Maps UiSettings: the placeholder map has no gestures to switch.
 */
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
