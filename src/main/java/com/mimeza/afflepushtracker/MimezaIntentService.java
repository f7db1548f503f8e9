/*
 * Runs start requests on a background thread. onCreate starts a HandlerThread and builds a
 * ServiceHandler on its looper, and onStart posts each intent with its start id as a message to
 * that handler. onCreate must run before onStart, which uses serviceHandler. setLooper points
 * later messages at another looper, while onDestroy quits only the thread's own looper.
 */
package com.mimeza.afflepushtracker;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class MimezaIntentService extends Service {
    private volatile Looper serviceLooper;
    private volatile ServiceHandler serviceHandler;
    /**
     * Kept apart from serviceLooper so onDestroy still quits the thread made in onCreate after
     * setLooper has replaced serviceLooper.
     */
    private Looper workerLooper;
    private String workerName;
    private boolean redeliver;

    public void onDestroy() {
        try {
            workerLooper.quit();
        } catch (Exception e) {
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    
    protected void stopSelfSafely(int startId) {
        try {
            stopSelf(startId);
        } catch (Exception e) {
        }
    }

    public MimezaIntentService(final String name) {
        workerName = name;
    }
    

    protected abstract void onHandleIntent(final Intent intent);

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            HandlerThread thread = new HandlerThread("IntentService[" + workerName + "]");
            thread.start();

            // getLooper waits until the new thread has prepared its looper.
            serviceLooper = thread.getLooper();
            workerLooper = serviceLooper;
            serviceHandler = new ServiceHandler(this, serviceLooper);
        } catch (Exception e) {
            
        }
    }

    /**
     * Replaces the looper that processes incoming intents
     * @param looper
     */
    protected void setLooper(final Looper looper) {
        try {
            serviceLooper = looper;
            serviceHandler = new ServiceHandler(this, serviceLooper);
        } catch (Exception e) {
            
        }
    }

    public void onStart(Intent intent, final int startId) {
        try {
            final Message msg = serviceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            serviceHandler.sendMessage(msg);
        } catch (Exception e) {
           
        }
    }

    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        onStart(intent, startId);
        // redeliver is not assigned here and stays false, so the system does not restart the
        // service with these intents after killing it.
        return redeliver ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY;
    }
}
