/*
 * Dispatches GCM intents: a REGISTRATION result either stores the new token in GcmHelper's prefs,
 * clears it, or reports an error, and then calls the matching subclass method. A RECEIVE intent
 * goes straight to onMessage, and any other action is ignored. The token is written before the
 * callback runs, so the subclass can read it through GcmHelper.getRegistrationId.
 */
package com.mimeza.gcm;

import android.content.Context;
import android.content.Intent;

import com.mimeza.afflepushtracker.MimezaIntentService;

/**
 * Receives GCM's registration results and messages, keeps the registration token and hands them
 * to the subclass.
 */
public abstract class GcmBaseIntentService extends MimezaIntentService {

    public GcmBaseIntentService() {
        super("GcmBaseIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            // A registration id takes priority over unregistered and error when an intent carries
            // more than one of them; an intent with none of the three does nothing.
            if (registrationId != null) {
                // commit writes synchronously, so onRegistered, and anything it calls, already
                // sees the new token.
                GcmHelper.getPrefs(context).edit().putString(GcmHelper.KEY_REGISTRATION_ID, registrationId).commit();
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                // The old id is read before it is removed, so onUnregistered receives it; it is an
                // empty string if none was stored.
                String oldId = GcmHelper.getRegistrationId(context);
                GcmHelper.getPrefs(context).edit().remove(GcmHelper.KEY_REGISTRATION_ID).commit();
                onUnregistered(context, oldId);
            } else if (error != null) {
                onError(context, error);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(context, intent);
        }
    }
}
