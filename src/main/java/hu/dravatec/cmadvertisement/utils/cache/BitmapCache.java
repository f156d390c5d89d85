/*
 * Keeps decoded advert images in one process-wide LRU cache keyed by URL and fetches them over
 * HTTP on a miss. getInstance builds the single instance lazily under the class lock.
 * getFromCacheOrDownload checks the cache, then downloads and decodes with five-second timeouts.
 * Only successful decodes are stored, so a failed URL is tried again on the next call.
 */
package hu.dravatec.cmadvertisement.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Advert images in memory, downloaded on a miss. Call off the main thread.
 */
public class BitmapCache {

    private static BitmapCache sInstance;
    private final LruCache<String, Bitmap> mCache;

    private BitmapCache() {
        // An eighth of the heap, counted in kilobytes.
        mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // This must use the same unit as the capacity. A 512x512 ARGB_8888 bitmap is
                // 1,048,576 bytes and counts as 1024 here.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BitmapCache();
        }
        return sInstance;
    }

    /**
     * Returns null when the download or the decoding fails.
     */
    public Bitmap getFromCacheOrDownload(String url) {
        // Two threads missing the same URL each download it, and the later put replaces the
        // earlier bitmap.
        Bitmap bitmap = mCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL, a timeout or an HTTP error status raised by
            // getInputStream, returns null and caches nothing.
            return null;
        }
        if (bitmap != null) {
            mCache.put(url, bitmap);
        }
        return bitmap;
    }
}
