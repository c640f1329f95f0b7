/*
 * Shows a delivery address and its location. The address, latitude and longitude arrive as the
 * string extras DIR, LAT and LON. The coordinates are inserted into a page URL loaded in a
 * JavaScript-enabled WebView, and are also parsed into a LatLng that goToDireccion hands to an
 * external map app through a geo: URI. If any setup step fails, a non-cancellable error dialog
 * appears, and its Ok button leaves the screen.
 */
package com.alvivo.android.vetlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.UiUtils;

import java.util.Locale;

public class MapMensajeroActivity extends AppCompatActivity {
    Activity context;
    RelativeLayout rootLayout, loadingLayout;
    /**
     * Set only when both extras parse as doubles. Otherwise it stays null.
     */
    LatLng point;
    WebView map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_mensajero);
        this.getSupportActionBar().hide();

        context = this;
        rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);

        TextView label1 = (TextView) findViewById(R.id.label1);
        label1.setTypeface(AppFonts.getBold(context));
        TextView label2 = (TextView) findViewById(R.id.label2);
        label2.setTypeface(AppFonts.getBold(context));

        TextView direccionLabel = (TextView) findViewById(R.id.direccionLabel);
        direccionLabel.setTypeface(AppFonts.getRegular(context));
        direccionLabel.setText(getIntent().getStringExtra("DIR"));

        String lat = getIntent().getStringExtra("LAT");
        String lon = getIntent().getStringExtra("LON");

        try {
            map = (WebView) findViewById(R.id.map);
            map.getSettings().setJavaScriptEnabled(true);

            // The extras are appended as they are. A missing extra becomes the text "null" inside
            // the query string.
            String url = "http://vetapp.example/mapa.jsp?nombre= &lat=" + lat + "&lon=" + lon;
            Log.d("URL", url);

            map.loadUrl(url);

            // Parsing happens after loadUrl. A missing or non-numeric LAT or LON throws here,
            // after the page request has already been made, and lands in the catch below.
            point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Ha ocurrido un problema, intente más tarde.").setTitle("Error");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaves the screen through the normal back handling.
                    onBackPressed();
                }
            });
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Decodes the pin drawable and scales it to 40 by 60 dp, converted to pixels by
     * UiUtils.dpToPx, without filtering.
     */
    public Bitmap getIcon() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icono_pin);

        int width = UiUtils.dpToPx(context, 40);
        int height = UiUtils.dpToPx(context, 60);

        return Bitmap.createScaledBitmap(icon, width, height, false);
    }

    public void goBack(View sender) {
        this.finish();
    }

    public void goToDireccion(View sender) {
        // Locale.ENGLISH forces a dot as the decimal separator, and %f gives six decimals. For
        // example, latitude 19.4 and longitude -99.1 become "geo:19.400000,-99.100000".
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f", point.latitude, point.longitude);
        Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        context.startActivity(googleMapsIntent);
    }

}
