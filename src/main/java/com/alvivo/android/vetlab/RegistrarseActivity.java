/*
 * Shows a static screen with its action bar hidden and a bold title; its only handler closes it
 * again.
 */
package com.alvivo.android.vetlab;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.vetlab.Ui.AppFonts;

/**
 * Tells how to get an account; accounts are given by the lab.
 */
public class RegistrarseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrarse);
        this.getSupportActionBar().hide();

        TextView label1 = (TextView) findViewById(R.id.label1);
        label1.setTypeface(AppFonts.getBold(this));
    }

    /**
     * The view argument is unused; finishing returns to whichever screen lies beneath in the back
     * stack.
     */
    public void goBack(View sender) {
        this.finish();
    }
}
