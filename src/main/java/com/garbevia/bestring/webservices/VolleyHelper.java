package com.garbevia.bestring.webservices;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Static holder for the shared queue and retry policies. init must run first, or the queue and
 * context stay null and every other method throws NullPointerException.
 */
public class VolleyHelper {

    public static int MAX_RETRIES = 3;
    public static int TIMEOUT_MS = 25 * 1000; // 25 seconds

    private static RequestQueue mRequestQueue;
    private static RetryPolicy mPolicy;
    private static RetryPolicy mSingleTryPolicy;
    private static Context mContext;

    private VolleyHelper() {

    }

    @SuppressWarnings("deprecation")
    public static void init(Context context) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(context, new HurlStack() {
            @Override
            protected OutputStream createOutputStream(Request<?> request, HttpURLConnection connection, int length) throws IOException {
                // Chunk length 0 means the platform default, so request bodies are streamed in
                // chunks instead of being buffered to compute Content-Length. Set only when a body
                // is written: a JVM connection in streaming mode refuses a GET without one.
                connection.setChunkedStreamingMode(0);
                return super.createOutputStream(request, connection, length);
            }

        });
        // With backoff multiplier 1 the timeout doubles on each retry: 25 s, 50 s, 100 s, 200 s,
        // for four attempts in all.
        mPolicy = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, 1f);
        // Zero retries means exactly one 25 s attempt.
        mSingleTryPolicy = new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f);

    }

    public static void addRequest(Request<?> request) {
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    public static void addSingleTryRequest(Request<?> request) {
        request.setRetryPolicy(mSingleTryPolicy);
        mRequestQueue.add(request);
    }

    public static void cancelAll() {
        // This filter matches every request, so requests are cancelled whatever their tag.
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    public static void cancelAll(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    public static Context getContext() {
        return mContext;
    }

}
