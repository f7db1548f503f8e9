/*
 * Holds one in-memory tracking session, made of a session id and several attribution values:
 * publisher, sub id, visitor cookie, fingerprint, timeout and install date. The session id is a
 * device identifier followed by the start time in seconds. The constructor restores the
 * attribution values from default SharedPreferences. parseResult overwrites them from a JSON reply
 * and writes them back to the same preferences. isSessionTimedOut compares the time elapsed since
 * sessionStart with a configured limit in seconds. destroySession zeroes the timestamps and
 * removes most of the stored values. TrackerEvent.fillFromSession reads the getters to stamp each
 * event, and setTimeIn supplies its entry times.
 */
package com.mimeza.affleinapptracker.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mimeza.prefs.AppInfo;
import com.mimeza.prefs.TrackerConfig;
import com.mimeza.prefs.TrackerLogger;
import com.mimeza.prefs.TrackerPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    /**
     * Wall-clock milliseconds at construction. destroySession sets it to 0, and after that
     * isSessionTimedOut measures from the epoch, so it always reports a timeout.
     */
    private long sessionStart = 0;
    /**
     * Set only when isSessionTimedOut detects a timeout, and reset to 0 by destroySession.
     */
    private long lastSessionCheck = 0;
    private String sessionId;
    private String sessionKey;
    private Context context;
    private String publisher;
    private String uniqueVisitorCookie;
    private String fingerprint;
    /**
     * Kept as the raw string received under af_time and stored under the utimeout preference key.
     */
    private String sessionTimeout;
    private String installDate;
    private String subId;
    private long timeIn = 0;
    /**
     * Holds the timeIn value from before the latest setTimeIn call. See setTimeIn for how it is
     * seeded.
     */
    private long prevTimeIn = 0;

    public SessionManager(Context context){
        try{
            this.context = context;
            sessionStart = System.currentTimeMillis();
            // For example, with an identifier of abc and sessionStart 1700000000123 ms, sessionId
            // becomes abc1700000000.
            String tempSessionId = TrackerPrefs.getOdin(this.context);
            if (tempSessionId != null) {
                // Integer division drops the milliseconds, so two managers created within the same
                // second on the same device get equal ids.
                sessionId = tempSessionId + String.valueOf(sessionStart / 1000);
            } else {
                sessionId = AppInfo.getUdid(this.context) + String.valueOf(sessionStart / 1000);
            }

            //Session values persisted in shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
            // Each contains check leaves its field null when the key is absent, for example after
            // destroySession has removed it.
            if(prefs.contains("af_publisher")){
                publisher = prefs.getString("af_publisher", null);
            }
            if(prefs.contains("af_installDate")){
                installDate = prefs.getString("af_installDate", null);
            }
            if(prefs.contains("af_subid")){
                subId = prefs.getString("af_subid", null);
            }

            // The database column-name constants double as preference keys here. parseResult and
            // destroySession use the same keys.
            if(prefs.contains(TrackerDatabase.UNIQUEVISITORCOOKIE)){
                uniqueVisitorCookie = prefs.getString(TrackerDatabase.UNIQUEVISITORCOOKIE, null);
            }

            if(prefs.contains(TrackerDatabase.FINGERPRINT)){
                fingerprint = prefs.getString(TrackerDatabase.FINGERPRINT, null);
            }


            if(prefs.contains("utimeout")){
                sessionTimeout = prefs.getString("utimeout", null);
            }

        }catch (Exception e){
            // Any failure is only logged, so the caller still receives a partly initialised
            // object.
            TrackerLogger.log(3, "SessionObject Exception: " + e.getMessage());
        }
    }

    /**
     * The constructor catches its own exceptions, so failures inside it still produce an object
     * here rather than null.
     */
    public static SessionManager create(Context context){
        //Return Session Object
        try{
            return new SessionManager(context);
        }catch (Exception e){

        }

        return null;
    }

    // Check if session is timed out
    public boolean isSessionTimedOut(){
        // If the stored timeout cannot be parsed, this stays 0. Elapsed time is never below 0 ms,
        // so every check then reports a timeout.
        int sessionTimeOut = 0;
        boolean sessionTimeOutvalue = false;

        try {
            // A timeout string stored in preferences takes precedence over the TrackerConfig
            // default.
            if(TrackerPrefs.getSessionTimeOut(context) != null){
                try{
                    sessionTimeOut = Integer.parseInt(TrackerPrefs.getSessionTimeOut(context));
                    TrackerLogger.log(0, "isSessionTimeOut sessionTimeOut: "+sessionTimeOut);
                }catch(Exception e)
                {
                    TrackerLogger.log(0, "isSessionTimeOut sessionTimeOut Exception: "+e.getMessage());
                }
            }else{
                sessionTimeOut = TrackerConfig.getSessionTimeout(context);
            }

            long currentTime = System.currentTimeMillis();
            long timeDifference = currentTime - sessionStart;
            // Seconds are converted to milliseconds in long arithmetic, so large values cannot
            // overflow int. Example: a 1800 s limit is 1,800,000 ms, so a session started 600,000
            // ms ago is not timed out.
            if(timeDifference < (long) sessionTimeOut * 1000){
                return sessionTimeOutvalue;
            }else{
                lastSessionCheck = currentTime;
                sessionTimeOutvalue = true;
            }
        }
        catch (Exception e){
            // Any unexpected failure is treated as not timed out.
            sessionTimeOutvalue = false;
        }

        return sessionTimeOutvalue;
    }

    //Destroy Session and reset the necessary information
    public void destroySession(){
        try {
            prevTimeIn = 0;
            timeIn = 0;
            lastSessionCheck = 0;
            // sessionId is not regenerated, so events after this still carry the old id, while the
            // next isSessionTimedOut returns true.
            sessionStart = 0;

            //Clear the session values persisted in shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor  editor = prefs.edit();
            // Putting null through a SharedPreferences editor removes the key. af_subid and
            // sessionId are not cleared here.
            editor.putString("af_publisher", null);
            editor.putString(TrackerDatabase.UNIQUEVISITORCOOKIE, null);
            editor.putString(TrackerDatabase.FINGERPRINT, null);
            editor.putString("utimeout", null);
            editor.putString("af_installDate", null);
            // commit writes synchronously, so the removals are on disk before this method returns.
            editor.commit();

        } catch (Exception e) {
            TrackerLogger.log(3, "destroySession Exception: " + e.getMessage());
        }
    }

    public String getSessionId(){
        return sessionId;
    }

    public String getFingerprint() {
        return  fingerprint;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getSubId() {
        return subId;
    }

    public String getUniqueVisitorCookie() {
        return uniqueVisitorCookie;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public Context getContext() {
        return context;
    }

    public long getTimeIn() {
        return timeIn;
    }

    /**
     * On the first call prevTimeIn is 0, so it is set equal to the new value. Calls with 100, then
     * 250, then 400 leave prevTimeIn/timeIn at 100/100, then 100/250, then 250/400.
     */
    public void setTimeIn(long timeIn) {
        this.prevTimeIn = this.timeIn;
        this.timeIn = timeIn;
        if (this.prevTimeIn == 0) {
            this.prevTimeIn = this.timeIn;
        }
    }

    public long getPrevTimeIn() {
        return prevTimeIn;
    }

    public void parseResult(String result) {
        // Null or empty input leaves every field and preference unchanged.
        if (TextUtils.isEmpty(result)) {
            return;
        }

        try {
            TrackerLogger.log(1, "parseResult: " + result);
            JSONObject jObj = new JSONObject(result);
            // Reached only once the reply has parsed as a JSON object.
            TrackerLogger.log(4,"Mimeza InAppTracking successful");

            String tid = null;
            // Only keys present in the reply overwrite a field. Absent keys keep the values
            // restored from preferences or from an earlier reply.
            if (jObj.has("af_tid")) {
                tid = jObj.getString("af_tid");
            }

            if (jObj.has("af_publisher")) {
                publisher = jObj.getString("af_publisher");
            }

            if (jObj.has("af_subid")) {
                subId = jObj.getString("af_subid");
            }

            if (jObj.has("af_guid")) {
                uniqueVisitorCookie = jObj.getString("af_guid");
            }

            if (jObj.has("af_fingerprint")) {
                fingerprint = jObj.getString("af_fingerprint");
            }

            if (jObj.has("af_time")) {
                sessionTimeout = jObj.getString("af_time");
            }

            if (jObj.has("af_installDate")) {
                installDate = jObj.getString("af_installDate");
            }

            TrackerLogger.log(0, "sessionId: " + tid + ", publisher: " + publisher + ", uniqueVisitorCookie: " + uniqueVisitorCookie + ", fingerprint: " + fingerprint + ", utimeout: " + sessionTimeout + ", mInstallDate: " + installDate + ", mSubid: " + subId);

            //Persist the received session values in shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // The af_tid value is stored under the sessionId preference, but the sessionId field
            // keeps its device-and-time value.
            editor.putString("sessionId", tid);
            try {
                // The publisher is persisted only when none is stored, so the first one received
                // stays in preferences while the field holds the latest one. destroySession
                // removes it, which lets the next reply store a new one.
                String existingPublisher = prefs.getString("af_publisher", null);
                if (existingPublisher == null) {
                    editor.putString("af_publisher", publisher);
                }
            } catch( Exception e) {
                TrackerLogger.log(3, "Inapp Response Publisher Data Exception: " + e.getMessage());
            }
            // These are written on every parse. A null field removes the matching key.
            editor.putString(TrackerDatabase.UNIQUEVISITORCOOKIE, uniqueVisitorCookie);
            editor.putString(TrackerDatabase.FINGERPRINT, fingerprint);
            editor.putString("utimeout", sessionTimeout);
            editor.putString("af_installDate", installDate);
            editor.putString("af_subid", subId);
            editor.commit();

        } catch (JSONException e) {
            // A malformed reply is logged here. Fields assigned before the failure keep their new
            // values, and nothing is persisted.
            TrackerLogger.log(2, "JSONException: " +e.getMessage());
        } catch (Exception e) {
            TrackerLogger.log(2, "Exception: " +e.getMessage());
        }

    }
}
