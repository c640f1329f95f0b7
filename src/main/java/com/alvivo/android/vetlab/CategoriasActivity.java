/*
 * Lists the catalogue categories, taken from a locally cached data file or, when nothing is
 * cached, downloaded in the background. onCreate tries the cache first. Only when the cache is
 * absent does it show a loading overlay and start RetrieveData, whose result is both stored as
 * configuration values and shown through loadData. The pending-requests badge is refreshed on
 * every resume, and buttons lead to the cart and the requests screens.
 */
package com.alvivo.android.vetlab;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Adapters.CategoriasAdapter;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriasActivity extends AppCompatActivity {
    Activity context;
    RelativeLayout rootLayout;
    ListView listView;
    TextView countLabel;
    Button solicitudesBtn;

    private String localFile = "data";
    /**
     * Format string with two placeholders, filled in order with the user id and the device name.
     */
    private String dataUrl = "https://data-host.example/getData?userId=%s&device=%s";
    /**
     * 18 * 3600 = 64800, handed to DataUtils.refreshDataIfNeeded as its refresh interval.
     */
    private int interval = 18 * 3600;

    /**
     * Set only when a download is started; onPostExecute removes it from rootLayout.
     */
    RelativeLayout loadingLayout;
    JSONObject[] categorias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_categorias);
        getSupportActionBar().hide();
        context = this;

        rootLayout = findViewById(R.id.contentLayout);
        listView = findViewById(R.id.listView);
        solicitudesBtn = findViewById(R.id.solicitudesBtn);
        countLabel = (TextView)findViewById(R.id.countLabel);
        countLabel.setTypeface(AppFonts.getBold(context));

        //Cargar datos
        JSONObject data = DataUtils.getLocalData(context, localFile);

        // The network is contacted only when no cached data exists. With cached data the list is
        // shown at once, and no refresh is attempted here.
        if (data != null) {
            loadData(data);
        } else {
            loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");
            new RetrieveData().execute("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        reloadCount();
    }

    public void reloadCount() {
        //Cargamos las solicitudes guardas para mostrar en el contador del boton
        UserPreferences userPreferences = new UserPreferences(this);
        int count = userPreferences.getSolicitudesCount();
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

    /**
     * Reads the CATEGORIAS array and converts it with DataUtils.arrayFix into the object array the
     * adapter takes. If the key is missing, the exception is printed and the list stays empty.
     */
    private void loadData(JSONObject data)
    {
        try {
            JSONArray categoriasArray = data.getJSONArray("CATEGORIAS");
            categorias = DataUtils.arrayFix(categoriasArray, false);
            CategoriasAdapter adapter = new CategoriasAdapter(context, categorias);
            listView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Clase para recuperar los datos del server
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        public RetrieveData() {}

        /**
         * Runs off the main thread, so it only builds the URL and calls refreshDataIfNeeded. Its
         * result may be null, and onPostExecute checks for that.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            UserPreferences userPreferences = new UserPreferences(context);
            String currentDataUrl = String.format(dataUrl, userPreferences.getUserId(), UserPreferences.getDeviceName());
            return DataUtils.refreshDataIfNeeded(context, currentDataUrl, localFile, interval);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            if (result != null)
            {
                UserPreferences pref = new UserPreferences(context);
                // A missing or malformed CONFIGURACION array is only printed, so the categories
                // are still loaded.
                try {
                    pref.saveConfigValues(result.getJSONArray("CONFIGURACION"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                loadData(result);
            }
            // The overlay is removed whether or not data arrived. When result is null, this leaves
            // an empty list.
            rootLayout.removeView(loadingLayout);
        }
    }
}
