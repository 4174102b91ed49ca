/*
 * Launches CompanyLoginActivity after the device finishes booting, by posting one of two Runnables
 * to a Handler. onReceive stores the context for the tasks and chooses between them using the
 * static CompanyLoginActivity.appStarting flag. When the flag is set, the launch clears any
 * existing task. Otherwise the activity is started single-top, so an instance already on top is
 * reused. Each task drops its Handler reference after it runs.
 */
package com.garbevia.bestring.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.garbevia.bestring.activities.CompanyLoginActivity;

// Receiver to handle the boot completed event
public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = BootCompletedBroadcastReceiver.class.getName();

    /**
     * Set in onReceive before either task is posted; both Runnables read it to build and start the
     * Intent.
     */
    Context appContext;

    // Handler used to post the start tasks
    private Handler mHandler = new Handler();

    /**
     * Starts the login screen as the only activity in a fresh task; chosen when
     * CompanyLoginActivity.appStarting is true.
     */
    private Runnable mStartApplicationTask = new Runnable() {

        @Override
        public void run() {
            try {
                mHandler.removeCallbacks(mStartApplicationTask);
                mHandler = null;

                Intent i = new Intent(appContext, CompanyLoginActivity.class);
                // NEW_TASK is needed because the start comes from a receiver context, not an
                // activity; CLEAR_TASK removes any activities already in that task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                appContext.startActivity(i);
            } catch (Exception exc) {
                Log.d("BootReceiver", "Unable to start CompanyLoginActivity");
            }
        }
    };

    /**
     * Brings the login screen forward without clearing the task; chosen when appStarting is false.
     */
    private Runnable mBringAppToForegroundTask = new Runnable() {

        @Override
        public void run() {
            try {
                mHandler.removeCallbacks(mStartApplicationTask);
                mHandler = null;

                Intent i = new Intent(appContext, CompanyLoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                appContext.startActivity(i);
            } catch (Exception exc) {
                Log.d("BootReceiver", "Unable to start CompanyLoginActivity");
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context;

        // The action is checked for null first, because equals is called on it.
        if (intent.getAction() != null
                && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                && CompanyLoginActivity.appStarting) {
            Log.d(TAG, "Starting app");
            // Removing before posting keeps at most one copy of the task queued on this Handler.
            mHandler.removeCallbacks(mStartApplicationTask);
            mHandler.post(mStartApplicationTask);
        } else if (intent.getAction() != null
                && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.d(TAG, "Starting app");
            mHandler.removeCallbacks(mBringAppToForegroundTask);
            mHandler.post(mBringAppToForegroundTask);
        }
    }
}
