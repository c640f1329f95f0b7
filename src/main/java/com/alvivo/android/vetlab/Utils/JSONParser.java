/*
 * Downloads a URL's body in 4 KB chunks into memory and parses the whole of it as a single UTF-8
 * JSON object.
 */
package com.alvivo.android.vetlab.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JSONParser {
	// Returns null when the request fails or its body is not a JSON object
	public JSONObject getJSONFromUrl(String url){
		try {
			HttpURLConnection connection=(HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in=connection.getInputStream();
				ByteArrayOutputStream body=new ByteArrayOutputStream();
				byte[] buffer=new byte[4096];
				int read;
				while((read=in.read(buffer))!=-1){
					body.write(buffer, 0, read);
				}
				return new JSONObject(body.toString("UTF-8"));
			} finally {
				// Disconnect runs in finally, so the connection is released whether reading or
				// parsing succeeds or throws; any exception then reaches the outer catch.
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
