/*
 * Static logger that writes to logcat only while the debug flag is on, and can also append
 * timestamped lines to a file. init sets that flag from a stored preference, or from the manifest
 * when the preference is off. Calls made before init print nothing, because the flag starts false.
 * logToFile picks a directory on its first debug call and keeps the chosen path for the rest of
 * the process. It prefers external storage, then the cache directory of the given or remembered
 * Context.
 */
package com.mimeza.prefs;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logger writing to logcat and, in debug mode, to a log file
 *
 */
public class TrackerLogger {
    private static String tag = "SampleTrackerSDK";
    private static String testTag = "Testing";
    private static boolean debugOn;
    /**
     * Becomes true only when init finishes without throwing.
     */
    public static boolean initialized;
    private static String logFileName = "SampleTrackerSDK.txt";
    private static String logFilePath;
    private static File logFile;
    // Debug levels as of android.util.Log where:
    // the value 0 = Log.d, 1 = Log.i, 2 = Log.w, 3 = Log.e, 4 = Log.i in Testing tag and 5 = Log.v (All logs)
    // See init() method in this class for configurations
    private static int logLocation = -1; // will be either 0, 1, 2 where 1 = SD card, 2 = cache dir, 0 = no log file
    /**
     * Set when logToFile picks the cache directory of the Context it was given.
     */
    private static Context appContext = null;

    /**
     * The preference flag wins, and the manifest af_DebugMode is read only when it is off. The log
     * call runs after debugOn is set, so it is actually printed.
     */
    public static void init(Context applicationContext) {
        try {
            if (TrackerPrefs.isDebugOn(applicationContext)) {
                debugOn = true;
                log(0, "GKIMLog config debugOn: ");
            }
            // otherwise the debug flag is read from the manifest
            else {
                debugOn = TrackerConfig.isDebugMode(applicationContext);
            }
            initialized = true;
        } catch (Exception ex) {
            Log.i(tag, "Exception: " + ex.getMessage());
        }
    }

    /**
     * Prints nothing while debugOn is false, including before init. Levels outside 0 to 5 are
     * logged verbose, the same as 5.
     */
    public static void log(int logLevel, String message) {
        try {
            if (debugOn) {
                switch (logLevel) {
                    case 0:
                        Log.d(tag, message);
                        break;
                    case 1:
                        Log.i(tag, message);
                        break;
                    case 2:
                        Log.w(tag, message);
                        break;
                    case 3:
                        Log.e(tag, message);
                        break;
                    case 4:
                        Log.i(testTag, message);
                        break;
                    case 5:
                        Log.v(tag, message);
                        break;
                    default:
                        Log.v(tag, message);
                }
            }
        } catch (Exception ex) {
            Log.i(tag, "Exception: " + ex.getMessage());
        }
    }

    /**
     * Always forwards to log first. In debug mode it then appends the message with a MM/dd/yy
     * hh:mm:ssaa timestamp and CRLF to SampleTrackerSDK.txt inside a SampleTrackerSDK folder under
     * the chosen base. When logLocation is 0, nothing is written to a file.
     */
    public static void logToFile(Context appContext, int logLevel, String message) {
        try {
            log(logLevel, message);
            if (debugOn) {
                // Runs at most once, because every branch moves logLocation away from -1.
                if (logFile == null && logLocation == -1) {
                    String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        logLocation = 1;
                        logFilePath = Environment.getExternalStorageDirectory() + File.separator + tag;
                    } else if (appContext != null) {
                        TrackerLogger.appContext = appContext;
                        logLocation = 2;
                        logFilePath = appContext.getCacheDir() + File.separator + tag;
                    } else if (TrackerLogger.appContext != null) {
                        // If the method did not receive application context the class should at least have stored it to use
                        logLocation = 2;
                        logFilePath = TrackerLogger.appContext.getCacheDir() + File.separator + tag;
                    } else {
                        // At this point there is nothing much can be done with just log messages
                        logLocation = 0;
                    }
                    File file = new File(logFilePath);
                    if (file.exists() == false) {
                        file.mkdir();
                    }
                    // From here on logFilePath names the file rather than the directory, which has
                    // just been created.
                    logFilePath = logFilePath + File.separator + logFileName;
                }
                if (logLocation > 0) {
                    Log.v(tag, "Writing log into(" + logLocation + "): " + logFilePath);
                    try {
                        // The File is built once and reused. Each write opens the file in append
                        // mode, and try-with-resources closes it afterwards.
                        if (logFile == null) {
                            logFile = new File(logFilePath);
                        }
                        try (BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true))) {
                            if (bw != null) {
                                String messageWithTimeStamp = DateFormat.format("MM/dd/yy hh:mm:ssaa", System.currentTimeMillis()) + " " + message;
                                bw.write(messageWithTimeStamp + "\r\n");
                                bw.flush();
                            }
                        }
                    } catch (IOException ioe) {
                        // Write failures go only to logcat, so a file problem never stops the
                        // logcat output.
                        log(3, "Logger has failed to write: " + message + " into file with error: " + ioe.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            Log.i(tag, "Exception: " + ex.getMessage());
        }
    }
}
