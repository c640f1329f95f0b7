/*
 * Main screen for users who are not couriers. Each time it resumes it does three things: it
 * refreshes a cached data file in the background, redraws the solicitudes badge from stored
 * preferences, and asks the server for the latest notification. RetrieveData builds a per-user URL
 * and lets DataUtils decide whether the local file must be fetched again. It then stores the
 * returned CONFIGURACION array into preferences. A loading overlay appears only when no local data
 * exists yet, and the task removes it when it finishes. The goTo methods are click handlers that
 * open other screens.
 */
package com.alvivo.android.vetlab;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Ui.ImageCache;
import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.ServerClient;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    Activity context;
    Button notifsButton, cartButton, solicitudesBtn;
    TextView countLabel;
    RelativeLayout rootLayout, loadingLayout;

    /**
     * Name of the local cache file. The null check in onResume and the refresh in RetrieveData
     * both read this one field, so they always use the same file.
     */
    private String localFile = "data";
    /**
     * Format template whose two %s slots are filled in order with the user id and the device name
     * in doInBackground.
     */
    private String dataUrl = "https://vetapp.example/getData?userId=%s&device=%s";
    /**
     * Evaluates to 64800 and is passed as the refresh interval. Its unit is whatever
     * DataUtils.refreshDataIfNeeded expects.
     */
    private int interval = 60 * 60 * 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        this.getSupportActionBar().hide();

        // Kept so the inner task and handler objects can reach the activity.
        context = this;

        rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);

        notifsButton = (Button) findViewById(R.id.notifsBtn);
        cartButton = (Button) findViewById(R.id.solicitudesBtn);
        solicitudesBtn = (Button) findViewById(R.id.solicitudesBtn);

        countLabel = (TextView) findViewById(R.id.countLabel);
        countLabel.setTypeface(AppFonts.getBold(context));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The overlay is shown only when the cache file is absent, so a user with cached data is
        // not blocked while the refresh runs.
        if(DataUtils.getLocalData(context, localFile) == null) {
            loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando");
        }
        // A new task is created on every resume because an AsyncTask instance can be executed only
        // once. doInBackground ignores the string argument.
        new RetrieveData().execute("");

        // The badge is read again on every resume, so a count changed on another screen shows up
        // on return.
        reloadCount();

        UserPreferences prefs = new UserPreferences(context);
        // The reply goes to notifHandler, which may pop up a dialog over this screen.
        ServerClient.getNotif(prefs.getUserId(), notifHandler);
    }

    /**
     * A positive stored count switches the button to the full background and shows the number, for
     * example 3 shows "3". Zero or a negative count uses the empty background and hides the label
     * with INVISIBLE, which keeps its space in the layout.
     */
    public void reloadCount() {
        UserPreferences prefs = new UserPreferences(this);

        int count = prefs.getSolicitudesCount();
        if (count > 0) {
            solicitudesBtn.setBackgroundResource(R.drawable.btn_solicitudes_full);
            countLabel.setVisibility(View.VISIBLE);
            countLabel.setText(String.valueOf(count));
        } else {
            solicitudesBtn.setBackgroundResource(R.drawable.btn_solicitudes_empty);
            countLabel.setVisibility(View.INVISIBLE);
        }
    }

    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        public RetrieveData() { }

        @Override
        protected JSONObject doInBackground(String... url) {

            UserPreferences prefs = new UserPreferences(context);
            String usrUrl = String.format(dataUrl, prefs.getUserId(), UserPreferences.getDeviceName());
            return DataUtils.refreshDataIfNeeded(context, usrUrl, localFile, interval);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result skips saving the config but still falls through to removing the
            // overlay.
            if(result != null) {
                UserPreferences prefs = new UserPreferences(context);

                try {
                    // Any failure while reading or saving CONFIGURACION is logged and swallowed,
                    // so a bad payload never leaves the overlay on screen.
                    JSONArray config = result.getJSONArray("CONFIGURACION");
                    prefs.saveConfigValues(config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // loadingLayout is null when onResume skipped the overlay. Clearing it afterwards
            // keeps a later resume from removing a view that is already gone.
            if(loadingLayout != null) {
                rootLayout.removeView(loadingLayout);
            }
            loadingLayout = null;
        }
    }

    public void goToNotifs(View sender) {
        Intent startIntent = new Intent(this, NotifsActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
    }

    public void goToSettings(View sender) {
        Intent startIntent = new Intent(this, SettingsActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
    }

    public void goToSolicitudes(View sender) {
        Intent startIntent = new Intent(this, SolicitudesActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
    }

    public void goToAnalisis(View sender) {
        Intent startIntent = new Intent(this, CategoriasActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
    }

    public void goToStatus(View sender) {
        Intent startIntent = new Intent(this, EstatusSolicitudesActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
    }

    /**
     * Shows at most one notification: the first entry of RESULTS, and only when
     * prefs.checkLastNotif returns true for its ID.
     */
    ServerClient.ResponseHandler notifHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            try {
                JSONArray arr = result.getJSONArray("RESULTS");

                // An empty RESULTS array means there is nothing to show.
                if (arr.length() == 0) return;

                JSONObject obj = arr.getJSONObject(0);
                String id = obj.getString("ID");
                String content = obj.getString("CONTENIDO");
                String type = obj.getString("TIPO");

                UserPreferences prefs = new UserPreferences(context);
                if (prefs.checkLastNotif(id)) {
                    // TIPO "URL" treats CONTENIDO as a URL for showPolicyWithUrl. Any other TIPO
                    // passes CONTENIDO to a banner dialog along with a new ImageCache.
                    if (type.equals("URL")) {
                        UiUtils.showPolicyWithUrl(content, context);
                    } else {
                        ImageCache cache = new ImageCache(context);
                        UiUtils.showBannerDialog(context, content, cache, getLayoutInflater());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Left empty because this request shows no overlay.
        @Override
        public void hideProgress() { }
    };
}
