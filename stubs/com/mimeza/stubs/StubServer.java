/*
 * Starts the tracking server's stand-in (TrackingServer) as its own java process, once for the
 * whole JVM, and reads back what it recorded. Used by the tests and the example run.
 */
package com.mimeza.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;

public final class StubServer {

    /** The settings each campaign id is served with */
    public static final String[] CAMPAIGN_SETTINGS = {
            "987654321:af_DebugMode=1",
            "987654322:af_DebugMode=1", "987654322:af_InAppTracking=1", "987654322:af_OfflineTracker=1",
            "987654322:af_NetworkTimeOut=20", "987654322:af_SessionTimeOut=900", "987654322:af_pnt=120",
            "987654322:af_ak=sdk-asset-key", "987654322:af_r53=eu",
            "987654323:af_OfflineTracker=0",
            "987654324:af_InAppTracking=0",
    };

    private static int httpPort;
    private static int httpsPort;

    public static synchronized void start() throws Exception {
        if (httpPort != 0) {
            return;
        }
        String keystore = System.getProperty("stub.keystore", "target/tls/server.p12");
        String[] command = new String[4 + 2 + CAMPAIGN_SETTINGS.length];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = new File("target/test-classes").getAbsolutePath();
        command[3] = TrackingServer.class.getName();
        command[4] = keystore;
        command[5] = "changeit";
        System.arraycopy(CAMPAIGN_SETTINGS, 0, command, 6, CAMPAIGN_SETTINGS.length);
        final Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String ports = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (ports == null) {
            throw new IllegalStateException("the stub tracking server did not start");
        }
        httpPort = Integer.parseInt(ports.replaceAll("http=(\\d+) https=(\\d+)", "$1"));
        httpsPort = Integer.parseInt(ports.replaceAll("http=(\\d+) https=(\\d+)", "$2"));
    }

    /** The tracker's base URL on this server, over https, or over https with the given host */
    public static String baseUrl(String host) {
        return "https://" + host + ":" + httpsPort + "/global/install.php?af_cid=";
    }

    public static String pingUrl() {
        return "http://127.0.0.1:" + httpPort + "/ping";
    }

    public static String imageUrl() {
        return "http://127.0.0.1:" + httpPort + "/push.png";
    }

    /** All requests recorded since the last clear, oldest first */
    public static JSONArray records() throws Exception {
        return new JSONArray(call("GET"));
    }

    public static void clear() throws Exception {
        call("DELETE");
    }

    private static String call(String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/records").openConnection();
        conn.setRequestMethod(method);
        try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
