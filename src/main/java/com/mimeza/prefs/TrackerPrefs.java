package com.mimeza.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

/**
 * This class handles Shared Preferences.
 * Caches preferences to avoid multiple calls to preference manager.
 */
public class TrackerPrefs {
    private static SharedPreferences cachedPrefs = null;
    public static String fallback = "";

    public static SharedPreferences getPrefs(Context context) {
        try {
            if (cachedPrefs == null) {
                cachedPrefs = context.getApplicationContext().getSharedPreferences(
                        "MimezaTrackerSDK", Context.MODE_PRIVATE);
            }
        } catch (Exception e) { }
        return cachedPrefs;
    }

    /**
     * Set's registering flag in preferences
     *
     * @param context activity or application context
     * @param value boolean value to set
     */
    public static void setRegistering(Context context, boolean value) {
        try {
            Editor editor = getPrefs(context).edit();
            editor.putBoolean("registering", value);
            editor.commit();
        } catch (Exception e) { }
    }

    public static void setRegistered(Context context, boolean value) {
        try {
            Editor editor = getPrefs(context).edit();
            editor.putBoolean("registered", value);
            editor.commit();
        } catch (Exception e) { }
    }

    /**
     * Returns the registering flag
     *
     * @param context activity or application context
     * @return registering flag from SharedPref
     */
    public static boolean isRegistering(Context context) {
        try {
            return getPrefs(context).getBoolean("registering", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the registration id from SharedPref
     *
     * @param context activity or application context
     * @return registration id from SharedPref
     */
    public static String getRegistrationId(Context context) {
        try {
            return getPrefs(context).getString("registration_id", "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the registration id in SharedPref
     *
     * @param context activity or application context
     * @param value id to store
     */
    public static void setRegistrationId(Context context, String value) {
        try {
            Editor editor = getPrefs(context).edit();
            editor.putString("registration_id", value);
            editor.commit();
        } catch (Exception e) { }
    }

    /**
     * Stores the app version in SharedPref
     *
     * @param context activity or application context
     */
    public static void saveAppVersion(Context context) {
        try {
            Editor editor = getPrefs(context).edit();
            editor.putString("app_ver", AppInfo.getAppVersion(context));
            editor.commit();
        } catch (Exception e) { }
    }

    /**
     * Returns the app version stored in SharedPrefs
     *
     * @param context activity or application context
     * @return the app version from SharedPrefs
     */
    public static String getAppVersion(Context context) {
        try {
            return getPrefs(context).getString("app_ver", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the download count in SharedPref
     *
     * @param context activity or application context
     * @param value download count to set
     */
    public static void setDownloadCount(Context context, int value) {
        try {
            Editor editor = getPrefs(context).edit();
            editor.putInt("download_count", value);
            editor.commit();
        } catch (Exception e) { }
    }

    /**
     * Returns the download count from SharedPref
     *
     * @param context activity or application context
     * @return the download count from SharedPrefs
     */
    public static int getDownloadCount(Context context) {
        try {
            return getPrefs(context).getInt("download_count", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * returns the refferer from SharedPref
     *
     * @param context activity or application context
     * @return the refferer from SharedPrefs
     */
    public static String getReferrer(Context context) {
        try {
            return getPrefs(context).getString("referrer", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * sets refferer in SharedPref
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setReferrer(Context context, String value) {
        try {
            Editor editor = getPrefs(context).edit();
            editor.putString("referrer", value);
            editor.commit();
        } catch (Exception e) { }
    }

    /**
     * sets pns timer flag in SharedPref; clears the push id when both timers are off
     *
     * @param context activity or application context
     * @param value boolean value true/false
     */
    public static void setPnsTimer(Context context, boolean value) {
        try {
            boolean timerStatus = getPrefs(context).getBoolean("pushreceive_timer", false);

            Editor editor = getPrefs(context).edit();
            editor.putBoolean("pns_timer", value);
            if (!value && !timerStatus) {
                editor.putString("push_id", "");
            }
            editor.commit();
        } catch (Exception e) { }
    }

    /**
     * sets push receive flag in SharedPref
     *
     * @param context activity or application context
     * @param value boolena value true/false
     */
    public static void setPushReceiveTimer(Context context, boolean value) {
        try {
            Editor editor = getPrefs(context).edit();
            editor.putBoolean("pushreceive_timer", value);
            editor.commit();
        } catch (Exception e) { }
    }

    /**
     * sets push id in SharedPref
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setPushId(Context context, String value) {
        try {
            Editor editor = getPrefs(context).edit();
            editor.putString("push_id", value);
            editor.commit();
        } catch (Exception e) { }
    }

    /**
     * sets re_id in SharedPref
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setReid(Context context, String value) {
        try {
            Editor editor = getPrefs(context).edit();
            editor.putString("reid", value);
            editor.commit();
        } catch (Exception e) { }
    }

    /**
     * returns the value of pns timer from SharedPref
     *
     * @param context activity or application context
     * @return returns boolean value true/false
     */
    public static boolean isPnsTimer(Context context) {
        try {
            return getPrefs(context).getBoolean("pns_timer", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * returns the value of push id from SharedPref
     *
     * @param context activity or application context
     * @return returns the push id in SharedPref
     */
    public static String getPushId(Context context) {
        try {
            return getPrefs(context).getString("push_id", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * returns the re_id saved in SharedPref
     *
     * @param context activity or application context
     * @return returns the stored re_id in SharedPref
     */
    public static String getReid(Context context) {
        try {
            return getPrefs(context).getString("reid", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * sets latest odin in SharedPref
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setOdin(Context context, String value) {
        try {
            if ((value != null) && (value.length() > 1)) {
                Editor editor = getPrefs(context).edit();
                editor.putString("odin", value);
                editor.commit();
            }
        } catch (Exception e) { }
    }

    /**
     * returns the latest odin value from SharedPref
     *
     * @param context activity or application context
     * @return the latest odin in sharedPref
     */
    public static String getOdin(Context context) {
        try {
            return getPrefs(context).getString("odin", "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * stores publisher name in SharedPref
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setPublisher(Context context, String value) {
        try {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_publisher", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "savePublisher Exception: " + e.getMessage());
        }
    }

    /**
     * returns push enable flag from SharedPref
     *
     * @param context activity or application context
     * @return value true if push is enabled
     */
    public static boolean isPushEnabled(Context context) {
        boolean pushState = false;
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).contains("mimezaPushNotification")) {
                String pushValue = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("mimezaPushNotification", null);
                if ((pushValue != null) && (pushValue.equals("1"))) {
                    pushState = true;
                }
            }
        } catch (Exception e) {
            TrackerLogger.log(3, "isPushEnable Exception: " + e.getMessage());
        }
        return pushState;
    }

    /**
     * sets In app tracking flag in SharedPref
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setInAppTrackingFlag(Context context, String value) {
        try {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_InAppTracking", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "setInAppTrackingFlag Exception: " + e.getMessage());
        }
    }

    /**
     * returns inAppTracking flag from SharedPref
     *
     * @param context activity or application context
     * @return true unless In App Tracking is set to "0"
     */
    public static boolean isInAppTracking(Context context) {
        boolean inappTracking = true;
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).contains("af_InAppTracking")) {
                String appTrackingFlag = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("af_InAppTracking", "1");
                if ((appTrackingFlag != null) && appTrackingFlag.equals("0")) {
                    inappTracking = false;
                }
            }
        } catch (Exception e) {
            TrackerLogger.log(3, "isInAppTracking Exception: " + e.getMessage());
        }
        return inappTracking;
    }

    /**
     * stores debug flag in SharedPref
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setDebugFlag(Context context, String value) {
        try {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_DebugMode", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "setDebugFlag Exception: " + e.getMessage());
        }
    }

    /**
     * returns debug flag value from SharedPref
     *
     * @param context activity or application context
     * @return True if Debug is enabled
     */
    public static boolean isDebugOn(Context context) {
        boolean debugFlag = false;
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).contains("af_DebugMode")) {
                String debugMode = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("af_DebugMode", null);
                if ((debugMode != null) && debugMode.equals("1")) {
                    debugFlag = true;
                }
            }
        } catch (Exception e) {
            TrackerLogger.log(3, "isDebugOn Exception: " + e.getMessage());
        }
        return debugFlag;
    }

    /**
     * sets session time out in SharedPref
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setSessionTimeOut(Context context, String value) {
        try {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_SessionTimeOut", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "setSessionTimeOut Exception: " + e.getMessage());
        }
    }

    /**
     * returns the session time out stored in SharedPref
     *
     * @param context activity or application context
     * @return Session Time Out value
     */
    public static String getSessionTimeOut(Context context) {
        String sessionTimeOut = null;
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).contains("af_SessionTimeOut")) {
                sessionTimeOut = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("af_SessionTimeOut", null);
            }
        } catch (Exception e) {
            TrackerLogger.log(3, "getSessionTimeOut Exception: " + e.getMessage());
        }
        return sessionTimeOut;
    }

    /**
     * stores network timeout in SharedPref
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setNetworkTimeOut(Context context, String value) {
        try {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_NetworkTimeOut", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "setNetworkTimeout Exception: " + e.getMessage());
        }
    }

    /**
     * returns network time out from SharedPref
     *
     * @param context activity or application context
     * @return network time out value
     */
    public static String getNetworkTimeOut(Context context) {
        String networkTimeOut = null;
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).contains("af_NetworkTimeOut")) {
                networkTimeOut = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("af_NetworkTimeOut", null);
            }
        } catch (Exception e) {
            TrackerLogger.log(3, "getNetworkTimeOut Exception: " + e.getMessage());
        }
        return networkTimeOut;
    }

    /**
     * sets pnt value in SharedPref
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setPnt(Context context, String value) {
        try {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_pnt", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "setDebugFlag Exception: " + e.getMessage());
        }
    }

    /**
     * returns pnt value from SharedPref
     *
     * @param context activity or application context
     * @return stored pnt value
     */
    public static String getPnt(Context context) {
        String pnt = null;
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).contains("af_pnt")) {
                pnt = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("af_pnt", null);
            }
        } catch (Exception e) {
            TrackerLogger.log(3, "getPNT Exception: " + e.getMessage());
        }
        return pnt;
    }

    /**
     * sets offline tracking flag in SharedPref
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setOfflineTracker(Context context, String value) {
        try {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_OfflineTracker", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "setOfflineTracker Exception: " + e.getMessage());
        }
    }

    /**
     * returns offline tracking status from SharedPref
     *
     * @param context activity or application context
     * @return true unless offline tracking is set to "0"
     */
    public static boolean isOfflineTracking(Context context) {
        boolean offlinetracking = true;
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).contains("af_OfflineTracker")) {
                String offlineTracker = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("af_OfflineTracker", "1");
                if ((offlineTracker != null) && offlineTracker.equals("0")) {
                    offlinetracking = false;
                }
            }
        } catch (Exception e) {
            TrackerLogger.log(3, "getOfflineTracking Exception: " + e.getMessage());
        }
        return offlinetracking;
    }

    /**
     * stores installation date in SharedPreferences
     *
     * @param context activity or application context
     * @param value value to set
     */
    public static void setInstallDate(Context context, String value) {
        try {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_installDate", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "saveInstallDate Exception: " + e.getMessage());
        }
    }

    /**
     * stores download tid in SharedPref
     *
     * @param context activity or application context
     * @param value tid value to set
     */
    public static void setDownloadTid(Context context, String value) {
        try {

            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_tid", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "saveDownload_tid Exception: " + e.getMessage());
        }
    }

    /**
     * stores download subId in SharedPref
     *
     * @param context activity or application context
     * @param value subId to set
     */
    public static void setDownloadSubId(Context context, String value) {
        try {

            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_subid", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "saveDownloadSubId Exception: " + e.getMessage());
        }
    }

    /**
     * sets assetKey in SharedPref
     *
     * @param context activity or application context
     * @param value asset_key to set
     */
    public static void setAssetKey(Context context, String value) {
        try {

            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_ak", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "setAssetKey Exception: " + e.getMessage());
        }
    }

    /**
     * returns assetKey from SharedPref
     *
     * @param context activity or application context
     * @return returns assetKey from SharedPref
     */
    public static String getAssetKey(Context context) {
        String assetKey = null;
        try {

            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).contains("af_ak")) {
                assetKey = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("af_ak", null);
            }
        } catch (Exception e) {
            TrackerLogger.log(3, "getAssetKey Exception: " + e.getMessage());
        }
        return assetKey;
    }

    /**
     * sets r53 value in SharedPref
     *
     * @param context activity or application context
     * @param value r53 value to set
     */
    public static void setR53(Context context, String value) {
        try {

            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("af_r53", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "setR53 Exception: " + e.getMessage());
        }
    }

    /**
     * returns r53 value from SharedPref
     *
     * @param context activity or application context
     * @return returns r53 from SharedPref
     */
    public static String getR53(Context context) {
        String r53 = null;
        try {
            r53 = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("af_r53", "");
        } catch (Exception e) {
            TrackerLogger.log(3, "getR53 Exception: " + e.getMessage());
        }
        return r53;
    }

    /**
     * stores web open parameters in SharedPref
     *
     * @param context activity or application context
     * @param value parameters in string to set
     */
    public static void setWebOpenParams(Context context, String value) {
        try {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("webOpenParms", value);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "setWebOpenParms Exception: " + e.getMessage());
        }
    }

    /**
     * returns webOpenParms saved in SharedPref
     *
     * @param context activity or application context
     * @return returns webOpenParms saved in SharedPref
     */
    public static String getWebOpenParams(Context context) {
        String webOpenParms = null;
        try {
            webOpenParms = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("webOpenParms", "");
        } catch (Exception e) {
            TrackerLogger.log(3, "getWebOpenParms Exception: " + e.getMessage());
        }
        return webOpenParms;
    }
}
