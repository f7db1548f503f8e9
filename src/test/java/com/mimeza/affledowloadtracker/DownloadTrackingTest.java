/*
 * Runs the install and upgrade tracking end to end, from the referrer broadcast to the records the
 * stub server receives. Every test broadcasts to the SDK's receiver, then waits through installed
 * until the install request is recorded and the tracker's task has ended. The cases cover tracking
 * once per version, applying fetched settings, upgrades and token changes, stores other than
 * Google Play, failed pings and posts, and waiting for a GCM token when push is on. Package
 * version codes and meta-data are changed through Robolectric's package info between steps.
 */
package com.mimeza.affledowloadtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mimeza.TrackerTestBase;
import com.mimeza.gcm.GcmHelper;
import com.mimeza.prefs.TrackerConfig;
import com.mimeza.prefs.TrackerPrefs;
import com.mimeza.stubs.GcmStandIn;
import com.mimeza.stubs.StubServer;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

public class DownloadTrackingTest extends TrackerTestBase {

    /**
     * Appended verbatim to the install query; its af_publisher is expected to be stored as
     * publisher-one.
     */
    static final String REFERRER = "af_publisher=cHVibGlzaGVyLW9uZQ==&af_subid=sub7";

    private Intent referrerBroadcast() {
        return new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", REFERRER);
    }

