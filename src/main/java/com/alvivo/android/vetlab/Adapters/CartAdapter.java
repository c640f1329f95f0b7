/*
 * Shows the shopping cart as a list with one row per exam, and draws the total and the form
 * section on the last row. The constructor sums every item's PRECIO once into total, and getView
 * reads that sum only on the final row. The delete button goes through UserPreferences and then
 * calls CartActivity.reload, so the adapter never changes its own array. The no-argument
 * constructor instead gives a one-row list that shows the empty message. The category headers
 * assume the data is ordered so that exams sharing a CAT_ID sit next to each other.
 */
package com.alvivo.android.vetlab.Adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.vetlab.CartActivity;
import com.alvivo.android.vetlab.FormularioActivity;
import com.alvivo.android.vetlab.R;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Utils.UiUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends ArrayAdapter<JSONObject> {

    CartActivity context;
    JSONObject[] data;
    int layoutResourceId;
    /**
     * True only when the single-argument constructor is used; getView then shows the empty layout
     * and nothing else.
     */
    boolean isEmpty;
    Map<String, JSONObject> categorias;
    /**
     * Sum of PRECIO over all items, computed once in the constructor; deletes do not update it and
     * instead go through context.reload().
     */
    int total;

    public CartAdapter(CartActivity context, JSONObject[] data, Map<String, JSONObject> categorias){
        super(context, R.layout.row_cart, data);

        this.context = context;
        this.data = data;
        this.layoutResourceId = R.layout.row_cart;
        this.categorias = categorias;

        // An item whose PRECIO is missing or not an integer is left out of the sum; for example,
        // prices 5000 and 12000 give a total of 17000.
        for(int i = 0; i < data.length; i++){
            try {
                total += data[i].getInt("PRECIO");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public CartAdapter(CartActivity context) {
        // One null slot makes getCount return 1, so the list draws exactly one row, which carries
        // the empty message.
        super(context, R.layout.row_cart, new JSONObject[1]);

        this.context = context;
        this.data = new JSONObject[1];
        this.layoutResourceId = R.layout.row_cart;
        this.isEmpty = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final Holder holder;

        // The views are inflated and looked up only for a fresh row; recycled rows take the cached
        // Holder from their tag.
        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();

            holder.catLayout = (RelativeLayout) row.findViewById(R.id.categoryLayout);
            holder.examLayout = (RelativeLayout) row.findViewById(R.id.examLayout);
            holder.totalLayout = (RelativeLayout) row.findViewById(R.id.totalLayout);
            holder.buttonLayout = (RelativeLayout) row.findViewById(R.id.formButtonLayout);
            holder.formLayout = (RelativeLayout) row.findViewById(R.id.formResultLayout);
            holder.emptyLayout = (RelativeLayout) row.findViewById(R.id.emptyLayout);

            holder.label1 = (TextView) row.findViewById(R.id.label1);
            holder.label2 = (TextView) row.findViewById(R.id.label2);
            holder.label3 = (TextView) row.findViewById(R.id.label3);
            holder.label4 = (TextView) row.findViewById(R.id.label4);
            holder.label5 = (TextView) row.findViewById(R.id.label5);
            holder.label6 = (TextView) row.findViewById(R.id.label6);
            holder.label7 = (TextView) row.findViewById(R.id.label7);
            holder.label8 = (TextView) row.findViewById(R.id.label8);
            holder.label9 = (TextView) row.findViewById(R.id.label9);

            holder.formButton = (Button) row.findViewById(R.id.formButton);
            holder.detalleBtn = (Button) row.findViewById(R.id.detalleBtn);
            holder.deleteBtn = (Button) row.findViewById(R.id.deleteBtn);

            row.setTag(holder);
        } else {
            holder = (Holder)row.getTag();
        }

        // Recycled rows keep the visibilities from their previous position, so every section is
        // hidden first and shown again only if this position needs it.
        holder.catLayout.setVisibility(View.GONE);
        holder.examLayout.setVisibility(View.GONE);
        holder.totalLayout.setVisibility(View.GONE);
        holder.buttonLayout.setVisibility(View.GONE);
        holder.formLayout.setVisibility(View.GONE);
        holder.emptyLayout.setVisibility(View.GONE);
        holder.detalleBtn.setVisibility(View.GONE);

        // Returns before reading data, because data[0] is null in the empty case.
        if(isEmpty){
            holder.emptyLayout.setVisibility(View.VISIBLE);
            return row;
        }

        // A US locale with this pattern groups digits with commas and prints no decimals, so 25000
        // becomes "25,000".
        DecimalFormat formato = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formato.applyPattern("#,###,###,###");

        JSONObject item = data[position];

        try {
            String catId = item.getString("CAT_ID");

            // Show the category header only on the first exam of each category
            if(position == 0 || !data[position-1].getString("CAT_ID").equals(catId)){
                // With CAT_IDs A, A, B, headers appear at positions 0 and 2 only.
                holder.catLayout.setVisibility(View.VISIBLE);

                holder.label1.setTypeface(AppFonts.getRegular(context));
                holder.label2.setTypeface(AppFonts.getBold(context));

                // A CAT_ID missing from categorias shows "-" instead of a name.
                JSONObject categoria = categorias.get(catId);

                if(categoria != null){
                    holder.label2.setText(categoria.getString("NOMBRE"));
                } else {
                    holder.label2.setText("-");
                }
            }

            holder.examLayout.setVisibility(View.VISIBLE);

            /// LOGICA DELETE
            final String examId = item.getString("ID");

            // The listener is reassigned on every bind so that a recycled button removes this
            // row's examId and not an earlier one.
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPreferences prefs = new UserPreferences(context);
                    boolean cartCleared = prefs.removeExamFromCart(examId);

                    // The reload runs whether or not the cart was cleared; the returned flag
                    // decides only whether the info dialog follows.
                    context.reload();

                    if(cartCleared){
                        UiUtils.showInfoDialog(context, "ALERTA", "Fueron removidas las pruebas adicionales del carrito ya que no tienes un perfil u oferta.");
                    }
                }
            });
            /// FIN DELETE

            holder.label3.setTypeface(AppFonts.getRegular(context));
            holder.label4.setTypeface(AppFonts.getBold(context));
            holder.label5.setTypeface(AppFonts.getBold(context));

            // The number is 1-based, so position 0 reads "ANÁLISIS 1:".
            holder.label3.setText(String.format("ANÁLISIS %d:", position + 1));
            holder.label4.setText(item.getString("NOMBRE"));

            // A price of zero shows the pending string when CONSULTA is 1 and the free string
            // otherwise; 15000 shows "₡15,000".
            int precio = item.getInt("PRECIO");
            if(precio == 0){
                int consulta = item.getInt("CONSULTA");

                if(consulta == 1){
                    holder.label5.setText(R.string.pendiente);
                } else {
                    holder.label5.setText(R.string.gratis);
                }
            } else {
                holder.label5.setText(String.format("₡%s", formato.format(precio)));
            }
        } catch (JSONException e) {
            // A JSON error leaves this row partly filled, but the total section below still runs.
            e.printStackTrace();
        }

        // Only the final row carries the total and the form section.
        if(position+1 == data.length){
            holder.totalLayout.setVisibility(View.VISIBLE);

            holder.label6.setTypeface(AppFonts.getBold(context));
            holder.label6.setText(String.format("TOTAL A PAGAR: ₡%s", formato.format(total)));

            UserPreferences prefs = new UserPreferences(context);

            // The saved form is read each time the last row is bound; null means no form exists,
            // so the fill-in button is shown instead.
            JSONObject formulario = prefs.getSavedFormulario();

            if(formulario != null){
                holder.formLayout.setVisibility(View.VISIBLE);

                // These three labels are not cached in the Holder and are looked up again on every
                // bind.
                TextView clinicaLbl = (TextView) row.findViewById(R.id.clinicaLbl);
                TextView medicoLbl = (TextView) row.findViewById(R.id.medicoLbl);
                TextView pacienteLbl = (TextView) row.findViewById(R.id.pacienteLbl);

                clinicaLbl.setTypeface(AppFonts.getRegular(context));
                medicoLbl.setTypeface(AppFonts.getRegular(context));
                pacienteLbl.setTypeface(AppFonts.getRegular(context));

                try {
                    holder.label7.setText(formulario.getString("veterinaria"));
                    holder.label8.setText(formulario.getString("medico"));
                    holder.label9.setText(formulario.getString("nombre"));

                    holder.label7.setTypeface(AppFonts.getBold(context));
                    holder.label8.setTypeface(AppFonts.getBold(context));
                    holder.label9.setTypeface(AppFonts.getBold(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                holder.detalleBtn.setVisibility(View.VISIBLE);

                holder.detalleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, FormularioActivity.class);
                        // NEW_TASK is added because the start goes through the adapter's context
                        // field.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Opens the form with ACCION set to VER, whereas the button in the else
                        // branch starts it with no extra.
                        intent.putExtra("ACCION", "VER");
                        context.startActivity(intent);
                    }
                });
            } else {
                holder.buttonLayout.setVisibility(View.VISIBLE);

                holder.formButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, FormularioActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            }
        }

        return row;
    }

    @Override
    public int getCount(){
        // Equals the array length, which is 1 in the empty case.
        return data.length;
    }

    /**
     * Caches the view lookups of one row so recycled rows skip findViewById.
     */
    private static class Holder
    {
        RelativeLayout catLayout;
        RelativeLayout examLayout;
        RelativeLayout totalLayout;
        RelativeLayout buttonLayout;
        RelativeLayout formLayout;
        RelativeLayout emptyLayout;

        TextView label1;
        TextView label2;
        TextView label3;
        TextView label4;
        TextView label5;
        TextView label6;
        TextView label7;
        TextView label8;
        TextView label9;

        Button formButton;
        Button detalleBtn;
        Button deleteBtn;
    }
}
