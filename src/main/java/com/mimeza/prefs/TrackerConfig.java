/*
 * Reads application manifest meta-data to supply settings and to build the tracker request URLs.
 * The typed getters wrap PackageManager meta-data lookups and map failures to sentinels:
 * Integer.MIN_VALUE for ints, false for booleans, null for strings. The URL builders require a
 * nonzero af_cid and append a Base64-encoded device id when one is available. They derive the
 * push, setting and upgrade variants from either the install URL or the event URL. baseUrl is
 * public and mutable, so changing it alters every URL built afterwards.
 */
package com.mimeza.prefs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

/**
 * Configuration manager class, it extracts configurations from
 * application's manifest file for its various settings like
 * tracking url, notification mode & poll interval.
 *
 */
public class TrackerConfig {
    /**
     * Ends with the af_cid parameter so the campaign id can be appended directly. Only a value
     * containing install.php gets the event.php swap in buildInAppTrackerUrl.
     */
    public static String baseUrl = "https://tracker.example/global/install.php?af_cid=";
    public static String pingUrl = "http://ping.example";

    /**
     * Returns the poll interval for downloading data from server periodically
     */
    public static int getPollInterval(Context context) {
        try {
            // Bundle.getInt gives 0 for a missing or non-int key. A missing key, missing meta-data
            // and an explicit 0 therefore all fall back to 3600 seconds.
            int pollInterval = getIntMeta(context, "af_pnt");
            if (pollInterval == Integer.MIN_VALUE || pollInterval == 0)
                return 60 * 60; // default poll interval_second
            return pollInterval;
        } catch(Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
            return 60 * 60; // default poll interval_second
        }
    }

    public static int getSessionTimeout(Context context) {
        try {
            // Same fallback as getPollInterval: unset, zero or unreadable gives 3600 seconds.
            int af_SessionTimeOut = getIntMeta(context, "af_SessionTimeOut");
            if (af_SessionTimeOut == Integer.MIN_VALUE || af_SessionTimeOut == 0)
                return 60 * 60;// default timeout_second
            return af_SessionTimeOut;
        } catch (Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
            return 60 * 60;// default timeout_second
        }
    }

    /**
     * Returns true if push notification enabled from manifest
     */
    public static boolean isPushNotificationEnabled(Context context) {
        boolean isPushEnabled = false;
        try {
            isPushEnabled = getBooleanMeta(context, "af_PushNotification");
        } catch(Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
        }
        return isPushEnabled;
    }

