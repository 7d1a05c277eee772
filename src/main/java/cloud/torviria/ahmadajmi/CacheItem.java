package cloud.torviria.ahmadajmi;

import android.content.Context;

/**
 * One cached URL's entry: its downloaded file, its state and its playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * The file's name in the cache directory; empty when none was given.
     */
    String fileName = "";
    CacheState state = CacheState.NONE;
    /**
     * True once the file has been downloaded.
     */
    boolean cached;
    /**
     * Playback position in milliseconds.
     */
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
