/*
 * Stand-in for the Google Maps GoogleMap: it keeps a camera target that animateCamera moves at
 * once, then tells the camera-idle listener; the map-loaded callback runs when the map is shown.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));
    private OnCameraIdleListener cameraIdleListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean loaded;

    GoogleMap() {
    }

    void shown() {
        if (!loaded && mapLoadedCallback != null) {
            loaded = true;
            mapLoadedCallback.onMapLoaded();
        }
    }

    /**
     * The type is ignored in this stub, while Google Maps switches the displayed map to the chosen
     * type.
     */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target);
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }
}
