package com.mimeza;

import android.app.Application;

import com.mimeza.prefs.TrackerConfig;
import com.mimeza.stubs.StubServer;

/**
 * The app under Robolectric: it points the SDK at the stub tracking server before Android
 * creates the SDK's receiver.
 */
public class TrackerTestApplication extends Application {

    public TrackerTestApplication() throws Exception {
        StubServer.start();
        TrackerConfig.baseUrl = StubServer.baseUrl("localhost");
        TrackerConfig.pingUrl = StubServer.pingUrl();
    }
}
