package com.mimeza.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mimeza.afflepushtracker.PushService;

/**
 * Called by the SDK with the data of an opened push (PushService's callback_receiver): it opens the
 * app's screen with that data.
 */
public class PushCallbackReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushService.ACTION_PUSH_RECEIVER.equals(intent.getAction())) {
            context.startActivity(new Intent(context, MainActivity.class).putExtras(intent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
