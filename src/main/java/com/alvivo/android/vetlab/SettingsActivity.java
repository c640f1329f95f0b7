/*
 * Shows the logged-in user's full name, read from stored preferences, and handles logout. Logout
 * clears those preferences, deletes the local "data" store and restarts at the login screen in a
 * fresh task.
 */
package com.alvivo.android.vetlab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

/**
 * Shows who is logged in and logs out, dropping the user's preferences and the local data.
 */
public class SettingsActivity extends AppCompatActivity {

    Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        this.getSupportActionBar().hide();

        context = this;

        TextView label1 = (TextView) findViewById(R.id.label1);
        label1.setTypeface(AppFonts.getBold(context));

        UserPreferences prefs = new UserPreferences(context);
        TextView nombreLabel = (TextView) findViewById(R.id.nombreLabel);
        nombreLabel.setTypeface(AppFonts.getRegular(context));
        // Name and both surnames are joined with single spaces; because %s formats a null as the
        // word null, a missing part shows up as that text.
        nombreLabel.setText(String.format("%s %s %s", prefs.getNombre(), prefs.getApellido1(), prefs.getApellido2()));
    }

    public void cerrarSesion(View sender) {
        new UserPreferences(context).clear();
        DataUtils.deleteData(context, "data");

        Intent startIntent = new Intent(context, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the old task, so Back from
        // login cannot reach logged-in screens; finish() then ends this one as well.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(startIntent);
        finish();
    }

    public void goBack(View sender) {
        this.finish();
    }
}
