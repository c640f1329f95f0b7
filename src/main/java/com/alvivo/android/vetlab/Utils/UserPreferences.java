/*
 * Wraps one private SharedPreferences file that holds the logged-in user, server config values, a
 * cart of exam JSON objects, a list of requests, and saved form and address data. List-like data
 * is stored as a JSON array string next to an integer count key. Every write rewrites both
 * together, so the count always matches the array length. Most writes use apply(), which is
 * asynchronous; checkLastNotif and saveMensajeroEstatus use commit(). A cart containing any
 * additional exam (ADIC == 1) must also hold an offer or profile (OFERTA or PERF == 1).
 * validateAddToCart checks this before adding, and removeExamFromCart restores it after a removal.
 */
package com.alvivo.android.vetlab.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences {
    private static final String PREFERENCE_KEY = "com.alvivo.android.dynamicsm.PREFERENCES_KEY";

    /**
     * Keys for the user record written by saveUser; the presence of KEY_USER_ID is what isEmpty
     * tests.
     */
    public static final String KEY_USER_ID = "USER_ID";
    public static final String KEY_TIPO_USUARIO = "TIPO_USUARIO";
    public static final String KEY_NOMBRE = "NOMBRE";
    public static final String KEY_APELLIDO1 = "APELLIDO1";
    public static final String KEY_APELLIDO2 = "APELLIDO2";

    public static final String KEY_LAST_NOTIF = "LAST_NOTIF";
    public static final String KEY_MSG_ESTATUS = "ESTATUS_MENSAJERO";
    public static final String KEY_SOLICITUDES_COUNT = "SOLICITUDES_COUNT";
    public static final String KEY_SOLICITUDES = "SOLICITUDES";
    public static final String KEY_CARRITO_COUNT = "CARRITO_COUNT";
    public static final String KEY_CARRITO = "CARRITO";
    public static final String KEY_DIRECCION = "DIRECCION";
    public static final String KEY_FORM_MEDICO = "FORM_MEDICO";
    public static final String KEY_FORM_COLEGIADO = "FORM_COLEGIADO";
    public static final String KEY_FORM_TELEFONO = "FORM_TELEFONO";
    public static final String KEY_FORM_CORREO = "FORM_CORREO";
    public static final String KEY_FORM_VETERINARIA = "FORM_VETERINARIA";
    public static final String KEY_FORMULARIO = "FORMULARIO";

    private SharedPreferences prefs;

    public UserPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, including config values written by saveConfigValues.
     */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    public boolean isEmpty() {
        return !prefs.contains(KEY_USER_ID);
    }

    /**
     * Puts that ran before a missing field stay in the editor and are still applied. For example,
     * if only APELLIDO2 is absent, the first four keys are saved.
     */
    public void saveUser(JSONObject user) {
        SharedPreferences.Editor editor = prefs.edit();

        try {
            editor.putString(KEY_USER_ID, user.getString("ID"));
            editor.putString(KEY_TIPO_USUARIO, user.getString("TIPO"));
            editor.putString(KEY_NOMBRE, user.getString("NOMBRE"));
            editor.putString(KEY_APELLIDO1, user.getString("APELLIDO1"));
            editor.putString(KEY_APELLIDO2, user.getString("APELLIDO2"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.apply();
    }

    /**
     * Each entry's NOMBRE becomes a key with VALOR as its value, in the same file as the fixed
     * keys, and getPref reads them back. Entries before a malformed one are still applied.
     */
    public void saveConfigValues(JSONArray values) {
        SharedPreferences.Editor editor = prefs.edit();

        try {
            for(int i=0; i < values.length(); i++) {
                JSONObject object = values.getJSONObject(i);
                editor.putString(object.getString("NOMBRE"), object.getString("VALOR"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.apply();
    }

    /**
     * Returns false only when the new exam has ADIC == 1 and no cart item has OFERTA or PERF equal
     * to 1. A non-additional exam, or a JSON error, returns true.
     */
    public boolean validateAddToCart(JSONObject json) {
        try {
            if (json.getInt("ADIC") == 1) {
                for(JSONObject exam: getCart()) {
                    if (exam.getInt("OFERTA") == 1 || exam.getInt("PERF") == 1) {
                        return true;
                    }
                }
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }
    public void addExamToCart(JSONObject examen) {
        String json = prefs.getString(KEY_CARRITO, "");
        JSONArray array = new JSONArray();
        try {
            // A stored string that fails to parse leaves the array empty, so the new exam replaces
            // the whole stored cart.
            if (!json.isEmpty()) {
                array = new JSONArray(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = prefs.edit();
        array.put(examen);
        editor.putString(KEY_CARRITO, array.toString());
        editor.putInt(KEY_CARRITO_COUNT, array.length());
        editor.apply();
    }

    public void addSolicitud(JSONObject solicitud) {
        String json = prefs.getString(KEY_SOLICITUDES, "");
        JSONArray array = new JSONArray();
        try {
            if (!json.isEmpty()) {
                array = new JSONArray(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = prefs.edit();
        array.put(solicitud);
        editor.putString(KEY_SOLICITUDES, array.toString());
        editor.putInt(KEY_SOLICITUDES_COUNT, array.length());
        editor.apply();
    }

    public void clearCartAndForm() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_CARRITO);
        editor.remove(KEY_CARRITO_COUNT);
        editor.remove(KEY_FORMULARIO);
        editor.remove(KEY_DIRECCION);
        editor.apply();
    }
    public void clearDireccion() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_DIRECCION);
        editor.apply();
    }

    public void clearSolicitudes() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_SOLICITUDES);
        editor.remove(KEY_SOLICITUDES_COUNT);
        editor.apply();
    }

    /**
     * Rebuilds the list without the item at index; an index outside the list keeps every item but
     * still rewrites both keys.
     */
    public void removeSolicitud(int index) {
        String json = prefs.getString(KEY_SOLICITUDES, "");
        JSONArray array = new JSONArray();
        try {
            if (!json.isEmpty()) {
                JSONArray solicitudesArray = new JSONArray(json);
                for(int i=0; i < solicitudesArray.length(); i++) {
                    JSONObject solicitud = solicitudesArray.getJSONObject(i);
                    if (i != index) {
                        array.put(solicitud);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SOLICITUDES, array.toString());
        editor.putInt(KEY_SOLICITUDES_COUNT, array.length());
        editor.apply();
    }

    /**
     * Returns true only when dropping the exam leaves additional exams without any offer or
     * profile, so those additional exams are removed as well. Removing an ID that is not in the
     * cart returns false. Example: cart {offer A, additional B}; removing A keeps B, finds no
     * offer or profile, drops B, empties the cart and returns true.
     */
    public boolean removeExamFromCart(String id) {
        String json = prefs.getString(KEY_CARRITO, "");
        JSONArray array = new JSONArray();
        boolean found = false;
        try {
            if (!json.isEmpty()) {
                JSONArray carritoArray = new JSONArray(json);
                boolean foundRequired = false;
                boolean foundAdd = false;
                for(int i=0; i < carritoArray.length(); i++) {
                    JSONObject jsonObject = carritoArray.getJSONObject(i);
                    // Every item whose ID equals id is dropped, not only the first.
                    if (!jsonObject.getString("ID").equals(id)) {
                        array.put(jsonObject);
                        if (!foundRequired && (jsonObject.getInt("OFERTA") == 1 || jsonObject.getInt("PERF") == 1)) {
                            foundRequired = true;
                        }
                        if (!foundAdd && jsonObject.getInt("ADIC") == 1) {
                            foundAdd = true;
                        }
                    }
                }
                // Additional exams are only allowed alongside an offer or profile
                if (!foundRequired && foundAdd) {
                    JSONArray temp = new JSONArray();
                    try {
                        for(int i=0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            if (jsonObject.getInt("ADIC") == 0) {
                                temp.put(jsonObject);
                            }
                        }
                    } finally {
                        // Runs even if reading a flag throws, so the array written below is the
                        // filtered copy.
                        array = temp;
                    }
                    found = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CARRITO, array.toString());
        editor.putInt(KEY_CARRITO_COUNT, array.length());
        editor.apply();
        return found;
    }

    /**
     * Keeps the last entered form fields so they can be read back individually by the getters
     * below.
     */
    public void saveLastFormFields(String medico, String colegiado, String telefono, String veterinaria, String correo) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_FORM_MEDICO, medico);
        editor.putString(KEY_FORM_COLEGIADO, colegiado);
        editor.putString(KEY_FORM_TELEFONO, telefono);
        editor.putString(KEY_FORM_CORREO, correo);
        editor.putString(KEY_FORM_VETERINARIA, veterinaria);

        editor.apply();
    }

    public void saveDireccion(JSONObject object) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DIRECCION, object.toString());
        editor.apply();
    }
    /**
     * Returns null both when nothing is saved and when the saved text is not valid JSON.
     */
    public JSONObject getSavedDireccion() {
        String json = prefs.getString(KEY_DIRECCION, "");
        if (!json.isEmpty()) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void saveFormulario(JSONObject formulario) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_FORMULARIO, formulario.toString());
        editor.apply();
    }
    public JSONObject getSavedFormulario() {
        String json = prefs.getString(KEY_FORMULARIO, "");
        if (!json.isEmpty()) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns true and stores lastNotif when it differs from the stored value or none is stored,
     * so each new value is reported once. commit() writes synchronously, so the next call already
     * sees the new value.
     */
    public boolean checkLastNotif(String lastNotif) {
        String prevNotif = prefs.getString(KEY_LAST_NOTIF, "");
        if (prevNotif.isEmpty() || !prevNotif.equals(lastNotif)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_LAST_NOTIF, lastNotif);
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    public void saveMensajeroEstatus(String status) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_MSG_ESTATUS, status);
        editor.commit();
    }

    /**
     * Reads the stored count rather than parsing the array; it is 0 when nothing was saved.
     */
    public int getSolicitudesCount() {
        return prefs.getInt(KEY_SOLICITUDES_COUNT, 0);
    }

    /**
     * An unparsable stored string falls back to an empty JSONArray before conversion by
     * DataUtils.arrayFix.
     */
    public JSONObject[] getSolicitudes() {
        String json = prefs.getString(KEY_SOLICITUDES, "");
        if (json.isEmpty()) {
            return new JSONObject[0];
        } else {
            JSONArray array = new JSONArray();
            try {
                if (!json.isEmpty()) {
                    array = new JSONArray(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return DataUtils.arrayFix(array, false);
        }
    }

    public JSONObject[] getCart() {
        String json = prefs.getString(KEY_CARRITO, "");
        if (json.isEmpty()) {
            return new JSONObject[0];
        } else {
            JSONArray array = new JSONArray();
            try {
                if (!json.isEmpty()) {
                    array = new JSONArray(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return DataUtils.arrayFix(array, false);
        }
    }
    /**
     * Unlike getCart, there is no empty-string check: an empty or unparsable stored string ends in
     * the catch and yields an empty set.
     */
    public Set<String> getCartIds() {
        String json = prefs.getString(KEY_CARRITO, "");
        Set<String> ids = new HashSet<>();
        try {
            JSONArray array = new JSONArray(json);
            for(int i=0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ids.add(object.getString("ID"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    public String getMensajeroEstatus() {
        return prefs.getString(KEY_MSG_ESTATUS, "");
    }
    public String getUserId() {
        return prefs.getString(KEY_USER_ID, "");
    }
    public String getNombre() {
        return prefs.getString(KEY_NOMBRE, "");
    }
    public String getApellido1() {
        return prefs.getString(KEY_APELLIDO1, "");
    }
    public String getApellido2() {
        return prefs.getString(KEY_APELLIDO2, "");
    }
    public String getTipo() {
        return prefs.getString(KEY_TIPO_USUARIO, "");
    }
    /**
     * Reads any string key, typically one written by saveConfigValues; a missing key gives "".
     */
    public String getPref(String key) {
        return prefs.getString(key, "");
    }
    public String getMedico() { return prefs.getString(KEY_FORM_MEDICO, ""); }
    public String getColegiado() { return prefs.getString(KEY_FORM_COLEGIADO, ""); }
    public String getTelefono() { return prefs.getString(KEY_FORM_TELEFONO, ""); }
    public String getCorreo() { return prefs.getString(KEY_FORM_CORREO, ""); }
    public String getVeterinaria() { return prefs.getString(KEY_FORM_VETERINARIA, ""); }

    /**
     * The manufacturer is prefixed only when the model does not already start with it; the match
     * is case-sensitive. For example, "abc" with model "Z1" gives "Abc Z1", URL-encoded as
     * "Abc+Z1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return UserPreferences.urlEncode(UserPreferences.capitalize(model));
        } else {
            return UserPreferences.urlEncode(UserPreferences.capitalize(manufacturer) + " " + model);
        }
    }
    /**
     * Encoding failures return "" instead of propagating.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Upper-cases only the first character and returns "" for null or empty input.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
