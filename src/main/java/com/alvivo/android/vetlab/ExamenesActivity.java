/*
 * Shows the exams of one category, chosen by the catId extra of the launching intent, from the
 * locally cached data file. On every resume it refreshes the pending-requests badge. It then scans
 * the cached CATEGORIAS array for the category whose ID matches, and builds an ExamenesAdapter
 * from that category's EXAMENES array and the category object itself. Buttons lead back, to the
 * cart and to the requests screen.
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

import com.alvivo.android.vetlab.Adapters.ExamenesAdapter;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamenesActivity extends AppCompatActivity {
    ExamenesActivity context;
    RelativeLayout rootLayout;
    ListView listView;
    TextView titulo;
    TextView countLabel;
    Button solicitudesBtn;

    /**
     * Local data file name, the same one the category and cart screens read the cached catalogue
     * from.
     */
    private String localFile = "data";

    ExamenesAdapter adapter;
    /**
     * Exams of the matched category, converted by DataUtils.arrayFix for the adapter.
     */
    JSONObject[] examenes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_examenes);
        getSupportActionBar().hide();
        context = this;

        rootLayout = findViewById(R.id.contentLayout);
        listView = (ListView) findViewById(R.id.listView);
        titulo = (TextView) findViewById(R.id.label1);
        titulo.setTypeface(AppFonts.getBold(context));
        solicitudesBtn = findViewById(R.id.solicitudesBtn);
        countLabel = (TextView)findViewById(R.id.countLabel);
        countLabel.setTypeface(AppFonts.getBold(context));
    }

    @Override
    protected void onResume() {
        super.onResume();

        reloadCount();

        //Obtenemos la categoria a cargar desde el intent
        Intent myIntent = getIntent();
        // The launching intent must carry catId as a String extra; it is compared as text against
        // each category's ID.
        String categoriaId = myIntent.getStringExtra("catId");

        //Cargamos los datos guardado localmente
        JSONObject data = DataUtils.getLocalData(context, localFile);
        // With no cached data nothing is loaded, and the list keeps whatever adapter it already
        // had.
        if (data != null) {
            try {
                //Cargamos los examenes de la categoria seleccionada
                JSONArray categoriasArray = data.getJSONArray("CATEGORIAS");
                for (int i=0; i<categoriasArray.length(); i++) {
                    JSONObject obj = categoriasArray.getJSONObject(i);
                    // Only the first category with a matching ID is used, because the loop breaks
                    // after it. If none matches, the title and list are left unchanged.
                    if (categoriaId.equals(obj.getString("ID"))) {
                        titulo.setText(obj.getString("NOMBRE"));
                        JSONArray examenesArray = obj.getJSONArray("EXAMENES");
                        examenes = DataUtils.arrayFix(examenesArray, false);
                        // The whole category object is passed along with its exams, so the adapter
                        // has the category's fields as well as each exam.
                        adapter = new ExamenesAdapter(context, examenes, obj);
                        listView.setAdapter(adapter);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void reloadCount() {
        //Cargamos las solicitudes guardas para mostrar en el contador del boton
        UserPreferences userPreferences = new UserPreferences(this);
        int count = userPreferences.getSolicitudesCount();
        // The badge text is the stored request count. At zero, the empty-state drawable is used
        // and the label is hidden.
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

    public void goToCart(View v) {
        Intent intent = new Intent(this, CartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void goToSolicitudes(View v) {
        Intent intent = new Intent(this, SolicitudesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
