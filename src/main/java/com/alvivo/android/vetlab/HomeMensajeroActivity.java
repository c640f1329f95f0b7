/*
 * Home screen for couriers, built around a two-state spinner with red and green backgrounds. On
 * resume it selects the status stored locally and attaches a listener that saves any real change
 * locally and sends it to the server. It then asks the server for the current status. One
 * responseHandler serves both requests. The isGet flag, set before each call, tells the handler
 * whether the reply is a status read to apply to the spinner or only the acknowledgement of a
 * save.
 */
package com.alvivo.android.vetlab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Adapters.EstadoAdapter;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.ServerClient;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeMensajeroActivity extends AppCompatActivity {

    Activity context;
    RelativeLayout rootLayout, loadingLayout;
    Spinner estadoField;
    boolean isGet;

    /**
     * Index equals meaning: position 0 is INACTIVO and position 1 is ACTIVO. The same index is
     * sent to saveStatus and read back from RESULT, so this order must match fondos and the
     * server's codes.
     */
    public static final String[] estados = new String[] {"INACTIVO", "ACTIVO"};
    public static final int[] fondos = new int[] {
            R.drawable.roundcorner_rojo,
            R.drawable.roundcorner_verde
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_mensajero);
        this.getSupportActionBar().hide();

        context = this;

        rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        estadoField = (Spinner) findViewById(R.id.estadoField);

        TextView label1 = (TextView) findViewById(R.id.label1);
        label1.setTypeface(AppFonts.getBold(context));

        EstadoAdapter adapter = new EstadoAdapter(this, estados, fondos, estadoField);
        estadoField.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserPreferences preferences = new UserPreferences(context);
        // Any stored value other than ACTIVO, including an unknown one, maps to position 0.
        int currentStatus = estados[1].equals(preferences.getMensajeroEstatus()) ? 1 : 0;
        estadoField.setSelection(currentStatus);

        estadoField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                UserPreferences preferences = new UserPreferences(context);
                // Comparing with the stored status filters out selection callbacks that do not
                // change the value, such as those caused by setSelection. Only a real change is
                // saved and sent.
                if(!preferences.getMensajeroEstatus().equals(estados[position])) {
                    preferences.saveMensajeroEstatus(estados[position]);
                    loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
                    // Marks the pending reply as a save acknowledgement, which processResult
                    // ignores.
                    isGet = false;
                    ServerClient.saveStatus(preferences.getUserId(), position, responseHandler);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Set just before getStatus so the reply is applied to the spinner.
        isGet = true;
        ServerClient.getStatus(preferences.getUserId(), responseHandler);
    }

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            if(isGet) {
                try {
                    // RESULT is used directly as a spinner position, so it must be 0 or 1. The
                    // false argument turns off the selection animation.
                    int status = result.getInt("RESULT");
                    estadoField.setSelection(status, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loadingLayout);
            loadingLayout = null;
        }
    };

    /**
     * goToSettings, goToOrdenes and goToHistorial are click handlers that each start one screen
     * with FLAG_ACTIVITY_NEW_TASK.
     */
    public void goToSettings(View sender) {
        Intent startIntent = new Intent(this, SettingsActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
    }

    public void goToOrdenes(View sender) {
        Intent startIntent = new Intent(this, OrdenesMensajeroActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
    }

    public void goToHistorial(View sender) {
        Intent startIntent = new Intent(this, HistoryMensajeroActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
    }
}
