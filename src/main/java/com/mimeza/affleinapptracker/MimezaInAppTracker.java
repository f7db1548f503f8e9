/*
 * Entry point of in-app tracking and owner of the state the send loop shares. The two public track
 * methods start a ViewTrackTask or EventTrackTask thread, which builds a TrackerEvent here and
 * passes it to trackOrQueue. trackOrQueue stores the record in the offline database when that is
 * enabled. It then either appends the record to pendingTrackers while a send is running, or fills
 * the queue and messages the TrackerHandler. The handler posts records one at a time through
 * TrackerPostTask, which calls sendTracker and, after a 200, parseResult to drop the record and
 * continue. lock guards the queue and the sending flag in trackOrQueue and parseResult.
 */
package com.mimeza.affleinapptracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mimeza.prefs.AppInfo;
import com.mimeza.prefs.MetaEntry;
import com.mimeza.prefs.SyncHttpClient;
import com.mimeza.prefs.TrackerConfig;
import com.mimeza.prefs.TrackerLogger;
import com.mimeza.prefs.TrackerPrefs;
import com.mimeza.affledowloadtracker.MimezaAppDownloadTracker;
import com.mimeza.affleinapptracker.a.TrackerDatabase;
import com.mimeza.affleinapptracker.a.TrackerEvent;
import com.mimeza.affleinapptracker.a.SessionManager;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class MimezaInAppTracker
{

    /**
     * ViewTrackTask treats this event name as leaving the app and clears lastViewName, so the next
     * view has no previous page.
     */
    public static final String APP_EXIT = "AppExit";

    /**
     * True while the handler loop is sending. trackOrQueue and loadOfflineTrackers set it;
     * parseResult, TrackerHandler and TrackerPostTask clear it when the loop stops.
     */
    static boolean sending = false;
    private static final Object lock = new Object();
    /**
     * Name and time-in of the last tracked record; the track tasks derive time spent and previous
     * page from them, and parseResult resets both when it finds the queue empty.
     */
    static String lastViewName = null;
    static long lastTrackTime = 0;
    /**
     * Records awaiting send; the head is the one in flight, removed by parseResult only after a
     * 200.
     */
    static ArrayList pendingTrackers;
	private static SessionManager sessionManager = null;
    /**
     * Offline database, opened lazily on first use when offline tracking is on.
     */
    static TrackerDatabase offlineCache = null;
    /**
     * Captured by the first trackOrQueue call; sendTracker, buildRequestParams and TrackerPostTask
     * read it, so they rely on trackOrQueue having run first.
     */
    static Context appContext;
    private static Handler handler;
    private static String trackUrl;

    static {

        // A no-argument Handler binds to the Looper of the thread that first loads this class,
        // which must already have one; every send-loop message and TrackerPostTask start run on
        // that thread.
        handler = new TrackerHandler();
    }

    public MimezaInAppTracker()
    {
    }
    /**
     * Returns at once; building and sending happen on the new thread. The logger is initialized
     * first so the disabled message can be logged.
     */
    public static void inAppTrackerViewName(Context context, String page, String pageDetail, String event, Hashtable extraParams)
    {
        try
        {
            if(!TrackerLogger.initialized)
            {
                TrackerLogger.init(context);
            }
            if(TrackerPrefs.isInAppTracking(context))
            {
                (new Thread(new ViewTrackTask(context, page, pageDetail, event, extraParams))).start();
            } else
            {
                TrackerLogger.log(0, "InApp Tracking is disable");
            }
        }
        catch(Exception e)
        {
            TrackerLogger.log(3, "InApp ViewName Exception: " + e.getMessage());
        }
    }

    /**
     * Note the parameter order: revenue, qty, currency here, but EventTrackTask takes revenue,
     * currency, qty.
     */
    public static void inAppEventTrackerViewName(Context context, String page, String pageDetail, String source_id, String source, String revenue, int qty, String currency, Hashtable extraParams)
    {
        try
        {
            if(!TrackerLogger.initialized)
            {
                TrackerLogger.init(context);
            }
            if(TrackerPrefs.isInAppTracking(context))
            {
                (new Thread(new EventTrackTask(context, page, pageDetail, source_id, source, revenue, currency, qty, extraParams))).start();
            } else
            {
                TrackerLogger.log(0, "InApp Tracking is disable");
            }
        }
        catch(Exception e)
        {
            TrackerLogger.log(3, "InApp Event Tracker Exception: " + e.getMessage());
        }
    }

    // While a send is running, stored trackers are only appended to the pending queue
    static void trackOrQueue(Context context, TrackerEvent trackerObject)
    {
        // Shares lock with parseResult, so the sending check and the queue append here do not
        // interleave with its removal and reset.
        synchronized(lock)
        {
            try
            {
                if(appContext == null)
                {
                    appContext = context.getApplicationContext();
                }
                if(TrackerPrefs.isOfflineTracking(context))
                {
                    if(offlineCache == null)
                    {
                        offlineCache = TrackerDatabase.getInstance(context);
                    }
                    // With offline tracking, the record is stored before anything else and the
                    // stored copy is what gets queued, so its url id can be deleted after success;
                    // a null return skips queuing and falls through to the send check.
                    TrackerEvent savedTracker = offlineCache.insertTracker(trackerObject);
                    if(sending && savedTracker != null)
                    {
                        pendingTrackers.add(savedTracker);
                        return;
                    }
                } else
                {
                    TrackerLogger.log(1, "offlineTrcaking disable");
                    // Without offline storage the record lives only in memory; if no send is
                    // running it goes on to the network check below.
                    if(sending && pendingTrackers != null)
                    {
                        pendingTrackers.add(trackerObject);
                        return;
                    }
                }
                if(AppInfo.isNetworkAvailable(context))
                {
                    // A download count of zero runs the download tracker instead and does not send
                    // this record now; with offline tracking it stays in the database.
                    if(TrackerPrefs.getDownloadCount(context) > 0)
                    {
                        sending = true;
                        if(TrackerPrefs.isOfflineTracking(context))
                        {
                            // Offline mode reloads and sends the whole stored backlog, which
                            // includes the record just inserted.
                            loadOfflineTrackers(context);
                        } else
                        {
                            // Online-only mode replaces the queue with a one-item list holding
                            // this record.
                            queueTracker(trackerObject);
                        }
                    } else
                    {
                        MimezaAppDownloadTracker downloadTracker = new MimezaAppDownloadTracker();
                        downloadTracker.trackDownload(context, null);
                    }
                } else
                {
                    // Without a network the record is dropped unless offline tracking stored it.
                    TrackerLogger.log(0, "No network connection");
                }
            }
            catch(Exception e)
            {
                TrackerLogger.log(3, "doTrack Exception: " + e.getMessage());
            }
        }
    }

    static TrackerEvent generateViewTracker(Context context, String page, String pageDetail, String event, Hashtable extraParams)
    {
    	TrackerEvent trackerObject = null;
        try
        {
            // An expired session is discarded along with lastViewName, so the first record of the
            // new session gets the fixed time spent instead of a gap that spans sessions.
            if(sessionManager != null && sessionManager.isSessionTimedOut())
            {
                sessionManager.destroySession();
                sessionManager = null;
                lastViewName = null;
            }
            if(sessionManager == null)
            {
                sessionManager = SessionManager.create(context);
            }
            trackerObject = new TrackerEvent();
            trackerObject.setEvent(event);
            trackerObject.setPage(page);
            // Defaults to the current page; the track tasks overwrite it when an earlier record
            // exists.
            trackerObject.setPrevPage(page);
            trackerObject.setPageDetail(pageDetail);
            if(extraParams != null)
            {
                // The Hashtable becomes one JSON string, later sent as af_extraParams.
                JSONObject jObject = new JSONObject(extraParams);
                TrackerLogger.log(1, "jObject String: " + jObject.toString());
                trackerObject.setExtraParams(jObject.toString());
            }
            if(sessionManager != null)
            {
                // Moves the session's time-in to now before the record is filled from the session.
                sessionManager.setTimeIn(AppInfo.getCurrentTimeMillis());
            }
            trackerObject.fillFromSession(sessionManager);
        }
        catch(Exception e)
        {
            // On failure the partly built record or null is returned; the calling task's own catch
            // handles a null.
            TrackerLogger.log(3, "generateTrackerObject Exception: " + e.getMessage());
        }
        return trackerObject;
    }


    static TrackerEvent generateEventTracker(Context context, String page, String pageDetail, String source_id, String source, String revenue, String currency, int qty, Hashtable extraParams)
    {
    	TrackerEvent trackerObject = null;
        try
        {
            // Built as a view record with event "0", then extended with the source id, source,
            // revenue, currency and quantity fields.
            trackerObject = generateViewTracker(context, page, pageDetail, "0", extraParams);
            trackerObject.setPevent(source_id);
            trackerObject.setPtid(source);
            trackerObject.setPamount(revenue);
            trackerObject.setPcurrency(currency);
            trackerObject.setPqty(qty);
        }
        catch(Exception e)
        {
            TrackerLogger.log(3, "generateTrackerObject Exception: " + e.getMessage());
        }
        return trackerObject;
    }

    
    /**
     * Runs on the AsyncTask background thread and returns the response only when its status is
     * 200. A null record, a non-200 status, a JSON build error, a null post result or any other
     * exception all yield null.
     */
    static MetaEntry sendTracker(TrackerEvent trackerObject)
    {
        try
        {
            if (trackerObject == null) {
                return null;
            }
            // Push-open, push-receive and web-open events each have their own endpoint; every
            // other event uses the JSON endpoint.
            if (trackerObject.getEvent() != null && "push_open".equals(trackerObject.getEvent())) {
                trackUrl = TrackerConfig.getPushOpenUrl(appContext);
            } else if (trackerObject.getEvent() != null && "push_receive".equals(trackerObject.getEvent())) {
                trackUrl = TrackerConfig.getPushReceiveUrl(appContext);
            } else if (trackerObject.getEvent() != null && "af_webopen".equals(trackerObject.getEvent())) {
                trackUrl = TrackerConfig.getStrippedUrl(appContext);
            } else {
                trackUrl = TrackerConfig.getJsonUrl(appContext);
            }
        	MetaEntry response = null;
        	try {
            int networkTimeOut = 0;
         
        		try {        		
                    // A missing or non-numeric stored timeout leaves 0, which is passed to the
                    // client as is.
                    networkTimeOut = (TrackerPrefs.getNetworkTimeOut(appContext) != null) ? Integer.parseInt(TrackerPrefs.getNetworkTimeOut(appContext)) : 0;
            }
            catch (Exception e) {
                TrackerLogger.log(3, "sendTrackerObject networkTimeOut Exception: " + e.getMessage());
             }

            String assetKey = null;
            
        	try {
                assetKey = TrackerPrefs.getAssetKey(appContext);
            }
            catch (Exception e) {
            	
                TrackerLogger.log(1, "MimezaAppDownloadTracker assetKey: " + e.getMessage());
            }
       
        	if (trackUrl.contains("http://")) {
        		response = SyncHttpClient.post(trackUrl, buildRequestParams(trackerObject), networkTimeOut);
        	} else {
                response = SyncHttpClient.postWithAuth(trackUrl, buildRequestParams(trackerObject), assetKey, networkTimeOut);
        	}
        	 if ((response != null) && (response.statusCode != 200)) {
             	return null;
             }
            
            }
        	 catch (JSONException e) {
                 TrackerLogger.log(1, "JSONException: " + e.getMessage());
              }
        	 
        	 return response;
        
        }
        catch (Exception e) {
            TrackerLogger.log(3, "sendTrackerObject Exception: " + e.getMessage());
      return null;
        }
    }

    /**
     * Called on the handler thread by TrackerPostTask after a 200. It passes the body to the
     * session and deletes the stored copy by url id, then either advances the loop or resets the
     * page history and sending flag.
     */
    static void parseResult(TrackerEvent trackerObject, String response)
    {
        try
        {
            if(sessionManager != null)
            {
                sessionManager.parseResult(response);
            }
            if(TrackerPrefs.isOfflineTracking(appContext))
            {
                if(offlineCache != null)
                {
                    offlineCache.deleteTracker(trackerObject.getUrlId());
                }
            } else
            {
                TrackerLogger.log(3, "offlineTracking disbale");
            }
            synchronized(lock)
            {
                // Removes the record just sent (ArrayList.remove matches with equals) and posts
                // message 0, so the handler sends the new head, one request at a time.
                if(pendingTrackers != null && pendingTrackers.size() > 0)
                {
                    pendingTrackers.remove(trackerObject);
                    TrackerLogger.log(1, "complete offline: " + trackerObject.getUrlId() + ", size: " + pendingTrackers.size());
                    handler.sendEmptyMessage(0);
                } else
                {
                    // Runs only when the queue is null or already empty here. With one record
                    // left, say [A], the branch above removes A, and the handler then clears
                    // sending, so lastViewName and lastTrackTime are kept.
                    lastTrackTime = 0L;
                    lastViewName = null;
                    sending = false;
                }
            }
            	
        }
        catch(Exception e)
        {
            TrackerLogger.log(3, "parseResult Exception: " + e.getMessage());
        }
    }

    /**
     * Replaces any existing queue with the full backlog from the database and starts the handler
     * loop.
     */
    public static void loadOfflineTrackers(Context context)
    {
        try
        {
            sending = true;
            if(offlineCache == null)
            {
                offlineCache = TrackerDatabase.getInstance(context);
            }
            pendingTrackers = offlineCache.getTrackers(context);
            if(handler != null)
            {
                handler.sendEmptyMessage(0);
            }
        }
        catch(Exception e)
        {
            TrackerLogger.log(3, "putTrackerObjectsToServer Exception: " + e.getMessage());
        }
    }

    /**
     * A null record keeps the old queue but still posts message 0, so the handler sends what is
     * queued or clears sending.
     */
    private static void queueTracker(TrackerEvent trackerObject)
    {
        try
        {
            ArrayList trackers = new ArrayList();
            if(trackerObject != null)
            {
                trackers.add(trackerObject);
                pendingTrackers = trackers;
            }
            handler.sendEmptyMessage(0);
        }
        catch(Exception e)
        {
            TrackerLogger.log(3, "putTrackerObjectsToServer(TrackerObject) Exception: " + e.getMessage());
        }
    }

    /**
     * Record fields are always written; the purchase fields, version, device token and device
     * details are written only when present. This method also clears push-related preferences, so
     * building the body twice for one record can give different results.
     */
    private static String buildRequestParams(TrackerEvent trackerObject) throws JSONException
    {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("af_sessionid", trackerObject.getSessionId());
        jsonObj.put("af_page", trackerObject.getPage());
        if(trackerObject.getPageDetail() != null && trackerObject.getPageDetail().length() != 0)
        {
            jsonObj.put("af_page_detail", trackerObject.getPageDetail());
        } else
        {
            // An empty or null page detail falls back to the page name.
            jsonObj.put("af_page_detail", trackerObject.getPage());
        }
        // push_open records omit af_event; every other record with a non-null event sends it.
        if(trackerObject.getEvent() != null && !"push_open".equals(trackerObject.getEvent()))
        {
        	jsonObj.put("af_event", trackerObject.getEvent());
        }
        try
        {
            // Install attribution values are copied only when present; a preference read failure
            // skips the rest of them but not the fields below.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
            if(pref != null && pref.contains("af_publisher"))
            {
            	jsonObj.put("af_publisher", pref.getString("af_publisher", ""));
                TrackerLogger.log(0, "buildRequestParams publisher: " + pref.getString("af_publisher", ""));
            }
            if(pref != null && pref.contains("af_installDate"))
            {
            	jsonObj.put("af_installDate", pref.getString("af_installDate", ""));
                TrackerLogger.log(0, "buildRequestParams InstallDate: " + pref.getString("af_installDate", ""));
            }
            if(pref != null && pref.contains("af_tid"))
            {
            	jsonObj.put("af_tid", pref.getString("af_tid", ""));
                TrackerLogger.log(0, "buildRequestParams download tid: " + pref.getString("af_tid", ""));
            }
            if(pref != null && pref.contains("af_subid"))
            {
            	jsonObj.put("af_subid", pref.getString("af_subid", ""));
                TrackerLogger.log(0, "buildRequestParams download subid: " + pref.getString("af_subid", ""));
            }
        }catch(Exception e)
        {
            TrackerLogger.log(0, "buildRequestParam Exception: " + e.getMessage());
        }
        jsonObj.put("af_guid", trackerObject.getUniqueVisitorCookie());
        jsonObj.put("af_fingerprint", trackerObject.getFingerprint());
        jsonObj.put("af_operator", trackerObject.getOperator());
        jsonObj.put("af_networktype", trackerObject.getNetworkType());
        jsonObj.put("af_udid", trackerObject.getUdid());
        jsonObj.put("af_timein", trackerObject.getTimeIn());
        jsonObj.put("af_prevtimein", trackerObject.getPrevTimeIn());
        jsonObj.put("af_mode", String.valueOf(trackerObject.getMode()));
        jsonObj.put("af_source", trackerObject.getSource());
        if(trackerObject.getPevent() != null)
        {
            jsonObj.put("af_pevent", trackerObject.getPevent());
        }
        if(trackerObject.getPtid() != null)
        {
            jsonObj.put("af_ptid", trackerObject.getPtid());
        }
        if(trackerObject.getPamount() != null)
        {
            jsonObj.put("af_pamount", trackerObject.getPamount());
        }
        if(trackerObject.getPcurrency() != null)
        {
            if(AppInfo.isValidCurrency(trackerObject.getPcurrency()))
            {
                jsonObj.put("af_pcurrency", trackerObject.getPcurrency());
            } else
            {
                // A currency that fails the check is still sent, prefixed, e.g. a code X goes out
                // as "Err_X".
                jsonObj.put("af_pcurrency", "Err_" + trackerObject.getPcurrency());
            }
        }
        // A quantity of 0 or less is left out.
        if(trackerObject.getPqty() > 0)
        {
            jsonObj.put("af_pqty", String.valueOf(trackerObject.getPqty()));
        }
        // Only mode 0 records carry af_timeout.
        if(trackerObject.getMode() == 0)
        {
            jsonObj.put("af_timeout", trackerObject.getTimeout());
        }
        jsonObj.put("af_timespent", trackerObject.getTimeSpent());
        jsonObj.put("af_prevpage", trackerObject.getPrevPage());
        if(trackerObject.getVersion() != null)
        {
            jsonObj.put("af_version", trackerObject.getVersion());
        }
        if(TrackerPrefs.getRegistrationId(appContext) != null)
        {
            jsonObj.put("af_devicetoken", TrackerPrefs.getRegistrationId(appContext));
        }
        // For non-push records in mode 1 with a pending PNS timer and an event or pevent: when
        // web-open params are set, af_reid is attached (not for af_webopen) and the timer is
        // cleared; otherwise af_r is attached from the push id and the timer is always cleared.
        // Push events send af_r whenever a push id is set.
        if(!"push_open".equals(trackerObject.getEvent()) && !"push_receive".equals(trackerObject.getEvent())) {
        	if ((!TextUtils.isEmpty(trackerObject.getEvent()) || !TextUtils.isEmpty(trackerObject.getPevent())) && TrackerPrefs.isPnsTimer(appContext) && (trackerObject.getMode() == 1)) {
                if (TrackerPrefs.getWebOpenParams(appContext).length() > 1) {
                    if ((TrackerPrefs.getReid(appContext).length() > 1) && !"af_webopen".equalsIgnoreCase(trackerObject.getEvent())) {
                        jsonObj.put("af_reid", TrackerPrefs.getReid(appContext));
                        TrackerPrefs.setPnsTimer(appContext, false);
                        TrackerPrefs.setWebOpenParams(appContext, TrackerPrefs.fallback);
                    }
                }
                else {
                    if (TrackerPrefs.getPushId(appContext).length() > 1) {
                        jsonObj.put("af_r", TrackerPrefs.getPushId(appContext));
                    }
                    TrackerPrefs.setPnsTimer(appContext, false);
                }
            }
        }
        else if (TrackerPrefs.getPushId(appContext).length() > 1) {
            jsonObj.put("af_r", TrackerPrefs.getPushId(appContext));
        }
        
        if(trackerObject.getExtraParams() != null)
        {
            jsonObj.put("af_extraParams", trackerObject.getExtraParams());
        }
        if(AppInfo.getDeviceMake() != null)
        {
            jsonObj.put("af_ua_make", AppInfo.getDeviceMake());
        }
        if(AppInfo.getDeviceModel() != null)
        {
            jsonObj.put("af_ua_model", AppInfo.getDeviceModel());
        }
        jsonObj.put("af_ua_os", "Android");
        if(AppInfo.getOsVersion() != null)
        {
            jsonObj.put("af_ua_os_version", AppInfo.getOsVersion());
        }
        if(AppInfo.getScreenSize() != null)
        {
            jsonObj.put("af_ua_screensize", AppInfo.getScreenSize());
        }
        if(AppInfo.getAndroidId(appContext) != null)
        {
            jsonObj.put("af_android_id", AppInfo.getAndroidId(appContext));
        }
        if(AppInfo.getAdvertisingId(appContext) != null)
        {
            jsonObj.put("af_advertising_id", AppInfo.getAdvertisingId(appContext));
        }
        jsonObj.put("af_sdkver", "6.1.2");
        TrackerLogger.log(0, "InAppTracker Parameter: " + jsonObj.toString());
        // getString throws for an absent key, e.g. af_extraParams without extra params, which
        // skips the summary log; the exception is swallowed, so the body is still returned.
        try
        {
        	String log = "";
	        if(jsonObj.toString().contains("af_pevent"))
	        {
	        
	        	log = "af_page" + ":" + jsonObj.getString("af_page") + "," + "af_page_detail" + ":" + jsonObj.getString("af_page_detail") + "," + "af_pevent" + ":" + jsonObj.getString("af_pevent") + "," + "af_ptid" + ":" + jsonObj.getString("af_ptid") + "," + "af_pqty" + ":" + jsonObj.getString("af_pqty") + "," + "af_pcurrency" + ":" + jsonObj.getString("af_pcurrency") + "," + "af_pamount" + ":" + jsonObj.getString("af_pamount") + "," + "af_extraParams" + ":" + jsonObj.getString("af_extraParams");
	        	
	        }else{
	        	log = "af_page" + ":" + jsonObj.getString("af_page") + "," + "af_page_detail" + ":" + jsonObj.getString("af_page_detail") + "," + "af_event" + ":" + jsonObj.getString("af_event") + "," + "af_extraParams" + ":" + jsonObj.getString("af_extraParams");
	        	
	        }
	         TrackerLogger.log(4, "Mimeza InAppTracker initialized with : {" + log + "}");	
	         	         
        }catch(Exception e){
        }
        return jsonObj.toString();
    }

    /**
     * Looper that the send loop's messages and TrackerPostTask starts run on.
     */
    public static Looper getHandlerLooper()
    {
        return handler.getLooper();
    }

}
