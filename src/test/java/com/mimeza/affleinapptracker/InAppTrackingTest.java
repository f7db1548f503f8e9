/*
 * Runs the in-app tracker from end to end: views in one session, purchases, and events stored
 * while offline or before the install. The tests post through MimezaInAppTracker's statics and
 * read the JSON body of each "event" record. They also read the server's answer, which supplies
 * the guid that later posts must echo. The last test pauses the main looper, so it can watch
 * MimezaInAppTracker.pendingTrackers grow while the flush started by the install is still under
 * way.
 */
package com.mimeza.affleinapptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.mimeza.TrackerTestBase;
import com.mimeza.affleinapptracker.a.TrackerDatabase;
import com.mimeza.prefs.TrackerPrefs;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class InAppTrackingTest extends TrackerTestBase {

    /**
     * The first test checks only that af_sessionid starts with this value.
     */
    static final String ODIN = "86fb6cacfc784a7e19762f62cc28a7f843c8ea86";

    /**
     * The number of events still cached in TrackerDatabase; zero means every stored event has been
     * posted and removed.
     */
    int storedRows() {
        return TrackerDatabase.getInstance(app).getTrackers(app).size();
    }

    static JSONObject body(JSONObject record) throws Exception {
        return new JSONObject(record.getString("body"));
    }

    /** Tracks a view as an app does and waits until its post has settled */
    JSONObject view(String page, String event, int posted) throws Exception {
        // The page detail is always the page plus " screen". posted is the 1-based index of the
        // event record to return.
        MimezaInAppTracker.inAppTrackerViewName(app, page, page + " screen", event, null);
        JSONObject record = awaitRecords("event", posted).get(posted - 1);
        await(() -> !MimezaInAppTracker.sending);
        return body(record);
    }

    @Test
    public void viewsArePostedInASessionAndLeaveTheCache() throws Exception {
        trackInstall();
        Hashtable<String, String> extra = new Hashtable<>();
        extra.put("color", "blue");
        MimezaInAppTracker.inAppTrackerViewName(app, "Home", "Home screen", "view", extra);
        JSONObject record = awaitRecords("event", 1).get(0);
        JSONObject first = body(record);
        assertTrue(first.getString("af_sessionid").startsWith(ODIN));
        assertEquals("Home screen", first.getString("af_page_detail"));
        assertEquals("view", first.getString("af_event"));
        // On the first view, af_prevpage is the view's own page and af_timespent is "5".
        assertEquals("Home", first.getString("af_prevpage"));
        assertEquals("5", first.getString("af_timespent"));
        assertEquals("blue", first.getJSONObject("af_extraParams").getString("color"));
        assertEquals("YTFiMmMzZDRlNWY2MDc4OQ==", first.getString("af_udid"));
        assertEquals("publisher-one", first.getString("af_publisher"));
        // The guid is read only once the cache is empty and no send is running. The test expects
        // it stored under "uniquevisitorcookie" in the default preferences, and sent back as
        // af_guid on the next view.
        await(() -> storedRows() == 0 && !MimezaInAppTracker.sending);
        String guid = new JSONObject(record.getString("answer")).getString("af_guid");
        assertEquals(guid, PreferenceManager.getDefaultSharedPreferences(app).getString("uniquevisitorcookie", null));

        JSONObject second = view("Cart", "view", 2);
        assertEquals("Home", second.getString("af_prevpage"));
        assertEquals(guid, second.getString("af_guid"));
        assertEquals(first.getString("af_sessionid"), second.getString("af_sessionid"));

        // After an APP_EXIT event, the next view again reports its own page as the previous one,
        // with a time spent of "5", as the first view did.
        view("Cart", MimezaInAppTracker.APP_EXIT, 3);
        JSONObject afterExit = view("Home", "view", 4);
        assertEquals("Home", afterExit.getString("af_prevpage"));
        assertEquals("5", afterExit.getString("af_timespent"));
    }

    @Test
    public void aPurchaseCarriesItsFields() throws Exception {
        trackInstall();
        MimezaInAppTracker.inAppEventTrackerViewName(app, "Shop", "Basket", "sku-1", "order-7", "9.99", 2, "EUR", null);
        JSONObject purchase = body(awaitRecords("event", 1).get(0));
        assertEquals("sku-1", purchase.getString("af_pevent"));
        assertEquals("order-7", purchase.getString("af_ptid"));
        assertEquals("9.99", purchase.getString("af_pamount"));
        assertEquals("2", purchase.getString("af_pqty"));
        assertEquals("EUR", purchase.getString("af_pcurrency"));
        assertEquals("Shop", purchase.getString("af_page"));
    }

    @Test
    public void eventsStoredOfflineAndBeforeTheInstallAreSentOnceEachInOrderOnceItIsTracked() throws Exception {
        setMeta("af_PushNotification", false);
        setMeta("af_appStoreName", "AmazonAppstore");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, each view is kept in the database, so the row count goes 1, then
        // 2.
        shadowOf(cm).setActiveNetworkInfo(null);
        MimezaInAppTracker.inAppTrackerViewName(app, "P1", null, "view", null);
        await(() -> storedRows() == 1);
        MimezaInAppTracker.inAppTrackerViewName(app, "P2", null, "view", null);
        await(() -> storedRows() == 2);

        // Once the network is back, P3 triggers the install (download count 1). The flush then
        // holds three pending events: P1, P2 and P3.
        shadowOf(cm).setActiveNetworkInfo(network);
        MimezaInAppTracker.inAppTrackerViewName(app, "P3", null, "view", null);
        // the main looper stays paused, so the flush that the install starts is still under way when P4 comes
        awaitPaused(() -> TrackerPrefs.getDownloadCount(app) == 1 && MimezaInAppTracker.pendingTrackers != null
                && MimezaInAppTracker.pendingTrackers.size() == 3);
        // P4 arrives during the flush and joins the pending list, making four, rather than going
        // out on its own.
        MimezaInAppTracker.inAppTrackerViewName(app, "P4", null, "view", null);
        awaitPaused(() -> MimezaInAppTracker.pendingTrackers.size() == 4);
        await(() -> storedRows() == 0 && !MimezaInAppTracker.sending);
        settle();

        // There is exactly one install, and its record id comes before the first event's. The
        // events then run P1 to P4 in order, each sent once.
        assertEquals(1, records("install").size());
        List<JSONObject> events = records("event");
        assertEquals(4, events.size());
        assertTrue(records("install").get(0).getInt("id") < events.get(0).getInt("id"));
        for (int i = 0; i < 4; i++) {
            assertEquals("P" + (i + 1), body(events.get(i)).getString("af_page"));
        }
    }
}
