/*
 * Builds one page-view record on a fresh thread and hands it to MimezaInAppTracker.trackOrQueue.
 * run() asks generateViewTracker for a filled TrackerEvent and works out the time spent since the
 * previous tracked record from the static lastTrackTime. It links the previous page name, then
 * updates lastViewName and lastTrackTime before queuing. EventTrackTask shares these statics, and
 * an AppExit event ends the page chain.
 */
package com.mimeza.affleinapptracker;

import android.content.Context;
import android.os.Looper;

import com.mimeza.prefs.TrackerLogger;
import com.mimeza.prefs.TrackerPrefs;
import com.mimeza.affleinapptracker.a.TrackerDatabase;
import com.mimeza.affleinapptracker.a.TrackerEvent;

import java.util.Hashtable;

class ViewTrackTask implements Runnable
{

    private final Context context;
    private final String event;
    private final String page;
    private final String pageDetail;
    private final Hashtable extraParams;

    ViewTrackTask(Context context, String page, String pageDetail, String event, Hashtable extraParams)
    {
        this.context = context;
        this.page = page;
        this.pageDetail = pageDetail;
        this.event = event;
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
            trackerObject = MimezaInAppTracker.generateViewTracker(context, page, pageDetail, event, extraParams);
            // A null lastViewName means no earlier record in this history, so a fixed time spent
            // of "5" is used instead of a difference.
            if(MimezaInAppTracker.lastViewName != null)
            {
                try
                {
                    // E.g. time-in 1500 after lastTrackTime 1000 gives 500; a non-numeric time-in
                    // leaves trackTime at 0.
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
            // AppExit, in any letter case, clears the page name, so the next view starts a new
            // chain with the fixed time spent and no previous page.
            if(event != null && event.equalsIgnoreCase(MimezaInAppTracker.APP_EXIT))
            {
                MimezaInAppTracker.lastViewName = null;
            } else
            {
                MimezaInAppTracker.lastViewName = page;
            }
            try
            {
                // Still updated on AppExit, but it is not used while lastViewName is null.
                MimezaInAppTracker.lastTrackTime = Long.parseLong(trackerObject.getTimeIn());
            }
            catch(Exception e)
            {
                TrackerLogger.log(3, "Exception: " + e.getMessage());
            }
            MimezaInAppTracker.trackOrQueue(context, trackerObject);
        }
        catch(Exception e)
        {
            TrackerLogger.log(3, "inAppTrackerViewName Exception: " + e.getMessage());
        }
    }
}
