/*
 * Login screen. It collects a user name and password, sends them with the device name to the
 * server, stores the returned user record and routes to a home screen by user type. Empty fields
 * are rejected locally with an alert before any request is made. Touching the screen hides the
 * soft keyboard.
 */
package com.alvivo.android.vetlab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.ServerClient;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    Activity context;
    RelativeLayout rootLayout, loadingLayout;
    TextView label1, label2;
    EditText fieldUsr, fieldPasw;

    String user, pasw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.getSupportActionBar().hide();

        context = this;

        rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        label1 = (TextView) findViewById(R.id.label1);
        label2 = (TextView) findViewById(R.id.label2);
        fieldUsr = (EditText) findViewById(R.id.userField);
        fieldPasw = (EditText) findViewById(R.id.passwField);

        label1.setTypeface(AppFonts.getBold(getApplicationContext()));
        label2.setTypeface(AppFonts.getBold(getApplicationContext()));
        fieldUsr.setTypeface(AppFonts.getRegular(getApplicationContext()));

        // Returning false means the touch is not consumed, so views under the finger still receive
        // it after the keyboard is hidden.
        rootLayout.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // getCurrentFocus() returns null when no view has focus. The resulting
                    // exception is caught and logged.
                    in.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * Opens the registration screen.
     */
    public void verMasInfo(View sender) {
        Intent startIntent = new Intent(context, RegistrarseActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }

    public void ingresar(View sender) {
        user = fieldUsr.getText().toString();
        pasw = fieldPasw.getText().toString();

        // Only emptiness is checked, so a field containing just spaces passes and goes to the
        // server.
        if(user.isEmpty() || pasw.isEmpty()) {
            UiUtils.showErrorAlert(LoginActivity.this, R.string.alerta, R.string.debe_llenar_los_campos);
            return;
        }

        // The overlay is added before the request and is removed by hideProgress.
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
        ServerClient.login(user, pasw, UserPreferences.getDeviceName(), responseHandler);
    }

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            UserPreferences preferences = new UserPreferences(context);
            // The reply is stored first because getTipo reads the user type from what saveUser
            // saved.
            preferences.saveUser(result);

            // Type MENSAJERO opens the courier home and any other type opens HomeActivity.
            // NEW_TASK together with CLEAR_TASK clears the existing task, so Back cannot return to
            // this screen.
            if (preferences.getTipo().equals("MENSAJERO")) {
                Intent startIntent = new Intent(context, HomeMensajeroActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(startIntent);
            } else {
                Intent startIntent = new Intent(context, HomeActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(startIntent);
            }

            finish();
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loadingLayout);
        }
    };
}
