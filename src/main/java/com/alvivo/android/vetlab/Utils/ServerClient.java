/*
 * Builds form parameters for each backend call and posts them through RestClient, leaving the
 * reply to a handler the caller passes. ResponseHandler is the usual handler. On success it checks
 * the body with validateResponse, parses it as a JSON object and hands it to processResult,
 * calling hideProgress on each path. On failure it hides progress and shows a server error alert
 * on the UI thread.
 */
package com.alvivo.android.vetlab.Utils;

import android.app.Activity;
import android.content.Context;
import android.text.Html;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvivo.android.vetlab.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient{
	public static void getStatus(String email, AsyncHttpResponseHandler responseHandler){
		RequestParams params = new RequestParams();
		params.put("userId", email);
		
		RestClient.post(GET_STATUS_URL, params, responseHandler);
	}
	
	public static void saveStatus(String email, int status, AsyncHttpResponseHandler responseHandler){
		RequestParams params = new RequestParams();
		params.put("userId", email);
		params.put("estado", status);
		
		RestClient.post(SAVE_STATUS_URL, params, responseHandler);
	}

	/**
	 * The four calls to GET_ORDENES_URL differ only in their parameters: this one adds mensajero,
	 * orderId and status, the history call adds mensajero and history, and getSolicitudes sends
	 * just userId and device.
	 */
	public static void changeOrderStatus(String email, String device, int orderId, String status, AsyncHttpResponseHandler responseHandler){
		RequestParams params = new RequestParams();
		params.put("userId", email);
		params.put("device", device);
		params.put("mensajero", "true");
		params.put("orderId", orderId);
		params.put("status", status);
		
		RestClient.post(GET_ORDENES_URL, params, responseHandler);
	}

	public static void getSolicitudesMensajeroHistory(String email, String device, AsyncHttpResponseHandler responseHandler){
		RequestParams params = new RequestParams();
		params.put("userId", email);
		params.put("device", device);
		params.put("mensajero", "true");
		params.put("history", "true");
		
		RestClient.post(GET_ORDENES_URL, params, responseHandler);
	}

	public static void getSolicitudesMensajero(String email, String device, AsyncHttpResponseHandler responseHandler){
		RequestParams params = new RequestParams();
		params.put("userId", email);
		params.put("device", device);
		params.put("mensajero", "true");
		
		RestClient.post(GET_ORDENES_URL, params, responseHandler);
	}
	
	public static void getSolicitudes(String email, String device, AsyncHttpResponseHandler responseHandler){
		RequestParams params = new RequestParams();
		params.put("userId", email);
		params.put("device", device);
		
		RestClient.post(GET_ORDENES_URL, params, responseHandler);
	}

	/**
	 * Flattens all orders into one form. cantidad holds the count, and each field key carries the
	 * order's 1-based index, so the second order's nombre goes under pac_2.
	 */
	public static void saveSolicitudes(String user, JSONObject[] solicitudes, AsyncHttpResponseHandler responseHandler){
		RequestParams params = new RequestParams();
		params.put("usuario", user);
		params.put("cantidad", solicitudes.length);
		for(int i=1;i<=solicitudes.length;i++){
			JSONObject solicitud=solicitudes[i-1];
			// Reset for each order, so each total_i sums only that order's exam prices.
			int total=0;
			try {
				params.put("eme_"+i, solicitud.getBoolean("emergencia")?"1":"0");
				params.put("med_"+i, solicitud.getString("medico"));
				params.put("col_"+i, solicitud.getString("colegiado"));
				params.put("tel_"+i, solicitud.getString("telefono"));
				params.put("cor_"+i, solicitud.getString("correo"));
				params.put("cli_"+i, solicitud.getString("veterinaria"));
				params.put("hor_"+i, solicitud.getString("hora"));
				params.put("fec_"+i, solicitud.getString("fecha"));
				params.put("pac_"+i, solicitud.getString("nombre"));
				params.put("pro_"+i, solicitud.getString("propietario"));
				String especie=solicitud.getString("especie");
				// When especie is OTRO, the free-text especieOtro value is sent instead.
				if(especie.equals("OTRO")){
					especie=solicitud.getString("especieOtro");
				}
				params.put("esp_"+i, especie);
				params.put("raz_"+i, solicitud.getString("raza"));
				// Age and unit are joined with a space, so edad 3 and unidad meses give "3 meses".
				params.put("eda_"+i, solicitud.getString("edad")+" "+solicitud.getString("unidad"));
				params.put("sex_"+i, solicitud.getString("sexo"));
				params.put("ayu_"+i, solicitud.getString("ayuno"));
				params.put("ovh_"+i, solicitud.getString("ovh"));
				params.put("sig_"+i, solicitud.getString("signologia"));
				params.put("dia_"+i, solicitud.getString("diagnostico"));
				params.put("lat_"+i, solicitud.getString("lat"));
				params.put("lon_"+i, solicitud.getString("lon"));
				params.put("lon_"+i, solicitud.getString("lon"));
				params.put("dir_"+i, solicitud.getString("dir"));
				
				JSONArray examenes=solicitud.getJSONArray("examenes");
				params.put("exams_"+i, examenes.length());
				// Exam keys carry both indexes: the third exam of the second order goes under
				// exam_2_3 and prec_2_3, and prices 150 and 200 give total_2=350.
				for(int j=1;j<=examenes.length();j++){
					JSONObject examen=examenes.getJSONObject(j-1);
					params.put("exam_"+i+"_"+j, examen.getString("ID"));
					int precio=examen.getInt("PRECIO");
					params.put("prec_"+i+"_"+j, precio);
					total+=precio;
				}
				params.put("total_"+i, total);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		RestClient.post(SAVE_ORDEN_URL, params, responseHandler);
	}

	/**
	 * Both notification calls share one endpoint and differ only in the tipo value sent: ALL here
	 * and DIA in getNotif.
	 */
	public static void getNotifsHistory(String email, AsyncHttpResponseHandler responseHandler){
		RequestParams params = new RequestParams();
		params.put("usuario", email);
		params.put("tipo", "ALL");
		
		RestClient.post(GET_NOTIFS_URL, params, responseHandler);
	}

	public static void getNotif(String email, AsyncHttpResponseHandler responseHandler){
		RequestParams params = new RequestParams();
		params.put("usuario", email);
		params.put("tipo", "DIA");
		
		RestClient.post(GET_NOTIFS_URL, params, responseHandler);
	}

	public static void login(String email, String password, String device, AsyncHttpResponseHandler responseHandler){
		RequestParams params = new RequestParams();
		params.put("usuario", email);
		params.put("passw", password);
		params.put("device", device);

		RestClient.post(LOGIN_URL, params, responseHandler);
	}
	
	private static final String GET_ORDENES_URL = "getOrdenes";
	private static final String SAVE_ORDEN_URL = "saveOrden";
	private static final String GET_STATUS_URL = "getStatus";
	private static final String SAVE_STATUS_URL = "saveStatus";
	private static final String GET_NOTIFS_URL = "getNotifs";
	private static final String LOGIN_URL = "login";
	
	/**
	 * Subclasses implement processResult for a parsed, validated reply and hideProgress to end any
	 * loading indicator; the callbacks below call both.
	 */
	public abstract static class ResponseHandler extends AsyncHttpResponseHandler{
		Activity context;
		public ResponseHandler(Activity context){
			this.context=context;
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// A body carrying ERROR, or one that cannot be read, has already shown an alert inside
			// validateResponse, so only the progress is hidden here.
			if(!validateResponse(context, responseBody)){
				hideProgress();
				return;
			}
			try {
				String respuesta = new String(responseBody, "UTF-8");
				JSONObject json = new JSONObject(respuesta);
				// processResult runs before hideProgress; if it throws, the generic server error
				// alert is shown and the progress is still hidden.
				processResult(json);
				hideProgress();
			} catch (Exception e) {
				e.printStackTrace();
				UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
				hideProgress();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
	            byte[] responseBody, Throwable error) {
			hideProgress();
			try {
				// The alert is posted to the UI thread through the Activity, while hideProgress is
				// called directly on the callback's thread.
				context.runOnUiThread(new Runnable(){
					public void run(){
						UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
					    }
					});
			} catch (Exception e) {
				e.printStackTrace();
			}
	     }
		
		public abstract void hideProgress();
		public abstract void processResult(JSONObject json);
	}

	/**
	 * Parses the body into a string-keyed map with Gson. A top-level ERROR key shows its value,
	 * with HTML converted to plain text, and returns false. A body that does not parse as a JSON
	 * object, or whose ERROR is not a string, shows the generic error and returns false.
	 */
	public static boolean validateResponse(Context context, byte[] responseBody) {
		try {
			String respuesta = new String(responseBody, "UTF-8");
			
			Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
	        Map<String, Object> items = new Gson().fromJson(respuesta, type);
	
	        if(items.containsKey("ERROR")){
	        	UiUtils.showErrorAlert(context, "Error", Html.fromHtml((String)items.get("ERROR")).toString());
	        	return false;
	        }else{
	        	return true;
	        }
		} catch (Exception e) {
			UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
			return false;
		}
	}
}
