/*
 * Shows the history list of requests fetched from the server for the stored user id and device
 * name. The request is sent in onResume, so it repeats each time the screen comes back into view,
 * and a loading layout is added to rootLayout while it runs. The response handler fills listView
 * from the RESULTS array and removes the loading layout in hideProgress.
 */
package com.alvivo.android.vetlab;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Adapters.HistoryAdapter;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.ServerClient;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryMensajeroActivity extends AppCompatActivity {

    RelativeLayout rootLayout;

    Activity context;

    ListView listView;
    RelativeLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_mensajero);

        getSupportActionBar().hide();

        context = this;

        rootLayout = (RelativeLayout)findViewById(R.id.contentLayout);

        listView = (ListView)findViewById(R.id.listView);

        TextView label1 = (TextView)findViewById(R.id.label1);
        label1.setTypeface(AppFonts.getBold(context));
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserPreferences prefs = new UserPreferences(context);

        // The returned layout is kept so hideProgress can remove this same view.
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");
        ServerClient.getSolicitudesMensajeroHistory(prefs.getUserId(), UserPreferences.getDeviceName(), responseHandler);
    }


    public void goBack(View v) {
        this.finish();
    }

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject responseObject) {

            try {
                JSONArray resultArray = responseObject.getJSONArray("RESULTS");
                // An empty result uses the HistoryAdapter constructor that takes only the context,
                // instead of passing an empty array.
                JSONObject[] items = DataUtils.arrayFix(resultArray, false);

                if (items.length > 0) {
                    HistoryAdapter adapter = new HistoryAdapter(context, items);
                    listView.setAdapter(adapter);
                } else {
                    HistoryAdapter adapter = new HistoryAdapter(context);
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
}
