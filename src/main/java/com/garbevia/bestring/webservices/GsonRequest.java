/*
 * The constructor serializes the body once and hands the string to Volley's JsonRequest, which
 * sends it. When a response arrives, Volley calls parseNetworkResponse on a worker thread. It
 * decodes the bytes with the response charset and maps them into classOfObject with the same Gson.
 * Decoding failures become a ParseError, which reaches the error listener.
 */
package com.garbevia.bestring.webservices;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * JSON request whose response body is parsed with the given Gson into classOfObject. A String body
 * is sent as it is (already serialized JSON), any other body is serialized with the same Gson, and
 * a null body sends nothing. The Content-Type is application/json; charset=utf-8. Callers add
 * their headers by overriding getHeaders.
 */
public class GsonRequest<T> extends JsonRequest<T> {

    private final Class<T> classOfObject;
    private final Gson gson;

    public GsonRequest(int method, String url, Class<T> classOfObject, Object body,
                       Listener<T> listener, ErrorListener errorListener, Gson gson) {
        // toRequestBody is static because instance methods cannot run before the super constructor
        // call.
        super(method, url, toRequestBody(body, gson), listener, errorListener);
        this.classOfObject = classOfObject;
        this.gson = gson;
    }

    private static String toRequestBody(Object body, Gson gson) {
        if (body == null) {
            return null;
        }
        // Passing a String through unchanged stops Gson from quoting it again; gson.toJson("{}")
        // would send "\"{}\"".
        if (body instanceof String) {
            return (String) body;
        }
        return gson.toJson(body);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with PROTOCOL_CHARSET as the
            // fallback.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // parseCacheHeaders lets Volley's cache follow the response's caching headers.
            return Response.success(gson.fromJson(json, classOfObject),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Both failures are wrapped as ParseError, so error handlers see one type for a body
            // that could not be read.
            return Response.error(new ParseError(e));
        }
    }
}
