/*
 * Loads remote images as bitmaps scaled to a requested size. Each download is kept as a file in
 * the app cache directory, named by a hash of its URL, and scaled results are kept in a
 * process-wide in-memory LRU cache. getBitmap looks in memory first, then decodes the cached file
 * if one exists, and otherwise streams the URL into that file and decodes it. Decoding first reads
 * the image bounds to pick a power-of-two sample size, then scales to the exact size asked for.
 * Errors are swallowed and show up as a null bitmap.
 */
package com.mimeza.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapCache {

    /**
     * Created lazily by getInstance and shared for the whole process.
     */
    private static BitmapCache instance;
    /**
     * Keys are hash_WxH strings and values are scaled bitmaps. BitmapLruCache weighs entries in
     * kilobytes, so a capacity of 10240 allows about 10 MB.
     */
    private LruCache memoryCache;
    private File cacheDir;

    private BitmapCache(Context context) {
        try {
            cacheDir = getCacheDir(context);
            memoryCache = new BitmapLruCache(this, 10240);
        } catch (Exception ex) {
        }
    }

    /**
     * Only the Context passed on the first call is used; later calls return the same instance and
     * ignore theirs.
     */
    public static BitmapCache getInstance(Context context) {
        try {
            if (instance == null)
                instance = new BitmapCache(context);
        } catch (Exception ex) {
        }
        return instance;
    }

    /**
     * Returns null when the URL cannot be hashed, the download fails or decoding fails. Example:
     * size 200 by 100 gives a memory key of the hash followed by _200x100.
     */
    public Bitmap getBitmap(Context context, String url, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        try {
            String key = hashKey(url);

            // A null url makes hashKey return null, so nothing is fetched or cached.
            if (key == null) return bitmap;

            // the memory cache holds bitmaps scaled to the asked size, the file the download itself
            String sizedKey = key + "_" + maxWidth + "x" + maxHeight;
            bitmap = (Bitmap) memoryCache.get(sizedKey);

            if (bitmap == null) {
                // The file name is the bare hash, so every requested size of one URL shares a
                // single download.
                File file = new File(cacheDir, key);

                if (file.exists()) {
                    bitmap = decodeSampledBitmap(file.getAbsolutePath(), maxWidth, maxHeight);
                } else {
                    try {
                        // Opening the FileOutputStream creates the file before any network call,
                        // and downloadBitmap closes that stream. A failed download would leave an
                        // empty or partial file, which the else branch deletes so the next call
                        // downloads again.
                        if (downloadBitmap(url, new FileOutputStream(file)))
                            bitmap = decodeSampledBitmap(file.getAbsolutePath(), maxWidth, maxHeight);
                        else
                            file.delete();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // A failed decode is not cached, so a later call tries the file again.
                if (bitmap != null) {
                    memoryCache.put(sizedKey, bitmap);
                }
            }
        } catch (Exception ex) {
        }
        return bitmap;
    }

    /**
     * Returns the memory footprint in bytes using the most precise API available: allocation size
     * from API 19, byte count from API 12, and otherwise row bytes times height. Example: a 200 by
     * 100 ARGB_8888 bitmap has 800 row bytes, giving 80000. A null bitmap or any error gives 0.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        try {
            if (bitmap == null)
                return 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                return bitmap.getAllocationByteCount();
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                return bitmap.getByteCount();
            else
                return bitmap.getRowBytes() * bitmap.getHeight();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Uses the app's internal cache directory and creates it if missing; returns null if the
     * Context call throws.
     */
    private File getCacheDir(Context context) {
        File cacheDir = null;
        try {
            cacheDir = context.getCacheDir();

            if (cacheDir.exists() == false) {
                cacheDir.mkdirs();
            }
        } catch (Exception ex) {
        }
        return cacheDir;
    }

    /**
     * Copies the response body into os through 8 KB buffers and returns true only after reading to
     * the end of the stream; any failure is logged at level 3 and returns false. The finally block
     * closes both streams, which also closes os, so callers must not reuse it.
     */
    boolean downloadBitmap(String imageUrl, OutputStream os) {
        // Sets a JVM-wide property before connecting; it only has an effect below API 8.
        disableKeepAliveOnOldSdk();
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {
            out = new BufferedOutputStream(os, 8 * 1024);
            final URL url = new URL(imageUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
            int data = 0;
            // read() returns -1 only at end of stream. Bytes are copied one at a time, and the
            // buffers stop each byte from reaching the socket or the disk on its own.
            while ((data = in.read()) != -1) {
                out.write(data);
            }
            // Flushing before returning true puts every byte into the file even if the later close
            // fails silently.
            out.flush();
            return true;
        } catch (final IOException e) {
            TrackerLogger.log(3, "Error in downloadBitmap - " + e);
        } catch (Exception ex) {
            TrackerLogger.log(3, "Exception: " + ex.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            } catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * Turns a URL into a key that is safe as a file name: the lowercase hex MD5 digest of the
     * URL's bytes in the platform charset, 32 characters long. If MD5 is unavailable it falls back
     * to the decimal String.hashCode, which may be negative. A null key gives null.
     */
    String hashKey(String key) {
        String hashedKey = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            hashedKey = toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            hashedKey = String.valueOf(key.hashCode());
        } catch (Exception ex) {
        }
        return hashedKey;
    }

    /**
     * Each byte is masked to 0..255 so negative bytes do not sign-extend, then padded to two
     * digits. Example: byte -1 gives ff and byte 10 gives 0a, so 16 digest bytes give 32
     * characters.
     */
    String toHex(byte[] digest) {
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                String hex = Integer.toHexString(0xFF & digest[i]);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Decodes in two passes. The first pass fills only outWidth and outHeight, and the second
     * decodes at the chosen sample size. The result is then resized to exactly bmpWidth by
     * bmpHeight. Returns null if the file cannot be decoded or anything throws.
     */
    Bitmap decodeSampledBitmap(String filePath, int bmpWidth, int bmpHeight) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            options.inSampleSize = calculateInSampleSize(options, bmpWidth, bmpHeight);

            // Must be reset, or the second decode would again return no pixels.
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

            if (bitmap == null)
                return null;

            // A size of zero or less makes createScaledBitmap throw, which the catch turns into
            // null.
            return Bitmap.createScaledBitmap(bitmap, bmpWidth, bmpHeight, false);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Doubles the sample size while both half dimensions divided by it stay above the target.
     * Example: a 2000 by 1000 source with a 200 by 100 target has halves 1000 and 500. Sample 1
     * passes (1000>200, 500>100), 2 passes (500, 250), 4 passes (250, 125), and at 8 the check
     * 125>200 fails. So 8 is used, decoding 250 by 125. A source no larger than the target keeps
     * 1.
     */
    int calculateInSampleSize(BitmapFactory.Options options, int bmpWidth, int bmpHeight) {
        int inSampleSize = 1;
        try {
            int origBmpHeight = options.outHeight;
            int origBmpWidth = options.outWidth;

            if (origBmpHeight > bmpHeight || origBmpWidth > bmpWidth) {
                final int halfHeight = origBmpHeight / 2;
                final int halfWidth = origBmpWidth / 2;

                while ((halfHeight / inSampleSize) > bmpHeight && (halfWidth / inSampleSize) > bmpWidth) {
                    inSampleSize *= 2;
                }
            }
        } catch (Exception ex) {
        }
        return inSampleSize;
    }

    void disableKeepAliveOnOldSdk() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
        } catch (Exception ex) {
        }
    }
}
