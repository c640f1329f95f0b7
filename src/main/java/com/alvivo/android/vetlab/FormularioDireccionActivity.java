/*
 * Lets the user pick a point on a map and type an address, then stores dir, lat and lon in
 * preferences, where FormularioActivity reads them in its onResume. The starting point comes from
 * a previously saved address or, when there is none, from MyLocation with a fixed fallback. After
 * the map finishes loading, the point under the camera centre becomes the new point each time the
 * camera stops. guardar saves that point together with the typed text.
 */
package com.alvivo.android.vetlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.MyLocation;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class FormularioDireccionActivity extends AppCompatActivity {

    RelativeLayout rootLayout;
    EditText direccionField;

    Activity context;
    GoogleMap map;
    RelativeLayout loadingLayout;
    /**
     * Null until the saved address or the location result arrives; guardar cannot save while it is
     * null.
     */
    LatLng point;
    /**
     * Set by onMapLoaded; until then camera idle events are ignored, so the initial camera
     * position does not overwrite point.
     */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_formulario_direccion);

        getSupportActionBar().hide();

        context = this;

        rootLayout = (RelativeLayout)findViewById(R.id.contentLayout);

        //LISTENERS OUTSIDE
        rootLayout.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        });

        TextView label1 = (TextView)findViewById(R.id.label1);
        label1.setTypeface(AppFonts.getBold(context));

        direccionField = (EditText)findViewById(R.id.direccionField);
        MapFragment mapFragment = null;
        try {
            FragmentManager fragmentManager = getFragmentManager();
            // If the fragment is not found, mapFragment is null and getMapAsync throws, which
            // lands in the catch below.
            mapFragment = (MapFragment)fragmentManager.findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    map = googleMap;

                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    map.getUiSettings().setZoomGesturesEnabled(true);
                    map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            // The picked spot is the map centre: once loaded, panning the map and
                            // letting it settle moves point there.
                            if (loaded)
                                point = map.getCameraPosition().target;
                        }
                    });

                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            loaded = true;
                            // If point was already known before the map loaded, the camera is
                            // moved to it at zoom 16 now.
                            if (point != null)
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
                        }
                    });
                }
            });
        } catch(Exception e){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage("Ha ocurrido un problema, intente más tarde.")
                    .setTitle("Error");

            // The dialog cannot be cancelled, so the only way out is Ok, which leaves the screen
            // through onBackPressed.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onBackPressed();
                }
            });
            alertDialogBuilder.setCancelable(false);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }

        UserPreferences prefs = new UserPreferences(context);
        JSONObject adjuntarObject = prefs.getSavedDireccion();
        if (adjuntarObject != null) {
            try {
                direccionField.setText(adjuntarObject.getString("dir"));
                // A saved address takes precedence over the device location, so reopening the
                // screen shows the last saved point.
                point = new LatLng(adjuntarObject.getDouble("lat"), adjuntarObject.getDouble("lon"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    // A null location or a latitude of exactly 0 counts as no fix and falls back
                    // to the fixed coordinate below.
                    if (location != null && location.getLatitude() != 0) {
                        point = new LatLng(location.getLatitude(), location.getLongitude());
                    } else {
                        point = new LatLng(9.922015190124512, -84.04309844970703);
                    }
                    // The camera is moved on the UI thread because the callback may arrive on
                    // another thread. Before the map is ready, onMapLoaded moves it to point.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (map != null)
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
                        }
                    });
                }
            };
            MyLocation myLocation = new MyLocation(this);
            myLocation.getLocation(this, locationResult);
        }
    }

    public void goBack(View v) {
        this.finish();
    }

    public void guardar(View v) {

        UserPreferences prefs = new UserPreferences(context);
        JSONObject adjuntarObject = new JSONObject();

        boolean saved = false;

        // If point is still null, point.latitude throws NullPointerException before saved is set
        // or anything is stored, and the alert asks the user to wait for the map.
        try {
            adjuntarObject.put("dir", direccionField.getText().toString());
            adjuntarObject.put("lat", point.latitude);
            adjuntarObject.put("lon", point.longitude);
            saved = true;

            prefs.saveDireccion(adjuntarObject);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            UiUtils.showErrorAlert(this, "ERROR", "No se ha podido obtener la ubicación, por favor espere que el mapa cargue y mueva el mapa a la ubicación deseada.");
        }

        // Hides the keyboard whether or not saving worked; a null focus is caught as in the root
        // touch listener.
        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // After a failed save the screen stays open so the user can try again.
        if (saved) {
            this.finish();
        }
    }
}
