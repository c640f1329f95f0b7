/*
 * Shows a courier's orders as one list row per exam, with category headers, and ends each order
 * with its total, details, status and two action buttons. The constructor flattens the order array
 * into rows, copying the order fields onto each exam row and tagging its first and last exam. On
 * the last row of each order, getView binds a map button that opens MapMensajeroActivity with the
 * order's location. It also binds a status button that passes the order ID and next status to the
 * owning activity's changeStatus. The second constructor yields a single placeholder row showing
 * the empty layout.
 */
package com.alvivo.android.vetlab.Adapters;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.vetlab.MapMensajeroActivity;
import com.alvivo.android.vetlab.OrdenesMensajeroActivity;
import com.alvivo.android.vetlab.R;
import com.alvivo.android.vetlab.Ui.AppFonts;
import com.alvivo.android.vetlab.Ui.StatusButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdenesAdapter extends ArrayAdapter<JSONObject> {
	
	int layoutResourceId;
	
	/**
	 * Typed as the owning activity rather than a plain Activity because the status button calls
	 * its changeStatus.
	 */
	OrdenesMensajeroActivity context;
	JSONObject[] data;
	/**
	 * Flattened per-exam rows: each is a reparsed copy of one order without EXAMENES, plus start,
	 * end and its EXAMEN. It stays null in the empty constructor, where getView returns before
	 * reading it.
	 */
	List<JSONObject> rows;
	 
	boolean isEmpty;
	/**
	 * Total exams across all orders, or 1 for the empty placeholder. getCount returns this instead
	 * of the superclass array length.
	 */
	int count;
	
    public OrdenesAdapter(OrdenesMensajeroActivity context, JSONObject[] data) {
        super(context, R.layout.row_solicitud, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = R.layout.row_solicitud;
        
        this.count = 0;
        
        this.rows = new ArrayList<JSONObject>();
        
        // One row per exam, marking the first and last exam of each order
        for (int i=0; i<data.length; i++) {
        	// An order whose EXAMENES is missing or malformed is logged and skipped, but rows
        	// already added for it before the failure remain. Orders with no exams add no rows.
        	try {
	        	JSONObject solicitud = data[i];
	        	JSONArray exams = solicitud.getJSONArray("EXAMENES");
	        	int len = exams.length();
	        	
	        	for (int j=0; j<len; j++) {
	        		boolean isStart = j == 0;
	        		// For three exams, j = 0, 1, 2 sets start only on the first and end only on
	        		// the third. A lone exam is both.
	        		boolean isEnd = j+1 == len;
	        		
	        		// Copying through toString and a reparse gives each exam row its own object.
	        		// The removal and puts below therefore leave data[i] and the sibling rows
	        		// unchanged.
	        		JSONObject row = new JSONObject(solicitud.toString());
	        		JSONObject exam = exams.getJSONObject(j);
	        		
	        		row.remove("EXAMENES");
					
					row.put("start", isStart);
					row.put("end", isEnd);
					row.put("EXAMEN", exam);
					this.rows.add(row);
					
					this.count++;
	        	}
        	} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }

    
    public OrdenesAdapter(OrdenesMensajeroActivity context) {
        // A one-slot array plus count 1 makes the list draw a single row, which getView turns into
        // the empty message.
        super(context, R.layout.row_solicitud, new JSONObject[1]);
        this.context = context;
        this.data = new JSONObject[1];
        this.layoutResourceId = R.layout.row_solicitud;
        
        this.isEmpty = true;
        
        this.count = 1;
    }
    
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
        View row = convertView;
        Holder holder = null;
        
        // Child lookups happen once per inflated view and are cached in the Holder tag for reuse.
        if(row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
             
            holder = new Holder();
            holder.catLayout = (RelativeLayout)row.findViewById(R.id.categoryLayout);
            holder.examLayout = (RelativeLayout)row.findViewById(R.id.examLayout);
            holder.totalLayout = (RelativeLayout)row.findViewById(R.id.totalLayout);
            holder.statusLayout = (RelativeLayout)row.findViewById(R.id.estatusLayout);
            holder.statusInfoLayout = (RelativeLayout)row.findViewById(R.id.statusInfoLayout);
            holder.formLayout = (RelativeLayout)row.findViewById(R.id.formResultLayout);
            holder.emptyLayout = (RelativeLayout)row.findViewById(R.id.emptyLayout);
            holder.mensajeroLayout = (LinearLayout)row.findViewById(R.id.mensajeroLayout);
            holder.borderTop = row.findViewById(R.id.borderTop);
            holder.borderBottom = row.findViewById(R.id.borderBottom);
            holder.deleteBtn = (Button)row.findViewById(R.id.deleteBtn);
            holder.mapaBtn = (Button)row.findViewById(R.id.mapBtn);
            holder.statusBtn = (StatusButton)row.findViewById(R.id.statusBtn);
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
        } else
            holder = (Holder)row.getTag();
        
        // Recycled views keep sections from their previous row, so all optional sections,
        // including the courier buttons, are hidden here and reopened only as needed. Without
        // this, a middle exam row could show buttons left over from an order's last row.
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
        holder.mensajeroLayout.setVisibility(View.GONE);
        
        
        if (this.isEmpty) {
        	holder.emptyLayout.setVisibility(View.VISIBLE);
        	return row;
        }
        
        // Locale.US fixes the grouping separator to a comma whatever the device locale. With this
        // pattern, 15000 formats as 15,000.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df.applyPattern("#,###,###,###");
        
        try {
        	// Declared final so the click listeners below can capture this order's data.
        	final JSONObject solicitud = this.rows.get(position);
        	JSONObject exam = solicitud.getJSONObject("EXAMEN");
        	final int orderId = solicitud.getInt("ID");
        	boolean isStart = solicitud.getBoolean("start");
        	boolean isEnd = solicitud.getBoolean("end");
        	
        	if (isStart)
    			holder.borderTop.setVisibility(View.VISIBLE);
        	
        	String idnCat = exam.getString("CAT_ID");
        	// Short-circuiting avoids rows.get(-1) at position 0. A header shows at each order's
        	// first exam and wherever the category changes from the previous row, so categories A,
        	// A, B give headers on rows one and three.
        	if (isStart || position == 0 || !this.rows.get(position-1).getJSONObject("EXAMEN").getString("CAT_ID").equals(idnCat)) {
        		holder.catLayout.setVisibility(View.VISIBLE);
        		
        		holder.label1.setTypeface(AppFonts.getRegular(context));
        		holder.label2.setTypeface(AppFonts.getBold(context));
        		
        		holder.label2.setText(Html.fromHtml(exam.getString("CATEGORIA")));
        	}
        	
    		holder.examLayout.setVisibility(View.VISIBLE);

    		holder.label3.setTypeface(AppFonts.getRegular(context));
    		holder.label4.setTypeface(AppFonts.getBold(context));
    		holder.label5.setTypeface(AppFonts.getBold(context));
    		
    		holder.label3.setText("ANÁLISIS:");
    		holder.label4.setText(Html.fromHtml(exam.getString("EXAMEN")));
    		holder.label5.setVisibility(View.GONE);
    		
    		// Only an order's last exam row carries the order-wide blocks and buttons, so each
    		// order gets one set of actions.
    		if (isEnd) {
    			holder.totalLayout.setVisibility(View.VISIBLE);
    			holder.label6.setTypeface(AppFonts.getBold(context));
    			// TOTAL is read as an int and grouped, so a total of 1250000 shows as TOTAL:
    			// ₡1,250,000.
    			holder.label6.setText(String.format("TOTAL: ₡%s", df.format(solicitud.getInt("TOTAL"))));
    			
    			holder.formLayout.setVisibility(View.VISIBLE);
    			
    			((TextView)row.findViewById(R.id.clinicaLbl)).setTypeface(AppFonts.getRegular(context));
    			((TextView)row.findViewById(R.id.medicoLbl)).setTypeface(AppFonts.getRegular(context));
    			((TextView)row.findViewById(R.id.pacienteLbl)).setTypeface(AppFonts.getRegular(context));
    			
    			holder.label7.setText(Html.fromHtml(solicitud.getString("CLINICA")));
    			holder.label8.setText(Html.fromHtml(solicitud.getString("MEDICO")));
    			holder.label9.setText(Html.fromHtml(solicitud.getString("PACIENTE")));
    			
    			holder.label7.setTypeface(AppFonts.getBold(context));
    			holder.label8.setTypeface(AppFonts.getBold(context));
    			holder.label9.setTypeface(AppFonts.getBold(context));
    			
    			holder.statusLayout.setVisibility(View.VISIBLE);
    			holder.label10.setTypeface(AppFonts.getRegular(context));
    			holder.label11.setTypeface(AppFonts.getBold(context));
    			holder.label11.setText(Html.fromHtml(solicitud.getString("ESTADO")));
    			
    			holder.statusInfoLayout.setVisibility(View.VISIBLE);
    			((TextView)row.findViewById(R.id.identificadorLbl)).setTypeface(AppFonts.getRegular(context));
    			((TextView)row.findViewById(R.id.solicitudLbl)).setTypeface(AppFonts.getRegular(context));
    			((TextView)row.findViewById(R.id.recogidoLbl)).setTypeface(AppFonts.getRegular(context));
    			((TextView)row.findViewById(R.id.entregadoLbl)).setTypeface(AppFonts.getRegular(context));
    			// Zero-pads to eight digits, so ID 42 displays as 00000042.
    			holder.label12.setText(String.format("%08d", solicitud.getInt("ID")));
    			holder.label13.setText(solicitud.getString("INGRESO"));
    			holder.label14.setText(solicitud.getString("RECOGIDO"));
    			holder.label15.setText(solicitud.getString("ENTREGADO"));
    			holder.label12.setTypeface(AppFonts.getBold(context));
    			holder.label13.setTypeface(AppFonts.getBold(context));
    			holder.label14.setTypeface(AppFonts.getBold(context));
    			holder.label15.setTypeface(AppFonts.getBold(context));
    			
    			holder.mensajeroLayout.setVisibility(View.VISIBLE);
    			
    			// Listeners are set again on every bind, replacing the old ones. Otherwise a
    			// recycled button would still act on the order it was last bound to.
    			holder.mapaBtn.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					Intent mapI = new Intent(context, MapMensajeroActivity.class);
        				mapI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        				
        				// LAT, LON and DIR are sent as strings. If one is missing, the extras put
        				// before it are kept and the activity still starts.
        				try {
        					mapI.putExtra("LAT", solicitud.getString("LAT"));
        					mapI.putExtra("LON", solicitud.getString("LON"));
        					mapI.putExtra("DIR", solicitud.getString("DIR"));
        					
        				} catch (JSONException e) {
        					e.printStackTrace();
        				}
        				
    					context.startActivity(mapI);	
    				}
    			});

    			final StatusButton statusBtn = holder.statusBtn;
    			statusBtn.setTypeface(AppFonts.getBold(context));
    			// The button receives ESTADO as plain text, with any HTML markup removed by
    			// fromHtml(...).toString().
    			statusBtn.setStatus(Html.fromHtml(solicitud.getString("ESTADO")).toString());
    			statusBtn.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					// orderId is this order's ID fixed at bind time; getNextStado() is read at
    					// click time.
    					context.changeStatus(orderId, statusBtn.getNextStado());
    				}
    			});
    			
    			holder.borderBottom.setVisibility(View.VISIBLE);
    		}
        	
        } catch (JSONException e) {
        	// A missing key stops binding where it occurred, and the row keeps what was already
        	// set.
        	e.printStackTrace();
        }
        
        return row;
    }
 
    @Override
    public int getCount() {
    	return count;
    }
 
    /**
     * Cached child views of one inflated row_solicitud view, kept as its tag so recycling skips
     * the findViewById calls.
     */
    private static class Holder {
    	RelativeLayout catLayout;
    	RelativeLayout examLayout;
    	RelativeLayout totalLayout;
    	RelativeLayout statusLayout;
    	RelativeLayout statusInfoLayout;
    	RelativeLayout formLayout;
    	RelativeLayout emptyLayout;
    	LinearLayout mensajeroLayout;
    	View borderTop;
    	View borderBottom;
    	Button deleteBtn;
    	Button mapaBtn;
    	StatusButton statusBtn;
    	TextView label1,label2,label3,label4,label5,label6,
    		label7,label8,label9,label10,label11,label12,
    		label13,label14,label15;
    }
}
