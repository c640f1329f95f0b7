/*
 * Checks the request form under Robolectric. Required fields, a valid sex choice and an attached
 * address gate saving, and a saved form prefills the doctor, email and clinic of the next new form
 * but not the patient. Other tests cover the emergency toggle, which asks for confirmation only
 * when switching on, and the date and time pickers. They also check VER mode, which shows a stored
 * form and keeps the address on leaving, and a new form, which drops the address when left.
 * Helpers type into fields, fill every required one and store an address in preferences.
 */
package com.alvivo.android.vetlab;

import static com.alvivo.android.vetlab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FormularioTest {

    private final UserPreferences prefs = new UserPreferences(context());

    @Before
    public void setUp() throws Exception {
        logIn("1", "CLIENTE");
    }

    private static ActivityController<FormularioActivity> open(String accion) {
        // A null ACCION opens a new form; "VER" shows the stored one.
        return Robolectric.buildActivity(FormularioActivity.class,
                new Intent(context(), FormularioActivity.class).putExtra("ACCION", accion)).setup();
    }

    private static void type(FormularioActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String field(FormularioActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Fills every required field of the form. */
    private static void fill(FormularioActivity activity) {
        type(activity, R.id.medicoField, "Ana Mora");
        type(activity, R.id.colegiadoField, "1234");
        type(activity, R.id.correoField, "ana@clinica.example");
        type(activity, R.id.veterinariaField, "Clínica San Pedro");
        type(activity, R.id.pacienteField, "Canela");
        type(activity, R.id.edadField, "3");
        type(activity, R.id.razaField, "Criolla");
        ((Spinner) activity.findViewById(R.id.sexoField)).setSelection(2);
    }

    private static void attachAddress() throws Exception {
        new UserPreferences(context()).saveDireccion(new JSONObject().put("dir", "Del parque 100 m sur").put("lat", 9.93).put("lon", -84.08));
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, and the pickers open from that touch alone, with no click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void refusesMissingFieldOrAddressThenSaves() throws Exception {
        ActivityController<FormularioActivity> form = open(null);
        fill(form.get());
        form.get().findViewById(R.id.guardarBtn).performClick();
        // Every field is filled but no address is attached yet, so saving is refused.
        assertTrue(alertMessage().startsWith("Debes llenar al menos los campos requeridos"));
        assertNull(prefs.getSavedFormulario());

        attachAddress();
        // Pausing and resuming lets the form pick up the address saved meanwhile, which its button
        // drawable then shows.
        form.pause().resume();
        assertEquals(R.drawable.btn_direccion_lista, shadowOf(form.get().findViewById(R.id.direccionBtn).getBackground()).getCreatedFromResId());
        ((Spinner) form.get().findViewById(R.id.sexoField)).setSelection(0);
        form.get().findViewById(R.id.guardarBtn).performClick();
        // Sex at index 0 blocks saving even with an address attached.
        assertNull(prefs.getSavedFormulario());

        ((Spinner) form.get().findViewById(R.id.sexoField)).setSelection(2);
        form.get().findViewById(R.id.guardarBtn).performClick();
        JSONObject saved = prefs.getSavedFormulario();
        assertEquals("Canela", saved.getString("nombre"));
        // Index 2 of the sex spinner, chosen by fill, is saved as HEMBRA.
        assertEquals("HEMBRA", saved.getString("sexo"));
        assertEquals("Del parque 100 m sur", saved.getString("dir"));
        assertEquals("9.93", saved.getString("lat"));
        assertTrue(form.get().isFinishing());

        FormularioActivity next = open(null).get();
        assertEquals("Ana Mora", field(next, R.id.medicoField));
        assertEquals("ana@clinica.example", field(next, R.id.correoField));
        assertEquals("Clínica San Pedro", field(next, R.id.veterinariaField));
        // The new form reuses the doctor, email and clinic from the saved one but leaves the
        // patient blank.
        assertEquals("", field(next, R.id.pacienteField));
    }

    @Test
    public void emergenciaNeedsConfirmationToTurnOnOnly() {
        FormularioActivity form = open(null).get();
        View boton = form.findViewById(R.id.emergenciaBtn);
        boton.performClick();
        assertFalse(form.emergencia);
        // The flag turns on only after the dialog's positive button, and idle() lets the work
        // queued by that click run before the check.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.emergencia);
        assertEquals(R.drawable.btn_emergencia_on, shadowOf(boton.getBackground()).getCreatedFromResId());

        // Counting shown dialogs before the second tap proves that turning off opens no
        // confirmation.
        int dialogs = ShadowDialog.getShownDialogs().size();
        boton.performClick();
        assertFalse(form.emergencia);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(R.drawable.btn_emergencia, shadowOf(boton.getBackground()).getCreatedFromResId());
    }

    @Test
    public void pickersFillDateAndTime() {
        FormularioActivity form = open(null).get();
        touch(form.findViewById(R.id.fechaField));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2021, 2, 5);
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The picker's month argument is zero-based, so month 2 shows as 03; the field is written
        // day-month-year.
        assertEquals("05-03-2021", field(form, R.id.fechaField));

        touch(form.findViewById(R.id.horaField));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Hour 14 is shown in 12-hour form with a suffix, as 02:30 PM.
        assertEquals("02:30 PM", field(form, R.id.horaField));
    }

    @Test
    public void verShowsStoredFormAndKeepsAddress() throws Exception {
        // The stored form has emergencia true and a male sex, so VER must restore the spinners and
        // the toggle, not only text fields.
        prefs.saveFormulario(solicitud("Toby").put("sexo", "MACHO").put("emergencia", true));
        attachAddress();
        FormularioActivity form = open("VER").get();
        assertEquals("Toby", field(form, R.id.pacienteField));
        assertEquals("Ana Mora", field(form, R.id.medicoField));
        assertEquals("MACHO", ((Spinner) form.findViewById(R.id.sexoField)).getSelectedItem());
        assertEquals("CANINO", ((Spinner) form.findViewById(R.id.especieField)).getSelectedItem());
        assertTrue(form.emergencia);
        form.findViewById(R.id.backBtn).performClick();
        // Leaving VER mode keeps the attached address, unlike leaving a new form in the next test.
        assertNotNull(prefs.getSavedDireccion());
    }

    @Test
    public void leavingNewFormDropsAddress() throws Exception {
        attachAddress();
        FormularioActivity form = open(null).get();
        form.findViewById(R.id.backBtn).performClick();
        assertNull(prefs.getSavedDireccion());
        assertTrue(form.isFinishing());
    }
}
