/*
 * Checks the tracker's rules that need no full install flow: URLs built from the base URL, the
 * af_cid meta-data and the device id; only the decoded af_publisher being kept from a referrer;
 * the fallback when the referrer wait times out; and how af_r53 may prefix the base URL host.
 */
package com.mimeza.affledowloadtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.mimeza.TrackerTestBase;
import com.mimeza.prefs.TrackerConfig;
import com.mimeza.prefs.TrackerPrefs;

import org.junit.Test;

public class DownloadRulesTest extends TrackerTestBase {

    /**
     * The af_udid parameter expected for the fixed ANDROID_ID; clearing the Android id drops it
     * from the URL, as checked below.
     */
    private static final String UDID = "&af_udid=YTFiMmMzZDRlNWY2MDc4OQ==";

    @Test
    public void trackerUrlsAreBuiltFromTheBaseUrlAndTheCampaign() {
        TrackerConfig.baseUrl = "https://t.example/global/install.php?af_cid=";
        // The campaign 987654321 comes from the af_cid meta-data. Download and upgrade URLs keep
        // install.php, while the settings, push receive and JSON URLs switch to event.php, each
        // with its own trailing flags.
        assertEquals("https://t.example/global/install.php?af_cid=987654321" + UDID + "&json=1", TrackerConfig.getDownloadUrl(app));
        assertEquals("https://t.example/global/install.php?af_cid=987654321" + UDID + "&json=1&versionUpgrade=1&updateRegId=1",
                TrackerConfig.getUpgradeRegIdUrl(app));
        assertEquals("https://t.example/global/event.php?af_cid=987654321" + UDID + "&af_setting=1&json=1", TrackerConfig.getSettingUrl(app));
        assertEquals("https://t.example/global/event.php?af_cid=987654321" + UDID + "&json=1&af_pushreceive=1", TrackerConfig.getPushReceiveUrl(app));

        TrackerConfig.baseUrl = "https://t.example/track?af_cid=";
        // A base URL without install.php is used with its path unchanged.
        assertEquals("https://t.example/track?af_cid=987654321" + UDID + "&json=1", TrackerConfig.getJsonUrl(app));

        // a device that gives no id
        TrackerConfig.baseUrl = "https://t.example/global/install.php?af_cid=";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // With no Android id, the af_udid parameter is left out rather than sent empty.
        assertEquals("https://t.example/global/event.php?af_cid=987654321&json=1", TrackerConfig.getJsonUrl(app));

        setMeta("af_cid", null);
        // Without af_cid, no URL can be built and each getter returns null.
        assertNull(TrackerConfig.getDownloadUrl(app));
        assertNull(TrackerConfig.getUpgradeUrl(app));
        assertNull(TrackerConfig.getSettingUrl(app));
    }

    @Test
    public void onlyTheReferrersPublisherIsDecodedAndStored() {
        MimezaAppDownloadTracker tracker = new MimezaAppDownloadTracker();
        tracker.context = app;
        tracker.splitReferrer("utm_source=x&af_publisher=c2Vjb25k&af_subid=3");
        // Only af_publisher is stored, and in decoded form; here the expected value is "second".
        assertEquals("second", PreferenceManager.getDefaultSharedPreferences(app).getString("af_publisher", null));

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // A key named publisher, without the af_ prefix, is ignored, so nothing is stored.
        tracker.splitReferrer("utm_source=x&publisher=c2Vjb25k");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("af_publisher"));
    }

    @Test
    public void whenTheWaitEndsWithoutAReferrerTheInstallIsTrackedWithoutOne() throws Exception {
        setMeta("af_PushNotification", false);
        MimezaAppDownloadTracker tracker = new MimezaAppDownloadTracker();
        // A Google Play broadcast with no referrer extra starts the wait rather than tracking.
        tracker.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
        assertTrue(MimezaAppDownloadTracker.waitingTaskRunning);
        // the 60 s timer goes off
        tracker.waitingTimer.cancel();
        new WaitingTimerTask(tracker).run();
        assertFalse(MimezaAppDownloadTracker.waitingTaskRunning);
        // The install query ends at json=1, meaning no referrer was appended.
        assertTrue(awaitRecords("install", 1).get(0).getString("query").endsWith("&json=1"));
    }

    @Test
    public void anR53ThatIsNoHostLabelLeavesTheBaseUrlUnprefixed() {
        MimezaAppDownloadTracker tracker = new MimezaAppDownloadTracker();
        tracker.context = app;
        // A plain label such as eu becomes a host prefix on the base URL.
        tracker.parseSettings("{\"af_r53\":\"eu\"}");
        assertEquals(MimezaAppDownloadTracker.baseTrackerUrl.replace("https://", "https://eu."), TrackerConfig.baseUrl);

        tracker.parseSettings("{\"af_r53\":\"evil.example/x?\"}");
        // A value that is not a host label leaves the base URL unprefixed, though it is still
        // stored.
        assertEquals(MimezaAppDownloadTracker.baseTrackerUrl, TrackerConfig.baseUrl);
        assertEquals("evil.example/x?", TrackerPrefs.getR53(app));

        // The value 0 also leaves the base URL unprefixed, while other settings in the same
        // answer, such as the network timeout, are still applied.
        tracker.parseSettings("{\"af_r53\":\"0\",\"af_NetworkTimeOut\":\"7\"}");
        assertEquals(MimezaAppDownloadTracker.baseTrackerUrl, TrackerConfig.baseUrl);
        assertEquals("7", TrackerPrefs.getNetworkTimeOut(app));
    }
}
