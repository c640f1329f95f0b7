/*
 * Lets a vet fill in a lab request form for one patient, or view a saved one when started with the
 * ACCION extra "VER". onCreate binds the views, fills the spinners from the static arrays, and
 * preloads either the whole saved form JSON or only the remembered contact fields. onResume then
 * pulls any address saved by FormularioDireccionActivity into lat, lon and dir. The date and time
 * pickers both edit one shared selectedDate. guardar validates the form, writes it as JSON under
 * the same keys the view path reads, and finishes.
 */
package com.alvivo.android.vetlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FormularioActivity extends AppCompatActivity {

    RelativeLayout rootLayout;

    EditText medicoField, colegiadoField, correoField;
    EditText telefonoField, veterinariaField;
    EditText horaField, fechaField;
    EditText propietarioField, pacienteField, razaField, especieOtroField;
    EditText signologiaField, diagnosticoField, edadField;
    /**
     * Each spinner shows one of the static arrays at the bottom of the class, so a selected
     * position is an index into the matching array.
     */
    Spinner unidadField, sexoField, ovgField, ayunoField, especieField;

    Button emergenciaBtn, direccionBtn;
    ImageView especieFieldImg;

    /**
     * Toggled by clickEmergencia, where turning it on needs confirmation, and stored in the form
     * JSON by guardar.
     */
    boolean emergencia = false;
    /**
     * Address attached from preferences; lat stays null until an address is saved, and validate
     * treats a null lat as no address.
     */
    private String lat, lon, dir;

    Activity context;

    /**
     * Shared by both pickers: the date listener keeps its hour and minute and the time listener
     * keeps its day, so picking in either order yields one combined moment.
     */
    private Date selectedDate = new Date();

    AlertDialog confirmDialog;

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(selectedDate);
            // Calendar months are zero based and DatePicker reports them the same way, so
            // monthOfYear 0 is January and formats below as 01.
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            selectedDate = cal.getTime();

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            fechaField.setText(dateFormat.format(selectedDate));
        }
    };

    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(selectedDate);
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);

            selectedDate = cal.getTime();

            // hh is the 12 hour clock, so hourOfDay 14 with minute 5 shows 02:05 followed by the
            // locale's PM marker.
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
            horaField.setText(dateFormat.format(selectedDate));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_formulario);

        getSupportActionBar().hide();

        context = this;

        rootLayout = (RelativeLayout)findViewById(R.id.contentLayout);

        medicoField = (EditText)findViewById(R.id.medicoField);
        colegiadoField = (EditText)findViewById(R.id.colegiadoField);
        telefonoField = (EditText)findViewById(R.id.telefonoField);
        veterinariaField = (EditText)findViewById(R.id.veterinariaField);
        horaField = (EditText)findViewById(R.id.horaField);
        fechaField = (EditText)findViewById(R.id.fechaField);
        propietarioField = (EditText)findViewById(R.id.propietarioField);
        pacienteField = (EditText)findViewById(R.id.pacienteField);
        razaField = (EditText)findViewById(R.id.razaField);
        especieOtroField = (EditText)findViewById(R.id.especieOtroField);
        signologiaField = (EditText)findViewById(R.id.signologiaField);
        diagnosticoField = (EditText)findViewById(R.id.diagnosticoField);
        edadField = (EditText)findViewById(R.id.edadField);
        correoField = (EditText)findViewById(R.id.correoField);

        unidadField = (Spinner)findViewById(R.id.unidadField);
        sexoField = (Spinner)findViewById(R.id.sexoField);
        ovgField = (Spinner)findViewById(R.id.ovgField);
        ayunoField = (Spinner)findViewById(R.id.ayunoField);
        especieField = (Spinner)findViewById(R.id.especieField);

        emergenciaBtn = (Button) findViewById(R.id.emergenciaBtn);
        direccionBtn = (Button) findViewById(R.id.direccionBtn);
        especieFieldImg = (ImageView) findViewById(R.id.especieFieldImg);

        // Each spinner is paired with one array here, and the same array is used when restoring
        // and reading positions, so the pairs must stay matched.
        UiUtils.setSpinner(unidadField, unidades, context);
        UiUtils.setSpinner(sexoField, sexos, context);
        UiUtils.setSpinner(ovgField, sinoOptions, context);
        UiUtils.setSpinner(ayunoField, sinoOptions, context);
        UiUtils.setSpinner(especieField, especies, context);

        especieField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // position indexes especies directly, which relies on the adapter holding that
                // array in the same order.
                String especie = especies[position];
                // Choosing OTRO hides the species spinner and its icon; nothing in this listener
                // shows them again when another entry is chosen.
                if (especie.equals("OTRO")) {
                    especieField.setVisibility(View.INVISIBLE);
                    especieFieldImg.setVisibility(View.INVISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        UserPreferences prefs = new UserPreferences(context);

        // Any value other than VER, including a missing extra, opens an empty new form.
        String accion = getIntent().getStringExtra("ACCION");


        if (accion != null && accion.equals("VER")) {

            // In view mode every key must be present: the first missing one throws JSONException,
            // which is only printed, and the fields after it stay blank.
            JSONObject formObject = prefs.getSavedFormulario();

            try {
                emergencia = formObject.getBoolean("emergencia");
                if (emergencia) {
                    emergenciaBtn.setBackgroundResource(R.drawable.btn_emergencia_on);
                } else {
                    emergenciaBtn.setBackgroundResource(R.drawable.btn_emergencia);
                }

                medicoField.setText(formObject.getString("medico"));
                colegiadoField.setText(formObject.getString("colegiado"));
                telefonoField.setText(formObject.getString("telefono"));
                correoField.setText(formObject.getString("correo"));
                veterinariaField.setText(formObject.getString("veterinaria"));
                horaField.setText(formObject.getString("hora"));
                fechaField.setText(formObject.getString("fecha"));
                pacienteField.setText(formObject.getString("nombre"));
                propietarioField.setText(formObject.getString("propietario"));
                razaField.setText(formObject.getString("raza"));
                especieOtroField.setText(formObject.getString("especieOtro"));
                edadField.setText(formObject.getString("edad"));
                signologiaField.setText(formObject.getString("signologia"));
                diagnosticoField.setText(formObject.getString("diagnostico"));
                // These are replaced in onResume, which runs after onCreate and either reloads the
                // saved address or sets them to null.
                lat = formObject.getString("lat");
                lon = formObject.getString("lon");
                dir = formObject.getString("dir");

                setFieldSelection(unidadField, formObject.getString("unidad"), unidades);
                setFieldSelection(sexoField, formObject.getString("sexo"), sexos);
                // The spinner is ovgField but its key is ovh, matching what guardar writes.
                setFieldSelection(ovgField, formObject.getString("ovh"), sinoOptions);
                setFieldSelection(ayunoField, formObject.getString("ayuno"), sinoOptions);

                String especie = formObject.getString("especie");
                setFieldSelection(especieField, especie, especies);
                if (especie.equals("OTRO")) {
                    especieField.setVisibility(View.INVISIBLE);
                    especieFieldImg.setVisibility(View.INVISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // New forms prefill only the contact fields from UserPreferences; the patient fields
            // start empty.
            medicoField.setText(prefs.getMedico());
            colegiadoField.setText(prefs.getColegiado());
            telefonoField.setText(prefs.getTelefono());
            veterinariaField.setText(prefs.getVeterinaria());
            correoField.setText(prefs.getCorreo());
        }


        //TouchListeners
        fechaField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_DOWN opens the dialog, so one tap shows one picker rather than one
                // per move or up event.
                if ( event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
                    //display the dialog
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(selectedDate);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateSetListener,
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH));

                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // Dates after the current moment cannot be picked.
                    datePicker.setMaxDate((new Date()).getTime());

                    datePickerDialog.show();
                }
                // Returning true consumes every touch, so the EditText never runs its own touch
                // handling and the field is changed only through the picker.
                return true;
            }
        });

        horaField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if ( event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
                    //display the dialog
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(selectedDate);

                    // false selects a 12 hour picker, which matches the hh:mm a display.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(context, timeSetListener,
                            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);

                    timePickerDialog.show();
                }
                return true;
            }
        });

        //LISTENERS OUTSIDE
        rootLayout.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCurrentFocus returns null when no view has focus; the resulting
                // NullPointerException is caught and printed.
                try {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returning false lets the touch go on to normal handling after the keyboard is
                // hidden.
                return false;
            }
        });

    }

    /**
     * Runs on start and each time the user returns from the address screen. An address saved there
     * shows up here and switches the button to its ready image. With nothing saved, lat, lon and
     * dir become null, which makes validate fail.
     */
    @Override
    protected void onResume() {
        super.onResume();

        UserPreferences prefs = new UserPreferences(context);
        JSONObject adjuntarObject = prefs.getSavedDireccion();
        if (adjuntarObject != null) {
            try {
                lat = adjuntarObject.getString("lat");
                lon = adjuntarObject.getString("lon");
                dir = adjuntarObject.getString("dir");

                direccionBtn.setBackgroundResource(R.drawable.btn_direccion_lista);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            direccionBtn.setBackgroundResource(R.drawable.btn_direccion);

            lat = null;
            lon = null;
            dir = null;
        }
    }

    /**
     * Leaving a new form clears the saved address so that the next new form does not load it in
     * onResume; in view mode the address is kept.
     */
    public void goBack(View v) {
        String accion = getIntent().getStringExtra("ACCION");
        if (accion == null || !accion.equals("VER")) {
            UserPreferences prefs = new UserPreferences(context);
            prefs.clearDireccion();
        }
        this.finish();
    }

    public void adjuntarDireccion(View v) {
        Intent intent = new Intent(this, FormularioDireccionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * When validate fails nothing is saved and the screen stays open; validate shows its own
     * alert.
     */
    public void guardar(View v) {
        if (validate()) {

            UserPreferences prefs = new UserPreferences(context);

            // Only the five contact fields are remembered separately here; the full form goes to
            // saveFormulario below.
            prefs.saveLastFormFields(medicoField.getText().toString(), colegiadoField.getText().toString(), telefonoField.getText().toString(),
                    veterinariaField.getText().toString(), correoField.getText().toString());

            // The keys must match those read in the VER branch of onCreate, because that path
            // calls getString or getBoolean on each one and stops at the first missing key.
            JSONObject formObject = new JSONObject();
            try {
                formObject.put("emergencia", emergencia);
                formObject.put("medico", medicoField.getText().toString());
                formObject.put("colegiado", colegiadoField.getText().toString());
                formObject.put("telefono", telefonoField.getText().toString());
                formObject.put("correo", correoField.getText().toString());
                formObject.put("veterinaria", veterinariaField.getText().toString());
                formObject.put("hora", horaField.getText().toString());
                formObject.put("fecha", fechaField.getText().toString());
                formObject.put("nombre", pacienteField.getText().toString());
                formObject.put("propietario", propietarioField.getText().toString());
                // getSelectedItem returns the array entry, so the stored text is the label itself,
                // which setFieldSelection later matches with equals.
                formObject.put("especie", especieField.getSelectedItem().toString());
                formObject.put("especieOtro", especieOtroField.getText().toString());
                formObject.put("raza", razaField.getText().toString());
                formObject.put("edad", edadField.getText().toString());
                formObject.put("unidad", unidadField.getSelectedItem().toString());
                formObject.put("sexo", sexoField.getSelectedItem().toString());
                formObject.put("ovh", ovgField.getSelectedItem().toString());
                formObject.put("ayuno", ayunoField.getSelectedItem().toString());
                formObject.put("signologia", signologiaField.getText().toString());
                formObject.put("diagnostico", diagnosticoField.getText().toString());
                formObject.put("lat", lat);
                formObject.put("lon", lon);
                formObject.put("dir", dir);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Saved even if a put above threw, in which case the object holds only the keys put
            // before the failure.
            prefs.saveFormulario(formObject);

            this.finish();
        }
    }

    /**
     * Requires the medico, colegiado, correo, veterinaria, paciente, edad and raza texts, a
     * non-empty sexo choice and an attached address; telefono, propietario, fecha and hora are not
     * checked. Index 0 of sexos is the empty string, so leaving that spinner on its first entry
     * counts as missing. Example: all texts filled and sexo MACHO, but no address saved, gives a
     * null lat, shows the alert and returns false.
     */
    private boolean validate() {
        if (medicoField.getText().toString().isEmpty()
                || colegiadoField.getText().toString().isEmpty()
                || correoField.getText().toString().isEmpty()
                || veterinariaField.getText().toString().isEmpty()

                || pacienteField.getText().toString().isEmpty()
                || edadField.getText().toString().isEmpty()
                || razaField.getText().toString().isEmpty()
                || sexoField.getSelectedItem().toString().isEmpty()

                || lat == null) {

            UiUtils.showErrorAlert(context, "ERROR", "Debes llenar al menos los campos requeridos marcados con un asterico y adjuntar la dirección.");
            return false;
        }
        return true;
    }

    /**
     * Turning the flag off happens at once; turning it on waits for the positive button of a
     * confirmation dialog, and cancel leaves it false.
     */
    public void clickEmergencia(View v) {
        if (emergencia) {
            emergencia = !emergencia;
            emergenciaBtn.setBackgroundResource(R.drawable.btn_emergencia);
        } else {
            // show returns the dialog, which is stored so both button handlers can dismiss it;
            // they can only run after this assignment.
            confirmDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.atencion)
                    .setMessage(R.string.msg_emergencia)
                    .setCancelable(true)
                    .setPositiveButton( R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            emergencia = !emergencia;
                            emergenciaBtn.setBackgroundResource(R.drawable.btn_emergencia_on);

                            confirmDialog.dismiss();
                        }
                    })
                    .setNegativeButton( R.string.cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Linear search for an exact, case sensitive match that selects the first matching index; with
     * no match the spinner keeps its current selection. Example: HEMBRA in sexos selects index 2.
     */
    private void setFieldSelection(Spinner spinner, String selection, String[] selectorArray) {
        for (int c = 0; c < selectorArray.length; c++) {
            String string = selectorArray[c];
            if (string.equals(selection)) {
                spinner.setSelection(c);
                return;
            }
        }
    }

    /**
     * Order matters: spinner positions index these arrays, and saved forms store the labels.
     */
    public final static String[] unidades = {"AÑOS", "DÍAS", "MESES"};
    /**
     * The empty first entry stands for no choice, and validate rejects it for sexo.
     */
    public final static String[] sexos = {"", "MACHO", "HEMBRA"};
    public final static String[] sinoOptions = {"", "SI", "NO"};
    public final static String[] especies = {"", "CANINO", "FELINO", "BOVINO", "EQUINO", "SUINO",
            "CAPRINO", "AVE", "REPTIL", "ANFIBIO", "OTRO"};
}
