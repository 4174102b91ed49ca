/*
 * Calls VolleyManager.executeCompanyLoginRequest directly and checks what the seeded server
 * answers. Good credentials give a CompanyResponse, and a wrong password gives an AuthFailureError
 * with status 401. login passes one AtomicReference setter as both the success and the error
 * listener, so the test inspects whichever answer arrives, polling for up to 20 seconds.
 */
package com.garbevia.bestring.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.responses.CompanyResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.keyczar.Crypter;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/**
 * Issue 4: the company login call through VolleyManager, with the Keyczar-encrypted X-Auth headers
 * that CompanyLoginActivity#onLoginClick builds, answered by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyLoginRequestTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    @Test
    public void goodCredentialsGetTheCompanyWithItsGroupsAndThisTablet() throws Exception {
        Object answer = login("demo", "demo1234");

        assertTrue("answer: " + answer, answer instanceof CompanyResponse);
        CompanyResponse response = (CompanyResponse) answer;
        assertEquals(FCSResponse.Code.OK, response.code);
        // Values of the seeded company: id 1, tablet id 7001 and two location groups.
        assertEquals(1, response.content.getId());
        assertEquals(7001, response.content.getTabletId());
        assertEquals(2, response.content.getLocationGroups().size());
        assertTrue(server.getRequests().contains("GET /pos/api/v2/companies"));
        Intent versions = null;
        // Keeps the last matching broadcast, because each server answer sends one; if none was
        // sent, versions stays null and the assertion below throws.
        for (Intent intent : shadowOf((Application) TestSupport.context()).getBroadcastIntents()) {
            if ("com.garbevia.bestring.broadcast.APP_VERSION_CODE_RECEIVED".equals(intent.getAction())) {
                versions = intent;
            }
        }
        assertEquals("the screens hear the server's app version", 91,
                versions.getIntExtra("com.garbevia.bestring.extra.APP_VERSION_CODE", 0));
    }

    @Test
    public void wrongPasswordIsRefusedAsAnAuthFailure() throws Exception {
        Object answer = login("demo", "wrong");

        assertTrue("answer: " + answer, answer instanceof AuthFailureError);
        assertEquals(401, ((AuthFailureError) answer).networkResponse.statusCode);
    }

    /** Builds the headers as onLoginClick does and waits for the answer or the error. */
    private static Object login(String username, String password) throws Exception {
        Context context = TestSupport.context();
        // Reads the key set from the app's resources at "keys"; each header value is encrypted on
        // its own.
        Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
        Map<String, String> credentials = new HashMap<>();
        credentials.put("X-Auth-Username", crypter.encrypt(username));
        credentials.put("X-Auth-Password", crypter.encrypt(password));
        // The tablet header is the device's MAC address as NetworkUtils reports it, encrypted like
        // the credentials.
        credentials.put("X-Auth-Tablet", crypter.encrypt(NetworkUtils.getMacAddress(context)));
        AtomicReference<Object> answer = new AtomicReference<>();
        // The same setter serves both listeners, so the reference ends up holding either the
        // parsed response or the Volley error.
        VolleyManager.executeCompanyLoginRequest(Request.Method.GET, "/api/v2/companies", CompanyResponse.class,
                credentials, answer::set, answer::set);
        assertTrue(TestSupport.idleUntil(() -> answer.get() != null, 20000));
        return answer.get();
    }
}
