/*
 * Checks that the boot broadcast reaches the receiver declared in the manifest and that it
 * launches CompanyLoginActivity. The static CompanyLoginActivity.appStarting flag, which each test
 * sets before the broadcast, decides which launch flags the receiver adds.
 */
package com.garbevia.bestring.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.CompanyLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6, job S-J33: the app starts after the device boots. */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedBroadcastReceiverTest {

    @Test
    public void bootStartsTheLauncherInAFreshTask() {
        // With appStarting true, the launch must also clear the task: NEW_TASK | CLEAR_TASK.
        CompanyLoginActivity.appStarting = true;

        Intent started = deliver(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(CompanyLoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    }

    @Test
    public void bootWhileTheAppRunsBringsTheLauncherToTheFront() {
        // With appStarting false, the launch keeps the task and adds SINGLE_TOP instead of
        // CLEAR_TASK.
        CompanyLoginActivity.appStarting = false;

        Intent started = deliver(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(CompanyLoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
    }

    /** Sends the broadcast to the receivers of the manifest; returns the activity started. */
    private static Intent deliver(String action) {
        Application application = (Application) TestSupport.context();
        application.sendBroadcast(new Intent(action));
        // The broadcast is delivered on the main looper, so the looper is idled before reading the
        // started activity. Without this, getNextStartedActivity would return null and the
        // assertions would fail with a NullPointerException.
        TestSupport.idle(100);
        return shadowOf(application).getNextStartedActivity();
    }
}
