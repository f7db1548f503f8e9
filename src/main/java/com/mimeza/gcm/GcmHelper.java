package com.mimeza.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mimeza.prefs.TrackerLogger;

/**
 * GCM client on the platform's intents: registration goes through the Google services package,
 * whose answer reaches GcmBaseIntentService.
 */
public class GcmHelper {

    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String PREFS_NAME = "com.mimeza.gcm";
    static final String KEY_REGISTRATION_ID = "registration_id";

    /**
     * Returns true if the Google services package that handles GCM registration is installed
     */
    public static boolean isPlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
            return true;
        } catch (Exception ex) {
            TrackerLogger.log(1, "GCM is not available: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Registration needs no set-up before it starts
     */
    public static void initialize(Context context) {
    }

    /**
     * Asks the Google services package to register this app for the given sender id
     */
    public static void register(Context context, String senderId) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    /**
     * Returns the token of the last registration, or an empty string
     */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
