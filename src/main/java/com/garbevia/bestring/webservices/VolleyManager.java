/*
 * Builds Volley requests, mostly for the server_url and order_server_url backends, and queues them
 * through VolleyHelper. VolleyHelper.init must run first, because the queue comes from it, and so
 * does the Context most methods read for URLs and keys. Requests to server_url send the
 * api_authentication key and wrap the caller's listener, so any FCSResponse answer first triggers
 * an app-version broadcast. Order-server requests send the order server key and hand answers
 * straight to the caller. Retrying calls use addRequest (25 s per attempt, up to 3 retries);
 * single-try calls use addSingleTryRequest. Each method returns the queued request, except
 * executeUploadOrderRequest, which blocks until the parsed answer arrives.
 */
package com.garbevia.bestring.webservices;

import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.garbevia.bestring.R;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.ProcessPaymentResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class VolleyManager {
	
	
	/**
	 * Header name under which each request's key is sent; the value comes from a string resource
	 * chosen per backend.
	 */
	private static final String HEADER_AUTHENTICATION_KEY = "Authorization";

	/**
	 * Shorthand for the overload below, passing an empty string as the object to send.
	 */
	public static <T> GsonRequest<T> executeNewGsonRequest(int requestMethod, String path, Class<T> classOfObject,
			final Listener<T> listener, ErrorListener errorListener){
		return executeNewGsonRequest(requestMethod, path, classOfObject, "", listener, errorListener);
	}

	/**
	 * path is appended to server_url with no separator added, so a path must carry its own leading
	 * slash if the resource has no trailing one.
	 */
	public static <T> GsonRequest<T> executeNewGsonRequest(int requestMethod, String path, Class<T> classOfObject, Object objectToSend,
			final Listener<T> listener, ErrorListener errorListener){
		Context context = VolleyHelper.getContext();
		String url = context.getString(R.string.server_url);
		// The wrapper broadcasts before delegating, so receivers hear the server's versions before
		// the caller handles the answer.
		GsonRequest<T> request = new GsonRequest<T>(requestMethod, url + path, classOfObject, objectToSend, new Listener<T>() {
					@Override
					public void onResponse(T response) {
						sendAppVersionBroadcast(response);
						listener.onResponse(response);
					}
				}, errorListener, new Gson()) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						return getFCSHeaders();
					}
				};
		VolleyHelper.addRequest(request);
		return request;
	}

	/**
	 * parameters is used twice: as the object handed to GsonRequest and as extra request headers.
	 */
	public static <T> GsonRequest<T> executeCompanyLoginRequest(int requestMethod, String path, Class<T> classOfObject,
			final Map<String, String> parameters, final Listener<T> listener, ErrorListener errorListener){
		Context context = VolleyHelper.getContext();
		String url = context.getString(R.string.server_url);
		GsonRequest<T> request = new GsonRequest<T>(requestMethod, url + path, classOfObject, parameters, new Listener<T>() {
			@Override
			public void onResponse(T response) {
				sendAppVersionBroadcast(response);
				listener.onResponse(response);
			}
		}, errorListener, new Gson()) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = getFCSHeaders();
				// putAll runs after the key is placed, so a parameter named Authorization replaces
				// the api_authentication value.
				headers.putAll(parameters);
				return headers;
			}
		};
		VolleyHelper.addRequest(request);
		return request;
	}

	/**
	 * Tells the open screens the app versions the server reported in an FCSResponse envelope.
	 */
	private static void sendAppVersionBroadcast(Object response) {
		// Only FCSResponse subclasses carry version fields; any other response type passes through
		// without a broadcast.
		if (response instanceof FCSResponse) {
			Context context = VolleyHelper.getContext();
			Intent intent = new Intent("com.garbevia.bestring.broadcast.APP_VERSION_CODE_RECEIVED");
			intent.putExtra("com.garbevia.bestring.extra.APP_VERSION_CODE", ((FCSResponse<?>) response).apkVersion);
			intent.putExtra("com.garbevia.bestring.extra.MIN_APP_VERSION", ((FCSResponse<?>) response).minApkVersion);
			// Restricting the intent to this app's package keeps the broadcast from reaching
			// receivers in other apps.
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * A fresh map per call lets callers such as executeCompanyLoginRequest add entries without
	 * affecting other requests.
	 */
	private static Map<String, String> getFCSHeaders() {
		Map<String, String> headers = new HashMap<>();
		String authKey = VolleyHelper.getContext().getString(R.string.api_authentication);
		headers.put(HEADER_AUTHENTICATION_KEY, authKey);
		return headers;
	}

	/**
	 * path is appended to order_server_url. The Authorization header carries the order server's
	 * resource key. There is no body and a single attempt.
	 */
	public static <T> GsonRequest<T> executeOrderServerRequest(int requestMethod, String path, Class<T> classOfObject, final Listener<T> listener, ErrorListener errorListener){
		Context context = VolleyHelper.getContext();
		String url = context.getString(R.string.order_server_url);
		// The caller's listener is passed unwrapped, so answers from the order server never
		// trigger the app-version broadcast.
		GsonRequest<T> request = new GsonRequest<T>(requestMethod, url + path, classOfObject, null, listener, errorListener, new Gson()) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				String authKey = VolleyHelper.getContext().getString(R.string.order_server_authentication);
				headers.put(HEADER_AUTHENTICATION_KEY, authKey);
				return headers;
			}
		};
		VolleyHelper.addSingleTryRequest(request);
		return request;
	}

	/**
	 * A String argument selects this overload, and so does a bare null literal, since Java prefers
	 * String over Object as the more specific type; the request is retried up to 3 times.
	 */
	public static <T> GsonRequest<T> executeOrderServerRequest(int requestMethod, String path, Class<T> classOfObject,
			String jsonBody, final Listener<T> listener, ErrorListener errorListener){
		Context context = VolleyHelper.getContext();
		String url = context.getString(R.string.order_server_url);
		GsonRequest<T> request = new GsonRequest<T>(requestMethod, url + path, classOfObject, jsonBody, listener, errorListener, new Gson()) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				String authKey = VolleyHelper.getContext().getString(R.string.order_server_authentication);
				headers.put(HEADER_AUTHENTICATION_KEY, authKey);
				return headers;
			}
		};
		VolleyHelper.addRequest(request);
		return request;
	}

	/**
	 * Same as the String overload except for the body's static type, which GsonRequest receives as
	 * given; also retried.
	 */
	public static <T> GsonRequest<T> executeOrderServerRequest(int requestMethod, String path, Class<T> classOfObject,
			Object jsonBody, final Listener<T> listener, ErrorListener errorListener){
		Context context = VolleyHelper.getContext();
		String url = context.getString(R.string.order_server_url);
		GsonRequest<T> request = new GsonRequest<T>(requestMethod, url + path, classOfObject, jsonBody, listener, errorListener, new Gson()) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				String authKey = VolleyHelper.getContext().getString(R.string.order_server_authentication);
				headers.put(HEADER_AUTHENTICATION_KEY, authKey);
				return headers;
			}
		};
		VolleyHelper.addRequest(request);
		return request;
	}

	/**
	 * Same as the Object overload but queued with zero retries, so a timeout after 25 s goes
	 * straight to errorListener.
	 */
	public static <T> GsonRequest<T> executeSingleTryOrderServerRequest(int requestMethod, String path, 
														Class<T> classOfObject, Object jsonBody, 
														final Listener<T> listener, ErrorListener errorListener){
		Context context = VolleyHelper.getContext();
		String url = context.getString(R.string.order_server_url);
		GsonRequest<T> request = new GsonRequest<T>(
				requestMethod, url + path, classOfObject, jsonBody, listener, errorListener, 
				new Gson()) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				String authKey = VolleyHelper.getContext().getString(R.string.order_server_authentication);
				headers.put(HEADER_AUTHENTICATION_KEY, authKey);
				return headers;
			}
		};
		VolleyHelper.addSingleTryRequest(request);
		return request;
	}

	/**
	 * Blocks the calling thread; the Order is turned into a JSON string with Gson here, so
	 * GsonRequest receives a String body.
	 */
	public static ProcessPaymentResponse executeUploadOrderRequest(String path, 
								Order orderToUpload) throws InterruptedException, ExecutionException, TimeoutException{

	    // The future acts as both listener and error listener; a Volley error surfaces from get as
	    // an ExecutionException.
	    RequestFuture<ProcessPaymentResponse> future = RequestFuture.newFuture();
		Context context = VolleyHelper.getContext();
		String url = context.getString(R.string.order_server_url);
		Gson gson = new Gson();
		String json = gson.toJson(orderToUpload, Order.class);
		GsonRequest<ProcessPaymentResponse> request = new GsonRequest<ProcessPaymentResponse>(
				Method.POST, url + path, ProcessPaymentResponse.class, json, future, future, new Gson()) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				String authKey = VolleyHelper.getContext().getString(R.string.order_server_authentication);
				headers.put(HEADER_AUTHENTICATION_KEY, authKey);
				return headers;
			}
		};
		VolleyHelper.addSingleTryRequest(request);
		// The wait matches the single attempt's 25 s timeout. Volley's default delivery posts
		// results to the main thread, so calling this from the main thread blocks that delivery
		// and ends in TimeoutException.
		return future.get(VolleyHelper.TIMEOUT_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * path is used as the full URL: no server prefix, no Authorization header, no body, and no
	 * version broadcast.
	 */
	public static <T> GsonRequest<T> executeSingleTryGsonRequest(int requestMethod, String path, Class<T> classOfObject,
			final Listener<T> listener, ErrorListener errorListener) {
		GsonRequest<T> request = new GsonRequest<T>(requestMethod, path, classOfObject,	null, listener,
													errorListener, new Gson());
		VolleyHelper.addSingleTryRequest(request);
		return request;
	}

	/**
	 * Sends a HEAD with a null body, in line with VolleyHelper enabling chunked streaming only
	 * when a body is written.
	 */
	public static JsonRequest<Map<String, String>> executeHeadRequest(String url, 
				final Listener<Map<String, String>> listener, ErrorListener errorListener){
		JsonRequest<Map<String, String>> request = new JsonRequest<Map<String, String>>(
				Method.HEAD, url, null, listener, errorListener) {

			@Override
			protected Response<Map<String, String>> parseNetworkResponse(
					NetworkResponse response) {
				try {
					// The result is the raw response header map; HttpHeaderParser supplies the
					// cache entry from those same headers.
					return Response.success(response.headers, HttpHeaderParser.parseCacheHeaders(response));
				} catch (JsonSyntaxException je) {
					return Response.error(new ParseError(je));
				}
			}
		};
		VolleyHelper.addSingleTryRequest(request);
		return request;		
	}

}
