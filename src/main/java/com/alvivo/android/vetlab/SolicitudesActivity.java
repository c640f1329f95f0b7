/*
 * Lists the requests held in the user's preferences, labelled with categories read from the local
 * data store, and sends them all to the server in a single call. onResume rebuilds the list every
 * time the screen returns, so requests stored elsewhere appear. While a send is in flight, a
 * loading overlay covers the root layout. When a result arrives, the handler clears the stored
 * requests, reloads the now empty list and shows a dialog; hideProgress removes the overlay.
 */
package com.alvivo.android.vetlab;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Adapters.SolicitudesAdapter;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.ServerClient;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.util.Map;

import org.json.JSONObject;

/**
 * Requests stored by CartActivity, waiting to be sent to the lab all together.
 */
public class SolicitudesActivity extends AppCompatActivity {
    SolicitudesActivity context;
    RelativeLayout rootLayout, loadingLayout;
    ListView listView;
    Button enviarBtn;

    /**
     * Name of the local store from which the category map is read.
     */
    private String localFile = "data";

    /**
     * Snapshot taken by reload(); enviar sends this array rather than a fresh read, so it matches
     * the list on screen.
     */
    JSONObject[] solicitudes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_solicitudes);
        getSupportActionBar().hide();
        context = this;

        rootLayout = findViewById(R.id.contentLayout);
        listView = findViewById(R.id.listView);
        enviarBtn = findViewById(R.id.enviarBtn);

        TextView label1 = findViewById(R.id.label1);
        label1.setTypeface(AppFonts.getBold(context));
    }

    @Override
    protected void onResume() {
        super.onResume();

        reload();
    }

    public void reload() {
        UserPreferences userPreferences = new UserPreferences(this);
        solicitudes = userPreferences.getSolicitudes();

        Map<String, JSONObject> categorias = DataUtils.getCategorias(context, localFile);

        // Without requests the placeholder adapter is used, and sending is dimmed and disabled.
        SolicitudesAdapter adapter;
        if (solicitudes.length == 0) {
            adapter = new SolicitudesAdapter(context);
            enviarBtn.setEnabled(false);
            enviarBtn.setAlpha(0.3F);
        } else {
            adapter = new SolicitudesAdapter(context, solicitudes, categorias);
            enviarBtn.setEnabled(true);
            enviarBtn.setAlpha(1.0F);
        }

        listView.setAdapter(adapter);
    }

    public void enviar(View v) {
        UserPreferences userPreferences = new UserPreferences(this);
        // The overlay is kept in loadingLayout so that hideProgress can remove exactly this view
        // from rootLayout.
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
        ServerClient.saveSolicitudes(userPreferences.getUserId(), solicitudes, responseHandler);
    }

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            // Clearing before reload() makes the list rebuild with zero requests, which disables
            // the send button so the same requests cannot be sent again from this screen.
            new UserPreferences(context).clearSolicitudes();
            reload();

            UiUtils.showInfoDialog(context, "EXITO", "Tus solicitudes han sido enviadas con exito, puedes seguirlas en el estado de solicitudes.");
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loadingLayout);
        }
    };

    public void goBack(View v) {
        finish();
    }
}
