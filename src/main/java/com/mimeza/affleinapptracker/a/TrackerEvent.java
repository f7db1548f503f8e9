/*
 * Mutable record for one tracked event, with one field per tracker column. source defaults to app
 * and timeSpent defaults to 0. fillFromSession stamps the record with session attributes and with
 * device values from AppInfo, sets mode from the tracking-enabled flag, and copies the session's
 * entry times. TrackerDatabase reads the getters to write a row and calls the setters in
 * cursorToTracker to rebuild one.
 */
package com.mimeza.affleinapptracker.a;

import android.content.Context;
import android.util.Base64;

import com.mimeza.prefs.AppInfo;
import com.mimeza.prefs.TrackerLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerEvent{
    /**
     * Remains 0 until the event is rebuilt from a stored row, because inserts let SQLite assign
     * the id.
     */
    private long urlId;
    private String ad2cId;
    private String page;
    private String pageDetail;
    private String event;
    private String publisher;
    private String subId;
    private String sessionId;
    private String uniqueVisitorCookie;
    private String fingerprint;
    private String operator;
    private String networkType;
    private String version;
    private String odin;
    private String udid;
    private String timeIn;
    private String prevTimeIn;
    private int mode;
    /**
     * Rows read back from the database replace this default with whatever value was stored.
     */
    private String source = "app";
    private String pevent;
    private String ptid;
    /**
     * Being an int, this is always written by insertTracker and defaults to 0.
     */
    private int pqty;
    private String pamount;
    private String pcurrency;
    /**
     * Stored as JSON text and rebuilt through setExtraParams(String).
     */
    private JSONObject extraParams;
    private String prevPage;
    private String timeout;
    /**
     * fillFromSession does not change this, so events it fills carry 0 unless it is set
     * separately.
     */
    private String timeSpent = "0";

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(String timeSpent) {
        this.timeSpent = timeSpent;
    }

    public void setPqty(int pqty) {
        this.pqty = pqty;
    }

    public String getAd2cId() {
        return ad2cId;
    }
    public void setPageDetail(String pageDetail) {
        this.pageDetail = pageDetail;
    }
    public void setAd2cId(String ad2cId) {
        this.ad2cId = ad2cId;
    }
    public String getEvent() {
        return event;
    }
    public void setEvent(String event) {
        this.event = event;
    }
    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }
    
	public String getFingerprint() {
        return fingerprint;
    }
    public int getMode() {
        return mode;
    }
    public String getNetworkType() {
        return networkType;
    }
    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }
    public String getOdin() {
        return odin;
    }
    public void setOdin(String odin) {
        this.odin = odin;
    }
    public String getOperator() {
        return operator;
    }
    public void setOperator(String operator) {
        this.operator = operator;
    }
    public String getPage() {
        return page;
    }
    public void setPage(String page) {
        this.page = page;
    }
    public String getPageDetail() {
        return pageDetail;
    }
    public void setPrevTimeIn(String prevTimeIn) {
        this.prevTimeIn = prevTimeIn;
    }
    public String getPrevTimeIn() {
        return prevTimeIn;
    }
    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setSubId(String subId) { this.subId = subId; }

    public String getSubId() {
        return subId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    public String getSessionId() {
        return sessionId;
    }
    public void setTimeIn(String timeIn) {
        this.timeIn = timeIn;
    }
    public String getTimeIn() {
        return timeIn;
    }
    public void setUdid(String udid) {
        this.udid = udid;
    }
    public String getUdid() {
        return udid;
    }
    public void setUniqueVisitorCookie(String uniqueVisitorCookie) {
        this.uniqueVisitorCookie = uniqueVisitorCookie;
    }
    public String getUniqueVisitorCookie() {
        return uniqueVisitorCookie;
    }
    public long getUrlId() {
        return urlId;
    }
    public void setUrlId(long urlId) {
        this.urlId = urlId;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }
    public String getPevent() {
        return pevent;
    }
    public void setPevent(String pevent) {
        this.pevent = pevent;
    }
    public String getPtid() {
        return ptid;
    }
    public void setPtid(String ptid) {
        this.ptid = ptid;
    }

    public int getPqty() {
        return pqty;
    }
    public void setPamount(String pamount) {
        this.pamount = pamount;
    }
    
    public String getPamount() {
        return pamount;
    }
    public void setPrevPage(String prevPage) {
        this.prevPage = prevPage;
    }
    
    public String getPcurrency() {
        return pcurrency;
    }
    public void setPcurrency(String pcurrency) {
    	// A null argument keeps the current value, so a NULL column read back leaves pcurrency
    	// null.
    	if(pcurrency != null) {
    		this.pcurrency = pcurrency;
    	}
    }
    public void setExtraParams(String extraParamString) {
        try {
        	// Null leaves the current object in place. Malformed JSON is logged, and the field
        	// keeps its previous value.
        	if(extraParamString != null) {
        		this.extraParams = new JSONObject(extraParamString);
        	}
        } catch(JSONException e) {
        	TrackerLogger.log(3, e.getMessage());
        } catch(Exception e) {
        	//Ignore this exception
        }
    }

    public JSONObject getExtraParams() {
        return extraParams;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
    public String getPrevPage() {
        return prevPage;
    }

    /**
     * A null session leaves every field untouched.
     */
    public void fillFromSession(SessionManager session) {
        try {
            if (session != null) {
                Context context = session.getContext();
                // ad2cId is taken from the session key, not from the session id.
                setAd2cId(session.getSessionKey());
                setSessionId(session.getSessionId());
                setPublisher(session.getPublisher());
                setSubId(session.getSubId());
                setUniqueVisitorCookie(session.getUniqueVisitorCookie());
                setFingerprint(session.getFingerprint());
                setOperator(AppInfo.getOperator(context));
                setNetworkType(AppInfo.getNetworkType(context));
                setVersion(AppInfo.getVersionName(context));
                setOdin(AppInfo.getOdinId(context));
                try {
                    // Base64.DEFAULT appends a line break, which trim removes. A null udid throws
                    // here, and the catch leaves the udid field unchanged.
                    byte[] data = Base64.encode(AppInfo.getUdid(context).getBytes(), Base64.DEFAULT);
                    setUdid(new String(data).trim());
                } catch (Exception e) {

                }

                // Mode is always set to 1 or 0, which satisfies the mode column's not-null
                // constraint.
                if(AppInfo.isTrackingEnabled(context))
                    setMode(1);
                else
                    setMode(0);

                // timeIn and timeout both receive the session's timeIn as a decimal string. For
                // example, 1700000000000 becomes "1700000000000" in both fields.
                setTimeIn(session.getTimeIn() +"");
                setTimeout(session.getTimeIn()+"");
                // Before any setTimeIn call, or after destroySession, both session times are 0, so
                // these fields become "0".
                setPrevTimeIn(session.getPrevTimeIn()+"");
            }
        } catch (Exception e) {
            TrackerLogger.log(3, "buildObjectOnSession Exception: " + e.getMessage());
        }
    }
    }
