/*
 * A button that shows a status string as its text and picks a circle background from it:
 * PENDIENTE, EN CAMINO and RECOLECTADO each have their own drawable, and any other value gets a
 * fourth one. getNextStado gives the next status in the order PENDIENTE, EN CAMINO, RECOLECTADO,
 * ENTREGADO; ENTREGADO and unknown values map to ENTREGADO.
 */
package com.alvivo.android.vetlab.Ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.alvivo.android.vetlab.R;

import org.json.JSONObject;

public class StatusButton extends AppCompatButton {

    public JSONObject json;
    public String status;

    public StatusButton(Context context) {
        super(context);
    }

    public StatusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null status throws NullPointerException at the first equals, after it has already been
     * stored and set as text.
     */
    public void setStatus(String status){
        this.status = status;
        setText(status);
        if(status.equals("PENDIENTE")) {
            setBackgroundResource(R.drawable.circulo_azul);
        }else if(status.equals("EN CAMINO")){
            setBackgroundResource(R.drawable.circulo_naranja);
        }else if(status.equals("RECOLECTADO")){
            setBackgroundResource(R.drawable.circulo_verde);
        }else{
            setBackgroundResource(R.drawable.circulo_celeste);
        }
    }

    /**
     * Throws NullPointerException if called before setStatus, because status is still null.
     */
    public String getNextStado(){
        if(status.equals("PENDIENTE")){
            return "EN CAMINO";
        }else if(status.equals("EN CAMINO")){
            return "RECOLECTADO";
        }else if(status.equals("RECOLECTADO")){
            return "ENTREGADO";
        }else{
            return "ENTREGADO";
        }
    }

}
