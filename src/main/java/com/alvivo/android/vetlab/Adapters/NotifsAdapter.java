/*
 * Binds an array of notification objects to list rows, one row per element. Each row shows either
 * a banner image or a text body, depending on the item's TIPO, and always shows its FECHA.
 */
package com.alvivo.android.vetlab.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.vetlab.R;
import com.alvivo.android.vetlab.Ui.ImageCache;
import com.alvivo.android.vetlab.Ui.UrlImageView;
import com.alvivo.android.vetlab.Utils.UiUtils;

import org.json.JSONObject;

public class NotifsAdapter extends ArrayAdapter<JSONObject> {
    
    int layoutResourceId;
    
	ImageCache cache;
	Activity context;
	JSONObject[] data;
	 
    public NotifsAdapter(Activity context, JSONObject[] data, ImageCache cache) {
        super(context, R.layout.row_notif, data);
        this.context = context;
        this.data = data;
        this.cache = cache;
        this.layoutResourceId = R.layout.row_notif;
    }

     
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NotifHolder holder = null;
        
        // Child views are looked up once per inflated view and kept in a NotifHolder tag, which
        // recycled rows reuse.
        if(row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
             
            holder = new NotifHolder();
            holder.layout = (RelativeLayout)row.findViewById(R.id.rowLayout);
            holder.titulo = (TextView)row.findViewById(R.id.titulo_label);
            holder.fecha = (TextView)row.findViewById(R.id.fecha_label);
            holder.texto = (TextView)row.findViewById(R.id.texto_label);
            holder.banner = (UrlImageView)row.findViewById(R.id.notif_image);
            
            row.setTag(holder);
        } else {
            holder = (NotifHolder)row.getTag();
        }
        
        // These are hidden first because a recycled row may still show the other kind of
        // notification. Each branch below reopens only its own views.
        holder.titulo.setVisibility(View.GONE);
        holder.texto.setVisibility(View.GONE);
        holder.banner.setVisibility(View.GONE);
        
        JSONObject notif = data[position];
        
        try {
        	holder.fecha.setText(notif.getString("FECHA"));
        	
        	// For BANNER items, CONTENIDO is passed as an image URL to be loaded through the
        	// shared cache. Any other TIPO shows CONTENIDO as text.
        	if ("BANNER".equals(notif.getString("TIPO"))) {
        		holder.banner.setVisibility(View.VISIBLE);
				UiUtils.loadImageUrl(cache, holder.banner, notif.getString("CONTENIDO"));
        		
        	} else {
        		holder.titulo.setVisibility(View.VISIBLE);
        		holder.texto.setVisibility(View.VISIBLE);
        		
        		holder.texto.setText(notif.getString("CONTENIDO"));
        	}
        	
        } catch (Exception e) {
			// Any failure, including a missing key, is only logged, and the row keeps whatever was
			// bound before it.
			e.printStackTrace();
		}
 
        return row;
    }
    
 
    @Override
    public int getCount() {
    	// One row per array element; getView reads the array directly by position.
    	return data.length;
    }
 
    private static class NotifHolder {
    	RelativeLayout layout;
    	TextView titulo;
    	TextView fecha;
    	TextView texto;
    	UrlImageView banner;
    }
}
