package com.mimeza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.mimeza.stubs.GcmStandIn;
import com.mimeza.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric (the Android host) against the stub tracking server:
 * it plays Android and the user step by step and prints what the server recorded for each step.
 * Not a test; run it with
 * mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Body fields printed for each record, in this order; a key a body lacks is skipped rather
     * than printed empty.
     */
    private static final String[] SHOWN = {"af_packagename", "af_version", "af_devicetoken", "af_event", "af_page",
            "af_prevpage", "af_pevent", "af_ptid", "af_pamount", "af_pqty", "af_pcurrency", "af_r", "af_reid", "af_guid"};
    private Application app;
    /**
     * Index of the next server record to print; printRecords moves it forward, so no record is
     * printed twice across steps.
     */
    private int seen;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fixed Android id is set before anything is tracked, so the device-id parameters carry
        // a value on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        GcmStandIn.install(app);
        StubServer.clear();

        step("1. Google Play sends INSTALL_REFERRER; the app registers with GCM, then its install is tracked");
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "af_publisher=ZXhhbXBsZS1wdWJsaXNoZXI=&af_subid=launch"));
        // Idling the main looper delivers the broadcast to the SDK's receiver before the
        // registrations are answered on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // answerRegistrations hands over the token; printRecords then waits for the install
        // request that follows it.
        System.out.println("   GCM gives the token " + GcmStandIn.answerRegistrations(app));
        printRecords(1);

        step("2. The user opens the app (a view), then taps Buy (a purchase)");
        // Built with no data Uri, so MainActivity tracks its own view in onCreate, which is the
        // record printed next.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printRecords(1);
        activity.buyButton.performClick();
        printRecords(1);

        step("3. A push message arrives through GCM");
        Bundle message = new Bundle();
        message.putString("r", "campaign=42");
        message.putString("ad2csrc", "1");
        message.putString("title", "Spring sale");
        message.putString("message", "Everything 20% off today");
        GcmStandIn.deliver(message);
        printRecords(1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted off the test thread, so the check is polled until
        // notification 42 appears or 30 s pass.
        waitFor(() -> shadowOf(manager).getNotification(42) != null);
        Notification notification = shadowOf(manager).getNotification(42);
        System.out.println("   notification #42 posted: \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                + "\" / \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");

        step("4. The user taps the notification");
        // Handing the saved intent straight to the push service plays the system firing the
        // notification's PendingIntent.
        GcmStandIn.startPushService(shadowOf(notification.contentIntent).getSavedIntent());
        printRecords(1);
        // The callback receiver starts MainActivity with NEW_TASK after background work, so the
        // started activity has to be polled for.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("   the app's callback receiver opens " + opened.getComponent().getShortClassName()
                + " with \"" + opened.getStringExtra("message") + "\"");

        step("5. The user follows a deep link, then buys again within the attribution time");
        // The data Uri makes MainActivity skip its own view tracking; the record printed next
        // comes from the SDK's deep-link handling, and handledUri is filled by onHandleMimezaUri.
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mimezaexample://open?af_cid=4242&ad2csrc=web&type=promo&eventid=77"))).setup().get();
        System.out.println("   the app handles " + linked.handledUri);
        printRecords(1);
        linked.buyButton.performClick();
        printRecords(1);
    }

    private static void step(String title) {
        System.out.println();
        System.out.println(title);
    }

    /**
     * Like Callable<Boolean>, but with a name that reads well here; holds may throw, since the
     * JSON and shadow checks can throw checked exceptions.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Idles the main looper before each check, so the first check needs no sleep; it polls every
     * 50 ms for up to 30 s and throws IllegalStateException if the condition never holds.
     */
    private static void waitFor(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
        }
        throw new IllegalStateException("the step did not finish in time");
    }

    /** Waits for the step's requests to reach the stub server, then prints them */
    private void printRecords(int count) throws Exception {
        // Waits for at least count records beyond seen, but the loop prints everything present,
        // which can be more than count if extra requests arrived.
        waitFor(() -> StubServer.records().length() >= seen + count);
        JSONArray records = StubServer.records();
        for (; seen < records.length(); seen++) {
            JSONObject record = records.getJSONObject(seen);
            System.out.println("   server got " + record.getString("kind") + ": " + record.getString("method") + " "
                    + record.getString("path") + "?" + record.getString("query") + " -> " + record.getString("status"));
            // A record whose body is not a JSON object makes this throw and ends the run.
            JSONObject body = new JSONObject(record.getString("body"));
            StringBuilder fields = new StringBuilder();
            for (String key : SHOWN) {
                if (body.has(key)) {
                    // The separator is added only before the second and later fields, so the line
                    // has no leading comma.
                    fields.append(fields.length() == 0 ? "" : ", ").append(key).append('=').append(body.get(key));
                }
            }
            System.out.println("      " + fields);
            System.out.println("      answer " + record.getString("answer"));
        }
    }
}
