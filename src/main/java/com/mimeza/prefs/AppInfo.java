package com.mimeza.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;
import java.util.Currency;

/**
 * Device and app facts sent with every tracking request.
 * Each returns null where the device has no such value.
 */
public class AppInfo {

    /**
     * Returns the app's version code, which changes with every upgrade
     */
    public static String getAppVersion(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception ex) {
            TrackerLogger.log(3, "getAppVersion Exception: " + ex.getMessage());
            return null;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            TrackerLogger.log(3, "getVersionName Exception: " + ex.getMessage());
            return null;
        }
    }

    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the unique device id: the IMEI where the device gives it, else the Android id
     */
    public static String getUdid(Context context) {
        String imei = getImei(context);
        return TextUtils.isEmpty(imei) ? getAndroidId(context) : imei;
    }

    /**
     * Returns the ODIN-1 of the device (SHA-1 hex of the Android id) and keeps it in the prefs
     */
    public static String getOdinId(Context context) {
        try {
            String androidId = getAndroidId(context);
            if (androidId == null) {
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder odin = new StringBuilder();
            for (byte b : digest.digest(androidId.getBytes("iso-8859-1"))) {
                odin.append(String.format("%02x", b & 0xFF));
            }
            TrackerPrefs.setOdin(context, odin.toString());
            return odin.toString();
        } catch (Exception ex) {
            TrackerLogger.log(3, "getOdinId Exception: " + ex.getMessage());
            return null;
        }
    }

    public static String getOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getNetworkOperatorName();
            return TextUtils.isEmpty(operator) ? null : operator;
        } catch (Exception ex) {
            return null;
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the type of the connected network, such as WIFI or MOBILE
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return (info == null || !info.isConnected()) ? null : info.getTypeName();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static String getDeviceMake() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the screen size in pixels as width x height
     */
    public static String getScreenSize() {
        try {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            return dm.widthPixels + "x" + dm.heightPixels;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the Google advertising id; it must not be called on the main thread
     */
    public static String getAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Throwable th) {
            TrackerLogger.log(1, "getAdvertisingId: " + th);
            return null;
        }
    }

    /**
     * Returns false only when the user has limited ad tracking; it must not be called on the main thread
     */
    public static boolean isTrackingEnabled(Context context) {
        try {
            return !AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
        } catch (Throwable th) {
            return true;
        }
    }

    public static boolean isValidCurrency(String currencyCode) {
        try {
            return Currency.getInstance(currencyCode) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
