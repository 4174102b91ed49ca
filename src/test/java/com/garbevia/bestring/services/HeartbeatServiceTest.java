/*
 * Runs one round of HeartbeatService and checks what it leaves in BaseActivity's static connection
 * state. Every test begins from disconnected, with both servers DOWN, so any UP or null read
 * afterwards was written by the round itself. A round sets a server that fails to answer to null,
 * not DOWN. It requests the internet probe only when both servers fail, and sends no request at
 * all when there is no active network. beat() drives the service through create and startCommand,
 * waits for its heartbeat broadcast, and checks that it called stopSelf.
 */
package com.garbevia.bestring.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.enums.ServerStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import standin.StandInServer;

/** Issue 6, job S-J27: one heartbeat round, its statuses and its broadcast. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatServiceTest {

    /**
     * The action HeartbeatService broadcasts at the end of every round, whatever the outcome.
     */
    private static final String BROADCAST_HEARTBEAT = "com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT";
    /**
     * The request line the server records for the internet probe, matched exactly against its
     * request list.
     */
    private static final String PROBE = "HEAD /internet";

    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        BaseActivity.setInternetConnected(false);
        BaseActivity.setOrderHandlerStatus(ServerStatus.DOWN);
        BaseActivity.setPosServicesStatus(ServerStatus.DOWN);
    }

    @Test
    public void bothServersUpAreMarkedUpAndBroadcastAndTheNextRoundIsArmed() {
        // The controller is destroyed before the alarm is read, so the check covers an alarm set
        // during onDestroy as well as one set earlier in the round.
        beat().destroy();

        assertTrue(BaseActivity.isInternetConnected());
        assertEquals(ServerStatus.UP, BaseActivity.getOrderHandlerStatus());
        assertEquals(ServerStatus.UP, BaseActivity.getPosServicesStatus());
        assertFalse("no probe while a server answers", server.getRequests().contains(PROBE));
        Context context = TestSupport.context();
        long in = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        // The next round must fall in the window (50000, 60000] ms from now; the 10 s slack
        // absorbs the time the round itself took.
        assertTrue("next round in " + in + " ms", in > 50000 && in <= 60000);
    }

    @Test
    public void posServerDownIsUnreachableWhileTheOrderServerAnswers() {
        server.setServerDown(StandInServer.POS, true);

        beat();

        assertTrue(BaseActivity.isInternetConnected());
        assertEquals(ServerStatus.UP, BaseActivity.getOrderHandlerStatus());
        // Null, not DOWN: setUp wrote DOWN, so null proves the round replaced it when the POS
        // server did not answer.
        assertNull(BaseActivity.getPosServicesStatus());
        assertFalse(server.getRequests().contains(PROBE));
    }

    @Test
    public void bothServersDownProbeTheInternet() {
        server.setServerDown(StandInServer.POS, true);
        server.setServerDown(StandInServer.ORDERS, true);

        beat();
        assertTrue(server.getRequests().contains(PROBE));
        // Only the probe's answer can set the internet flag here, since neither server replied.
        assertTrue("the probe answers as cloudflare", BaseActivity.isInternetConnected());
        assertNull(BaseActivity.getOrderHandlerStatus());
        assertNull(BaseActivity.getPosServicesStatus());

        // The second round runs in the same test with the probe failing too. The flag must drop to
        // false even though the first round set it true.
        server.setInternetAvailable(false);
        beat();
        assertFalse(BaseActivity.isInternetConnected());
    }

    @Test
    public void noNetworkClearsEverythingWithoutAnyRequest() {
        // Set to true first, so the false read afterwards shows the round cleared it rather than
        // leaving the setUp value.
        BaseActivity.setInternetConnected(true);
        Context context = TestSupport.context();
        // A null active network makes the service skip every request, which the empty request list
        // confirms.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        beat();

        assertFalse(BaseActivity.isInternetConnected());
        assertNull(BaseActivity.getOrderHandlerStatus());
        assertNull(BaseActivity.getPosServicesStatus());
        assertTrue(server.getRequests().isEmpty());
    }

    /** Starts the service as BaseActivity does and waits for the round's broadcast. */
    private static ServiceController<HeartbeatService> beat() {
        Application application = (Application) TestSupport.context();
        // getBroadcastIntents accumulates over the whole test, so the count is taken before
        // starting. The wait then looks for one more, which lets beat() run twice in a test.
        int before = heartbeats(application);
        ServiceController<HeartbeatService> controller =
                Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1);
        // idleUntil keeps running the looper until the count grows or 20000 ms pass; a false
        // result fails the test.
        assertTrue("heartbeat broadcast", TestSupport.idleUntil(() -> heartbeats(application) > before, 20000));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        return controller;
    }

    private static int heartbeats(Application application) {
        List<Intent> intents = shadowOf(application).getBroadcastIntents();
        int count = 0;
        for (Intent intent : intents) {
            if (BROADCAST_HEARTBEAT.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
