/*
 * Shows the status of submitted lab requests, each a JSON solicitud whose "EXAMENES" array is
 * split into one list row per exam. The constructor flattens the data once, marking each
 * solicitud's first and last exam rows. getView uses those marks to show a category header, the
 * exam name, and, on the last row, the server-provided total, clinic, doctor and patient names,
 * status text and tracking fields. Many text fields are rendered as HTML. The one-argument
 * constructor sets an empty mode with a single placeholder row.
 */
package com.alvivo.android.vetlab.Adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.vetlab.EstatusSolicitudesActivity;
import com.alvivo.android.vetlab.R;
import com.alvivo.android.vetlab.Ui.AppFonts;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusAdapter extends ArrayAdapter<JSONObject> {

    EstatusSolicitudesActivity context;
    int layoutResourceId;
    JSONObject data[] = null;
    /**
     * Row total returned by getCount: one per flattened exam, or 1 in empty mode.
     */
    int count;
    /**
     * True only from the one-argument constructor, where rows stays null; getView returns before
     * touching rows in that case.
     */
    boolean isEmpty;
    /**
     * Flattened per-exam rows that getView indexes by position; the raw data array is not read
     * there.
     */
    List<JSONObject> rows;

    /**
     * Builds rows the same way as the request list but without adding up prices, because the total
     * is read from the solicitud's own TOTAL field.
     */
    public StatusAdapter(EstatusSolicitudesActivity context, JSONObject data[]) {
        super(context, R.layout.row_solicitud, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = R.layout.row_solicitud;

        count = 0;
        rows = new ArrayList<>();
        // Each solicitud is expanded into one row per exam
        for (int i=0; i<data.length; i++) {
            try {
                JSONObject solicitud = data[i];
                JSONArray examenes = solicitud.getJSONArray("EXAMENES");

                boolean isStart, isEnd;
                for (int j=0; j<examenes.length(); j++) {
                    isStart = j == 0;
                    isEnd = (j + 1) == examenes.length();

                    // Parsing the solicitud's JSON text gives each row an independent copy, so
                    // later puts stay local to that row.
                    JSONObject row = new JSONObject(solicitud.toString());
                    JSONObject exam = examenes.getJSONObject(j);

                    // The full array is dropped from the copy, and the row keeps only its own exam
                    // under EXAMEN.
                    row.remove("EXAMENES");
                    row.put("start", isStart);
                    row.put("end", isEnd);
                    row.put("EXAMEN", exam);

                    this.rows.add(row);

                    count++;
                }
            } catch (JSONException e) {
                // An error abandons the remaining exams of this solicitud; earlier rows stay but
                // none is marked end, so its closing blocks never show. count rises only after
                // add, so it stays equal to rows.size().
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty-state adapter showing one placeholder row.
     */
    public StatusAdapter(EstatusSolicitudesActivity context) {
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

        // Subview lookups run once per inflated view and are cached in the tag; recycled views
        // reuse them.
        if (row == null) {
            final LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new Holder();
            holder.catLayout = (RelativeLayout)row.findViewById(R.id.categoryLayout);
            holder.examLayout = (RelativeLayout)row.findViewById(R.id.examLayout);
            holder.totalLayout = (RelativeLayout)row.findViewById(R.id.totalLayout);
            holder.statusLayout = (RelativeLayout)row.findViewById(R.id.estatusLayout);
            holder.statusInfoLayout = (RelativeLayout)row.findViewById(R.id.statusInfoLayout);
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
            holder.label12 = (TextView)row.findViewById(R.id.label12);
            holder.label13 = (TextView)row.findViewById(R.id.label13);
            holder.label14 = (TextView)row.findViewById(R.id.label14);
            holder.label15 = (TextView)row.findViewById(R.id.label15);
            row.setTag(holder);
        } else {
            holder = (Holder)row.getTag();
        }

        // A recycled row may carry visible sections from another position, so all are reset,
        // including the status info block this layout adds.
        holder.catLayout.setVisibility(View.GONE);
        holder.examLayout.setVisibility(View.GONE);
        holder.totalLayout.setVisibility(View.GONE);
        holder.statusLayout.setVisibility(View.GONE);
        holder.formLayout.setVisibility(View.GONE);
        holder.emptyLayout.setVisibility(View.GONE);
        holder.borderTop.setVisibility(View.GONE);
        holder.borderBottom.setVisibility(View.GONE);
        holder.deleteBtn.setVisibility(View.GONE);
        holder.statusInfoLayout.setVisibility(View.GONE);

        if (isEmpty) {
            holder.emptyLayout.setVisibility(View.VISIBLE);
            return row;
        }

        // Groups thousands with commas in US style, e.g. 17000 becomes "17,000".
        final DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("#,###,###,###");

        try {
            final JSONObject o = rows.get(position);
            final JSONObject exam = o.getJSONObject("EXAMEN");
            final boolean isStart = o.getBoolean("start");
            final boolean isEnd = o.getBoolean("end");

            // Only the top border marks a solicitud's start; the delete button stays hidden in
            // this list.
            if (isStart) {
                holder.borderTop.setVisibility(View.VISIBLE);
            }

            String catId = exam.getString("CAT_ID");
            // The header shows at each solicitud start or on a category change from the previous
            // row; the position == 0 test prevents reading index -1.
            if (isStart || position == 0 ||
                    !rows.get(position -1).getJSONObject("EXAMEN").getString("CAT_ID").equals(catId)) {
                holder.catLayout.setVisibility(View.VISIBLE);
                holder.label1.setTypeface(AppFonts.getRegular(context));
                holder.label2.setTypeface(AppFonts.getBold(context));
                // Category and other server strings may contain HTML markup, so they are rendered
                // with Html.fromHtml rather than shown raw.
                holder.label2.setText(Html.fromHtml(exam.getString("CATEGORIA")));
            }

            holder.examLayout.setVisibility(View.VISIBLE);
            holder.label3.setTypeface(AppFonts.getRegular(context));
            holder.label4.setTypeface(AppFonts.getBold(context));
            holder.label5.setTypeface(AppFonts.getBold(context));
            holder.label3.setText("ANÁLISIS:");
            holder.label4.setText(Html.fromHtml(exam.getString("EXAMEN")));
            // No per-exam price is shown here; the price label stays hidden.
            holder.label5.setVisibility(View.GONE);

            // The last exam row adds the total, party names, status and tracking dates, then the
            // bottom border.
            if (isEnd) {
                holder.totalLayout.setVisibility(View.VISIBLE);
                holder.label6.setTypeface(AppFonts.getBold(context));
                // TOTAL is taken from the solicitud as sent, e.g. 17000 shows as "TOTAL: ₡17,000".
                holder.label6.setText(String.format("TOTAL: ₡%s", decimalFormat.format(o.getInt("TOTAL"))));

                holder.formLayout.setVisibility(View.VISIBLE);
                ((TextView)row.findViewById(R.id.clinicaLbl)).setTypeface(AppFonts.getRegular(context));
                ((TextView)row.findViewById(R.id.medicoLbl)).setTypeface(AppFonts.getRegular(context));
                ((TextView)row.findViewById(R.id.pacienteLbl)).setTypeface(AppFonts.getRegular(context));
                holder.label7.setText(Html.fromHtml(o.getString("CLINICA")));
                holder.label8.setText(Html.fromHtml(o.getString("MEDICO")));
                holder.label9.setText(Html.fromHtml(o.getString("PACIENTE")));
                holder.label7.setTypeface(AppFonts.getBold(context));
                holder.label8.setTypeface(AppFonts.getBold(context));
                holder.label9.setTypeface(AppFonts.getBold(context));

                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.label10.setTypeface(AppFonts.getRegular(context));
                holder.label11.setTypeface(AppFonts.getBold(context));
                holder.label11.setText(Html.fromHtml(o.getString("ESTADO")));

                holder.statusInfoLayout.setVisibility(View.VISIBLE);
                ((TextView)row.findViewById(R.id.identificadorLbl)).setTypeface(AppFonts.getRegular(context));
                ((TextView)row.findViewById(R.id.solicitudLbl)).setTypeface(AppFonts.getRegular(context));
                ((TextView)row.findViewById(R.id.recogidoLbl)).setTypeface(AppFonts.getRegular(context));
                ((TextView)row.findViewById(R.id.entregadoLbl)).setTypeface(AppFonts.getRegular(context));
                // The ID is zero-padded to eight digits: 42 becomes "00000042".
                holder.label12.setText(String.format("%08d", o.getInt("ID")));
                // Dates are shown exactly as the strings arrive, without parsing or formatting.
                holder.label13.setText(o.getString("INGRESO"));
                holder.label14.setText(o.getString("RECOGIDO"));
                holder.label15.setText(o.getString("ENTREGADO"));
                holder.label12.setTypeface(AppFonts.getBold(context));
                holder.label13.setTypeface(AppFonts.getBold(context));
                holder.label14.setTypeface(AppFonts.getBold(context));
                holder.label15.setTypeface(AppFonts.getBold(context));

                holder.borderBottom.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            // If a key is missing, the row keeps whatever sections were filled before the error.
            e.printStackTrace();
        }

        return row;
    }

    @Override
    public int getCount() {
        // Reports the flattened count so list positions match indices in rows.
        return count;
    }

    /**
     * Cached subviews of one row_solicitud view, including the status-info labels that only this
     * adapter fills.
     */
    private static class Holder
    {
        RelativeLayout catLayout;
        RelativeLayout examLayout;
        RelativeLayout totalLayout;
        RelativeLayout statusLayout;
        RelativeLayout formLayout;
        RelativeLayout statusInfoLayout;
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
        TextView label12;
        TextView label13;
        TextView label14;
        TextView label15;
    }
}
