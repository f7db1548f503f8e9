/*
 * Stand-in for Google's GCM services (the com.google.android.gsf package), which can't be had.
 * Under Robolectric it does the platform's part: it makes the package installed, answers the
 * REGISTER intents that the app sent with a REGISTRATION intent carrying a new token, and hands
 * RECEIVE messages to PushService, which it starts as Android starts a service.
 */
package com.mimeza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.mimeza.afflepushtracker.PushService;

import java.util.UUID;

import org.robolectric.Robolectric;

public final class GcmStandIn {

    private static int startId = 1;

    public static void install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gsf";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Answers every REGISTER intent the app has sent; returns the last token given, or null */
    public static String answerRegistrations(Context context) {
        String token = null;
        Intent request;
        while ((request = shadowOf((Application) context.getApplicationContext()).getNextStartedService()) != null) {
            if ("com.google.android.c2dm.intent.REGISTER".equals(request.getAction())
                    && "com.google.android.gsf".equals(request.getPackage()) && request.getStringExtra("sender") != null) {
                token = "gcm-" + UUID.randomUUID();
                startPushService(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", token));
            }
        }
        return token;
    }

    public static void deliver(Bundle message) {
        startPushService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message));
    }

    /** Starts PushService with the intent, as Android starts a service */
    public static PushService startPushService(Intent intent) {
        return Robolectric.buildService(PushService.class, intent).create().startCommand(0, startId++).get();
    }
}
