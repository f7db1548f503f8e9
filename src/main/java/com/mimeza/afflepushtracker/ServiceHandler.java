package com.mimeza.afflepushtracker;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands each intent that the service was started with to onHandleIntent on the given looper,
 * then stops the service for that start id.
 */
final class ServiceHandler extends Handler {

    private final MimezaIntentService service;

    ServiceHandler(MimezaIntentService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        service.onHandleIntent((Intent) msg.obj);
        service.stopSelfSafely(msg.arg1);
    }
}
