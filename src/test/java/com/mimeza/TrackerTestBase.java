/*
 * Base for the tracker tests: before each test, freshProcess clears the stub server, resets the
 * SDK's static state by reflection as a new process would, and sets a fixed Android id. The
 * helpers poll conditions while the main looper and background threads run, filter the stub
 * server's records by kind, and drive a complete install. setMeta edits the manifest meta-data
 * that the SDK reads, so tests can switch features on and off per case.
 */
package com.mimeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.mimeza.affledowloadtracker.MimezaAppDownloadTracker;
import com.mimeza.affleinapptracker.MimezaInAppTracker;
import com.mimeza.affleinapptracker.a.TrackerDatabase;
import com.mimeza.afflepushtracker.MimezaNotificationConfigurator;
import com.mimeza.prefs.BitmapCache;
import com.mimeza.prefs.TrackerConfig;
import com.mimeza.prefs.TrackerLogger;
import com.mimeza.prefs.TrackerPrefs;
import com.mimeza.stubs.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts as a fresh app process would, against the stub tracking server. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {

    /**
     * A fixed id keeps the af_udid value in the tracker URLs predictable; DownloadRulesTest
     * compares against it.
     */
    protected static final String ANDROID_ID = "a1b2c3d4e5f60789";
    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        StubServer.clear();
        // the in-app tracker's handler lives on the main looper, as in an app that calls it from an activity
        Class.forName(MimezaInAppTracker.class.getName());
        // Tests and applied settings replace baseUrl, so it is put back to the tracker's own
        // default on every run.
        TrackerConfig.baseUrl = MimezaAppDownloadTracker.baseTrackerUrl;
        TrackerConfig.pingUrl = StubServer.pingUrl();
        // Each reset names a static field exactly; a renamed field makes getDeclaredField throw
        // NoSuchFieldException and fails every test at setup.
        reset(TrackerPrefs.class, "cachedPrefs", null);
        reset(TrackerLogger.class, "initialized", false);
        reset(MimezaAppDownloadTracker.class, "taskRunning", false);
        reset(MimezaAppDownloadTracker.class, "waitingTaskRunning", false);
        reset(MimezaAppDownloadTracker.class, "settingsFetched", false);
        // The in-app tracker's cached state, such as its pending queue, session and offline cache,
        // is dropped so that nothing queued in one test is sent in the next.
        for (String name : new String[] {"lastViewName", "pendingTrackers", "sessionManager", "offlineCache", "appContext"}) {
            reset(MimezaInAppTracker.class, name, null);
        }
        reset(MimezaInAppTracker.class, "sending", false);
        reset(TrackerDatabase.class, "instance", null);
        reset(BitmapCache.class, "instance", null);
        reset(MimezaNotificationConfigurator.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // Set after the resets, so the first id the SDK reads in the test is this one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /**
     * Passing null as the target only works for static fields; setAccessible allows private ones.
     */
    protected static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void setMeta(String key, Object value) {
        // The SDK reads these values from the application's meta-data in Robolectric's package
        // info, so changes here apply to the next read.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        if (value == null) {
            meta.remove(key);
        } else if (value instanceof Integer) {
            meta.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            meta.putBoolean(key, (Boolean) value);
        } else {
            // Any value that is not null, an Integer or a Boolean must be a String, or the cast
            // throws ClassCastException.
            meta.putString(key, (String) value);
        }
    }

    /** The install, tracked as in an app without push */
    protected void trackInstall() throws Exception {
        // With push switched off, the install is posted without first waiting for a GCM token.
        setMeta("af_PushNotification", false);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "af_publisher=cHVibGlzaGVyLW9uZQ==&af_subid=sub7"));
        awaitRecords("install", 1);
        // The install record alone is not enough: the download count and the end of the task show
        // that the tracker has finished writing its state.
        await(() -> TrackerPrefs.getDownloadCount(app) == 1 && !((Boolean) staticValue(MimezaAppDownloadTracker.class, "taskRunning")));
        settle();
    }

    protected static Object staticValue(Class<?> owner, String name) throws Exception {
        return fieldValue(owner, null, name);
    }

    protected static Object fieldValue(Class<?> owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Lets the main looper and the background threads run until the condition holds */
    protected static void await(Callable<Boolean> condition) throws Exception {
        await(condition, true);
    }

    /** Waits for the background threads alone, leaving the main looper's messages queued */
    protected static void awaitPaused(Callable<Boolean> condition) throws Exception {
        await(condition, false);
    }

    /**
     * Checks after each idle, then sleeps 50 ms, for up to 30 s before throwing AssertionError;
     * with runMainLooper false, messages posted to the main looper stay queued, so a test can
     * inspect the state before they run.
     */
    private static void await(Callable<Boolean> condition, boolean runMainLooper) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (runMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits until the stub server holds count records of the kind, and returns them */
    protected static List<JSONObject> awaitRecords(final String kind, final int count) throws Exception {
        // Uses at least count, not exactly count, so extra records of the kind do not fail the
        // wait; all of them are returned.
        await(() -> records(kind).size() >= count);
        return records(kind);
    }

    /**
     * Keeps the server's order, so index 0 is the earliest record of the kind.
     */
    protected static List<JSONObject> records(String kind) throws Exception {
        JSONArray all = StubServer.records();
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("kind").equals(kind)) {
                found.add(all.getJSONObject(i));
            }
        }
        return found;
    }

    /** Lets the background work settle, for checks that nothing more happens */
    protected static void settle() throws Exception {
        // About one second in 20 rounds, idling the looper each time, so late requests would show
        // up in a check that follows.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
