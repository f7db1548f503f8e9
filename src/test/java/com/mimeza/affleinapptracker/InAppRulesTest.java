/*
 * Checks the in-app tracker's per-event rules through what reaches the server: a purchase's
 * currency and page fallback, session expiry, keeping the sub id, keeping an event after a refused
 * post, and the two switches that turn off the cache or the tracking. The last test works on
 * TrackerDatabase directly. The other tests track an install first, call MimezaInAppTracker's
 * static methods, and read each post back as an "event" record whose "body" string holds the JSON
 * sent.
 */
package com.mimeza.affleinapptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.mimeza.TrackerTestBase;
import com.mimeza.affleinapptracker.a.TrackerDatabase;
import com.mimeza.affleinapptracker.a.TrackerEvent;
import com.mimeza.prefs.TrackerPrefs;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class InAppRulesTest extends TrackerTestBase {

    /**
     * Returns the body of the posted-th event record, counted from 1 (posted 2 reads index 1). It
     * then waits for MimezaInAppTracker.sending to clear, so the caller's next track call starts
     * only after that send has ended.
     */
    private JSONObject postedEvent(int posted) throws Exception {
        JSONObject record = awaitRecords("event", posted).get(posted - 1);
        await(() -> !MimezaInAppTracker.sending);
        return new JSONObject(record.getString("body"));
    }

    @Test
    public void aPurchaseMarksAnUnknownCurrencyAndFallsBackToThePage() throws Exception {
        trackInstall();
        // The page detail is empty, the quantity is 0 and the currency "EURO" is not accepted. The
        // test expects the currency sent as "Err_EURO", the detail to fall back to the page
        // "Shop", and no af_pqty.
        MimezaInAppTracker.inAppEventTrackerViewName(app, "Shop", "", "sku-2", "order-8", "1.00", 0, "EURO", null);
        JSONObject purchase = postedEvent(1);
        assertEquals("Err_EURO", purchase.getString("af_pcurrency"));
        assertEquals("Shop", purchase.getString("af_page_detail"));
        assertFalse(purchase.has("af_pqty"));
    }

    @Test
    public void aSessionOlderThanTheTimeoutIsReplaced() throws Exception {
        trackInstall();
        // A timeout of "1" paired with the 1100 ms pause below: two views in a row share one
        // session id, and a view after the pause gets a new one.
        TrackerPrefs.setSessionTimeOut(app, "1");
        MimezaInAppTracker.inAppTrackerViewName(app, "Home", null, "view", null);
        String first = postedEvent(1).getString("af_sessionid");
        MimezaInAppTracker.inAppTrackerViewName(app, "Home", null, "view", null);
        assertEquals(first, postedEvent(2).getString("af_sessionid"));
        Thread.sleep(1100);
        MimezaInAppTracker.inAppTrackerViewName(app, "Home", null, "view", null);
        assertNotEquals(first, postedEvent(3).getString("af_sessionid"));
    }

    @Test
    public void theSubIdThatTheServerAnswersIsKeptForLaterEvents() throws Exception {
        trackInstall();
        // Removing the stored sub id makes the first post go out without af_subid. The "sub7" on
        // the second post can then only come from the answer to the first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("af_subid").commit();
        MimezaInAppTracker.inAppTrackerViewName(app, "Home", null, "view", null);
        assertFalse(postedEvent(1).has("af_subid"));
        MimezaInAppTracker.inAppTrackerViewName(app, "Home", null, "view", null);
        assertEquals("sub7", postedEvent(2).getString("af_subid"));
    }

    @Test
    public void aRefusedPostKeepsTheEventForTheNextSend() throws Exception {
        // The install is tracked with the matching asset key, and only then is the key swapped.
        // That way the install succeeds and only the event post below is answered with 401.
        setMeta("af_cid", 987654322);
        TrackerPrefs.setAssetKey(app, "sdk-asset-key");
        trackInstall();
        TrackerPrefs.setAssetKey(app, "stale-key");
        MimezaInAppTracker.inAppTrackerViewName(app, "First", null, "view", null);
        assertEquals("401", awaitRecords("event", 1).get(0).getString("status"));
        await(() -> !MimezaInAppTracker.sending);
        // The refused event stays in the database as its only row.
        assertEquals(1, TrackerDatabase.getInstance(app).getTrackers(app).size());

        TrackerPrefs.setAssetKey(app, "sdk-asset-key");
        MimezaInAppTracker.inAppTrackerViewName(app, "Second", null, "view", null);
        // Three event records are expected: the refused "First", the resent "First" and then
        // "Second". The wait for an empty database shows that both were removed after they went
        // through.
        awaitRecords("event", 3);
        await(() -> TrackerDatabase.getInstance(app).getTrackers(app).isEmpty());
        // Index 1 is the resend of "First", so the stored event goes out before the new one.
        assertEquals("First", new JSONObject(records("event").get(1).getString("body")).getString("af_page"));
    }

    @Test
    public void theSettingsCanTurnOffTheCacheOrTheTracking() throws Exception {
        trackInstall();
        // With the offline cache off, the view is still posted, but no row is ever left in the
        // database. The next view still gets af_prevpage and af_timespent, so those come from
        // somewhere other than the cache.
        TrackerPrefs.setOfflineTracker(app, "0");
        MimezaInAppTracker.inAppTrackerViewName(app, "Uncached", null, "view", null);
        assertEquals("Uncached", postedEvent(1).getString("af_page"));
        assertTrue(TrackerDatabase.getInstance(app).getTrackers(app).isEmpty());
        MimezaInAppTracker.inAppTrackerViewName(app, "Next", null, "view", null);
        JSONObject next = postedEvent(2);
        assertEquals("Uncached", next.getString("af_prevpage"));
        assertTrue(next.has("af_timespent"));

        // With tracking off, the view posts nothing; after settling, the count stays at the two
        // posts made above.
        TrackerPrefs.setInAppTrackingFlag(app, "0");
        MimezaInAppTracker.inAppTrackerViewName(app, "Untracked", null, "view", null);
        settle();
        assertEquals(2, records("event").size());
    }

    @Test
    public void theCacheReadsBackWhatItStores() {
        // Uses the database without an install. insertTracker returns the stored event, which
        // carries its own url id.
        TrackerDatabase db = TrackerDatabase.getInstance(app);
        TrackerEvent event = new TrackerEvent();
        event.setSessionId("s1");
        event.setPage("Shop");
        event.setPevent("sku-1");
        event.setPqty(3);
        event.setMode(1);
        event.setExtraParams("{\"k\":\"v\"}");
        TrackerEvent first = db.insertTracker(event);
        event.setPage("Basket");
        // The same TrackerEvent object is inserted twice with a different page, which gives two
        // rows whose url ids increase.
        TrackerEvent second = db.insertTracker(event);
        assertTrue(second.getUrlId() > first.getUrlId());
        assertEquals("sku-1", first.getPevent());
        assertEquals(3, first.getPqty());
        // The extra params go in as a JSON string and come back as a JSONObject.
        assertEquals("v", first.getExtraParams().optString("k"));

        first.setPage("Home");
        assertEquals("Home", db.updateTracker(first).getPage());
        // getTrackers lists the rows in insertion order: the updated "Home" row first, then
        // "Basket".
        ArrayList<?> all = db.getTrackers(app);
        assertEquals("Home", ((TrackerEvent) all.get(0)).getPage());
        assertEquals("Basket", ((TrackerEvent) all.get(1)).getPage());

        // After a delete by url id, getTracker returns null for that id and one row remains.
        db.deleteTracker(first.getUrlId());
        assertNull(db.getTracker(first.getUrlId()));
        assertEquals(1, db.getTrackers(app).size());
    }
}
