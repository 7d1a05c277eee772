/*
 * Runs one MediaPlayer at a time on the main thread, driven by start commands and the player's
 * callbacks. Each play() releases the previous player, picks a data source, and prepares
 * asynchronously. onPrepared then starts playback or parks in Paused, depending on
 * playbackRequested, and onCompletion moves on to the next index. Every state change goes through
 * setState, which updates the shared cache entry for the current URL and the playlist's state,
 * broadcasts, and starts or stops the once-a-second position broadcasts. A static reference to the
 * live instance lets newly loaded playlists reach the player.
 */
package cloud.torviria.ahmadajmi;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays a playlist's tracks on a MediaPlayer, one after another. It takes PLAY
 * (TRACK_INDEX, PLAYER_TYPE, SEEK_TO in ms), PAUSE and STOP, and broadcasts STATE_CHANGED,
 * POSITION_CHANGED (every second while playing), TRACK_CHANGED and ERROR. A remote track that the
 * shared audio cache holds plays from its downloaded file; other remote tracks stream.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "cloud.torviria.ahmadajmi.audio.action.";
    private static final String BROADCAST = "cloud.torviria.ahmadajmi.broadcast.";
    private static final String EXTRA = "cloud.torviria.ahmadajmi.extra.";
    /**
     * The cache file that the episode screens share.
     */
    private static final String SHARED_CACHE = "audio_cache.dat";
    private static final AudioItem NO_ITEM = new AudioItem("", "", null, null);
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so a
     * newer service is not unset by an older one's teardown.
     */
    private static volatile AudioService running;

    public int playerType;
    public PlayerState playerState = PlayerState.Stopped;
    public int currentTrackIndex = -1;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean playingLocalFile;
    private boolean playbackRequested;
    private int seekOnPrepared;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The task re-posts itself every 1000 ms and stops on its own once the state leaves Playing;
     * setState and release remove pending posts first, so at most one is queued.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) return;
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
            intent.putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition());
            send(intent);
            mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * A running player holding the same playlist, not playing it, takes the newer one.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        takeNewer(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takeNewer(playlist);
    }

    private static void takeNewer(final Playlist playlist) {
        // Posted to the main looper so the service's fields are read and written on the thread
        // that runs its callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // A playing service keeps its playlist object; the newer one is taken only when
                // the player is stopped, paused or preparing.
                if (service != null && playlist.isSameAs(service.playlist) && !service.isPlaying()) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        // A missing PLAYER_TYPE keeps the current value.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String action = intent.getAction();
        if ((ACTION + "PLAY").equals(action)) {
            // Without TRACK_INDEX the current track is used; with -1, the initial value,
            // isValidIndex is expected to reject it and nothing plays.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", currentTrackIndex), intent.getIntExtra(EXTRA + "SEEK_TO", 0));
        } else if ((ACTION + "PAUSE").equals(action)) {
            // Cleared even while preparing, so onPrepared parks the track in Paused instead of
            // starting it.
            playbackRequested = false;
            if (isPlaying()) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if ((ACTION + "STOP").equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The same podcast keeps its current track; another one stops the player first.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist == null || playlist == this.playlist) return;
        // For the same podcast, the new object inherits the current index and state so playback
        // carries on; for another podcast, anything not stopped is stopped and no track is
        // current.
        if (playlist.isSameAs(this.playlist)) {
            playlist.currentIndex = currentTrackIndex;
            playlist.state = playerState;
        } else {
            if (playerState != PlayerState.Stopped) stop();
            currentTrackIndex = -1;
        }
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /**
     * An empty item (uri "") when no track is current.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : NO_ITEM;
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        // -1 here, while getDuration returns 0, so callers can tell "not prepared" from position
        // zero.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingLocalFile() {
        return playingLocalFile;
    }

    public void seekTo(int millis) {
        if (prepared) player.seekTo(millis);
    }

    /**
     * Whether a prepared track starts playing; a pause while preparing clears it.
     */
    public void setPlaybackRequested(boolean playbackRequested) {
        this.playbackRequested = playbackRequested;
    }

    private void play(int index, int seekTo) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        playbackRequested = true;
        // Resuming a paused, prepared track only restarts it, so the seekTo argument is ignored on
        // this path.
        if (index == currentTrackIndex && prepared && isPaused()) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // Runs before currentTrackIndex changes, because keepCacheState reads the current item;
        // the outgoing track's cache entry leaves its playing state this way.
        if (player != null) keepCacheState(PlayerState.Stopped);
        release();
        AudioItem item = playlist.getItem(index);
        currentTrackIndex = index;
        playlist.currentIndex = index;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        seekOnPrepared = seekTo;
        try {
            // The order of checks is: a downloaded copy of a remote track first, then streaming
            // for other remote tracks, then a content, file or resource uri through the Context
            // overload.
            String downloaded = downloadedFile(item);
            if (downloaded != null) {
                player.setDataSource(downloaded);
                playingLocalFile = true;
            } else if (item.isRemote()) {
                player.setDataSource(item.uri);
                streaming = true;
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
                playingLocalFile = item.isLocalFile();
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed setDataSource goes through the same path as a player error: the player is
            // released, the state becomes Stopped, and ERROR is broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private static String downloadedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE);
        if (!item.isRemote() || cache == null || !cache.isDownloaded(item.uri)) return null;
        String path = cache.getFilePath(item.uri);
        // The file is checked on disk as well, so an entry marked downloaded whose file has
        // vanished streams instead.
        return new File(path).exists() ? path : null;
    }

    private void stop() {
        playbackRequested = false;
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        mainHandler.removeCallbacks(positionUpdater);
        if (player != null) player.release();
        player = null;
        prepared = false;
        streaming = false;
        playingLocalFile = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        AudioItem item = getCurrentItem();
        // The player reports milliseconds and the item keeps seconds: 185400 ms becomes 185.
        if (item.duration <= 0) item.duration = mediaPlayer.getDuration() / 1000;
        if (seekOnPrepared > 0) mediaPlayer.seekTo(seekOnPrepared);
        // The seek happens even when the track is left paused, so a later resume starts from
        // SEEK_TO.
        if (!playbackRequested) {
            setState(PlayerState.Paused);
            return;
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int next = currentTrackIndex + 1;
        if (playlist == null || !playlist.isValidIndex(next)) {
            stop();
            return;
        }
        play(next, 0);
        // TRACK_CHANGED is sent after play() has already switched the index and begun preparing
        // the next track.
        send(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", next));
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        send(broadcast("ERROR"));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and skip to the next track.
        return true;
    }

    /**
     * Keeps the shared cache's entry for the current item in step with playback, leaving a
     * download's QUEUED or DOWNLOADING alone: STREAMING, DOWNLOADED (playing its downloaded copy)
     * or PLAYING while it plays; once stopped, a playing state becomes DOWNLOADED or STOPPED.
     */
    private void keepCacheState(PlayerState state) {
        AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE);
        String uri = getCurrentItem().uri;
        // With no shared cache registered, or no current track (uri ""), the cache is left
        // untouched.
        if (cache == null || uri.length() == 0) return;
        CacheItem.CacheState now = cache.getState(uri);
        // Preparing and Paused match neither branch, so pausing leaves the entry in its playing
        // state. For example, a remote track played from its download (streaming false,
        // isDownloaded true) is marked DOWNLOADED.
        if (state == PlayerState.Playing && now != CacheItem.CacheState.QUEUED && now != CacheItem.CacheState.DOWNLOADING) {
            cache.setState(uri, streaming ? CacheItem.CacheState.STREAMING
                    : cache.isDownloaded(uri) ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.PLAYING);
        } else if (state == PlayerState.Stopped && (now == CacheItem.CacheState.STREAMING
                || now == CacheItem.CacheState.PLAYING || now == CacheItem.CacheState.PAUSED)) {
            cache.setState(uri, cache.isDownloaded(uri) ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.STOPPED);
        }
    }

    private void setState(PlayerState state) {
        // Called before playerState changes, and in stop() after release has cleared streaming;
        // only the Playing branch reads streaming, so the order matters there.
        keepCacheState(state);
        playerState = state;
        if (playlist != null) playlist.state = state;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // CURRENT_ITEM is sent as a Parcelable AudioItem; with no current track it is the empty
        // item.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        send(intent);
        mainHandler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Playing) mainHandler.postDelayed(positionUpdater, 1000);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
