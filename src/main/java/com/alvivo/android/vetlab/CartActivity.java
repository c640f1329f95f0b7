/*
 * Shows the exams held in the locally stored cart and turns them, together with a previously saved
 * form, into a saved request. Each time the screen resumes, reload rebuilds the list from
 * UserPreferences and from the category map read from the local data file, and reloadCount
 * refreshes the pending-requests badge. guardar depends on validate running first, because
 * validate is what loads the saved form into the form field. After saving, the cart and form are
 * cleared and reload runs again, so the list empties and the save button is disabled.
 */
package com.alvivo.android.vetlab;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Adapters.CartAdapter;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends AppCompatActivity {
    CartActivity context;
    RelativeLayout rootLayout;
    ListView listView;
    TextView countLabel;
    Button solicitudesBtn;
    Button guardarBtn;

    /**
     * Name of the local data file; it is passed to DataUtils.getCategorias to get the category
     * details the adapter shows next to each exam.
     */
    private String localFile = "data";

    CartAdapter adapter;
    /**
     * Cart contents as of the last reload, already sorted; guardar copies exactly these into the
     * request.
     */
    JSONObject[] examenes;
    /**
     * Saved form, filled in by validate and then extended with the exam list in guardar.
     */
    JSONObject form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cart);
        getSupportActionBar().hide();
        context = this;

        rootLayout = findViewById(R.id.contentLayout);
        listView = findViewById(R.id.listView);
        solicitudesBtn = findViewById(R.id.solicitudesBtn);
        guardarBtn = findViewById(R.id.saveButton);
        countLabel = (TextView)findViewById(R.id.countLabel);
        countLabel.setTypeface(AppFonts.getBold(context));
    }

    @Override
    protected void onResume() {
        super.onResume();

        reload();
    }

    public void reload()
    {
        reloadCount();

        //Obtenemos todos los examenes seleccionados y los ordenamos
        UserPreferences userPreferences = new UserPreferences(this);
        examenes = userPreferences.getCart();
        examenes = DataUtils.sortArray(examenes);

        //Obtenemos todas las categorias de los datos guardados localmente
        Map<String, JSONObject> categorias = DataUtils.getCategorias(context, localFile);

        // An empty cart gets the adapter's no-data constructor and a disabled save button faded to
        // 0.3 alpha, so the save action cannot be started from the button.
        if (examenes.length == 0) {
            adapter = new CartAdapter(context);
            guardarBtn.setEnabled(false);
            guardarBtn.setAlpha(0.3F);
        } else {
            adapter = new CartAdapter(context, examenes, categorias);
            guardarBtn.setEnabled(true);
            guardarBtn.setAlpha(1.0F);
        }

        listView.setAdapter(adapter);
    }

    public void reloadCount() {
        //Cargamos las solicitudes guardas para mostrar en el contador del boton
        UserPreferences userPreferences = new UserPreferences(this);
        int count = userPreferences.getSolicitudesCount();
        // The badge shows the number only when at least one request is stored. At zero the label
        // is INVISIBLE rather than GONE, so it keeps its place in the layout.
        if (count > 0) {
            solicitudesBtn.setBackgroundResource(R.drawable.btn_solicitudes_full);
            countLabel.setVisibility(View.VISIBLE);
            countLabel.setText(String.valueOf(count));
        } else {
            solicitudesBtn.setBackgroundResource(R.drawable.btn_solicitudes_empty);
            countLabel.setVisibility(View.INVISIBLE);
        }
    }

    public void goBack(View v) {
        finish();
    }

    public void goToSolicitudes(View v) {
        Intent intent = new Intent(this, SolicitudesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void guardar(View v) {

        if (validate()) {

            // The exams are wrapped in a JSONArray under the key examenes. A JSONException here is
            // only printed, and the request is still saved.
            JSONArray examenesArray = new JSONArray();
            for (int i=0; i<examenes.length; i++) {
                examenesArray.put(examenes[i]);
            }
            try {
                form.put("examenes", examenesArray);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            //Guardamos la solicitud y vacimos el carrito
            UserPreferences userPreferences = new UserPreferences(this);
            userPreferences.addSolicitud(form);
			// The cart and form must be cleared before reload, so that the reloaded list comes
			// back empty and the save button is disabled.
			userPreferences.clearCartAndForm();

            reload();

            UiUtils.showInfoDialog(context, "EXITO", "Tu solicitud ha sido guardada con exito, puedes ingresar en solicitudes para enviarla o puedes preparar otras para enviarlas juntas.");
        }
    }

    private boolean validate() {

        //Verificamos que exista un formulario guardado
        UserPreferences userPreferences = new UserPreferences(this);
        // The form is read before the checks so that guardar can use it afterwards. An empty cart
        // fails without any message, while a missing form shows an error alert.
        form = userPreferences.getSavedFormulario();
        if (examenes.length == 0)
            return false;
        else if (form == null) {
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.error_guardar);
            return false;
        }

        return true;
    }
}
