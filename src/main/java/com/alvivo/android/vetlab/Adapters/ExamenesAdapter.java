/*
 * Lists the exams of one category. Each row is one of three kinds, chosen by the TITU and TEXT
 * flags: a title, a text block, or an exam row with its name, price and an add/remove toggle. The
 * constructor takes a snapshot of the cart's IDs from UserPreferences. Each add or remove
 * refreshes that snapshot, calls notifyDataSetChanged so the icons flip, and asks the activity to
 * update its count. The last row also shows a guide button that opens a dialog built from the
 * category's GUIA array.
 */
package com.alvivo.android.vetlab.Adapters;

import android.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivo.android.vetlab.ExamenesActivity;
import com.alvivo.android.vetlab.R;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Ui.ImageCache;
import com.alvivo.android.vetlab.Ui.JsonContentScrollView;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamenesAdapter extends ArrayAdapter<JSONObject> {

    ExamenesActivity context;
    JSONObject[] data;
    int layoutResourceId;
    UserPreferences prefs;
    /**
     * Snapshot of the cart IDs that getView uses to choose between add and remove; it must be
     * refreshed after every cart change, or the icons go stale.
     */
    Set<String> examIds;
    JSONObject categoria;

    public ExamenesAdapter(ExamenesActivity context, JSONObject[] data, JSONObject categoria){
        super(context, R.layout.row_examen, data);

        this.context = context;
        this.data = data;
        this.layoutResourceId = R.layout.row_examen;
        this.prefs = new UserPreferences(context);
        this.examIds = prefs.getCartIds();
        this.categoria = categoria;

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

            holder.contentLayout = (RelativeLayout) row.findViewById(R.id.contentLayout);
            holder.buttonLayout = (RelativeLayout) row.findViewById(R.id.buttonLayout);
            holder.tituloLayout = (RelativeLayout) row.findViewById(R.id.tituloLayout);
            holder.textoLayout = (RelativeLayout) row.findViewById(R.id.textLayout);

            holder.addBtn = (Button) row.findViewById(R.id.addBtn);
            holder.guiaBtn = (Button) row.findViewById(R.id.guiaBtn);

            holder.nombre = (TextView) row.findViewById(R.id.label1);
            holder.nombre.setTypeface(AppFonts.getRegular(context));
            holder.precio = (TextView) row.findViewById(R.id.label2);
            holder.precio.setTypeface(AppFonts.getRegular(context));
            holder.titulo = (TextView) row.findViewById(R.id.label3);
            holder.titulo.setTypeface(AppFonts.getBold(context));
            holder.texto = (TextView) row.findViewById(R.id.label4);
            holder.texto.setTypeface(AppFonts.getRegular(context));

            row.setTag(holder);
        } else {
            holder = (Holder)row.getTag();
        }

        // Every section is hidden so that a recycled row shows only the kind chosen below.
        holder.contentLayout.setVisibility(View.GONE);
        holder.buttonLayout.setVisibility(View.GONE);
        holder.tituloLayout.setVisibility(View.GONE);
        holder.textoLayout.setVisibility(View.GONE);

        final JSONObject json = data[position];

        try {
            // TITU is checked first, so a row with both TITU and TEXT positive renders as a title.
            if(json.getInt("TITU") > 0){
                holder.tituloLayout.setVisibility(View.VISIBLE);
                holder.titulo.setText(Html.fromHtml(json.getString("NOMBRE")));
            } else if (json.getInt("TEXT") > 0){
                holder.textoLayout.setVisibility(View.VISIBLE);
                holder.texto.setText(Html.fromHtml(json.getString("NOMBRE")));
            } else {
                holder.contentLayout.setVisibility(View.VISIBLE);

                String desc = json.getString("DESC");

                // With an empty DESC the name is shown alone, with no parentheses or spans.
                if (desc.isEmpty()) {
                    holder.nombre.setText(Html.fromHtml(json.getString("NOMBRE")));
                } else {
                    String nombre = json.getString("NOMBRE");
                    // Example: nombre "Perfil" and desc "básico" give "Perfil (básico)" of length
                    // 15, with inicio 6, so the spans cover " (básico)".
                    SpannableString spannable = new SpannableString(
                            Html.fromHtml(String.format("%s (%s)", nombre, desc)));
                    // The spans start where the rendered name ends, not at the raw name's length.
                    int inicio = Html.fromHtml(nombre).length();

                    // Description after the name is drawn smaller and in grey
                    spannable.setSpan(new RelativeSizeSpan(0.8f), inicio, spannable.length(), 0);
                    spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.textoGris)),
                            inicio, spannable.length(), 0);

                    holder.nombre.setText(spannable);
                }

                // Same price rule as the cart, except that CONSULTA 1 shows the consulta_lab
                // string here.
                int precio = json.getInt("PRECIO");

                // A new formatter is built on each bind of an exam row; "#,###,###,###" turns 8500
                // into "8,500".
                DecimalFormat formato = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                formato.applyPattern("#,###,###,###");

                if (precio == 0) {
                    int consulta = json.getInt("CONSULTA");

                    if (consulta == 1) {
                        holder.precio.setText(R.string.consulta_lab);
                    } else {
                        holder.precio.setText(R.string.gratis);
                    }
                } else {
                    holder.precio.setText(String.format("₡%s", formato.format(precio)));
                }

                final String rowId = json.getString("ID");
                // Cart membership decides both the icon and which listener is attached; both are
                // reassigned on every bind because rows are recycled.
                if (!examIds.contains(rowId)) {
                    holder.addBtn.setBackgroundResource(R.drawable.btn_add_exam);
                    holder.addBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If validation fails, only an error alert appears and the cart and
                            // the list stay unchanged.
                            if (prefs.validateAddToCart(json)) {
                                prefs.addExamToCart(json);
                                // The snapshot is refreshed before notifyDataSetChanged so that
                                // the rebinding reads the new membership.
                                examIds = prefs.getCartIds();
                                alertChanges();
                                context.reloadCount();
                            } else {
                                UiUtils.showErrorAlert(context, "ERROR", "Solo se pueden seleccionar pruebas adicionales si hay un perfil o una oferta en el carrito");
                            }
                        }
                    });
                } else {
                    holder.addBtn.setBackgroundResource(R.drawable.btn_remove_exam);
                    holder.addBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The returned flag decides only whether the info dialog follows; the
                            // list refresh and the count update run either way.
                            boolean cartCleared = prefs.removeExamFromCart(rowId);
                            examIds = prefs.getCartIds();
                            alertChanges();
                            context.reloadCount();

                            if(cartCleared){
                                UiUtils.showInfoDialog(context, "ALERTA", "Fueron removidas las pruebas adicionales del carrito ya que no tienes un perfil u oferta.");
                            }
                        }
                    });
                }
            }

            // Only the last row gets the guide button; if categoria has no GUIA array,
            // getJSONArray throws first and the button layout stays hidden.
            if(position+1 == data.length){
                final JSONArray guia = categoria.getJSONArray("GUIA");

                holder.buttonLayout.setVisibility(View.VISIBLE);
                holder.guiaBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGuia(guia);
                    }
                });
            }
        } catch (Exception e){
            // Any exception, such as a missing key, leaves the row with whatever sections were
            // made visible before the failure.
            e.printStackTrace();
        }

        return row;
    }

    private static class Holder
    {
        RelativeLayout contentLayout;
        RelativeLayout buttonLayout;
        RelativeLayout tituloLayout;
        RelativeLayout textoLayout;

        TextView nombre;
        TextView precio;
        TextView titulo;
        TextView texto;

        Button addBtn;
        Button guiaBtn;
    }

    /**
     * Each call builds a new ImageCache and JsonContentScrollView that fill the dialog's
     * ScrollView from the array, with padding. The OK button has a null listener, so it only
     * dismisses the dialog.
     */
    private void showGuia(JSONArray json){
        LayoutInflater inflater = context.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.alert_dialog_json, null);

        ScrollView scrollView = (ScrollView) dialoglayout.findViewById(R.id.scrollView);
        ImageCache imageCache = new ImageCache(context);
        JsonContentScrollView jsonScrollView = new JsonContentScrollView(context, scrollView, imageCache);

        jsonScrollView.setHasPadding(true);
        jsonScrollView.loadContent(json);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.ok_label, null)
                .setView(dialoglayout)
                .create();

        dialog.show();
    }

    private void alertChanges(){
        // Rebinds the visible rows so each add/remove button redraws from the refreshed examIds.
        notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        return data.length;
    }
}
