/*
 * Static helpers shared by the Robolectric tests. They start the local backend and seed the app's
 * storage with a logged-in user, the catalogue and requests. They also pump the main looper and
 * read back alert dialogs and list rows as plain text. The catalogue and exams are read fresh from
 * stubs/backend/data.json on each call, relative to the working directory, so tests and backend
 * see the same data.
 */
package com.alvivo.android.vetlab;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import labbackend.LabBackend;

/** Shared steps of the tests: the backend stand-in, a logged-in user and bounded waits. */
class TestSupport {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * After the first call in the JVM, LabBackend.start returns at once, so every test may call
     * this.
     */
    static void startBackend() throws Exception {
        LabBackend.start();
    }

    /** The catalogue of the backend's data file, as HomeActivity saves it in the local "data" file. */
    static JSONObject catalogue() throws Exception {
        // Keeps only CATEGORIAS and CONFIGURACION, the two keys of LabBackend's /getData answer,
        // so the file's users, orders and notifications never reach the app's storage.
        JSONObject all = new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/data.json").toPath()), "UTF-8"));
        JSONObject data = new JSONObject();
        data.put("CATEGORIAS", all.getJSONArray("CATEGORIAS"));
        data.put("CONFIGURACION", all.getJSONArray("CONFIGURACION"));
        return data;
    }

    static void saveCatalogue() throws Exception {
        saveCatalogue(catalogue());
    }

    static void saveCatalogue(JSONObject data) throws Exception {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        try (FileOutputStream out = context().openFileOutput("data", Context.MODE_PRIVATE)) {
            out.write(data.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Returns the first exam in any category whose ID equals id, as the catalogue object itself;
     * an id that no exam has throws IllegalArgumentException.
     */
    static JSONObject exam(int id) throws Exception {
        JSONArray categorias = catalogue().getJSONArray("CATEGORIAS");
        for (int i = 0; i < categorias.length(); i++) {
            JSONArray examenes = categorias.getJSONObject(i).getJSONArray("EXAMENES");
            for (int j = 0; j < examenes.length(); j++) {
                if (examenes.getJSONObject(j).getInt("ID") == id) {
                    return examenes.getJSONObject(j);
                }
            }
        }
        throw new IllegalArgumentException("no exam " + id);
    }

    /** A request as CartActivity stores it: the saved form plus its exams. */
    static JSONObject solicitud(String paciente, int... examIds) throws Exception {
        // Every form field except emergencia is set to "x" first. The fields the tests read back
        // (medico, veterinaria, nombre, lat, lon, dir) then get fixed values.
        JSONObject form = new JSONObject().put("emergencia", false);
        for (String key : new String[] {"colegiado", "telefono", "correo", "hora", "fecha", "propietario", "especieOtro",
                "raza", "edad", "unidad", "sexo", "ayuno", "ovh", "signologia", "diagnostico"}) {
            form.put(key, "x");
        }
        form.put("medico", "Ana Mora").put("veterinaria", "Clínica San Pedro").put("nombre", paciente).put("especie", "CANINO")
                .put("lat", "9.93").put("lon", "-84.08").put("dir", "Del parque 100 m sur");
        JSONArray examenes = new JSONArray();
        for (int id : examIds) {
            examenes.put(exam(id));
        }
        return form.put("examenes", examenes);
    }

    /**
     * The fixed names give the label "Ana Mora Solís" that SettingsTest expects; ID and TIPO come
     * from the caller, for example "1" and "CLIENTE".
     */
    static void logIn(String id, String tipo) throws Exception {
        new UserPreferences(context()).saveUser(new JSONObject()
                .put("ID", id).put("TIPO", tipo).put("NOMBRE", "Ana").put("APELLIDO1", "Mora").put("APELLIDO2", "Solís"));
    }

    static void idle() {
        // Runs the tasks due on the main looper, so callbacks that other threads posted reach the
        // UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // done is checked after each idle and before the deadline test, so it runs at least once
        // even when already true. Between rounds the thread sleeps 20 ms to give background work
        // time to post results.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String alertMessage() {
        AlertDialog dialog = latestAlert();
        // Gives null while no alert has been shown, which the await conditions in the tests rely
        // on.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Lays out every row of the list and gives the visible text of each. */
    static List<String> rows(ListView list) {
        // An exact height of 100000 px lets the ListView create child views for every row that
        // fits in that height, not just a first screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)));
        }
        return rows;
    }

    static String text(View view) {
        // A view that is GONE or INVISIBLE contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each TextView's text, a Button's label included, gets one trailing space. A row
            // holding only "Hematología" therefore reads "Hematología ".
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(text(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
