/*
 * Shows the status of the user's requests as reported by the server, and lets the user phone the
 * lab. Every resume puts a loading overlay on rootLayout and asks ServerClient for the requests of
 * this user and device. The responseHandler fills the list from the reply and removes the overlay
 * in hideProgress. The number for the call comes from the stored preference CONTACTO_TEL.
 */
package com.alvivo.android.vetlab;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alvivo.android.vetlab.Adapters.StatusAdapter;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.ServerClient;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstatusSolicitudesActivity extends AppCompatActivity {
    EstatusSolicitudesActivity context;
    RelativeLayout rootLayout;
    ListView listView;

    RelativeLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_estatus_solicitudes);
        getSupportActionBar().hide();
        context = this;

        rootLayout = findViewById(R.id.contentLayout);
        listView = findViewById(R.id.listView);

        TextView label1 = findViewById(R.id.label1);
        label1.setTypeface(AppFonts.getBold(context));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching in onResume rather than onCreate means the list is requested again each time
        // the screen comes back into view, each time with a new overlay.
        UserPreferences pref = new UserPreferences(this);
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");
        ServerClient.getSolicitudes(pref.getUserId(), UserPreferences.getDeviceName(), responseHandler);
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * Created with the activity as its context. processResult builds the list adapter, and
     * hideProgress clears the overlay added in onResume.
     */
    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {

        @Override
        public void processResult(JSONObject response) {
            try {
                JSONArray dataArray = response.getJSONArray("RESULTS");
                // An empty RESULTS array gets the adapter's no-argument constructor instead of an
                // empty data array. A missing RESULTS key is only printed, and the list is left as
                // it was.
                JSONObject[] resultObjectArray = DataUtils.arrayFix(dataArray, false);

                StatusAdapter adapter;
                if (resultObjectArray.length > 0) {
                    adapter = new StatusAdapter(context, resultObjectArray);
                    listView.setAdapter(adapter);
                } else {
                    adapter = new StatusAdapter(context);
                    listView.setAdapter(adapter);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loadingLayout);
        }
    };

    /**
     * Request code sent with the CALL_PHONE permission request.
     */
    private static final int REQUEST_CALL_PERMISSION = 201;

    public void contactarLab(View v)
    {
        // ACTION_CALL dials directly and needs CALL_PHONE. Without that permission it is requested
        // instead, and no call is placed on this tap.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

            UserPreferences userPreferences = new UserPreferences(context);
            String tel = userPreferences.getPref("CONTACTO_TEL");

            try {
                String uri = "tel:" + tel;
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
            } catch (SecurityException e) {
                UiUtils.showErrorAlert(context, "ERROR", "No se pudo realizar la llamada. Revisa los permisos en el Administrador de Aplicaciones.");
            }

        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, REQUEST_CALL_PERMISSION);
        }
    }
}
