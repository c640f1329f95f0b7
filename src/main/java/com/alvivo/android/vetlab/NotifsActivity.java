/*
 * Lists the user's notification history. Each resume shows a loading overlay and requests the
 * history. The handler turns RESULTS into an ordered array through DataUtils.arrayFix and binds it
 * to the list with a NotifsAdapter. One ImageCache created in onCreate is shared by every adapter
 * built later.
 */
package com.alvivo.android.vetlab;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Adapters.NotifsAdapter;
import com.alvivo.android.vetlab.Ui.ImageCache;
import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.ServerClient;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifsActivity extends AppCompatActivity {

    Activity context;
    ListView listView;
    RelativeLayout rootLayout, loadingLayout;
    ImageCache imageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifs);
        this.getSupportActionBar().hide();

        context = this;

        rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        listView = (ListView) findViewById(R.id.listView);

        // Created once per activity instance, so adapters built on later resumes reuse the same
        // cache.
        imageCache = new ImageCache(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserPreferences preferences = new UserPreferences(context);

        // A fresh request on every resume, so coming back to this screen reloads the list.
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");

        ServerClient.getNotifsHistory(preferences.getUserId(), responseHandler);
    }

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {

        @Override
        public void processResult(JSONObject result) {
            try {
                JSONArray items = result.getJSONArray("RESULTS");
                // Converts the JSONArray into a plain array. What the false flag selects is
                // decided by DataUtils.
                JSONObject[] orderedItems = DataUtils.arrayFix(items, false);

                NotifsAdapter adapter = new NotifsAdapter(context, orderedItems, imageCache);
                listView.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Called to clear the overlay added in onResume.
        @Override
        public void hideProgress() {
            rootLayout.removeView(loadingLayout);
        }

    };


    public void goBack(View sender) {
        this.finish();
    }
}
