/*
 * Keeps JSON fetched from a URL as a named file in the app's private files directory, reads it
 * back, and lets the cached copy expire by age. refreshDataIfNeeded downloads and overwrites the
 * file, getLocalData and getCategorias read it, and deleteData removes it, all by the same file
 * name. arrayFix and sortArray turn a JSONArray into a plain array and order it.
 */
package com.alvivo.android.vetlab.Utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {
	/**
	 * Removes the named cache file and does nothing when it is absent, so calling it twice is
	 * harmless.
	 */
	public static void deleteData(Context context, String archivoLocal){
		File folder=context.getFilesDir();
		File file=new File(folder, archivoLocal);
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * Reads the whole file as UTF-8 and parses it as one JSON object; returns null when the file
	 * is absent or when reading or parsing throws.
	 */
	public static JSONObject getLocalData(Context context, String archivoLocal){
		try {
			File folder=context.getFilesDir();
			File file=new File(folder, archivoLocal);
			if(file.exists()){
				FileInputStream local=context.openFileInput(archivoLocal);
				int size = local.available();
				byte[] buffer = new byte[size];
				local.read(buffer);
				local.close();
				String strData = new String(buffer, "UTF-8") ;
				return new JSONObject(strData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// Returns null while the local copy is younger than the given number of seconds
	public static JSONObject refreshDataIfNeeded(Context context, String url, String archivoLocal, int seconds){
		// A non-positive age skips the freshness check and always downloads. With seconds=300 and
		// a file written 100 seconds ago, 100<300, so no request is made.
		if(seconds>0){
			try {
				File folder=context.getFilesDir();
				File file=new File(folder, archivoLocal);
				if(file.exists()){
					Calendar calendar=Calendar.getInstance();
					calendar.setTime(new Date(file.lastModified()));
					long lastModifiedSeconds=calendar.getTimeInMillis()/1000;
					calendar.setTime(new Date());
					long nowSeconds=calendar.getTimeInMillis()/1000;
					
					if(nowSeconds-lastModifiedSeconds<seconds){
						return null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		JSONParser parser=new JSONParser();
		JSONObject result=parser.getJSONFromUrl(url);
		// Only a non-null result overwrites the cache; a failed write is logged and the downloaded
		// object is still returned.
		if(result!=null){
			try {
				try (FileOutputStream local=context.openFileOutput(archivoLocal, Context.MODE_PRIVATE)) {
					local.write(result.toString().getBytes());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// Categories of the local data keyed by their "ID" string, so an adapter can find each exam's
	// category. A repeated ID keeps the last object; without local data the map is empty.
	public static Map<String, JSONObject> getCategorias(Context context, String archivoLocal){
		Map<String, JSONObject> categorias=new HashMap<>();
		try {
			JSONArray categoriasArray=getLocalData(context, archivoLocal).getJSONArray("CATEGORIAS");
			for(int i=0;i<categoriasArray.length();i++){
				JSONObject obj=categoriasArray.getJSONObject(i);
				categorias.put(obj.getString("ID"), obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return categorias;
	}

	/**
	 * Copies the objects into a new array. With addFirst, an empty JSONObject fills index 0 and
	 * the rest shift by one, so 3 items give length 4 with the items at 1 to 3. An entry that is
	 * not an object leaves its slot null.
	 */
	public static JSONObject[] arrayFix(JSONArray cat, boolean addFirst) {
		JSONObject[] ordered=new JSONObject[cat.length()+(addFirst?1:0)];
		if(addFirst){
			ordered[0]=new JSONObject();
		}
		for(int i=0;i<cat.length();i++){
			try {
				ordered[i+(addFirst?1:0)]=cat.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ordered;
	}
	
	/**
	 * Sorts in place, ascending by CAT_ID and then by ID within a category, and returns the same
	 * array; when a needed field cannot be read as an integer, the pair compares as equal.
	 */
	public static JSONObject[] sortArray(JSONObject[] array){
		Arrays.sort(array, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				try {
					int catLeft=lhs.getInt("CAT_ID");
					int catRight=rhs.getInt("CAT_ID");
					if(catLeft!=catRight){
						return Integer.valueOf(catLeft).compareTo(Integer.valueOf(catRight));
					}else{
						int idLeft=lhs.getInt("ID");
						int idRight=rhs.getInt("ID");
						return Integer.valueOf(idLeft).compareTo(Integer.valueOf(idRight));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return 0;
			}
		});
		return array;
	}
}
