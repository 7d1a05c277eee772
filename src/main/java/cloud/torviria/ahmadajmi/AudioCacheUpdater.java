/*
 * Records a finished download into a cache file on the IntentService worker thread, while running
 * as a foreground service under the saver's notification. It edits the map registered under the
 * file name, so listeners on that map see the change. When none is registered, it edits a
 * temporary map read from the file, treating a missing file as empty. Either way the result is
 * saved and reported in a local broadcast keyed by the episode URL.
 */
package cloud.torviria.ahmadajmi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file itself) and saves the file; broadcasts SAVED, with
 * the downloader's AUTOPLAY and AUTOPLAY_INTENT, CANCELLED or ERROR, each with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "cloud.torviria.ahmadajmi.extra.";
    /**
     * Set by onDestroy; once set, the entry is still updated in memory but the file is not
     * written.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || !"cloud.torviria.ahmadajmi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            // This temporary map is never registered, so other parts of the app see the change
            // only through the saved file.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A cache file that does not exist yet starts empty.
                }
            }
            // Only the file's name is kept; getFilePath later joins it with getDirectory(), so the
            // download is found again only if it lies in that folder. A null PATH throws
            // NullPointerException here, which ends as ERROR.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // setState also calls the map's status listener, if one is set, on this worker thread.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException | RuntimeException e) {
            // Reported as ERROR.
        }
        Intent intent = new Intent("cloud.torviria.ahmadajmi.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "KEY", key);
        // PATH and the autoplay extras are passed on only after a successful save, so a receiver
        // starts playback only for a download that is recorded on disk.
        if ("SAVED".equals(result)) {
            intent.putExtra(EXTRA + "PATH", path);
            intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
