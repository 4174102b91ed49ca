/*
 * Checks three list-sync services against the server: CreditCardInfoService for stored cards,
 * CashlessTagListService for wristbands and CloudTabService for cloud tabs. setUp signs in to a
 * location group through BackgroundFixtures. run() then starts a service and idles until it stops
 * itself. The results are read from the DAOs, the server's recorded request lines, the
 * application's broadcast list and the next scheduled alarm. The paged services follow one
 * pattern. A first run fetches the whole list page by page and stores a LastUpdatedDate. The next
 * run sends that date as lastUpdate and starts again at page 0.
 */
package com.garbevia.bestring.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.garbevia.bestring.BackgroundFixtures;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.daos.LastUpdatedDateDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.LastUpdatedDate;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.models.cloudtabs.CloudTabToCreate;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.AddCloudTabResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;


import standin.StandInServer;

/**
 * Issue 6, jobs S-J30..S-J32: the stored-card, wristband and cloud-tab lists kept in step with
 * the server by their services.
 */
@RunWith(RobolectricTestRunner.class)
public class ListSyncServicesTest {

    /**
     * Broadcast action CloudTabService sends when the stored tab count changes.
     */
    private static final String CLOUD_TABS_COUNT = "com.garbevia.bestring.broadcast.CLOUD_TABS_COUNT";

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() {
        context = TestSupport.context();
        server = TestSupport.server();
        // Stores the company, group and related preferences the services read before asking the
        // server.
        BackgroundFixtures.signedInToGroup();
    }

    @Test
    public void threePagesOfStoredCardsAreSavedWithDecryptedDigitsAndTheNextRunAsksForChanges() {
        List<JsonObject> added = new ArrayList<>();
        // Builds 10000 cards with ids 100..10099 and lastFour "0000".."9999", zero-padded to four
        // digits with %04d.
        for (int i = 0; i < 10000; i++) {
            JsonObject card = new JsonObject();
            card.addProperty("id", 100 + i);
            card.addProperty("locationGroupId", BackgroundFixtures.GROUP_ID);
            card.addProperty("firstSix", "400000");
            card.addProperty("lastFour", String.format(Locale.US, "%04d", i));
            added.add(card);
        }
        server.addCreditCards(added, false);
        ServiceController<CreditCardInfoService> controller = run(CreditCardInfoService.class);

        // offset=5000 is also sent with page=0 on the next run, so it stays fixed across pages. A
        // request for page=2 therefore means the list ran past 10000 rows: pages 0 and 1 hold
        // 10000, and page 2 holds the rest.
        assertTrue(server.getRequests().contains("GET /pos/api/v2/locationGroups/10/creditCard?page=2&offset=5000"));
        CreditCard example = new CreditCard();
        example.setLocationGroupId(BackgroundFixtures.GROUP_ID);
        List<CreditCard> cards = new CreditCardDao(context).findByExample(example);
        // 10002 rows for the group: the 10000 added here plus 2 that were present without this
        // test adding them.
        assertEquals(10002, cards.size());
        example.setFirstSix("411111");
        example.setLastFour("1111");
        // This lookup uses plain digits, so a match proves the service stored decrypted values
        // rather than the server's form.
        assertNotNull("digits stored decrypted", new CreditCardDao(context).findOneByExample(example));
        String date = lastUpdated().getCreditCardListDate();
        // An empty date would make the next run's lastUpdate query empty, so this guards the
        // incremental request checked below.
        assertFalse(date.isEmpty());
        controller.destroy();
        // 2 * 60 * 1000 = 120000 ms. assertAlarmIn accepts a trigger in (110000, 120000] ms from
        // now.
        assertAlarmIn(2 * 60 * 1000L);

        run(CreditCardInfoService.class);
        // The second run sends the stored date and restarts paging at page 0 with the same 5000
        // offset.
        assertTrue(server.getRequests().contains(
                "GET /pos/api/v2/locationGroups/10/creditCard?lastUpdate=" + date + "&page=0&offset=5000"));
    }

