/*
 * Runs once per process at start-up, before any activity or service, and passes VolleyHelper the
 * Application itself as its context.
 */
package com.garbevia.bestring;

import android.app.Application;

import com.garbevia.bestring.webservices.VolleyHelper;

/**
 * The application named in the manifest: sets up the shared Volley queue before any screen or
 * service sends a request.
 */
public class PosApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VolleyHelper.init(this);
    }
}
