/*
 * Checks the contact button of the request status screen under Robolectric. With CALL_PHONE
 * granted it places a call to the number from the stored configuration; without it, it asks for
 * that permission instead. The configuration comes from the catalogue's CONFIGURACION array.
 */
package com.alvivo.android.vetlab;

import static com.alvivo.android.vetlab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EstatusSolicitudesTest {

    private EstatusSolicitudesActivity activity;

    @Before
    public void setUp() throws Exception {
        startBackend();
        logIn("1", "CLIENTE");
        // Stored before setupActivity so the screen has the number available when the button is
        // pressed.
        new UserPreferences(context()).saveConfigValues(catalogue().getJSONArray("CONFIGURACION"));
        activity = Robolectric.setupActivity(EstatusSolicitudesActivity.class);
    }

    @Test
    public void callsLabWithPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.contactarBtn).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:22001100", call.getDataString());
    }

    @Test
    public void asksForPermissionWithoutIt() {
        activity.findViewById(R.id.contactarBtn).performClick();
        // Some activity is still started here, since the test reads its action, but it must not be
        // a direct call.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(201, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, request.requestedPermissions);
    }
}
