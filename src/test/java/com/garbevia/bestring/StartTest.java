/*
 * Checks the launcher in two stages: the manifest's launch intent must name CompanyLoginActivity,
 * then that activity is built to resumed and its login form inspected.
 */
package com.garbevia.bestring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garbevia.bestring.activities.CompanyLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue: build and start. The launcher of the manifest shows the company login form. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheCompanyLoginForm() throws Exception {
        Intent intent = TestSupport.context().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.context().getPackageName());
        assertEquals(CompanyLoginActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the launch intent itself, so the activity sees the same action and extras as
        // a real start.
        Activity activity = Robolectric.buildActivity(CompanyLoginActivity.class, intent).setup().get();

        // isFinishing false means the activity did not close itself during start-up.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.username).isShown());
        assertTrue(activity.findViewById(R.id.password).isShown());
        View login = activity.findViewById(R.id.btn_login);
        assertTrue(login.isShown());
        assertFalse("login stays off while the fields are empty", login.isEnabled());
        // The version label must match this exact text, so changing the app's version name breaks
        // this assertion.
        assertEquals("BestRing 5.10.7", ((TextView) activity.findViewById(R.id.text_app_version)).getText().toString());
    }
}
