/*
 * Sends one TrackerEvent off the handler thread and reacts on completion. doInBackground forwards
 * to sendInBackground, which keeps the record in a field and calls MimezaInAppTracker.sendTracker;
 * onPostExecute passes the MetaEntry to handleResult. A 200 goes to parseResult, which advances
 * the queue. On any other outcome the url id is reset and the record is updated in the database
 * when offline tracking is on; the sending flag is cleared, which stops the loop.
 */
package com.mimeza.affleinapptracker;

import android.os.AsyncTask;

import com.mimeza.prefs.MetaEntry;
import com.mimeza.prefs.TrackerLogger;
import com.mimeza.prefs.TrackerPrefs;
import com.mimeza.affleinapptracker.a.TrackerEvent;

class TrackerPostTask extends AsyncTask
{

    /**
     * Set in the background step and read in the result step, so each task instance handles
     * exactly one record.
     */
    private TrackerEvent trackerObject;

    public TrackerPostTask()
    {
        trackerObject = null;
    }

    protected MetaEntry sendInBackground(TrackerEvent params[])
    {
        if(params != null && params.length > 0)
        {
            try
            {
                trackerObject = params[0];
                return MimezaInAppTracker.sendTracker(trackerObject);
            }
            catch(Exception e)
            {
                TrackerLogger.log(3, "doInBackground Exception: " + e.getMessage());
            }
            return null;
        } else
        {
            return null;
        }
    }

    protected void handleResult(MetaEntry result)
    {try
    {
    	
    		// sendTracker returns null for every non-200 outcome, so a null result throws here and
    		// is handled by the catch block below like a failure.
    		if(result.statusCode == 200)
    		{
    			MimezaInAppTracker.parseResult(trackerObject, result.body);
    		}else
            {
                trackerObject.setUrlId(0);
                if(TrackerPrefs.isOfflineTracking(MimezaInAppTracker.appContext))
                {
                    TrackerLogger.log(1, "Fail: save offline.");
                    MimezaInAppTracker.offlineCache.updateTracker(trackerObject);
                } else
                {
                    TrackerLogger.log(2, "offlineTracking disable");
                }
                // The failed record stays in pendingTrackers; the loop only resumes when a later
                // trackOrQueue call starts a send.
                MimezaInAppTracker.sending = false;
            }
    	
    }catch(Exception e)
    {
        TrackerLogger.log(3, "onPostException: " + e.getMessage());
       
        try
        {
            trackerObject.setUrlId(0);
            if(TrackerPrefs.isOfflineTracking(MimezaInAppTracker.appContext))
            {
                TrackerLogger.log(1, "Fail: save offline.");
                MimezaInAppTracker.offlineCache.updateTracker(trackerObject);
            } else
            {
                TrackerLogger.log(3, "offlineTracking disable");
            }
            MimezaInAppTracker.sending = false;
        }
        catch(Exception e1) { }
    }

    }

    protected void onPostExecute(Object obj)
    {
        handleResult((MetaEntry)obj);
    }

    /**
     * TrackerHandler passes a TrackerEvent[] array, so this cast holds for its calls.
     */
    protected Object doInBackground(Object params[])
    {
        return sendInBackground((TrackerEvent[])params);
    }
}
