/*
 * Drives LoginActivity under Robolectric through its fields and buttons. The login helper fills in
 * the user and password and clicks the enter button. Each test then checks the alert, the stored
 * user or the next started screen. Tests that reach the server start LabBackend first, because the
 * result is not there right after the click. They then poll with await, which keeps idling the
 * main looper until the expected state appears.
 */
package com.alvivo.android.vetlab;

import static com.alvivo.android.vetlab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Returns right after the click without idling or waiting, so callers that expect a server
     * answer follow it with await.
     */
    private LoginActivity login(String user, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.userField)).setText(user);
        ((EditText) activity.findViewById(R.id.passwField)).setText(password);
        activity.findViewById(R.id.ingresarBtn).performClick();
        return activity;
    }

    @Test
    public void emptyFieldShowsAlertAndSendsNothing() {
        // Only the password is left empty. The expected alert is the app's debe_llenar_los_campos
        // string, and loadingLayout must still be null after the click.
        LoginActivity activity = login("vet", "");
        assertTrue(activity.findViewById(R.id.userField).isShown());
        assertEquals(activity.getString(R.string.debe_llenar_los_campos), alertMessage());
        assertNull(activity.loadingLayout);
    }

    @Test
    public void vetGoesHome() throws Exception {
        startBackend();
        LoginActivity activity = login("vet", "vet123");
        // LabBackend's login answers with ID, TIPO and the names only when usuario and passw both
        // match a USUARIOS entry. The test waits up to ten seconds for the activity to finish,
        // then expects HomeActivity next and ID "1" saved.
        await(activity::isFinishing);
        // getNextStartedActivity also takes the intent off the shadow's queue, so a second call
        // would give the following one or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", new UserPreferences(activity).getUserId());
    }

    @Test
    public void courierGoesToCourierHome() throws Exception {
        startBackend();
        // Same flow with the courier account, which must lead to HomeMensajeroActivity instead.
        LoginActivity activity = login("mensajero", "men123");
        await(activity::isFinishing);
        assertEquals(HomeMensajeroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        startBackend();
        // No USUARIOS entry matches, so the backend answers with an ERROR field. The alert must
        // show that text unchanged, no user may be saved and the login screen must stay open.
        LoginActivity activity = login("vet", "mala");
        await(() -> alertMessage() != null);
        assertEquals("Usuario o contraseña incorrectos.", alertMessage());
        assertTrue(new UserPreferences(activity).isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void infoButtonOpensRegistrationWhoseBackCloses() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.infoBtn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegistrarseActivity.class.getName(), next.getComponent().getClassName());
        // RegistrarseActivity is built from the captured intent, so it starts with whatever extras
        // the click put into it.
        ActivityController<RegistrarseActivity> registro = Robolectric.buildActivity(RegistrarseActivity.class, next).setup();
        registro.get().findViewById(R.id.backBtn).performClick();
        assertTrue(registro.get().isFinishing());
    }
}
