package com.mimeza.affledowloadtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.mimeza.TrackerTestBase;
import com.mimeza.prefs.TrackerPrefs;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class DownloadTrackingTest extends TrackerTestBase {

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
    }

    @Test
    public void installReferrerIsTrackedOnce() throws Exception {
        setMeta("af_PushNotification", false);
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "af_publisher=cHVibGlzaGVyLW9uZQ==&af_subid=sub7");
        new MimezaAppDownloadTracker().onReceive(app, referrer);
        List<JSONObject> installs = awaitRecords("install", 1);
        JSONObject install = installs.get(0);
        System.out.println(install.toString(2));
        await(() -> TrackerPrefs.getDownloadCount(app) == 1);
        assertEquals("publisher-one", PreferenceManager.getDefaultSharedPreferences(app).getString("af_publisher", null));
    }
}
