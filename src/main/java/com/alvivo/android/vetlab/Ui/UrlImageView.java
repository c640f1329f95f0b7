/*
 * An ImageView that implements UrlImage: it keeps the url in a public field and toggles an
 * optional progress bar, and setImageBitmap is met by ImageView's own method. With no bar
 * attached, show and hide do nothing. Hiding uses GONE, so the bar gives up its space in the
 * layout.
 */
package com.alvivo.android.vetlab.Ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class UrlImageView extends ImageView implements UrlImage {

    private ProgressBar progressBar;
    public String url;

    /**
     * This is the only constructor; JsonContentScrollView calls it with null attributes.
     */
    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setProgressBar(ProgressBar progBar) {
        progressBar = progBar;
    }

    @Override
    public void showProgressBar() {
        if(progressBar!=null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgressBar() {
        if(progressBar!=null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUrl(String pUrl) {
        url = pUrl;
    }

    @Override
    public String getUrl() {
        return url;
    }

}
