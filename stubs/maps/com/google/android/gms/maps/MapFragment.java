/*
 * Stand-in for the Google Maps MapFragment, whose real map needs the Google Play services app.
 * It shows a plain placeholder instead of map tiles and hands out one GoogleMap stand-in.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView placeholder = new TextView(getActivity());
        placeholder.setBackgroundColor(Color.rgb(200, 230, 201));
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText("Mapa");
        return placeholder;
    }

    @Override
    public void onResume() {
        super.onResume();
        map.shown();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
