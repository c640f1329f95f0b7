/*
 * Lists categories as one button each, showing the HTML-rendered NOMBRE. Tapping a button opens
 * ExamenesActivity with that row's ID passed as the "catId" extra.
 */
package com.alvivo.android.vetlab.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.alvivo.android.vetlab.ExamenesActivity;
import com.alvivo.android.vetlab.R;
import com.alvivo.android.vetlab.Ui.AppFonts;

import org.json.JSONObject;

public class CategoriasAdapter extends ArrayAdapter<JSONObject> {

    Activity context;
    JSONObject[] data;
    int layoutResourceId;

    public CategoriasAdapter(Activity context, JSONObject[] data){
        super(context, R.layout.row_categoria, data);

        this.context = context;
        this.data = data;
        this.layoutResourceId = R.layout.row_categoria;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder;

        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();

            holder.nombre = (Button) row.findViewById(R.id.label1);
            // The typeface is set once, when the view is created, because recycled buttons keep
            // it.
            holder.nombre.setTypeface(AppFonts.getBold(context));

            row.setTag(holder);
        } else {
            holder = (Holder)row.getTag();
        }

        JSONObject item = data[position];

        try {
            // fromHtml renders tags and entities in the name instead of showing them as raw text.
            holder.nombre.setText(Html.fromHtml(item.getString("NOMBRE")));

            final String rowId = item.getString("ID");
            // The listener is reassigned on each bind so that a recycled button opens the category
            // of its current row.
            holder.nombre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ExamenesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("catId", rowId);
                    context.startActivity(intent);
                }
            });
        } catch (Exception e){
            // Any error, such as a missing ID, leaves the button with its previous text and
            // listener.
            e.printStackTrace();
        }

        return row;
    }

    @Override
    public int getCount(){
        return data.length;
    }

    private static class Holder
    {
        Button nombre;
    }
}
