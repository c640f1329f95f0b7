/*
 * Shows a list of pending lab requests, each stored as a JSON solicitud holding an "examenes"
 * array, by flattening them into one list row per exam. The constructor builds that flat list
 * once, copying each solicitud per exam and adding start/end markers, the solicitud's index on the
 * first row and a price total on the last row. getView then reads those markers to decide which
 * sections of the shared row_solicitud layout to show: category header, exam line, total, form
 * data, borders and a delete button. The one-argument constructor instead sets an empty mode that
 * shows a single placeholder row.
 */
package com.alvivo.android.vetlab.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.vetlab.R;
import com.alvivo.android.vetlab.SolicitudesActivity;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolicitudesAdapter  extends ArrayAdapter<JSONObject> {

    SolicitudesActivity context;
    int layoutResourceId;
    /**
     * Raw solicitud array, also handed to ArrayAdapter; getView never reads it and works only from
     * the flattened rows list.
     */
    JSONObject data[] = null;
    /**
     * Row total reported by getCount: one per exam that was added to rows, or 1 in empty mode.
     */
    int count;
    /**
     * Set only by the one-argument constructor; rows is then null, which is harmless only because
     * getView returns before reading rows.
     */
    boolean isEmpty;
    List<JSONObject> rows;
    /**
     * Looked up by each exam's CAT_ID to get the category name for the header.
     */
    Map<String, JSONObject> categorias;

    /**
     * Flattens solicitudes into rows. Example: two solicitudes with 3 and 2 exams give 5 rows,
     * positions 0 and 3 marked start and positions 2 and 4 marked end.
     */
    public SolicitudesAdapter(SolicitudesActivity context,
                              JSONObject data[], Map<String, JSONObject> categorias) {
        super(context, R.layout.row_solicitud, data);
        this.context = context;
        this.data = data;
        this.categorias = categorias;
        this.layoutResourceId = R.layout.row_solicitud;

        count = 0;
        rows = new ArrayList<>();
        // Each solicitud is expanded into one row per exam
        for (int i=0; i<data.length; i++) {
            try {
                JSONObject solicitud = data[i];
                JSONArray examenes = solicitud.getJSONArray("examenes");

                boolean isStart, isEnd;
                int total = 0;
                for (int j=0; j<examenes.length(); j++) {
                    isStart = j == 0;
                    isEnd = (j + 1) == examenes.length();

                    // Re-parsing the solicitud's JSON text gives each row its own object, so the
                    // puts below touch neither the solicitud nor its other rows.
                    JSONObject row = new JSONObject(solicitud.toString());
                    JSONObject exam = examenes.getJSONObject(j);

                    row.remove("exams");
                    row.put("start", isStart);
                    row.put("end", isEnd);
                    row.put("exam", exam);
                    // Running sum kept only on the last row. Prices 5000, 0 and 12000 give total
                    // 17000 on the third row.
                    total += exam.getInt("PRECIO");
                    if (isEnd) {
                        row.put("total", total);
                    }
                    if (isStart) {
                        // Index into data, stored only on the first row; the delete button passes
                        // it to removeSolicitud.
                        row.put("posicion", i);
                    }

                    this.rows.add(row);

                    count++;
                }
            } catch (JSONException e) {
                // A bad exam stops the rest of that solicitud; rows already added stay, and none
                // of them has end=true, so that solicitud shows no total block. count is
                // incremented after add, so it still matches rows.size().
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty-state adapter: one placeholder row, no rows list and no categories.
     */
    public SolicitudesAdapter(SolicitudesActivity context) {
        super(context, R.layout.row_solicitud, new JSONObject[1]);
        this.context = context;
        data = new JSONObject[1];
        this.layoutResourceId = R.layout.row_solicitud;
        isEmpty = true;
        count = 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder = null;

        // The first time a row is built, its subviews are looked up once and cached in a Holder
        // stored as the view's tag; recycled views fetch it back.
        if (row == null) {
            final LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new Holder();
            holder.catLayout = (RelativeLayout)row.findViewById(R.id.categoryLayout);
            holder.examLayout = (RelativeLayout)row.findViewById(R.id.examLayout);
            holder.totalLayout = (RelativeLayout)row.findViewById(R.id.totalLayout);
            holder.statusLayout = (RelativeLayout)row.findViewById(R.id.estatusLayout);
            holder.formLayout = (RelativeLayout)row.findViewById(R.id.formResultLayout);
            holder.emptyLayout = (RelativeLayout)row.findViewById(R.id.emptyLayout);
            holder.borderTop = row.findViewById(R.id.borderTop);
            holder.borderBottom = row.findViewById(R.id.borderBottom);
            holder.deleteBtn = (Button)row.findViewById(R.id.deleteBtn);
            holder.label1 = (TextView)row.findViewById(R.id.label1);
            holder.label2 = (TextView)row.findViewById(R.id.label2);
            holder.label3 = (TextView)row.findViewById(R.id.label3);
            holder.label4 = (TextView)row.findViewById(R.id.label4);
            holder.label5 = (TextView)row.findViewById(R.id.label5);
            holder.label6 = (TextView)row.findViewById(R.id.label6);
            holder.label7 = (TextView)row.findViewById(R.id.label7);
            holder.label8 = (TextView)row.findViewById(R.id.label8);
            holder.label9 = (TextView)row.findViewById(R.id.label9);
            holder.label10 = (TextView)row.findViewById(R.id.label10);
            holder.label11 = (TextView)row.findViewById(R.id.label11);
            row.setTag(holder);
        } else {
            holder = (Holder)row.getTag();
        }

        // Every section is hidden first because a recycled row may still show sections set for an
        // earlier position.
        holder.catLayout.setVisibility(View.GONE);
        holder.examLayout.setVisibility(View.GONE);
        holder.totalLayout.setVisibility(View.GONE);
        holder.statusLayout.setVisibility(View.GONE);
        holder.formLayout.setVisibility(View.GONE);
        holder.emptyLayout.setVisibility(View.GONE);
        holder.borderTop.setVisibility(View.GONE);
        holder.borderBottom.setVisibility(View.GONE);
        holder.deleteBtn.setVisibility(View.GONE);

        if (isEmpty) {
            holder.emptyLayout.setVisibility(View.VISIBLE);
            return row;
        }

        // A US-locale pattern with grouping gives comma separators, e.g. 1234567 becomes
        // "1,234,567".
        final DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("#,###,###,###");

        try {
            final JSONObject o = rows.get(position);
            final JSONObject exam = o.getJSONObject("exam");
            final boolean isStart = o.getBoolean("start");
            final boolean isEnd = o.getBoolean("end");

            // Only the first exam row of a solicitud gets the top border and the delete button, so
            // the button appears once per solicitud.
            if (isStart) {
                final int posicion = o.getInt("posicion");
                holder.borderTop.setVisibility(View.VISIBLE);

                holder.deleteBtn.setVisibility(View.VISIBLE);
                holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes the stored solicitud at the captured data index, then calls
                        // reload on the activity so the list reflects the removal.
                        new UserPreferences(context).removeSolicitud(posicion);
                        context.reload();
                    }
                });
            }

            String catId = exam.getString("CAT_ID");
            // The header shows at the start of each solicitud and whenever the category changes
            // from the previous row; short-circuiting keeps position - 1 from being read at
            // position 0.
            if (isStart || position == 0 ||
                    !rows.get(position -1).getJSONObject("exam").getString("CAT_ID").equals(catId)) {
                holder.catLayout.setVisibility(View.VISIBLE);
                holder.label1.setTypeface(AppFonts.getRegular(context));
                holder.label2.setTypeface(AppFonts.getBold(context));
                // An unknown CAT_ID shows "-" rather than failing.
                JSONObject cat = categorias.get(catId);
                if (cat != null) {
                    holder.label2.setText(cat.getString("NOMBRE"));
                } else {
                    holder.label2.setText("-");
                }
            }

            holder.examLayout.setVisibility(View.VISIBLE);
            holder.label3.setTypeface(AppFonts.getRegular(context));
            holder.label4.setTypeface(AppFonts.getBold(context));
            holder.label5.setTypeface(AppFonts.getBold(context));
            // Numbering follows list position, not position within the solicitud: the first exam
            // of a solicitud at position 3 reads "ANÁLISIS 4".
            holder.label3.setText(String.format("ANÁLISIS %d:", (position + 1)));
            holder.label4.setText(exam.getString("NOMBRE"));
            int precio = exam.getInt("PRECIO");
            // A zero price shows the gratis string resource instead of an amount.
            if (precio == 0) {
                holder.label5.setText(R.string.gratis);
            } else {
                holder.label5.setText(String.format("₡%s", decimalFormat.format(precio)));
            }

            // The last exam row closes the solicitud with the total, the clinic, doctor and
            // patient block, the status block and the bottom border.
            if (isEnd) {
                holder.totalLayout.setVisibility(View.VISIBLE);
                holder.label6.setTypeface(AppFonts.getBold(context));
                holder.label6.setText(String.format("TOTAL A PAGAR: ₡%s", decimalFormat.format(o.getInt("total"))));

                holder.formLayout.setVisibility(View.VISIBLE);
                ((TextView)row.findViewById(R.id.clinicaLbl)).setTypeface(AppFonts.getRegular(context));
                ((TextView)row.findViewById(R.id.medicoLbl)).setTypeface(AppFonts.getRegular(context));
                ((TextView)row.findViewById(R.id.pacienteLbl)).setTypeface(AppFonts.getRegular(context));
                // These keys come from the copied solicitud; if one is missing, the exception
                // leaves the sections already made visible showing.
                holder.label7.setText(o.getString("veterinaria"));
                holder.label8.setText(o.getString("medico"));
                holder.label9.setText(o.getString("nombre"));
                holder.label7.setTypeface(AppFonts.getBold(context));
                holder.label8.setTypeface(AppFonts.getBold(context));
                holder.label9.setTypeface(AppFonts.getBold(context));

                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.label10.setTypeface(AppFonts.getRegular(context));
                holder.label11.setTypeface(AppFonts.getBold(context));

                holder.borderBottom.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            // On a JSON error the row is returned with whatever was set before the failure.
            e.printStackTrace();
        }

        return row;
    }

    @Override
    public int getCount() {
        // Uses the flattened count, not ArrayAdapter's array length, so positions index rows.
        return count;
    }

    /**
     * Cached subviews of one row_solicitud view, reused across recycling.
     */
    private static class Holder
    {
        RelativeLayout catLayout;
        RelativeLayout examLayout;
        RelativeLayout totalLayout;
        RelativeLayout statusLayout;
        RelativeLayout formLayout;
        RelativeLayout emptyLayout;
        View borderTop;
        View borderBottom;
        Button deleteBtn;
        TextView label1;
        TextView label2;
        TextView label3;
        TextView label4;
        TextView label5;
        TextView label6;
        TextView label7;
        TextView label8;
        TextView label9;
        TextView label10;
        TextView label11;
    }
}
