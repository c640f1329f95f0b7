/*
 * Static helpers that turn the app's regular and bold font resources into Typeface objects through
 * ResourcesCompat, for whatever context the caller passes.
 */
package com.alvivo.android.vetlab.Ui;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.alvivo.android.vetlab.R;

public class AppFonts {

    public static Typeface getRegular(Context context){
        return ResourcesCompat.getFont(context, R.font.gotham_regular);
    }
    public static Typeface getBold(Context context){
        return ResourcesCompat.getFont(context, R.font.gotham_bold);
    }

}