    /**
     * Idling the main looper after sending means the receiver has run by the time this returns.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void setVersionCode(int versionCode) {
        // The SDK compares this version code with the one it stored, which is how upgrades are
        // detected.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    private JSONObject installed() throws Exception {
        JSONObject install = awaitRecords("install", 1).get(0);
        // Waits past the record until the download count is 1 and the task has ended, so the next
        // step starts from a finished install.
        await(() -> TrackerPrefs.getDownloadCount(app) == 1 && !MimezaAppDownloadTracker.taskRunning);
        return install;
    }

    @Test
    public void installReferrerIsPostedAndTrackedOncePerVersion() throws Exception {
        setMeta("af_PushNotification", false);
        broadcast(referrerBroadcast());
        JSONObject install = installed();
        // The query carries af_cid, then af_udid, then json=1, with the referrer appended last.
        assertTrue(install.getString("query").startsWith("af_cid=987654321&af_udid=YTFiMmMzZDRlNWY2MDc4OQ==&json=1&" + REFERRER));
        JSONObject body = new JSONObject(install.getString("body"));
        assertEquals("com.mimeza.example", body.getString("af_packagename"));
        assertEquals("1.0", body.getString("af_version"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("publisher-one", prefs.getString("af_publisher", null));
        // The stored af_tid is the id the stub server gave this install record.
        assertEquals(install.getString("id"), prefs.getString("af_tid", null));
        assertEquals("sub7", prefs.getString("af_subid", null));
        assertTrue(prefs.contains("af_installDate"));
        assertEquals("1", TrackerPrefs.getAppVersion(app));

        // A second referrer for the same version posts nothing, so the server still holds only the
        // first record.
        broadcast(referrerBroadcast());
        settle();
        assertEquals(1, StubServer.records().length());
    }

    @Test
    public void trackDownloadAppliesTheSettingsAndSendsTheAssetKey() throws Exception {
        setMeta("af_cid", 987654322);
        setMeta("af_PushNotification", false);
        // Called directly with the campaign 987654322; the settings it fetches are applied, and
        // the r53 value eu is the last sign that they arrived.
        new MimezaAppDownloadTracker().trackDownload(app, null);
        await(() -> "eu".equals(TrackerPrefs.getR53(app)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("sdk-asset-key", TrackerPrefs.getAssetKey(app));
        assertEquals("20", TrackerPrefs.getNetworkTimeOut(app));
        assertEquals("900", TrackerPrefs.getSessionTimeOut(app));
        assertEquals("120", TrackerPrefs.getPnt(app));
        assertEquals("1", prefs.getString("af_OfflineTracker", null));
        assertEquals("1", prefs.getString("af_InAppTracking", null));
        assertTrue(TrackerPrefs.isDebugOn(app));
        // The r53 value has become a host prefix on the stub server's base URL.
        assertEquals(StubServer.baseUrl("eu.localhost"), TrackerConfig.baseUrl);

        broadcast(referrerBroadcast());
        JSONObject install = installed();
        // The auth field holds the asset key from the settings, in the form the SDK sends it.
        assertEquals("c2RrLWFzc2V0LWtleQ==", install.getString("auth"));
        assertTrue(install.getString("host").startsWith("eu.localhost:"));
        assertEquals("200", install.getString("status"));
        // The settings were fetched only once, even though an install followed.
        assertEquals(1, records("settings").size());
    }

    @Test
    public void aNewVersionIsPostedAsAnUpgrade() throws Exception {
        setMeta("af_PushNotification", false);
        broadcast(referrerBroadcast());
        installed();

        setVersionCode(2);
        // Version 2 plus MY_PACKAGE_REPLACED is posted as an upgrade, and the stored version
        // becomes 2 once the task ends.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        JSONObject upgrade = awaitRecords("upgrade", 1).get(0);
        assertTrue(upgrade.getString("query").endsWith("&json=1&versionUpgrade=1"));
        await(() -> "2".equals(TrackerPrefs.getAppVersion(app)) && !MimezaAppDownloadTracker.taskRunning);

        // the push token changed with the next version
        setMeta("af_PushNotification", true);
        GcmStandIn.install(app);
        setVersionCode(3);
        // A new token together with version 3 produces an upgrade flagged updateRegId=1, with the
        // token in its body.
        GcmStandIn.startPushService(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-b"));
        JSONObject regIdUpgrade = awaitRecords("upgrade", 2).get(1);
        assertTrue(regIdUpgrade.getString("query").endsWith("&json=1&versionUpgrade=1&updateRegId=1"));
        assertEquals("token-b", new JSONObject(regIdUpgrade.getString("body")).getString("af_devicetoken"));
    }

    @Test
    public void withoutAReferrerOtherStoresTrackAtOnceAndGooglePlayWaits() throws Exception {
        setMeta("af_PushNotification", false);
        // A store other than Google Play does not wait for a referrer, and its name is sent as
        // af_appstore.
        setMeta("af_appStoreName", "AmazonAppstore");
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()));
        assertEquals("AmazonAppstore", new JSONObject(installed().getString("body")).getString("af_appstore"));
    }

    @Test
    public void onGooglePlayAReferrerArrivingDuringTheWaitEndsIt() throws Exception {
        setMeta("af_PushNotification", false);
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()));
        settle();
        assertTrue(MimezaAppDownloadTracker.waitingTaskRunning);
        // Google Play without a referrer keeps waiting, and nothing is posted while it does.
        assertEquals(0, StubServer.records().length());

        broadcast(referrerBroadcast());
        // A referrer ends the wait as soon as its broadcast is handled, and no af_appstore is
        // sent.
        assertFalse(MimezaAppDownloadTracker.waitingTaskRunning);
        JSONObject body = new JSONObject(installed().getString("body"));
        assertFalse(body.has("af_appstore"));
    }

    @Test
    public void aFailedPingOrPostPostsNothingAndALaterBroadcastTracks() throws Exception {
        setMeta("af_PushNotification", false);
        // Pointing the ping at /down makes it fail; the task still ends and posts nothing.
        TrackerConfig.pingUrl = StubServer.pingUrl().replace("/ping", "/down");
        broadcast(referrerBroadcast());
        await(() -> !MimezaAppDownloadTracker.taskRunning);
        settle();
        assertEquals(0, StubServer.records().length());

        // the ping answers, but the post finds no server
        TrackerConfig.pingUrl = StubServer.pingUrl();
        int closedPort;
        // Binding to port 0 takes a free port; closing the socket leaves nothing listening there,
        // so the post fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TrackerConfig.baseUrl = "https://localhost:" + closedPort + "/global/install.php?af_cid=";
        broadcast(referrerBroadcast());
        await(() -> !MimezaAppDownloadTracker.taskRunning);
        assertEquals(0, StubServer.records().length());

        TrackerConfig.baseUrl = MimezaAppDownloadTracker.baseTrackerUrl;
        // After both failures, a fresh receiver still tracks the install, which shows the failed
        // attempts did not mark it as done.
        MimezaAppDownloadTracker tracker = new MimezaAppDownloadTracker();
        tracker.onReceive(app, referrerBroadcast());
        installed();
        // the tracking thread ends once its post is done
        Thread trackingThread = (Thread) fieldValue(MimezaAppDownloadTracker.class, tracker, "trackingThread");
        await(() -> !trackingThread.isAlive());
    }

    @Test
    public void withPushTrackingWaitsForTheGcmTokenAndSendsIt() throws Exception {
        // af_pushNotification is left as the manifest gives it; isRegistering then shows that the
        // SDK asked GCM for a token.
        GcmStandIn.install(app);
        broadcast(referrerBroadcast());
        assertTrue(TrackerPrefs.isRegistering(app));
        settle();
        // Nothing is posted while the token is pending.
        assertEquals(0, StubServer.records().length());

        // Once the token arrives, the install is sent with it, both prefs stores hold it, and the
        // registering flag is cleared.
        String token = GcmStandIn.answerRegistrations(app);
        JSONObject body = new JSONObject(installed().getString("body"));
        assertEquals(token, body.getString("af_devicetoken"));
        assertEquals(token, GcmHelper.getRegistrationId(app));
        assertEquals(token, TrackerPrefs.getRegistrationId(app));
        assertFalse(TrackerPrefs.isRegistering(app));
    }
}
