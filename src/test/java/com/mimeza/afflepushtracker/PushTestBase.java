/*
 * Shared helpers for the push tests. They build push bundles, wait for notifications by id, and
 * stand in for a tap on a notification or the firing of the attribution alarm. Both of those
 * restart PushService through GcmStandIn with the intent saved in the matching PendingIntent.
 */
package com.mimeza.afflepushtracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.mimeza.TrackerTestBase;
import com.mimeza.stubs.GcmStandIn;

import org.json.JSONObject;

/** Pushes delivered through the GCM stand-in, and what Android shows and schedules for them */
public abstract class PushTestBase extends TrackerTestBase {

    /**
     * The push id goes under "r", which the tests also use as the notification id when it ends in
     * "=number". The image URL may be null for a text-only notification.
     */
    static Bundle push(String pushId, String imageUrl) {
        Bundle message = new Bundle();
        message.putString("r", pushId);
        message.putString("ad2csrc", "1");
        message.putString("title", "Sale");
        message.putString("message", "50% off");
        message.putString("image_url", imageUrl);
        return message;
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Notification awaitNotification(final int id) throws Exception {
        await(() -> shadowOf(notifications()).getNotification(id) != null);
        return shadowOf(notifications()).getNotification(id);
    }

    /** The user taps the notification */
    void open(Notification notification) {
        // Restarts PushService with the intent saved in the notification's content PendingIntent,
        // as a tap would deliver it.
        GcmStandIn.startPushService(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /** The attribution timer goes off */
    void fireTimer() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Uses the operation of the next scheduled alarm, so a timer must have been scheduled
        // beforehand.
        GcmStandIn.startPushService(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
    }

    static JSONObject body(JSONObject record) throws Exception {
        return new JSONObject(record.getString("body"));
    }
}
