/*
 * Covers the main push and deep-link flows. A received push posts an event and is notified, with
 * or without an image. In the foreground, it goes to the app's listener instead. An opened push
 * starts a one-hour attribution timer and opens MainActivity. The tests also check the timer's
 * end, the persisted notification settings, and a deep link whose reid is attached once to the
 * next event. Pushes go through GcmStandIn, and the tests then check posted query strings and JSON
 * bodies, shadow notifications, alarms and TrackerPrefs.
 */
package com.mimeza.afflepushtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mimeza.example.MainActivity;
import com.mimeza.example.R;
import com.mimeza.prefs.TrackerPrefs;
import com.mimeza.stubs.GcmStandIn;
import com.mimeza.stubs.StubServer;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PushTrackingTest extends PushTestBase {

    /**
     * Carries the campaign id 4242 that the tests expect as the reid, plus the type and eventid
     * params that are sent along with the web-open event.
     */
    static final String DEEP_LINK = "mimezaexample://open?af_cid=4242&ad2csrc=web&type=promo&eventid=77";

    @Test
    public void aReceivedPushIsTrackedAndNotified() throws Exception {
        trackInstall();
        // the app's task is still listed while its process is in the background
        appTaskOnTop();
        // An importance of IMPORTANCE_SERVICE marks the process as not in the foreground, so the
        // push is expected as a notification.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        GcmStandIn.deliver(push("cid=42", null));
        JSONObject receive = awaitRecords("event", 1).get(0);
        // The receive event's query ends with af_pushreceive=1, its body names the push_receive
        // event, and the push id travels as af_r.
        assertTrue(receive.getString("query").endsWith("&json=1&af_pushreceive=1"));
        assertEquals("push_receive", body(receive).getString("af_event"));
        assertEquals("cid=42", body(receive).getString("af_r"));
        Notification text = awaitNotification(42);
        assertEquals("Sale", text.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", text.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // an image that fails to download leaves no file in the cache
        GcmStandIn.deliver(push("cid=43", StubServer.imageUrl().replace(".png", ".gone")));
        assertFalse(awaitNotification(43).extras.containsKey(Notification.EXTRA_PICTURE));
        // The cache directory must be empty after the failed download.
        assertEquals(0, app.getCacheDir().list().length);

        GcmStandIn.deliver(push("cid=44", StubServer.imageUrl()));
        Notification picture = awaitNotification(44);
        awaitRecords("event", 3);
        // Either picture extra is accepted.
        assertTrue(picture.extras.containsKey(Notification.EXTRA_PICTURE) || picture.extras.containsKey(Notification.EXTRA_PICTURE_ICON));
    }

    /**
     * Lists a single running task whose top activity is MainActivity.
     */
    private void appTaskOnTop() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void inTheForegroundTheAppsListenerGetsThePushAsOpened() throws Exception {
        trackInstall();
        // With the activity set up and its task on top, the push appears as a toast of its
        // message, not as a notification. Exactly one of the three events has a query ending in
        // af_pushopen=1.
        Robolectric.buildActivity(MainActivity.class).setup();
        appTaskOnTop();
        GcmStandIn.deliver(push("cid=44", null));
        await(() -> "50% off".equals(ShadowToast.getTextOfLatestToast()));
        awaitRecords("event", 3);
        assertEquals(1, records("event").stream().filter(r -> r.optString("query").endsWith("af_pushopen=1")).count());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void anOpenedPushStartsTheTimerIsTrackedAndReachesTheApp() throws Exception {
        trackInstall();
        GcmStandIn.deliver(push("cid=42", null));
        open(awaitNotification(42));
        JSONObject opened = awaitRecords("event", 2).get(1);
        assertTrue(opened.getString("query").endsWith("&json=1&af_pushopen=1"));
        assertEquals("cid=42", body(opened).getString("af_r"));
        // The open post carries af_r but no af_event, which sets it apart from the receive post.
        assertFalse(body(opened).has("af_event"));
        assertTrue(TrackerPrefs.isPnsTimer(app));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm is due within one hour of now and more than 3590 seconds away, which leaves
        // ten seconds for the time the test has used.
        long delay = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(delay > 3590 * 1000L && delay <= 3600 * 1000L);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("50% off", started.getStringExtra("message"));
    }

    @Test
    public void theTimerEndClearsTheAttribution() throws Exception {
        trackInstall();
        GcmStandIn.deliver(push("cid=42", null));
        open(awaitNotification(42));
        awaitRecords("event", 2);
        // Web-open params are set before the timer fires, so that the test can see the timer's end
        // clear them along with the timer flag and the push id.
        TrackerPrefs.setWebOpenParams(app, "&ad2csrc=web");
        fireTimer();
        await(() -> !TrackerPrefs.isPnsTimer(app) && TrackerPrefs.getWebOpenParams(app).isEmpty());
        assertEquals("", TrackerPrefs.getPushId(app));
    }

    @Test
    public void theConfiguratorsSettingsAreKeptAndShapeTheNotification() throws Exception {
        trackInstall();
        // After this config, the notification uses the given icon and vibrates without the default
        // sound.
        MimezaNotificationConfigurator.getInstance(app).config(R.drawable.icon, false, true, 0, null);
        GcmStandIn.deliver(push("cid=42", null));
        Notification quiet = awaitNotification(42);
        assertEquals(R.drawable.icon, quiet.icon);
        assertEquals(Notification.DEFAULT_VIBRATE, quiet.defaults & (Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND));

        // Clearing the singleton and reading it again shows that the icon and the sound setting
        // were kept.
        reset(MimezaNotificationConfigurator.class, "instance", null);
        MimezaNotificationConfigurator kept = MimezaNotificationConfigurator.getInstance(app);
        assertEquals(R.drawable.icon, kept.icon);
        assertFalse(kept.soundEnabled);
        kept.config(R.drawable.icon, true, false, 7, null);
        GcmStandIn.deliver(push("cid=43", null));
        assertEquals(Uri.parse("android.resource://com.mimeza.example/7"), awaitNotification(43).sound);

        // Turning push off is also kept across a fresh instance. Push 44 then gets no
        // notification, and the event count stays at two.
        kept.setEnablePushNotification(false);
        reset(MimezaNotificationConfigurator.class, "instance", null);
        assertFalse(MimezaNotificationConfigurator.getInstance(app).isPushEnabled());
        GcmStandIn.deliver(push("cid=44", null));
        settle();
        assertNull(shadowOf(notifications()).getNotification(44));
        assertEquals(2, records("event").size());
    }

    @Test
    public void aDeepLinkIsTrackedToTheStrippedUrlAndHandedToTheApp() throws Exception {
        trackInstall();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(DEEP_LINK))).setup().get();
        assertEquals(Uri.parse(DEEP_LINK), activity.handledUri);
        assertEquals("4242", TrackerPrefs.getReid(app));
        assertTrue(TrackerPrefs.isPnsTimer(app));
        JSONObject webOpen = awaitRecords("event", 1).get(0);
        // The query is the stripped URL's parameters followed by the link's own ad2csrc, type and
        // eventid, with af_webopen=1 at the end.
        assertTrue(webOpen.getString("query").matches("af_cid=4242&af_udid=[^&]+&json=1&ad2csrc=web&type=promo&eventid=77&af_webopen=1"));
        assertEquals("af_webopen", body(webOpen).getString("af_event"));
        // The web-open event itself carries no af_reid; the reid is kept for the next event.
        assertFalse(body(webOpen).has("af_reid"));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void theNextEventAfterADeepLinkCarriesTheReidOnce() throws Exception {
        trackInstall();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(DEEP_LINK))).setup().get();
        awaitRecords("event", 1);
        // The purchase from the buy button carries af_reid 4242 and clears both the timer and the
        // web-open params. A second purchase carries no reid.
        activity.buyButton.performClick();
        JSONObject purchase = body(awaitRecords("event", 2).get(1));
        assertEquals("4242", purchase.getString("af_reid"));
        assertEquals("sku-1", purchase.getString("af_pevent"));
        assertFalse(TrackerPrefs.isPnsTimer(app));
        assertEquals("", TrackerPrefs.getWebOpenParams(app));
        activity.buyButton.performClick();
        assertFalse(body(awaitRecords("event", 3).get(2)).has("af_reid"));
    }
}
