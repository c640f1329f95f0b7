/*
 * Sends GET and POST requests for relative paths through one shared asynchronous HTTP client,
 * prefixing each path with a fixed base address.
 */
package com.alvivo.android.vetlab.Utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RestClient {
	private static final String BASE_URL = "https://backend.example/";

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
	    client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
	    client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Plain concatenation, so "login" becomes the base followed directly by "login", with no slash
	 * handling.
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
	    return BASE_URL + relativeUrl;
	}
}
