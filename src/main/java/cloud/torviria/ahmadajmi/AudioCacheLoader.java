/*
 * Reads a saved cache file into a map on the IntentService worker thread, one request at a time.
 * It registers that map with AudioCacheService only if the service was not destroyed during the
 * read. It then reports the outcome as a local broadcast whose action ends in the result name. A
 * map already registered under the name is loaded into rather than replaced, so its entries win
 * over the file's.
 */
package cloud.torviria.ahmadajmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into the map registered under that name (a
 * new one when none is), registers it, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy and checked after the load, so a map read while the service is going away
     * is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        String filename = request.getStringExtra("cloud.torviria.ahmadajmi.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            // A new map has no removal listener, so evictions during this load delete files
            // without telling anyone.
            if (map == null) map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            map.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own result so a first run can be told apart from a broken
            // file; this catch must stay above the IOException one because it is a subclass.
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("cloud.torviria.ahmadajmi.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.ahmadajmi.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed through from the request, defaulting to false, for the
        // receiver to act on.
        intent.putExtra("cloud.torviria.ahmadajmi.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("cloud.torviria.ahmadajmi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
