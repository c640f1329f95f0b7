/*
 * A compat button that carries a JSONObject in a public field, so the code handling it can read
 * data attached to that button; each constructor only passes its arguments to the superclass.
 */
package com.alvivo.android.vetlab.Ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import org.json.JSONObject;

public class AttributedButton extends AppCompatButton {

    /**
     * Never set or read inside this class, so it stays null until a caller assigns it.
     */
    public JSONObject json;

    public AttributedButton(Context context) {
        super(context);
    }

    public AttributedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttributedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
