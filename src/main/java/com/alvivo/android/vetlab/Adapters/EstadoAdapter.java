/*
 * Spinner adapter for state labels. The closed view shows white, bold, centred text and swaps the
 * spinner's own background to the drawable at the same index in fondos. Dropdown entries use blue
 * text and leave the background alone. fondos needs an entry for every index of data, since both
 * are read with the same position.
 */
package com.alvivo.android.vetlab.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.vetlab.HomeMensajeroActivity;
import com.alvivo.android.vetlab.R;
import com.alvivo.android.vetlab.Ui.AppFonts;

public class EstadoAdapter extends ArrayAdapter<String> {

    HomeMensajeroActivity context;
    String[] data;
    int[] fondos;
    Spinner spinner;
    int layoutResourceId;

    public EstadoAdapter(HomeMensajeroActivity context, String[] data, int[] fondos, Spinner spinner){
        // Uses the platform's simple_list_item_1 layout, whose only text view is
        // android.R.id.text1.
        super(context, android.R.layout.simple_list_item_1, data);

        this.context = context;
        this.data = data;
        this.fondos = fondos;
        this.spinner = spinner;
        this.layoutResourceId = android.R.layout.simple_list_item_1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RowHolder();

            holder.titulo = (TextView) row.findViewById(android.R.id.text1);
            holder.titulo.setTypeface(AppFonts.getBold(context));
            holder.titulo.setTextSize(14);
            // The text is white on the closed view because it sits over the coloured background,
            // while dropdown rows use R.color.azul.
            holder.titulo.setTextColor(Color.parseColor("#FFFFFF"));
            holder.titulo.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

            row.setTag(holder);
        } else {
            holder = (RowHolder)row.getTag();
        }

        // With three states, fondos needs three drawables; a shorter array throws
        // ArrayIndexOutOfBoundsException on the last index.
        String item = data[position];

        holder.titulo.setText(item);
        // The spinner background follows the selected state
        spinner.setBackgroundResource(fondos[position]);

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RowHolder();

            holder.titulo = (TextView) row.findViewById(android.R.id.text1);
            holder.titulo.setTypeface(AppFonts.getBold(context));
            holder.titulo.setTextSize(14);
            holder.titulo.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            holder.titulo.setTextColor(context.getResources().getColor(R.color.azul));

            row.setTag(holder);
        } else {
            holder = (RowHolder)row.getTag();
        }

        String item = data[position];

        holder.titulo.setText(item);

        return row;
    }

    @Override
    public int getCount(){
        // Counts the labels only; fondos is never measured.
        return data.length;
    }

    private static class RowHolder
    {
        TextView titulo;
    }
}
