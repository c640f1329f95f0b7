/*
 * Builds a vertical list of views inside a given ScrollView from JSON content. The constructor
 * adds one LinearLayout to the scroll view, and each add method appends to it; loadContent and
 * loadImages clear it first. loadContent maps each item by its TIPO field to a title, subtitle,
 * image or text view, while loadImages adds a spinner and an image for each item that has an IMAGE
 * url. Images are loaded through the shared ImageCache by UiUtils.loadImageUrl. The color and
 * padding setters only affect views added after they are called.
 */
package com.alvivo.android.vetlab.Ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivo.android.vetlab.Utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonContentScrollView {

    public JsonContentScrollView(Activity activity, ScrollView scroll, ImageCache pCache){
        context = activity;
        cache = pCache;

        // Left and right margin for text labels: 10 passed through UiUtils.toDP.
        hMargin = UiUtils.toDP(context, 10);

        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView can hold only one direct child, so this layout must be its sole child.
        scroll.addView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setHasPadding(boolean pHasPadding){
        hasPadding = pHasPadding;
    }

    public void setColor(int pColor){
        color = pColor;
    }

    /**
     * Items with an unknown TIPO are skipped. A missing TIPO or VALOR throws JSONException, which
     * ends the loop: the earlier items stay in the layout and the later ones are never added.
     */
    public void loadContent(JSONArray content){

        layout.removeAllViews();

        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject item = content.getJSONObject(i);
                String tipo = item.getString("TIPO");

                if (TITULO.equals(tipo)) {
                    addTitle(item.getString("VALOR"));
                } else if (SUBTITULO.equals(tipo)) {
                    addSubtitle(item.getString("VALOR"));
                } else if (IMAGEN.equals(tipo)) {
                    // Image items take URL, WIDTH and HEIGHT from the item itself rather than from
                    // VALOR.
                    addImage(item, hasPadding);
                } else if (TEXTO.equals(tipo)) {
                    addText(item.getString("VALOR"));
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    public void loadImages(JSONArray content){

        layout.removeAllViews();
        // This gravity is never reset, so it also applies to anything loaded into the layout
        // later.
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject item = content.getJSONObject(i);
                if(item.has("IMAGE")){
                    addImage(item.getString("IMAGE"));
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Text sizes go to setTextSize, which reads them as sp. Titles are 16 and subtitles 14, both
     * bold with a margin of 10; dates are 12 and underlined, and body text is 14, both regular
     * with a margin of 5.
     */
    public void addTitle(String title){
        addTextLabel( title, AppFonts.getBold(context), 16, 10, false );
    }

    public void addSubtitle(String subtitle){
        addTextLabel( subtitle, AppFonts.getBold(context), 14, 10, false );
    }

    public void addDate(String date){
        addTextLabel( date, AppFonts.getRegular(context), 12, 5, true );
    }

    public void addText(String text){
        addTextLabel( text, AppFonts.getRegular(context), 14, 5, false );
    }

    /**
     * Adds a 50 by 50 spinner ahead of the image and hands it to the view, so the loading code can
     * show or hide it through UrlImage. Any exception from loading is caught and printed.
     */
    public void addImage(String url){

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        LinearLayout.LayoutParams progresslp = new LinearLayout.LayoutParams(
                UiUtils.dpToPx(context, 50), UiUtils.dpToPx(context, 50));
        layout.addView(progressBar, progresslp);

        UrlImageView imageView = new UrlImageView(context, null);
        imageView.setProgressBar(progressBar);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int vMargin = UiUtils.toDP(context, 10);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ilp.setMargins(0, vMargin, 0, vMargin);
        layout.addView(imageView, ilp);

        try {
            UiUtils.loadImageUrl(cache, imageView, url);
        }catch (Exception e){e.printStackTrace();}

    }

    /**
     * Adds no spinner, and the vertical margin is 10 or 0 depending on hasPadding. A missing URL
     * skips both loading and sizing; a missing WIDTH or HEIGHT skips only the sizing. In both
     * cases the empty view stays in the layout.
     */
    public void addImage(JSONObject item, boolean hasPadding){

        UrlImageView imageView = new UrlImageView(context, null);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int vMargin;
        if(hasPadding) {
            vMargin = UiUtils.toDP(context, 10);
        }else{
            vMargin = 0;
        }
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ilp.setMargins(0, vMargin, 0, vMargin);
        layout.addView(imageView, ilp);

        try {
            String url = item.getString("URL");
            UiUtils.loadImageUrl(cache, imageView, url);
            int w = item.getInt("WIDTH");
            int h = item.getInt("HEIGHT");
            UiUtils.setImageHeight(context, imageView, w, h);
        }catch (JSONException e){e.printStackTrace();}

    }

    public void addDivision(){
        View view = new View(context);
        // A full-width colored bar, 4 passed through toDP in height.
        view.setBackgroundColor(Color.parseColor("#FE0002"));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.toDP(context, 4));
        layout.addView(view, dlp);
    }

    private void addTextLabel(String text, Typeface font, int size, int vMargin, boolean underline){

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(size);
        textView.setTypeface(font);
        textView.setTextColor(color);
        // Adds 10 pixels of extra spacing between lines, with a multiplier of 1.
        textView.setLineSpacing(10, 1.f);
        if(underline){
            // Sets the paint flags to exactly the underline flag.
            textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        int vm = UiUtils.toDP(context, vMargin);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(hMargin, vm, hMargin, vm);
        layout.addView(textView, lp);

    }

    private Activity context;
    private LinearLayout layout;
    private ArrayList<JSONObject> data;
    private int hMargin;
    private ImageCache cache;

    /**
     * Read only by loadContent, which passes it on to addImage to choose the vertical margin.
     */
    private boolean hasPadding = true;

    /**
     * Text color for labels created after setColor is called.
     */
    private int color = Color.BLACK;

    private static final String TITULO = "TITULO";
    private static final String SUBTITULO = "SUBTITULO";
    private static final String IMAGEN = "IMAGEN";
    private static final String TEXTO = "TEXTO";

}
