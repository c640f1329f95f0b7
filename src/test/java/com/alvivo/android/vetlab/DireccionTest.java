/*
 * Checks the address form under Robolectric in three cases. With both location providers off, it
 * saves a fixed fallback point. With a simulated GPS fix, it saves that fix. With GPS on but no
 * fix yet, it refuses to save and warns. The saved address is read back from preferences, and a
 * new request form then shows the address as ready.
 */
package com.alvivo.android.vetlab;

import static com.alvivo.android.vetlab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class DireccionTest {

    private final UserPreferences prefs = new UserPreferences(context());
    private ShadowLocationManager location;

    @Before
    public void setUp() throws Exception {
        logIn("1", "CLIENTE");
        // The shadow LocationManager lets each test switch providers on and off and inject
        // location fixes.
        location = shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
    }

    private static FormularioDireccionActivity pickAndSave(String dir) {
        FormularioDireccionActivity activity = Robolectric.setupActivity(FormularioDireccionActivity.class);
        ((EditText) activity.findViewById(R.id.direccionField)).setText(dir);
        // Saving is tried at once, before any fix can arrive, so the outcome depends only on
        // provider state.
        activity.findViewById(R.id.guardarBtn).performClick();
        return activity;
    }

    @Test
    public void withoutLocationUsesFallbackPoint() throws Exception {
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        FormularioDireccionActivity activity = pickAndSave("Del parque 100 m sur");
        assertTrue(activity.isFinishing());
        JSONObject saved = prefs.getSavedDireccion();
        assertEquals("Del parque 100 m sur", saved.getString("dir"));
        // With no provider enabled, the saved coordinates are the fixed fallback values, compared
        // within 1e-9.
        assertEquals(9.922015190124512, saved.getDouble("lat"), 1e-9);
        assertEquals(-84.04309844970703, saved.getDouble("lon"), 1e-9);

        FormularioActivity form = Robolectric.setupActivity(FormularioActivity.class);
        // The request form shows a saved address through the drawable of its address button.
        assertEquals(R.drawable.btn_direccion_lista, shadowOf(form.findViewById(R.id.direccionBtn).getBackground()).getCreatedFromResId());
    }

    @Test
    public void usesLocationFromLocationManager() throws Exception {
        // Permission is granted before setup, so it is already held when the activity starts.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FormularioDireccionActivity activity = Robolectric.setupActivity(FormularioDireccionActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(9.9356);
        fix.setLongitude(-84.0483);
        fix.setTime(System.currentTimeMillis());
        location.simulateLocation(fix);
        // The fix is delivered asynchronously; saving before point is set would take the
        // refuse-and-stay path checked in the third test.
        await(() -> activity.point != null);
        activity.findViewById(R.id.guardarBtn).performClick();
        assertEquals(9.9356, prefs.getSavedDireccion().getDouble("lat"), 1e-9);
        assertEquals(-84.0483, prefs.getSavedDireccion().getDouble("lon"), 1e-9);
    }

    @Test
    public void withoutPointAsksToWaitAndStays() {
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FormularioDireccionActivity activity = pickAndSave("Del parque 100 m sur");
        // GPS is on but no fix was simulated, so point stays unset and saving is refused with a
        // request to wait.
        assertTrue(alertMessage().startsWith("No se ha podido obtener la ubicación"));
        assertFalse(activity.isFinishing());
        assertNull(prefs.getSavedDireccion());
    }
}