    @Test
    public void aStoredCardThatDoesNotDecryptLeavesTheCardsUnsavedAndTheDateUnset() {
        JsonObject card = new JsonObject();
        card.addProperty("id", 3);
        card.addProperty("locationGroupId", BackgroundFixtures.GROUP_ID);
        card.addProperty("firstSix", "not cipher text");
        card.addProperty("lastFour", "not cipher text");
        server.addCreditCards(List.of(card), true);

        run(CreditCardInfoService.class);

        // One card that cannot be decrypted stops the whole save: no card rows exist at all, and
        // no LastUpdatedDate row is written. The next run therefore asks for the full list again.
        assertTrue(new CreditCardDao(context).findByExample(new CreditCard()).isEmpty());
        assertTrue(new LastUpdatedDateDao(context).findByExample(new LastUpdatedDate()).isEmpty());
    }

    @Test
    public void servicesWithoutAChosenGroupOrMenuStopWithoutAskingOrRetrying() {
        // commit() writes synchronously, so the services see the group as missing when they start.
        TestSupport.prefs().edit().remove("com.garbevia.bestring.pref.LOCATION_GROUP_ID").commit();
        ShoppingCart.getInstance().setMenu(null);

        // Each controller is destroyed so that any retry alarm set on the way out would show up in
        // the null check below.
        run(CreditCardInfoService.class).destroy();
        run(CashlessTagListService.class).destroy();
        run(CloudTabService.class).destroy();

        assertTrue(server.getRequests().isEmpty());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void threePagesOfWristbandsAreStoredWithTheirFundsAndTheNextRunBringsTheOnesAddedSince() {
        // Together with the 3 wristbands already there, 20400 new ones make 20403. At 10000 per
        // page that is pages 0 and 1 full and 403 on page 2, hence the page=2 request.
        server.addWristbands(wristbands(0, 20400));

        run(CashlessTagListService.class).destroy();

        assertTrue(server.getRequests().contains("GET /pos/api/v3/locationGroups/10/wristband?page=2&offset=10000"));
        assertEquals(20403, new CashlessTagDao(context).getCashlessTagCountByLocationGroupId(BackgroundFixtures.GROUP_ID));
        CashlessTag example = new CashlessTag();
        example.setUid("04A1B2C3D4E5F6");
        // EAGER fetching loads the patron and closed-loop relations, which the next two assertions
        // read through the returned tag.
        CashlessTag seeded = new CashlessTagDao(context, FetchType.EAGER).findOneByExample(example);
        assertEquals("pat.one@example.com", seeded.getPatron().getEmail());
        assertEquals(1, seeded.getClosedLoop().getSponsorLoadedFunds().size());
        String date = lastUpdated().getCashlessTagListDate();
        assertFalse(date.isEmpty());
        Intent count = lastBroadcast("com.garbevia.bestring.broadcast.CASHLESS_TAG_COUNT_CHANGED");
        // getLongExtra with default 0 means a missing extra would fail as 0 rather than throw.
        assertEquals(20403L, count.getLongExtra("com.garbevia.bestring.extra.CASHLESS_TAGS_COUNT", 0));

        // Five more, indices 20400..20404, arrive after the stored date. The incremental run must
        // bring the count to 20408.
        server.addWristbands(wristbands(20400, 5));
        run(CashlessTagListService.class);
        assertTrue(server.getRequests().contains(
                "GET /pos/api/v3/locationGroups/10/wristband?lastUpdate=" + date + "&page=0&offset=10000"));
        assertEquals(20408, new CashlessTagDao(context).getCashlessTagCountByLocationGroupId(BackgroundFixtures.GROUP_ID));
    }

    private static List<JsonObject> wristbands(int from, int count) {
        List<JsonObject> issued = new ArrayList<>();
        // For index i, the id is 100000 + i and the uid is "05" followed by i as 12 upper-case hex
        // digits. For example, i = 20400 gives "05000000004FB0". This keeps the uids unique for
        // any count the tests use.
        for (int i = from; i < from + count; i++) {
            JsonObject tag = new JsonObject();
            tag.addProperty("id", 100000 + i);
            tag.addProperty("locationGroupId", BackgroundFixtures.GROUP_ID);
            tag.addProperty("uid", String.format(Locale.US, "05%012X", i));
            tag.addProperty("status", "1");
            issued.add(tag);
        }
        return issued;
    }

    @Test
    public void openCloudTabsAreStoredAndClosedOnesRemovedOnTheNextSync() {
        Menu menu = new Menu();
        menu.setId(BackgroundFixtures.MENU_ID);
        // CloudTabService reads its menu from the ShoppingCart singleton, so it is set before the
        // tabs are created and synced.
        ShoppingCart.getInstance().setMenu(menu);
        long first = createCloudTab("Anna");
        createCloudTab("Ben");

        run(CloudTabService.class);
        CloudTabDao dao = new CloudTabDao(context);
        assertEquals(2, dao.getTabsCount(BackgroundFixtures.MENU_ID, BackgroundFixtures.GROUP_ID));
        int broadcasts = broadcasts(CLOUD_TABS_COUNT);
        // The count is cumulative over the test's broadcast list, so exactly 1 here means the
        // first sync broadcast once.
        assertEquals(1, broadcasts);

        // The first tab is deleted straight on the order server, outside the app, so only the next
        // sync can notice it is gone.
        answer(callback -> VolleyManager.executeSingleTryOrderServerRequest(Request.Method.DELETE,
                String.format(Locale.US, "/api/v1/tabs/%d?userId=501&tabletId=7001&timestamp=1", first),
                GenericResponse.class, null, callback::set, callback::set));
        run(CloudTabService.class);
        assertEquals(1, dao.getTabsCount(BackgroundFixtures.MENU_ID, BackgroundFixtures.GROUP_ID));
        // The removal changes the count, so a second broadcast is expected.
        assertEquals(2, broadcasts(CLOUD_TABS_COUNT));

        run(CloudTabService.class);
        // A third sync with the same two-sided data leaves the count unchanged and must not
        // broadcast again.
        assertEquals("nothing changed, nothing broadcast", 2, broadcasts(CLOUD_TABS_COUNT));
    }

    private long createCloudTab(String name) {
        CloudTabToCreate tab = new CloudTabToCreate();
        tab.setName(name);
        tab.setMenuId(BackgroundFixtures.MENU_ID);
        tab.setLocationId(BackgroundFixtures.LOCATION_ID);
        tab.setLocationGroupId(BackgroundFixtures.GROUP_ID);
        tab.setTabletId(BackgroundFixtures.TABLET_ID);
        Object answer = answer(callback -> VolleyManager.executeSingleTryOrderServerRequest(Request.Method.POST,
                "/api/v1/tabs", AddCloudTabResponse.class, tab, callback::set, callback::set));
        // answer() returns whatever reached the callback. An error response would fail this cast
        // with a ClassCastException rather than return an id.
        return ((AddCloudTabResponse) answer).content.getTabId();
    }

    /**
     * Lets a test pass one reference to a request as both its success and its error listener.
     */
    private interface Call {
        void send(AtomicReference<Object> callback);
    }

    /**
     * The request completes on the looper, so the helper idles for up to 20000 ms until either
     * listener has set the reference. An error is returned the same way as a response.
     */
    private static Object answer(Call call) {
        AtomicReference<Object> answer = new AtomicReference<>();
        call.send(answer);
        assertTrue(TestSupport.idleUntil(() -> answer.get() != null, 20000));
        return answer.get();
    }

    /**
     * Waits up to 60000 ms of idling for stopSelf, since a run here may page through more than
     * 20000 rows.
     */
    private <S extends Service> ServiceController<S> run(Class<S> serviceClass) {
        ServiceController<S> controller = Robolectric.buildService(serviceClass).create().startCommand(0, 1);
        assertTrue("service stopped itself",
                TestSupport.idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf(), 60000));
        return controller;
    }

    private LastUpdatedDate lastUpdated() {
        LastUpdatedDate example = new LastUpdatedDate();
        example.setCompanyId(BackgroundFixtures.COMPANY_ID);
        example.setLocationGroupId(BackgroundFixtures.GROUP_ID);
        List<LastUpdatedDate> rows = new LastUpdatedDateDao(context).findByExample(example);
        // Exactly one LastUpdatedDate row per company and group; a second row from a later run
        // would fail here.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private void assertAlarmIn(long millis) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull("retry alarm", alarm);
        long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The window is (millis - 10000, millis]. A trigger farther away than millis, or more than
        // 10 s sooner, fails.
        assertTrue("alarm in " + in + " ms", in > millis - 10000 && in <= millis);
    }

    private static List<Intent> broadcastIntents() {
        return shadowOf((Application) TestSupport.context()).getBroadcastIntents();
    }

    /**
     * Counts every matching broadcast sent since the test began, not just the ones from the last
     * run.
     */
    private static int broadcasts(String action) {
        int count = 0;
        for (Intent intent : broadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps overwriting, so it returns the newest matching intent, and it fails if none was sent.
     */
    private static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull(action, last);
        return last;
    }
}
