/*
 * Contract for a view that takes a bitmap, remembers the url it came from and can show or hide an
 * attached progress bar.
 */
package com.alvivo.android.vetlab.Ui;

import android.graphics.Bitmap;
import android.widget.ProgressBar;

public interface UrlImage {

    void setImageBitmap(Bitmap bitmap);
    void setProgressBar(ProgressBar progressBar);
    void showProgressBar();
    void hideProgressBar();
    void setUrl(String url);
    String getUrl();

}
