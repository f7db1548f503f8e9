/*
 * Drives the send loop on the handler's Looper. Message 0 takes the head of
 * MimezaInAppTracker.pendingTrackers without removing it and starts a TrackerPostTask for it;
 * parseResult removes that record after a 200 and posts message 0 again, so records go out one at
 * a time. A null or empty queue clears the sending flag.
 */
package com.mimeza.affleinapptracker;

import android.os.Handler;
import android.os.Message;

import com.mimeza.prefs.TrackerLogger;
import com.mimeza.affleinapptracker.a.TrackerEvent;

class TrackerHandler extends Handler
{

    public void handleMessage(Message msg)
    {
        try
        {
            switch(msg.what)
            {
            case 0:
                TrackerEvent trackerObject = null;
                if(MimezaInAppTracker.pendingTrackers != null && MimezaInAppTracker.pendingTrackers.size() > 0)
                {
                    trackerObject = (TrackerEvent)MimezaInAppTracker.pendingTrackers.get(0);
                    // From API 11, AsyncTask.execute runs tasks on one serial executor, so the
                    // thread pool executor is chosen there; older versions fall back to execute.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    {
                        (new TrackerPostTask()).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new TrackerEvent[] {
                            trackerObject
                        });
                    } else
                    {
                        (new TrackerPostTask()).execute(new TrackerEvent[] {
                            trackerObject
                        });
                    }
                } else
                {
                    // Clearing the flag lets the next trackOrQueue call start a new send instead
                    // of only queuing.
                    MimezaInAppTracker.sending = false;
                }
                break;
            }
        }
        catch(Exception e)
        {
            TrackerLogger.log(4, "handleMessage Exception..:" + e.getMessage());
        }
    }
}
