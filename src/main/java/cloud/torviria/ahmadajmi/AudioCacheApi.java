package cloud.torviria.ahmadajmi;

/**
 * What the audio cache answers about one key (an episode's URL).
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    CacheItem.CacheState getState(String key);

    /**
     * The playback position kept for the key, in milliseconds.
     */
    int getProgress(String key);
}
