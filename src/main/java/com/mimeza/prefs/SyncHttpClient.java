/*
 * Performs blocking HTTP and HTTPS requests that send and accept JSON, and wraps each outcome as a
 * MetaEntry holding the status code and the response text. The four public methods only pick the
 * method verb and the path to use. The HTTPS path also adds an Auth header built from a key. Each
 * path then runs the same steps: keep-alive setup, timeouts and headers, an optional body write
 * for POST or PUT, reading the success or error stream, and cleanup in finally. Failures are
 * logged through TrackerLogger and come back as null instead of being thrown, so callers must
 * null-check before reading the status.
 */
package com.mimeza.prefs;

import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Has no instance state. The only thing a call leaves behind is the process-wide keep-alive system
 * property set by configureKeepAlive.
 */
public class SyncHttpClient {

    /**
     * Any 4xx or 5xx reply still yields a non-null MetaEntry, so callers must inspect statusCode.
     * Only a thrown failure gives null.
     */
    public static MetaEntry get(String url, int timeout) {
        try {
            return sendRequest("GET", url, null, timeout);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The url must use https. A plain http URL opens a non-HTTPS connection, the cast inside
     * sendHttpsRequest fails, and the result is null.
     */
    public static MetaEntry getWithAuth(String url,String assetKey ,int timeout) {
        try {
            return sendHttpsRequest("GET", url,null,assetKey , timeout);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * params is sent as the UTF-8 request body only when it is non-null. A null params still sends
     * a POST, just without a body.
     */
    public static MetaEntry post(String url, String params, int timeout) {
        try {
            return sendRequest("POST", url, params, timeout);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Of the four wrappers, only this one logs a caught exception before returning null.
     */
    public static MetaEntry postWithAuth(String url, String params,String assetKey,int timeout) {
        try {
            return sendHttpsRequest("POST", url, params, assetKey, timeout);
        } catch (Exception e) {
            TrackerLogger.log(1,"SyncHttpClient Exception: "+e);
            return null;
        }
    }


    /**
     * timeout is in seconds and applies only to connecting. Reading always waits up to 60 seconds.
     * A null or malformed url lands in the MalformedURLException branch and returns null.
     */
    private static MetaEntry sendRequest(String requestType, String url, String data, int timeout) {
        HttpURLConnection conn = null;
        BufferedReader bufferedReader = null;

        configureKeepAlive();
        MetaEntry metaEntry = null;
        String response;
        TrackerLogger.log(0,"request url: "+url);
        try {

            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();

            // For example, 15 becomes 15000 ms, while 0 or a negative value falls back to 60000
            // ms. A value above 2147483 overflows to a negative int, setConnectTimeout then throws
            // IllegalArgumentException, and the Throwable branch returns null.
            if (timeout > 0) {
                conn.setConnectTimeout(timeout * 1000);
            } else {
                conn.setConnectTimeout(60000);
            }
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestMethod(requestType);
            conn.setDoInput(true);
            conn.setUseCaches(true);

            // A body is written only for POST or PUT. For GET, any data argument is ignored.
            if (requestType.equalsIgnoreCase("POST") || requestType.equalsIgnoreCase("PUT")) {
                if (data != null) {
                    conn.setDoOutput(true);
                    // getOutputStream implicitly connects and commits the request headers, so
                    // every setRequestProperty call has to happen before this point.
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(data);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            }

            InputStream stream;
            metaEntry = new MetaEntry();
            // getResponseCode finishes sending the request and blocks until the status line
            // arrives.
            metaEntry.statusCode = conn.getResponseCode();
            TrackerLogger.log(1,"Response code: " + metaEntry.statusCode);
            // Statuses of 400 and above have their body on the error stream, and getInputStream
            // would throw for them. Reading the error stream keeps the server's error text in
            // body.
            if (metaEntry.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                stream = conn.getErrorStream();
            } else {
                stream = conn.getInputStream();
            }

            // getErrorStream can be null when the server sent no error body. The entry then
            // carries only the status code and body stays unset.
            if (stream == null) {
                TrackerLogger.log(3,"Request error");
                return metaEntry;
            } else {
                StringBuilder strBuilder = new StringBuilder();
                bufferedReader = new BufferedReader(new InputStreamReader(stream));
                int bytesRead;
                // Reads the response 1024 chars at a time until end of stream, decoding with the
                // platform default charset.
                char data_buffer[] = new char[1024];
                while ((bytesRead = bufferedReader.read(data_buffer)) != -1) {
                    strBuilder.append(data_buffer, 0, bytesRead);
                }
                response = strBuilder.toString();
                TrackerLogger.log(1, "Response data SyncHttpClient: " + response);
                metaEntry.body = response;
                return metaEntry;
            }
        } catch (MalformedURLException exception) {
            TrackerLogger.log(3,"MalformedURLException: " + exception.getMessage());
            TrackerLogger.log(1,"Please Check your Tracker_URL in Manifest file");
            return null;
        } catch (ProtocolException e) {
            TrackerLogger.log(3,"ProtocolException: " + e.getMessage());
            return null;
        } catch (IOException e) {
            TrackerLogger.log(3,"IOException: " + e.getMessage());
            return null;
        } catch (Throwable th) {
            TrackerLogger.log(3,"Throwable: " + th.getMessage());
            return null;
        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception th){
                TrackerLogger.log(3,"Conn.disconnect Exception: " + th.getMessage());
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ec) {
                    TrackerLogger.log(3,"IOException: " + ec.getMessage());
                }catch (Exception ec) {
                    TrackerLogger.log(3,"Exception: " + ec.getMessage());
                }
            }
        }

    }

    /**
     * Called at the start of every request. Because it sets a JVM-wide system property, it affects
     * all later HttpURLConnection use in the process, not just this class. Any failure while
     * setting it, such as a SecurityException, is silently ignored.
     */
    static void configureKeepAlive() {
        try {
            // Turn off HTTP keep-alive on platform versions older than Froyo
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
        }
        catch (Exception ignore) {

        }
    }


    /**
     * Follows the same flow as sendRequest, with two additions: a TLS socket factory is installed,
     * and an optional Auth header is set.
     */
    private static MetaEntry sendHttpsRequest(String requestType, String url, String data,String assetKey, int timeout) {
        MetaEntry metaEntry;
        String response;
        HttpsURLConnection conn = null;
        BufferedReader bufferedReader = null;

        configureKeepAlive();
        try {
            // A null url returns null directly, without reaching the MalformedURLException branch.
            if (url != null) {
                TrackerLogger.log(0,"request url: "+url);
                URL httpUrl = new URL(url);
                conn = (HttpsURLConnection) httpUrl.openConnection();

                try {
                    SSLContext sc = SSLContext.getInstance("TLS");

                    // Passing null key and trust managers makes the context use the default ones
                    // from the installed security providers.
                    sc.init(null, null, new SecureRandom());
                    conn.setSSLSocketFactory(sc.getSocketFactory());
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    TrackerLogger.log(3,"NoSuchAlgorithmException : "+e.getMessage());
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    TrackerLogger.log(3,"KeyManagementException : "+e.getMessage());
                }catch (Exception e) {
                    TrackerLogger.log(3,"Exception : "+e.getMessage());
                }

                if (assetKey != null) {
                    // Base64 is applied to the raw key bytes with no line breaks, so the header
                    // value stays on one line. For example, the key "abc" is sent as "YWJj".
                    String assetString = Base64.encodeToString(assetKey.getBytes(), Base64.NO_WRAP);
                    // The encoded key is a credential, so it is not written to the log
                    TrackerLogger.log(0,"getHttpsJsonResponse assetKey: ***");
                    conn.setRequestProperty("Auth", assetString);
                }

                conn.setReadTimeout(60000);
                if (timeout > 0) {
                    conn.setConnectTimeout(timeout * 1000);
                } else {
                    conn.setConnectTimeout(60000);
                }
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestMethod(requestType);
                conn.setDoInput(true);
                conn.setUseCaches(true);

                if (requestType.equalsIgnoreCase("POST") || requestType.equalsIgnoreCase("PUT")) {
                    if (data != null) {
                        conn.setDoOutput(true);
                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(data);
                        writer.flush();
                        writer.close();
                        os.close();
                    }
                }

                // If the body write above already opened the connection, this call is ignored. For
                // a GET, it opens the connection here.
                conn.connect();
                InputStream stream;
                metaEntry = new MetaEntry();
                metaEntry.statusCode = conn.getResponseCode();
                TrackerLogger.log(1,"Response code: " + metaEntry.statusCode);
                if (metaEntry.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    stream = conn.getErrorStream();
                } else {
                    stream = conn.getInputStream();
                }

                if (stream == null) {
                    TrackerLogger.log(3,"Request error");
                    return metaEntry;
                } else {
                    StringBuilder strBuilder = new StringBuilder();
                    bufferedReader = new BufferedReader(new InputStreamReader(stream));
                    int bytesRead;
                    char data_buffer[] = new char[1024];
                    while ((bytesRead = bufferedReader.read(data_buffer)) != -1) {
                        strBuilder.append(data_buffer, 0, bytesRead);
                    }
                    response = strBuilder.toString();
                    TrackerLogger.log(1,"Response data SyncHttpClient getHttpsJsonResponse: " + response);
                    metaEntry.body = response;
                    return metaEntry;
                }
            } else {
                // Only the null-url case reaches this branch.
                return null;
            }

        } catch (MalformedURLException exception) {
            TrackerLogger.log(3,"MalformedURLException: " + exception.getMessage());
            TrackerLogger.log(1,"Please Check your Tracker_URL in Manifest file");
            return null;
        } catch (ProtocolException e) {
            TrackerLogger.log(3,"ProtocolException: " + e.getMessage());
            return null;
        } catch (IOException e) {
            TrackerLogger.log(3,"IOException: " + e.getMessage());
            return null;
        } catch (Throwable th) {
            TrackerLogger.log(3,"Throwable: " + th.getMessage());
            return null;
        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception th){
                TrackerLogger.log(3,"Conn.disconnect Exception: " + th.getMessage());
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ec) {
                    TrackerLogger.log(3,"IOException: " + ec.getMessage());
                }catch (Exception ec) {
                    TrackerLogger.log(3,"Exception: " + ec.getMessage());
                }
            }
        }
    }

}
