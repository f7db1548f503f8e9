/*
 * Checks the edge rules of push and deep-link handling. Pushes go through GcmStandIn to
 * PushService, and the tests then inspect the notifications, alarms, TrackerPrefs values and
 * "event" records that follow. Cases covered: a push before any install, a destroyed service, push
 * ids without a number, the receive-event timer, one-time push attribution, an incomplete deep
 * link, and how TrackerConfig.getStrippedUrl rewrites the base URL.
 */
package com.mimeza.afflepushtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mimeza.affleinapptracker.MimezaInAppTracker;
import com.mimeza.example.MainActivity;
import com.mimeza.prefs.TrackerConfig;
import com.mimeza.prefs.TrackerPrefs;
import com.mimeza.stubs.GcmStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PushRulesTest extends PushTestBase {

    @Test
    public void aPushBeforeTheInstallIsTrackedIsIgnored() throws Exception {
        // Without trackInstall, the push leaves no trace: no notification, an empty push id and no
        // event.
        GcmStandIn.deliver(push("cid=42", null));
        settle();
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals("", TrackerPrefs.getPushId(app));
        assertEquals(0, records("event").size());
    }

    @Test
    public void aDestroyedPushServiceEndsItsWorkerThread() throws Exception {
        // Builds the service with a RECEIVE intent and starts it. Its worker thread is then found
        // through MimezaIntentService's private "serviceLooper" field.
        ServiceController<PushService> service = Robolectric.buildService(PushService.class,
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(push("cid=42", null))).create().startCommand(0, 1);
        Thread worker = ((Looper) fieldValue(MimezaIntentService.class, service.get(), "serviceLooper")).getThread();
        service.destroy();
        await(() -> !worker.isAlive());
    }

    @Test
    public void aPushIdWithoutANumberGivesNotificationZero() throws Exception {
        trackInstall();
        // A push id of "cid" with no number is shown as notification 0.
        GcmStandIn.deliver(push("cid", null));
        awaitNotification(0);
        // "cid=abc" still leads to an event, so two events are expected, yet only one notification
        // is listed afterwards.
        GcmStandIn.deliver(push("cid=abc", null));
        awaitRecords("event", 2);
        settle();
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void withThePushReceiveEventTheReceiveStartsTheTimer() throws Exception {
        // With af_PushReceiveEvent on, receiving alone sets the attribution timer: the timer flag,
        // the "pushreceive_timer" preference and one scheduled alarm.
        setMeta("af_PushReceiveEvent", true);
        trackInstall();
        GcmStandIn.deliver(push("cid=42", null));
        awaitNotification(42);
        awaitRecords("event", 1);
        assertTrue(TrackerPrefs.isPnsTimer(app));
        assertTrue(TrackerPrefs.getPrefs(app).getBoolean("pushreceive_timer", false));
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void theEventAfterAPushOpenCarriesThePushIdOnce() throws Exception {
        trackInstall();
        GcmStandIn.deliver(push("cid=42", null));
        open(awaitNotification(42));
        awaitRecords("event", 2);
        // sending is read by reflection through staticValue, so the view below starts only after
        // the push-open post has finished.
        await(() -> !(Boolean) staticValue(MimezaInAppTracker.class, "sending"));
        MimezaInAppTracker.inAppTrackerViewName(app, "Home", null, "view", null);
        JSONObject attributed = body(awaitRecords("event", 3).get(2));
        // The first view after the open carries the push id as af_r, carries no af_reid, and
        // clears the timer. The next view carries no af_r.
        assertEquals("cid=42", attributed.getString("af_r"));
        assertFalse(attributed.has("af_reid"));
        assertFalse(TrackerPrefs.isPnsTimer(app));
        MimezaInAppTracker.inAppTrackerViewName(app, "Home", null, "view", null);
        assertFalse(body(awaitRecords("event", 4).get(3)).has("af_r"));
    }

    @Test
    public void aDeepLinkMissingAParameterStillReachesTheApp() throws Exception {
        trackInstall();
        // This link has no eventid. The activity still receives the URI, but no web-open params
        // are stored, no timer starts and no event is posted.
        Uri uri = Uri.parse("mimezaexample://open?af_cid=4242&ad2csrc=web&type=promo");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        assertEquals(uri, activity.handledUri);
        assertEquals("", TrackerPrefs.getWebOpenParams(app));
        assertFalse(TrackerPrefs.isPnsTimer(app));
        settle();
        assertEquals(0, records("event").size());
    }

    @Test
    public void theStrippedUrlPutsTheReidForTheCampaignDropsTheR53AndAddsTheWebOpenParams() {
        // Worked example: with R53 "eu", the "eu." host prefix is dropped and install.php becomes
        // event.php. The reid 4242 follows af_cid=, then come af_udid, json=1 and the stored
        // web-open params.
        TrackerConfig.baseUrl = "https://eu.t.example/global/install.php?af_cid=";
        TrackerPrefs.setR53(app, "eu");
        TrackerPrefs.setReid(app, "4242");
        TrackerPrefs.setWebOpenParams(app, "&type=promo&af_webopen=1");
        assertEquals("https://t.example/global/event.php?af_cid=4242&af_udid=YTFiMmMzZDRlNWY2MDc4OQ==&json=1&type=promo&af_webopen=1",
                TrackerConfig.getStrippedUrl(app));
        // With R53 "0", the regional host is kept.
        TrackerPrefs.setR53(app, "0");
        assertTrue(TrackerConfig.getStrippedUrl(app).startsWith("https://eu.t.example/"));
    }
}