    /**
     * Returns true if log level set to debug from manifest
     */
    public static boolean isDebugMode(Context context) {
        try {
            return getBooleanMeta(context, "af_DebugMode");
        } catch (Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Builds the install URL: baseUrl plus the campaign id, then &af_udid= with the Base64 device
     * id and &json=1, or just &json=1 when there is no device id. Example: campaign id 42 with no
     * device id gives baseUrl followed by 42&json=1. Returns null when af_cid is 0 or unreadable.
     */
    public static String getDownloadUrl(Context context) {
        String downloadUrl = null;
        try {
            // try to get the campaign id, else return null
            if (getIntMeta(context, "af_cid") == Integer.MIN_VALUE || getIntMeta(context, "af_cid") == 0) {
                return null; //campaign id is required
            } //building download url
            String udid = null;
            // A Base64 failure only leaves udid null, so the URL is built without the device id.
            if (AppInfo.getUdid(context) != null) {
                try {
                    byte[] encodedUdidBytes = Base64.encode(AppInfo.getUdid(context).getBytes(), Base64.DEFAULT);
                    udid = new String(encodedUdidBytes);
                } catch (Exception ex) {
                }
            }
            downloadUrl = baseUrl + getIntMeta(context, "af_cid");
            if (udid != null) {
                // Base64.DEFAULT ends its output with a newline, which trim removes before the
                // value enters the query string.
                downloadUrl += "&af_udid" + "=" + udid.trim() + "&json=1";
            } else {
                downloadUrl += "&json=1";
            }
        } catch(Exception ex) {
            TrackerLogger.log(3, "getDownloadUrl Exception: " + ex.getMessage());
            TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
        }
        return downloadUrl;
    }

    /**
     * Event URL with &json=1 appended; null when no campaign id is configured.
     */
    public static String getJsonUrl(Context context) {
        try {
            if (buildInAppTrackerUrl(context) == null) {
                return null;
            }
            return buildInAppTrackerUrl(context) + "&json=1";
        } catch(Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
            TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
        }
        return null;
    }

    /**
     * Builds the event URL that the JSON, setting, push and stripped URLs start from. With a base
     * containing install.php, that name becomes event.php before the campaign id. Then &af_udid=
     * with the Base64 id is added when a device id exists, with no json flag here. Returns null
     * when af_cid is 0 or unreadable.
     */
    private static String buildInAppTrackerUrl(Context context){
        String trackerUrl= null;
        String udid = null;
        try {
            if (getIntMeta(context, "af_cid") == Integer.MIN_VALUE || getIntMeta(context, "af_cid") == 0) {
                return null; //campaign id is required
            } //building tracker url
            if (AppInfo.getUdid(context) != null) {
                try {
                    byte[] encodedUdidBytes = Base64.encode(AppInfo.getUdid(context).getBytes(), Base64.DEFAULT);
                    udid = new String(encodedUdidBytes);
                } catch (Exception ex) {
                }
            }

            // A base without install.php is used unchanged, so the event URL then differs from the
            // install URL only in its json flag.
            if(baseUrl.contains("install.php")){
                trackerUrl = baseUrl.replace("install.php", "event.php") + getIntMeta(context, "af_cid");
                if (udid != null) {
                    trackerUrl += "&af_udid" + "=" + udid.trim();
                }
            } else {
                trackerUrl = baseUrl + getIntMeta(context, "af_cid");
                if (trackerUrl != null && udid != null) {
                    trackerUrl += "&af_udid" + "=" + udid.trim();
                }
            }
        }catch(Exception ex){
            TrackerLogger.log(3, "getInAppTrackerURL Exception: " + ex.getMessage());
            TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
        }
        return trackerUrl;
    }

    /**
     * Event URL with &af_setting=1&json=1 appended; null without a campaign id.
     */
    public static String getSettingUrl(Context context) {
        try {
            if (buildInAppTrackerUrl(context) == null) {
                return null;
            }
            return buildInAppTrackerUrl(context) + "&af_setting=1" + "&json=1";
        }  catch (Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
            TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
        }
        return null;
    }

    /**
     * Appends &versionUpgrade=1 after the install URL's &json=1; each call builds the install URL
     * twice, reading meta-data and the device id each time.
     */
    public static String getUpgradeUrl(Context context) {
        try {
            if (getDownloadUrl(context) == null) {
                return null;
            }
            return getDownloadUrl(context) + "&versionUpgrade=1";
        }  catch(Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
            TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
        }
        return null;
    }

    /**
     * JSON event URL plus &af_pushopen=1; null without a campaign id.
     */
    public static String getPushOpenUrl(Context context) {
        try {
            if (getJsonUrl(context) == null) {
                return null;
            }
            return getJsonUrl(context) + "&af_pushopen=1";
        } catch (Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
            TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
        }
        return null;
    }

    /**
     * JSON event URL plus &af_pushreceive=1; null without a campaign id.
     */
    public static String getPushReceiveUrl(Context context) {
        try {
            if (getJsonUrl(context) == null) {
                return null;
            }
            return getJsonUrl(context) + "&af_pushreceive=1";
        } catch (Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
            TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
        }
        return null;
    }

    /**
     * Rewrites the JSON event URL in three steps. It replaces every occurrence of the campaign
     * id's decimal text with the stored reid. It removes each occurrence of the stored r53 value
     * followed by a dot, unless r53 is empty or 0. Then it appends the stored web-open parameters.
     * Any exception, including a null URL when there is no campaign id, returns null.
     */
    public static String getStrippedUrl(Context context) {
        try {
            String url = getJsonUrl(context);
            url = url.replace(String.valueOf(getIntMeta(context, "af_cid")), TrackerPrefs.getReid(context));
            String r53 = TrackerPrefs.getR53(context).trim();
            if (r53.length() > 0 && r53.equalsIgnoreCase("0") == false) {
                url = url.replace(r53 + ".", "");
            }
            url = url + TrackerPrefs.getWebOpenParams(context);
            return url;
        } catch (Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
            TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
        }
        return null;
    }

    /**
     * Install URL with &versionUpgrade=1&updateRegId=1 appended; null without a campaign id.
     */
    public static String getUpgradeRegIdUrl(Context context) {
        try {
            if (getDownloadUrl(context) == null) {
                return null;
            }
            return getDownloadUrl(context) + "&versionUpgrade=1" + "&updateRegId=1";
        } catch(Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
            TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
        }
        return null;
    }

    public static String getAppStoreName(Context context) {
        try {
            return getStringMeta(context, "af_appStoreName");
        } catch (Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
            return null;
        }
    }

    /**
     * This methods returns senderId to send to GCM. It looks for SENDER_ID value in application manifest.
     * It can be configured like this - &lt;meta-data android:name="SENDER_ID" android:value="senderid:some_value" /&gt;.
     * The value of SENDER_ID should be actual GCM senderId or a Project ID.
     *
     * @return senderId or null.
     */
    public static String getSenderId(Context context) {
        // Removes every senderid: marker, so senderid:12345 gives 12345. A purely numeric manifest
        // value is stored as a number, which getString would not return, so the prefix keeps the
        // value a string. Returns null when the key is absent or unreadable.
        String senderId = null;
        try {
            senderId = getStringMeta(context, "SENDER_ID");
            if (TextUtils.isEmpty(senderId) == false) {
                senderId = senderId.replace("senderid:", "");
            }
        } catch (Exception ex) {
        }
        return senderId;
    }
    /**
     * returns boolean configuration value from manifest file
     */
    public static boolean getBooleanMeta(Context context, String key) {
        // Bundle.getBoolean gives false for a missing or non-boolean key, so absent, unreadable
        // and false look the same to callers.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return false;
            }
            return ai.metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * returns string configuration value from manifest file
     */
    public static String getStringMeta(Context context, String key) {
        // Bundle.getString gives null for a missing or non-string key.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return null;
            }
            return ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            TrackerLogger.log(3, "NameNotFoundException: " + e.getMessage());
        } catch (Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
        }
        return null;
    }

    /**
     * returns int configuration value from manifest file
     */
    public static int getIntMeta(Context context, String key) {
        // Integer.MIN_VALUE marks a null context, no meta-data or a failed lookup, while a missing
        // key yields Bundle's default of 0. Callers must check both values.
        try {
            if (context == null)
                return Integer.MIN_VALUE;

            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai.metaData == null) {
                return Integer.MIN_VALUE;
            }
            return ai.metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            TrackerLogger.log(1, "PackageManager.NameNotFoundException: " + e.getMessage());
        } catch (Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
        }
        return Integer.MIN_VALUE;
    }

    public static boolean isPushReceiveEvent(Context context) {
        boolean isPushReceiveEvent = false;
        try {
            isPushReceiveEvent = getBooleanMeta(context, "af_PushReceiveEvent");
            // The value is printed only while TrackerLogger debug output is on.
            TrackerLogger.log(0, "isPushReceiveEvent : " + isPushReceiveEvent);
        } catch(Exception ex) {
        }
        return isPushReceiveEvent;
    }

    public static String getDdSource(Context context) {
        return getStringMeta(context, "af_DDSource");
    }
}
