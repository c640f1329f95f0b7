/*
 * Shows the courier's current orders and lets an order's status be changed through changeStatus.
 * Each resume and each changeStatus call shows an overlay and sends a request through the same
 * responseHandler. The list is therefore rebuilt from whatever RESULTS the server returns for
 * either call.
 */
package com.alvivo.android.vetlab;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Adapters.OrdenesAdapter;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.ServerClient;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdenesMensajeroActivity extends AppCompatActivity {

    /**
     * Typed as this class rather than Activity, and passed to OrdenesAdapter.
     */
    OrdenesMensajeroActivity context;
    RelativeLayout rootLayout, loadingLayout;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordenes_mensajero);
        this.getSupportActionBar().hide();

        context = this;
        rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        listView = (ListView) findViewById(R.id.listView);

        TextView label1 = (TextView) findViewById(R.id.label1);
        label1.setTypeface(AppFonts.getBold(context));
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserPreferences preferences = new UserPreferences(context);

        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");
        ServerClient.getSolicitudesMensajero(preferences.getUserId(), UserPreferences.getDeviceName(), responseHandler);
    }

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            try {
                JSONArray items = result.getJSONArray("RESULTS");
                // Converts RESULTS into a plain array. The false flag's meaning is decided by
                // DataUtils.
                JSONObject[] orderedItems = DataUtils.arrayFix(items, false);

                // An empty result uses the constructor without items instead of an adapter with
                // zero rows.
                if(orderedItems.length > 0) {
                    OrdenesAdapter adapter = new OrdenesAdapter(context, orderedItems);
                    listView.setAdapter(adapter);
                } else {
                    OrdenesAdapter adapter = new OrdenesAdapter(context);
                    listView.setAdapter(adapter);
                }
            } catch (JSONException e) {
                // A reply without RESULTS is logged and leaves the current list unchanged.
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            // Removes the overlay added by onResume or changeStatus.
            rootLayout.removeView(loadingLayout);
        }
    };

    /**
     * Sends the order id and the new status string with the user id and device name. The reply
     * goes to the same handler, so when it contains RESULTS the list is rebuilt from it.
     */
    public void changeStatus(int orderId, String status) {
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");

        UserPreferences preferences = new UserPreferences(context);
        ServerClient.changeOrderStatus(preferences.getUserId(), UserPreferences.getDeviceName(), orderId, status, responseHandler);
    }

    public void goBack(View sender) {
        this.finish();
    }
}
