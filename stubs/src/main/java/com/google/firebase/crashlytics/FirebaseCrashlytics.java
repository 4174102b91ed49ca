// Stand-in for the Firebase Crashlytics SDK (com.google.firebase:firebase-crashlytics): not the
// real SDK. Nothing is sent anywhere; reports only go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Crashlytics: one shared instance that writes recorded exceptions and breadcrumbs to
 * the Android log under the tag "FirebaseCrashlytics".
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    /**
     * Needs no FirebaseApp, unlike the SDK, which throws without an initialized default app.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "Recorded exception", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
