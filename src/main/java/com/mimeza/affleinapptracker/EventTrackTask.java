/*
 * Builds one purchase-style event record on a fresh thread and hands it to
 * MimezaInAppTracker.trackOrQueue. run() asks generateEventTracker for a filled TrackerEvent and
 * works out the time spent since the previous tracked record from the static lastTrackTime. It
 * links the previous page name, then updates lastViewName and lastTrackTime before queuing.
 * ViewTrackTask reads and writes the same statics, so view and event records form one shared page
 * history.
 */
package com.mimeza.affleinapptracker;

import android.content.Context;
import android.os.Looper;

import com.mimeza.prefs.TrackerLogger;
import com.mimeza.prefs.TrackerPrefs;
import com.mimeza.affleinapptracker.a.TrackerDatabase;
import com.mimeza.affleinapptracker.a.TrackerEvent;

import java.util.Hashtable;

class EventTrackTask implements Runnable
{

    private final Context context;
    private final String page;
    private final String pageDetail;
    private final String source_id;
    private final String source;
    private final String revenue;
    private final String currency;
    private final int qty;
    private final Hashtable extraParams;

    EventTrackTask(Context context, String page, String pageDetail, String source_id, String source, String revenue, String currency, int qty, Hashtable extraParams)
    {
        this.context = context;
        this.page = page;
        this.pageDetail = pageDetail;
        this.source_id = source_id;
        this.source = source;
        this.revenue = revenue;
        this.currency = currency;
        this.qty = qty;
        this.extraParams = extraParams;
    }

    public void run()
    {
        try
        {
        	TrackerEvent trackerObject = null;
            long trackTime = 0L;
            // Attaches a Looper to this thread; each task gets its own new Thread, so this runs
            // once per thread (a second call on one thread would throw).
            Looper.prepare();
            trackerObject = MimezaInAppTracker.generateEventTracker(context, page, pageDetail, source_id, source, revenue, currency, qty, extraParams);
            // A null lastViewName means no earlier record in this history, or a reset by session
            // timeout, AppExit or a drained queue, so a fixed time spent of "5" is used instead of
            // a difference.
            if(MimezaInAppTracker.lastViewName != null)
            {
                try
                {
                    // Both values share one unit, e.g. time-in 1500 after lastTrackTime 1000 gives
                    // 500; a non-numeric time-in leaves trackTime at 0.
                    trackTime = Long.parseLong(trackerObject.getTimeIn()) - MimezaInAppTracker.lastTrackTime;
                }
                catch(Exception e)
                {
                    TrackerLogger.log(3, "Exception: " + e.getMessage());
                }
                if(TrackerPrefs.isOfflineTracking(context))
                {
                    if(MimezaInAppTracker.offlineCache == null)
                    {
                        MimezaInAppTracker.offlineCache = TrackerDatabase.getInstance(context);
                    }
                }
                trackerObject.setTimeSpent(String.valueOf(trackTime));
                trackerObject.setPrevPage(MimezaInAppTracker.lastViewName);
            } else
            {
                trackerObject.setTimeSpent("5");
            }
            // Updated only after this record's values are set, so the next record measures its gap
            // from this one.
            MimezaInAppTracker.lastViewName = page;
            try
            {
                MimezaInAppTracker.lastTrackTime = Long.parseLong(trackerObject.getTimeIn());
            }
            catch(Exception e)
            {
                TrackerLogger.log(3, "Exception: " + e.getMessage());
            }
            // Storage, queuing and sending all go through trackOrQueue, which runs under the
            // shared lock.
            MimezaInAppTracker.trackOrQueue(context, trackerObject);
        }
        catch(Exception e)
        {
            TrackerLogger.log(3, "inAppEventTrackerViewName Exception: " + e.getMessage());
        }
    }
}
