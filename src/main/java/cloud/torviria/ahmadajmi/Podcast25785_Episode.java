/*
 * Shows one podcast episode picked from a shared playlist and lets the user play, pause, seek,
 * download, cancel or delete it. onStart takes the playlist from Podcast25785_PlaylistManager,
 * shows the track, binds the AudioService player and the AudioCacheService, and registers three
 * local broadcast receivers; onStop saves the cache and undoes each binding and registration. The
 * two ServiceConnection callbacks reconcile the activity's playlist with the player's and load the
 * saved seek position. The receivers turn player, downloader and cache broadcasts into seek-bar,
 * button, status-text and menu updates. The fields playlist, trackIndex, audioService and
 * audioCacheService are shared by every path, and most methods check both service references for
 * null because the services are only reachable between a connection callback and onStop.
 */
package cloud.torviria.ahmadajmi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Everything onStart binds or registers is released in onStop, so the activity holds no service
 * binding or receiver while it is not visible. Every view lookup tolerates a missing id, so
 * layouts without some of the controls still work.
 */
public class Podcast25785_Episode extends AndromoActivity {
    /**
     * Stays -1 until onCreate finds the parent activity's position in the activity_000_classes
     * array, and stays -1 if no entry matches. showTrack passes it to ParentTitles.getTitle to
     * build a category string.
     */
    int parentIndex = -1;
    /**
     * May be swapped for the player's own Playlist instance when isSameAs matches, so that
     * getCurrentIndex and getCurrentItem then follow the player. It is null until onStart,
     * onNewIntent or the player connection supplies one.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means none is shown yet. showTrack sets it
     * only after the item lookup succeeds, and onSaveInstanceState stores it under "Track" for
     * onCreate to read back.
     */
    private int trackIndex = -1;
    private int toolbarColor;
    /**
     * Read in onCreateOptionsMenu: when false the share item is removed from the inflated menu,
     * when true it is pinned to the toolbar with a share icon.
     */
    private boolean shareEnabled = false;
    /**
     * The four menu item fields are filled in onCreateOptionsMenu and are null until the options
     * menu has been built, which is why each update method checks them before use.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The three receiver fields are non-null only between onStart and onStop; onStart registers a
     * receiver only when its field is null, so a second onStart does not register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * The view fields below are looked up lazily on first use; onStop clears statusText and
     * seekBar so they are looked up again after the activity returns.
     */
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Null whenever the cache service is not bound. Methods that need it either skip their work or
     * send an equivalent intent to the service with startService.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * cacheBindPending is set when bindService is called and cacheServiceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind that never completed is still released.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether up-navigation to the parent works.
     */
    private static AndromoActivity.ParentNavigator navigationHelper = new AndromoActivity.ParentNavigator();
    private LocalBroadcastManager broadcastManager;
    /**
     * Flipped on each tick of blinkTimer to alternate the current-time text between visible and
     * invisible while paused.
     */
    private boolean timeBlinkVisible;
    /**
     * Static and read by onPrepareOptionsMenu and onCreateContextMenu; download entries appear in
     * either menu only when it is true.
     */
    private static boolean downloadsEnabled;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Mode used by the play button and the context menu's play entry. STREAM is the starting
     * value; onStart replaces it with the user's default from PodcastPreferences.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * playerBindPending and playerConnected mirror the cache flags: pending is set when binding
     * starts, connected when onServiceConnected receives a live service.
     */
    private boolean playerBindPending;
    private boolean playerConnected;
    private AudioService audioService;
    /**
     * Created on the thread that constructs the activity, so delayed runnables posted to it, such
     * as the status restore after a delete, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int tintColor = -536870913;

    /**
     * On connect, decides whose playlist wins: the activity adopts the player's playlist when they
     * match, hands its own over when the player is idle or empty, and leaves a busy player
     * untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference whose get() can return null; in that case the
            // connection is not marked as made and no state is touched.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) return;
            playerConnected = true;
            updateSeekBar();

            // With a playlist of our own: an equal playlist in the player is adopted; a different
            // one is replaced only if the player is not Preparing, Playing or Paused; an empty or
            // missing one is replaced outright.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Adopting the player's instance keeps the current index shared, so
                        // isCurrentTrack and the TRACK_CHANGED handling see the player's position
                        // in the list.
                        playlist = audioServicePlaylist;
                    } else if ((audioServicePlaylist.state != AudioService.PlayerState.Preparing) &&
                            (audioServicePlaylist.state != AudioService.PlayerState.Playing) &&
                            (audioServicePlaylist.state != AudioService.PlayerState.Paused)) {
                        audioService.setPlaylist(playlist);
                        // playerType 2 is the same value this activity puts in every PLAYER_TYPE
                        // extra and requires on STATE_CHANGED broadcasts, so broadcasts then count
                        // as coming from this screen's player.
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so the goto-current-track entry reflects the playlist
                // now shared with the player.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // The player is paused on the very track shown, so startTimeBlink is called,
                    // which starts the blink timer and makes the current time flash.
                    if ((playlist.getCurrentIndex() == trackIndex) && (audioService.playerState == AudioService.PlayerState.Paused)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        // Comparing the items as well as the indices guards against the playlist
                        // index matching while the player holds a different item.
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            startTimeBlink();
                        }
                    }
                }
            } else {
                // Without a playlist, the player's one is taken over only if it was started by
                // player type 2 and its owner matches this class, either by exact class name or by
                // the class name containing ownerName; then its current track is shown.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast25785_Episode.this.getClass().getName();
                        if (className.equals(audioServicePlaylist.ownerClassName) || className.contains(audioServicePlaylist.ownerName)) {
                            playlist = audioServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the connection flag and the reference; every method reading audioService
            // checks for null, so the screen keeps working with the player gone.
            playerConnected = false;
            audioService = null;
        }
    };

    /**
     * On connect, selects the shared cache file and merges this podcast's cache into it, then
     * shows the stored state and seek position of the track on screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Marked bound even if the reference came back null, so onStop still unbinds the
            // connection.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selecting comes before merging so the podcast-specific entries land in the
                // selected cache; the same two file names are the only ones the LOADED broadcast
                // handler reacts to.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCache("Podcast25785_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatusFor(audioItem.uri);

                        boolean playerOnThisTrack = false;
                        if (audioService != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    playerOnThisTrack = true;
                                }
                            }
                        }

                        // When the player is already on this track its live position is the one
                        // that counts; restoring the saved position here would make the bar jump
                        // back until the next position broadcast.
                        if (!playerOnThisTrack) {
                            restoreSeekPosition(audioItem.uri);
                        }
                    }

                    // Download, cancel and delete visibility all depend on cache state, which only
                    // became readable with this connection.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Plays the shown track in the user's default mode, the same path as context entry 15.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the player is on the shown track; otherwise the click has no effect.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    // Returns false when there is no current track to download.
    private boolean downloadAndPlay() {
        // Fails only when no playlist or item exists; otherwise a download with autoplay is
        // requested and true is returned even if the cache service later declines it.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                int requestCode = RequestCodes.next();
                PendingIntent playIntent = Podcast25785.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                // With the cache bound the request goes straight to enqueueDownload; unbound, the
                // same request travels as a DOWNLOAD intent carrying the URI, AUTOPLAY true and
                // the play PendingIntent, which startService delivers to the cache service.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentUri(), false, true, playIntent);
                } else {
                    Intent intent = new Intent("cloud.torviria.ahmadajmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.ahmadajmi.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("cloud.torviria.ahmadajmi.extra.AUTOPLAY", true);
                    intent.putExtra("cloud.torviria.ahmadajmi.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Turns player broadcasts into control updates for the shown track only; state broadcasts
     * about anything else reset the controls to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioItem audioItem = null;

            if ("cloud.torviria.ahmadajmi.broadcast.STATE_CHANGED".equals(action)) {
                String extraState = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.STATE");
                int extraPlayerType = intent.getIntExtra("cloud.torviria.ahmadajmi.extra.PLAYER_TYPE", 0);
                audioItem = intent.getParcelableExtra("cloud.torviria.ahmadajmi.extra.CURRENT_ITEM");

                // Four conditions must all hold: player type 2, a playlist, the playlist's current
                // index equal to the shown track, and the broadcast item matching that current
                // item. Any mismatch means the player is busy elsewhere.
                if ((extraPlayerType == 2) && (playlist != null) &&
                        (audioItem != null) && (playlist.getCurrentIndex() == trackIndex) && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum valueOf needs the STATE extra to be an exact PlayerState name; a null
                    // or unknown name throws instead of being ignored.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(extraState);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);

                    if (state == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopTimeBlink();
                        // Shows the cache's own state for the file, falling back to PLAYING only
                        // when the cache has no record; for example, a cache state of NONE gives
                        // PLAYING.
                        CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
                        showCacheStatus(cacheState);
                    } else if (state == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopTimeBlink();
                        CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
                        showCacheStatus(cacheState);
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopTimeBlink();
                        if (playlist == null) return;
                        AudioItem item = playlist.getItem(trackIndex);

                        // Buffering is reported only for remote items that are not stored locally;
                        // with the cache unbound the item is treated as not downloaded.
                        if ((item != null) && (item.isRemote())) {
                            if ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri)) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // The goto-current-track entry only changes once playback really starts, not
                    // on pause or stop.
                    if (AudioService.PlayerState.valueOf(extraState) == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // The player is on another item or another screen's playlist, so this screen
                    // shows position zero, the play button and a steady time text.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            } else if ("cloud.torviria.ahmadajmi.broadcast.POSITION_CHANGED".equals(action)) {
                String extraFile = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILE");
                // isCurrentFile rejects null or empty names, so a broadcast without a FILE extra
                // never matches a screen that has no track.
                if (isCurrentFile(extraFile)) {
                    int extraSeekPosition = intent.getIntExtra("cloud.torviria.ahmadajmi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(extraSeekPosition);
                        setCurrentTimeText(TimeFormat.formatMillis(extraSeekPosition));
                    }
                    // The position is also written to the cache so restoreSeekPosition and
                    // updateSeekBar can reopen the episode where playback last was.
                    if (audioCacheService != null) audioCacheService.setProgress(extraFile, extraSeekPosition);
                }
            } else if ("cloud.torviria.ahmadajmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes.
            } else if ("cloud.torviria.ahmadajmi.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field; showTrack is skipped when the player
                // moved to the track already shown, avoiding a full redraw.
                int trackIndex = intent.getIntExtra("cloud.torviria.ahmadajmi.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast25785_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("cloud.torviria.ahmadajmi.broadcast.ERROR".equals(action)) {
                // The error state is shown only while a player is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to download progress, cancellation and errors reported for the shown episode's URI;
     * broadcasts for other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.ahmadajmi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String extraFromUri = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
                // Each action requires a non-empty FROM_URI equal to the shown track's URI, so
                // downloads of other episodes running in the background leave this screen alone.
                if ((extraFromUri != null) && (extraFromUri.length() > 0)) {
                    if (extraFromUri.equals(getCurrentUri())) {
                        long extraProgressBytes = intent.getLongExtra("cloud.torviria.ahmadajmi.extra.PROGRESS_BYTES", 0L);
                        long extraTotalBytes = intent.getLongExtra("cloud.torviria.ahmadajmi.extra.TOTAL_BYTES", 0L);
                        // With a known total the text shows bytes done of total and the bar is
                        // updated; with a total of 0 only the bytes done are shown and the bar
                        // keeps its last state.
                        if (extraTotalBytes > 0) {
                            showStatusMessage(TimeFormat.formatProgress(context, extraProgressBytes, extraTotalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts go through the same conversion, so progress and max
                            // stay on one scale for the bar.
                            int progress = TimeFormat.toProgressValue(extraProgressBytes);
                            int max = TimeFormat.toProgressValue(extraTotalBytes);

                            if (downloadProgressBar == null) downloadProgressBar = findViewById(R.id.download_progress);
                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(max);
                                downloadProgressBar.setProgress(progress);
                                // The bar hides itself once progress reaches max, for example at
                                // 100 of 100, and is visible for anything below.
                                downloadProgressBar.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatusMessage(TimeFormat.formatSize(context, extraProgressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Progress can move the cache state, so menu visibility is recomputed on
                        // every progress broadcast.
                        updateMenuItems();
                    }
                }
            } else if ("cloud.torviria.ahmadajmi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String extraFromUri = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
                if ((extraFromUri != null) && (extraFromUri.length() > 0)) {
                    if (extraFromUri.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("cloud.torviria.ahmadajmi.FileDownloader.broadcast.ERROR".equals(action)) {
                String extraFromUri = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
                if ((extraFromUri != null) && (extraFromUri.length() > 0)) {
                    if (extraFromUri.equals(getCurrentUri())) {
                        String extraErrorMessage = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.ERROR_MESSAGE");
                        // A non-empty error text is shown inside the error_message string;
                        // otherwise the generic ERROR label from the cache state is used.
                        if ((extraErrorMessage != null) && (extraErrorMessage.length() > 0)) {
                            showStatusMessage(context.getString(R.string.error_message, extraErrorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about the shown episode's file, plus LOADED broadcasts
     * for the two cache files this screen uses.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A download has begun, so the download entry hides and the cancel entry can appear.
            if ("cloud.torviria.ahmadajmi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String extraFromUri = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
                if ((extraFromUri != null) && (extraFromUri.length() > 0)) {
                    if (extraFromUri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("cloud.torviria.ahmadajmi.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.torviria.ahmadajmi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String extraFromUri = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
                if ((extraFromUri != null) && (extraFromUri.length() > 0)) {
                    if (extraFromUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        if ((audioCacheService != null) && (playlist != null)) {
                            // Store the player's current position with the DOWNLOADED state so
                            // playing from the file resumes there. With no player bound, or the
                            // player on another track, -1 means only the state is written.
                            int seekPosition = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
                            if (seekPosition != -1) {
                                audioCacheService.setProgressState(extraFromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(extraFromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("cloud.torviria.ahmadajmi.AudioCache.broadcast.DELETED".equals(action)) {
                String extraFromUri = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
                // Same URI filter as above; only deletions of the shown episode's file produce
                // feedback.
                if ((extraFromUri != null) && (extraFromUri.length() > 0)) {
                    if (extraFromUri.equals(getCurrentUri())) {
                        showStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Shows the deleted message for 4500 ms, then replaces it: PLAYING or
                            // PAUSED if a bound player reports that, otherwise the cache's stored
                            // state for the current URI.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getState(getCurrentUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentUri()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, while the status line switches back only
                        // after the delay above.
                        Toast.makeText(Podcast25785_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("cloud.torviria.ahmadajmi.AudioCache.broadcast.CANCELLED".equals(action)) {
                String extraFromUri = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
                if ((extraFromUri != null) && (extraFromUri.length() > 0)) {
                    if (extraFromUri.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("cloud.torviria.ahmadajmi.AudioCache.broadcast.ERROR".equals(action)) {
                // ERROR and STATUS_CHANGE name the file in the FILE extra, unlike the other cache
                // broadcasts, which use FROM_URI.
                String extraFromUri = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILE");
                if ((extraFromUri != null) && (extraFromUri.length() > 0)) {
                    if (extraFromUri.equals(getCurrentUri())) {
                        String extraErrorMessage = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.ERROR_MESSAGE");
                        if ((extraErrorMessage != null) && (extraErrorMessage.length() > 0)) {
                            showStatusMessage(context.getString(R.string.error_message, extraErrorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("cloud.torviria.ahmadajmi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String extraFromUri = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILE");
                if ((extraFromUri != null) && (extraFromUri.length() > 0)) {
                    if (extraFromUri.equals(getCurrentUri())) {
                        String stateName = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.STATUS");
                        if (stateName != null) {
                            // valueOf requires the STATUS extra to be an exact CacheState name.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
                            showCacheStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            } else if ("cloud.torviria.ahmadajmi.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the shared cache file or this podcast's cache file affect menu
                // visibility here.
                String extraFileName = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILENAME");
                if (extraFileName != null) {
                    if (extraFileName.equals("audio_cache.dat") || extraFileName.equals("Podcast25785_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Looks up the id before adding, so the same entry is never added twice. All entries use no
     * group and no order (Menu.NONE).
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
    }

    /**
     * Returns null when the layout has no seek bar; callers check the result and then use the
     * field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * getCurrentUri returns an empty string when no track is shown, so rejecting null and empty
     * names first keeps an empty name from matching that case.
     */
    private boolean isCurrentFile(String file) {
        if (file == null) return false;
        if (file.length() <= 0) return false;
        return file.equals(getCurrentUri());
    }

    /**
     * Compares against the playlist's current index, which follows the player only while the
     * playlist instance is shared with it.
     */
    private boolean isCurrentTrack() {
        if (playlist == null) return false;
        return playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * False when the cache service is not bound.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(fromUri) == CacheItem.CacheState.DOWNLOADING;
        } else {
            return false;
        }
    }

    /**
     * True for any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; for example a
     * CANCELLED or ERROR file counts as downloadable again. False when the cache is unbound.
     */
    private boolean isDownloadable(String fromUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState state = audioCacheService.getState(fromUri);
        return ((state != CacheItem.CacheState.QUEUED) &&
                (state != CacheItem.CacheState.DOWNLOADING) &&
                (state != CacheItem.CacheState.DOWNLOADED) &&
                (state != CacheItem.CacheState.PLAYING));
    }

    /**
     * Used for the cancel entry in onPrepareOptionsMenu and the context menu, so a queued download
     * can be cancelled there; updateMenuItems checks DOWNLOADING alone.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState state = audioCacheService.getState(fromUri);
        return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares only playlist identity and the player's track index, so it is also true while that
     * track is paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService == null) return false;
        if (playlist == null) return false;
        return playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * True whenever the player holds this playlist, whichever of its tracks is loaded.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) return false;
        if (playlist == null) return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * NONE stands in for every file while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(fromUri);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex, so callers that
     * compare incoming URIs must reject empty ones themselves.
     */
    private String getCurrentUri() {
        String result = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) result = audioItem.uri;
        }
        return result;
    }

    /**
     * The seek bar's progress is in milliseconds, matching the SEEK_TO extra and the cache's
     * stored progress; 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Used when a download ends, fails or is cancelled, and by showTrack for any file not
     * currently downloading.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) downloadProgressBar = findViewById(R.id.download_progress);
        if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Plain download without autoplay: a direct call when the cache is bound, otherwise a DOWNLOAD
     * intent with AUTOPLAY false.
     */
    private void downloadTrack() {
        if (audioCacheService != null) {
            audioCacheService.download(getCurrentUri(), false);
        } else {
            Intent intent = new Intent("cloud.torviria.ahmadajmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.torviria.ahmadajmi.extra.FROM_URI", getCurrentUri());
            intent.putExtra("cloud.torviria.ahmadajmi.extra.AUTOPLAY", false);
            startService(intent);
        }
    }

    /**
     * Has no intent fallback, so with the cache unbound the request is dropped.
     */
    private void cancelDownload() {
        if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentUri());
    }

    /**
     * Forces streaming regardless of the user's default mode.
     */
    private void streamTrack() {
        playTrack(PlaybackMode.STREAM);
    }

    private void playInDefaultMode() {
        playTrack(playbackMode);
    }

    /**
     * Pause is sent only when the player sits on the shown track, so pausing here cannot interrupt
     * another episode.
     */
    private void pauseCurrentTrack() {
        if (isPlayingCurrentTrack()) pausePlayback();
    }

    /**
     * Stop is sent whenever the player holds this playlist, even if it is on a different track
     * than the one shown.
     */
    private void stopPlayback() {
        if (isPlayingThisPlaylist()) {
            Intent intent = new Intent("cloud.torviria.ahmadajmi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Rewinds the player whichever track of this playlist it is on, clears the stored progress of
     * the playlist's current item, and resets the visible bar only when that track is the one
     * shown.
     */
    private void rewindPlayback() {
        if (isPlayingThisPlaylist()) {
            audioService.seekTo(0);

            if (audioCacheService != null && playlist != null) {
                AudioItem audioItem = playlist.getCurrentItem();
                if (audioItem != null) {
                    audioCacheService.setProgress(audioItem.uri, 0);
                }
            }

            if (getSeekBar() != null) {
                if (isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
        }
    }

    /**
     * Direct call when bound, otherwise a DELETE intent; the DELETED broadcast then updates the
     * screen.
     */
    private void deleteDownload() {
        if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(getCurrentUri());
        } else {
            Intent intent = new Intent("cloud.torviria.ahmadajmi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.torviria.ahmadajmi.extra.FROM_URI", getCurrentUri());
            startService(intent);
        }
    }

    /**
     * Marks the file PAUSED in the cache before asking the player to pause, so status and menus
     * can reflect the pause before the player's state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playerOnThisTrack = false;
            if (playlist.isSameAs(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    playerOnThisTrack = true;
                }
            }
            if (playerOnThisTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("cloud.torviria.ahmadajmi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Lets a stored cache state such as DOWNLOADED or STREAMING win over a generic player state;
     * only NONE, or an unbound cache, falls back to defaultState.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) cacheState = audioCacheService.getState(uri);
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = defaultState;
        }
        return cacheState;
    }

    /**
     * Visible only when a player is bound, a track is shown, the player holds this playlist and
     * its current index is not the shown track. The menu is rebuilt only when visibility actually
     * changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = ((audioService != null) && (trackIndex != -1) &&
                    isPlayingThisPlaylist() && !isCurrentTrack());
            if (currentVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from cache state and rebuilds the menu
     * only if at least one item changed, so repeated progress broadcasts do not rebuild it each
     * time.
     */
    private void updateMenuItems() {
        boolean menusChanged = false;
        if ((audioCacheService != null) && (playlist != null)) {
            final String fromUri = getCurrentUri();
            boolean isDownloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Only remote items that are not yet downloaded count as downloadable here; local
            // files and resources keep all three entries hidden.
            if ((audioItem != null) && audioItem.isRemote()) {
                isDownloadable = !audioCacheService.isDownloaded(fromUri);
            }
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && isDownloadable(fromUri);
                if (currentVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    menusChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && isDownloading(fromUri);
                if (currentVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menusChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean shouldBeVisible = isDownloadable && audioCacheService.isDownloaded(getCurrentUri());
                if (currentVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menusChanged = true;
                }
            }
        } else {
            // Without a bound cache or a playlist nothing about downloads can be known, so all
            // three entries are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menusChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menusChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menusChanged = true;
                }
            }
        }
        // Invalidating makes the framework build the menu again, which runs onCreateOptionsMenu
        // and onPrepareOptionsMenu and reassigns the four item fields.
        if (menusChanged) supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids are the ones onCreateContextMenu adds. Cases that break (11 after a request was
        // sent, 14 and 15) reach the analytics title call below; the others return straight away.
        switch (item.getItemId()) {
            case 11:
                // No track to download: the selection is consumed without the analytics call.
                if (!downloadAndPlay()) return true;
                break;
            case 12:
                downloadTrack();
                return true;
            case 13:
                cancelDownload();
                return true;
            case 14:
                streamTrack();
                break;
            case 15:
                playInDefaultMode();
                break;
            case 16:
                pauseCurrentTrack();
                return true;
            case 17:
                stopPlayback();
                return true;
            case 18:
                rewindPlayback();
                return true;
            case 19:
                deleteDownload();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast25785_activity_title);
        // The stub is replaced by the episode_controls layout; an inflated id of NO_ID lets the
        // inflated root keep its own id from that layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, pause button or button area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Searches each class array for the entry that, prefixed with the package name, names the
        // parent Podcast25785 activity; the labelled break leaves both loops on the first match,
        // so the third entry matching gives parentIndex 2.
        if (parentIndex == -1) {
            // Find the position of the parent activity in its class list.
            int[] classArrays = {R.array.activity_000_classes};
            int foundIndex = -1;
            search:
            for (int arrayId : classArrays) {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";
                for (int index = 0; index < classNames.length; index++) {
                    if ("cloud.torviria.ahmadajmi.Podcast25785".equals(prefix + classNames[index])) {
                        foundIndex = index;
                        break search;
                    }
                }
            }
            parentIndex = foundIndex;
        }
        // Recovers the shown track after recreation; showTrack needs a playlist, which onStart
        // loads before showing this index.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Falls back to the TRACK_INDEX extra of the launching intent when no index was restored.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25785_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarTint derive the tint from the theme's toolbar colour instead of a
        // swatch colour.
        applyToolbarTint(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        Intent intent = null;
        switch (itemId) {
            // Jumps to the playlist's current track, or explains with a toast why it cannot: no
            // current track (index -1) or no playlist at all.
            case R.id.goto_current_track:
                int resId = 0;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) showTrack(currentTrackIndex);
                    else resId = R.string.no_current_track;
                } else {
                    resId = R.string.error_no_playlist;
                }
                if (resId != 0) Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                break;
            // Builds the shared text as "title (artist, album, date) uri", dropping the parts that
            // are missing. Title "T", artist "A", album "B" and no date gives "T (A, B) " followed
            // by the URI; with none of the three it is "T " and the URI.
            case R.id.share:
                String titleText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String track = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        // When the date is present but DateParser cannot read it, it is dropped
                        // while the brackets stay; a title "T" with only such a date gives "T () "
                        // and the URI.
                        if (hasArtist || hasAlbum || hasDate) {
                            titleText = track + " (";
                            if (hasArtist) {
                                titleText += artist;
                                if (hasAlbum) titleText += ", " + album;
                                if (hasDate) {
                                    Date dateSource = DateParser.parse(date);
                                    if (dateSource != null)
                                        titleText += ", " + DateUtils.formatDateTime(this, dateSource.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                titleText += album;
                                if (hasDate) {
                                    Date dateSource = DateParser.parse(date);
                                    if (dateSource != null)
                                        titleText += ", " + DateUtils.formatDateTime(this, dateSource.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date dateSource = DateParser.parse(date);
                                if (dateSource != null)
                                    titleText += DateUtils.formatDateTime(this, dateSource.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            titleText += ")";
                        } else {
                            titleText = track;
                        }
                        titleText += " ";
                        titleText += audioItem.uri;
                    } else {
                        // Without an item the shared text is empty; without a playlist it stays
                        // the activity title taken above.
                        titleText = "";
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is placed inside the listening_to string and sent as plain text, so the
                // user chooses the target app.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleText));
                break;
            // Same request as downloadTrack: a direct call when bound, otherwise a DOWNLOAD intent
            // without autoplay.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent serviceIntent = new Intent("cloud.torviria.ahmadajmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("cloud.torviria.ahmadajmi.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("cloud.torviria.ahmadajmi.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentUri());
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent serviceIntent = new Intent("cloud.torviria.ahmadajmi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("cloud.torviria.ahmadajmi.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent("cloud.torviria.ahmadajmi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;
            // Same steps as rewindPlayback.
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Only the share and preferences cases set intent.
        if (intent != null) {
            startActivity(intent);
            return true;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlayingThisPlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String fromUri = getCurrentUri();
            boolean isDownloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ((audioItem != null) && audioItem.isRemote()) {
                isDownloadable = !audioCacheService.isDownloaded(fromUri);
            }
            if (downloadItem != null) downloadItem.setVisible(isDownloadable && isDownloadable(fromUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
            if (deleteItem != null)
                deleteItem.setVisible(isDownloadable && audioCacheService.isDownloaded(getCurrentUri()));
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same "Track" key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) playlist = Podcast25785_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // The launching intent's index is used only when no track was restored or
                    // shown before.
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) showTrack(trackIndex);
                }
            }
        }
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The two flags stop a repeated onStart from binding twice. The bind intent carries the
        // START action and PLAYER_TYPE 2, and BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!playerConnected && !playerBindPending) {
            playerBindPending = true;
            Intent intent = new Intent("cloud.torviria.ahmadajmi.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.ahmadajmi.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("cloud.torviria.ahmadajmi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding keeps it running after onStop unbinds,
            // so downloads can continue in the background.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCache("Podcast25785_cache.dat");
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.ahmadajmi.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.ahmadajmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.ahmadajmi.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.ahmadajmi.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.ahmadajmi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.ahmadajmi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.ahmadajmi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.ahmadajmi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.ahmadajmi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.ahmadajmi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.ERROR");
            filter.addAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Does nothing until the player is bound; the player connection calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the cache while the reference is still set; when the cache was never bound it
        // receives null.
        AudioCacheService.saveCache(this, audioCacheService);
        // Unbinding also covers a bind still pending, and the flags are reset so the next onStart
        // binds again.
        if (playerConnected || playerBindPending) {
            unbindService(playerConnection);
            playerConnected = false;
            playerBindPending = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The views may be replaced when the activity returns, so these cached references are
        // dropped and looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // -1 means no swatch colour; the backgrounds keep their colour and only the tint is worked
        // out.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout v = findViewById(R.id.music_controls);
            if (v != null) v.setBackgroundColor(toolbarColor);
            v = findViewById(R.id.episode_header);
            if (v != null) v.setBackgroundColor(toolbarColor);
        }
        applyToolbarTint(bodyTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canNavigateUp(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast25785_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) this.playlist = playlist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) showTrack(trackIndex);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        AudioItem audioItem;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && (playlist != null)) {
            audioItem = playlist.getItem(trackIndex);
            // Remote and not yet downloaded: download, cancel and stream entries depend on cache
            // state, pause only while playing this track, stop while playing or paused.
            if ((audioItem != null) && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
                if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState cacheState = getCacheStatus(getCurrentUri());
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean showStream = (cacheState != CacheItem.CacheState.STREAMING) &&
                        (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                        (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                        (cacheState != CacheItem.CacheState.PLAYING) &&
                        (cacheState != CacheItem.CacheState.PAUSED);
                if (showStream) addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                if (isPlayingCurrentTrack()) {
                    if (audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isPlayingCurrentTrack()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // With no player, isPlayingCurrentTrack returns false, so the condition
                // short-circuits before isPlaying and play is added.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Uses the cached seekBar field without a lookup, so rewind is offered only when the
            // bar was found earlier and shows a position above zero.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            // Delete is offered for any downloaded file, whichever branch ran above.
            if (audioCacheService.isDownloaded(getCurrentUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Captures the four items whose visibility other methods change; the fields are reassigned
        // each time the menu is rebuilt.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void applyToolbarTint(int bodyTextColor) {
        // A swatch text colour wins; otherwise the text colour is derived from the theme's toolbar
        // background, and if the theme gives no resource the previous tintColor is kept.
        if (bodyTextColor != -1) {
            tintColor = bodyTextColor;
        } else {
            int resourceId = ThemeAttrs.resolveThemeResource(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                int backgroundColor = ThemeAttrs.resolveThemeColor(this, resourceId);
                tintColor = ThemeAttrs.getTextColorFor(backgroundColor);
            }
        }
        ImageView play = findViewById(R.id.play);
        // SRC_IN paints the tint colour wherever the icon has pixels, so both buttons take the
        // tint whatever their drawn colour.
        if (play != null) play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView time_current = findViewById(R.id.time_current);
        if (time_current != null) time_current.setTextColor(tintColor);
        TextView status_text = findViewById(R.id.status_text);
        if (status_text != null) status_text.setTextColor(tintColor);
        TextView time_total = findViewById(R.id.time_total);
        if (time_total != null) time_total.setTextColor(tintColor);
        TextView track_text = findViewById(R.id.track_text);
        if (track_text != null) track_text.setTextColor(tintColor);
        TextView date_text = findViewById(R.id.date_text);
        if (date_text != null) date_text.setTextColor(tintColor);
    }

    /**
     * Looks up the total-time view lazily and skips silently when the layout lacks it.
     */
    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeText == null) totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(totalTimeString);
    }

    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeText == null) currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(currentTimeString);
    }

    /**
     * Looks the seek bar up again on every call. If the player is prepared on the shown track, the
     * bar takes the player's live duration and position; otherwise it shows the position saved in
     * the cache for this episode.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null) return;
        boolean isCorrectPlaylist = (playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) : false;
        boolean isCorrectTrack = isCorrectPlaylist && (audioService.currentTrackIndex == trackIndex);
        if (audioService.isPrepared() && isCorrectTrack) {
            seekBar.setMax(audioService.getDuration());
            int currentSeekPosition = audioService.getCurrentPosition();
            String currentTimeString = "";
            // Positions are milliseconds; 65000 becomes the text TimeFormat.formatMillis gives for
            // 65 seconds, while 0 or any negative value shows "0:00".
            if (currentSeekPosition > 0) {
                seekBar.setProgress(currentSeekPosition);
                currentTimeString = TimeFormat.formatMillis(currentSeekPosition);
            } else {
                seekBar.setProgress(0);
                currentTimeString = "0:00";
            }
            setCurrentTimeText(currentTimeString);
            int durationInMillis = audioService.getDuration();
            String totalTimeString = (durationInMillis > 0) ? TimeFormat.formatMillis(durationInMillis) : "0:00";
            setTotalTimeText(totalTimeString);
            if (audioService.isPlaying()) {
                // Starts the once-a-second progressUpdater chain only while playing;
                // progressUpdater keeps reposting itself from then on.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
            boolean hasSeekPosition = false;
            if (audioCacheService != null && audioItem != null) {
                int currentSeekPosition = audioCacheService.getProgress(audioItem.uri);
                String currentTimeString = "";
                if (currentSeekPosition > 0) {
                    seekBar.setProgress(currentSeekPosition);
                    currentTimeString = TimeFormat.formatMillis(currentSeekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTimeText(currentTimeString);
                hasSeekPosition = true;
            }
            // With no cache or item the bar goes to zero and the time text keeps whatever it
            // showed.
            if (!hasSeekPosition) {
                seekBar.setProgress(0);
            }
        }
        // Replaces any earlier listener. Only drags by the user count: the player seeks only if it
        // is on the shown track, but the time text and stored progress follow the drag whenever a
        // player is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        boolean isCorrectPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                        boolean isCorrectTrack = isCorrectPlaylist && (audioService.currentTrackIndex == trackIndex);
                        if (isCorrectPlaylist && isCorrectTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button shows only when the player is playing this exact track; playing another
        // track counts as not playing here.
        boolean isPlaying = audioService.isPlaying();
        if (isPlaying) {
            isPlaying = isCorrectPlaylist && isCorrectTrack;
        }
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Exactly one of play and pause is visible, and a tap anywhere on the button area performs the
     * action of the visible button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) playButton = findViewById(R.id.play);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns early without changing trackIndex when there is no playlist or no item at that
     * index, so a bad index leaves the previous track on screen.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;
        String trackTitle = audioItem.title;
        String trackDescription = audioItem.description;
        String trackNumber = "";
        String date = "";
        this.trackIndex = trackIndex;
        if (audioItem.date != null) {
            if (audioItem.date.length() > 0) {
                Date itemDate = DateParser.parse(audioItem.date);
                // An unparseable date is shown as stored; a parsed one becomes a relative span
                // against now, at minute resolution with abbreviated units and month.
                if (itemDate == null) {
                    date = audioItem.date;
                } else {
                    Date now = new Date();
                    date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, (DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
                }
            }
        }
        TextView title_text = findViewById(R.id.title_text);
        if (title_text != null) title_text.setText(trackTitle);
        TextView number = findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The number shown is 1-based: trackIndex 0 in a playlist of 12 is formatted from 1
            // and 12.
            trackNumber = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (number != null) {
                number.setText(trackNumber);
                number.setVisibility(View.VISIBLE);
            }
        } else {
            if (number != null) number.setVisibility(View.GONE);
        }
        TextView date_text = findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0)) {
            if (date_text != null) {
                date_text.setText(date);
                date_text.setVisibility(View.VISIBLE);
            }
        } else {
            if (date_text != null) date_text.setVisibility(View.GONE);
        }
        TextView description_text = findViewById(R.id.description_text);
        if (description_text != null) {
            // A null description shows the no_description string instead.
            description_text.setText((trackDescription != null) ? trackDescription : getString(R.string.no_description));
        }
        TextView artist_heading = findViewById(R.id.artist_heading);
        View artist_line = findViewById(R.id.artist_line);
        TextView artist_text = findViewById(R.id.artist_text);
        String artistsList = "";
        if ((artistsList.length() > 0)) {
            if (artist_heading != null) {
                artist_heading.setVisibility(View.VISIBLE);
            }
            if (artist_line != null) {
                artist_line.setVisibility(View.VISIBLE);
            }
            if (artist_text != null) {
                artist_text.setText(artistsList);
                artist_text.setVisibility(View.VISIBLE);
            }
        } else {
            if (artist_heading != null) artist_heading.setVisibility(View.GONE);
            if (artist_line != null) artist_line.setVisibility(View.GONE);
            if (artist_text != null) artist_text.setVisibility(View.GONE);
        }
        updateStatusFor(audioItem.uri);
        CacheItem.CacheState cacheState = getCacheStatus(audioItem.uri);
        // The download bar stays only while this file is downloading; a bar left from the previous
        // track is hidden.
        if (cacheState != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();
        restoreSeekPosition(audioItem.uri);
        // Item durations are in seconds and the bar works in milliseconds: a duration of 1800
        // gives a total time from formatSeconds(1800) and a bar max of 1800000.
        if (audioItem.duration > 0) {
            String totalTimeText = TimeFormat.formatSeconds(audioItem.duration);
            setTotalTimeText(totalTimeText);
            if (getSeekBar() != null) seekBar.setMax(audioItem.duration * 1000);
        }
        updateGotoTrackItem();
        updateMenuItems();
        // Runs after updateStatusFor so the player's live state replaces the stored cache status
        // where it applies.
        syncWithPlayer();
        String trackString = getActivityTitleForAnalytics();
        String categoryString = "Podcast (" + ParentTitles.getTitle(this, parentIndex) + ")";
    }

    private void updateStatusFor(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(fromUri);
            showCacheStatus(cacheState);
        }
    }

    /**
     * Only positive saved positions move the bar; 0 or an unbound cache leaves the bar and time
     * text as they were.
     */
    private void restoreSeekPosition(String currentUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(currentUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Unlike getSeekBar callers, the time text is reset even when no seek bar exists.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Shows free text, such as buffering or download progress, in place of a cache state label.
     */
    private void showStatusMessage(final String statusMessage) {
        if (statusText == null) statusText = findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(statusMessage);
    }

    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusText == null) statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY show an empty status line; every other state shows its own label.
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Applies the player's current state the same way the STATE_CHANGED handler does, but reads it
     * straight from the bound service, for use right after a track is shown.
     */
    private void syncWithPlayer() {
        if (audioService == null) return;
        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlayerState state = audioService.getPlayerState();
        CacheItem.CacheState cacheState;
        if (state == AudioService.PlayerState.Playing) {
            updateSeekBar();
            stopTimeBlink();
            cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
            showCacheStatus(cacheState);
        } else if (state == AudioService.PlayerState.Paused) {
            startTimeBlink();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlayerState.Stopped) {
            resetProgress();
            stopTimeBlink();
            cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
            showCacheStatus(cacheState);
        } else if (state == AudioService.PlayerState.Preparing) {
            stopTimeBlink();
            if (playlist == null) return;
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && (item.isRemote())) {
                if ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri)) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Starting the service delivers the PLAY intent every time; binding is added only when not yet
     * connected, otherwise the seek bar is refreshed from the live player.
     */
    private void startAndBindPlayer(Intent intent) {
        startService(intent);
        if (!playerConnected) {
            playerBindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Local files and resources play at once. Remote items need the cache service: a downloaded
     * copy plays locally, STREAM mode streams, and any other mode downloads first with autoplay.
     * Unsupported or non-remote items do nothing.
     */
    private void playTrack(PlaybackMode playbackMode) {
        Intent intent = null;
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackIndex)) return;
        // The bound player receives this playlist and player type before the PLAY intent arrives,
        // so the TRACK_INDEX extra refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaybackRequested(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;
        if (audioItem.isLocalFile() || audioItem.isResource()) {
            intent = new Intent("cloud.torviria.ahmadajmi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.ahmadajmi.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("cloud.torviria.ahmadajmi.extra.PLAYER_TYPE", 2);
            // The bar's position is sent as SEEK_TO and saved as the episode's progress, so
            // playback resumes where the bar shows.
            int seekPosition = getSeekPosition();
            intent.putExtra("cloud.torviria.ahmadajmi.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, seekPosition);
            }
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAndBindPlayer(intent);
        } else if (audioItem.isUnsupported() || !audioItem.isRemote()) {
            return;
        } else {
            if (audioCacheService != null) {
                if (audioCacheService.isDownloaded(audioItem.uri)) {
                    intent = new Intent("cloud.torviria.ahmadajmi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("cloud.torviria.ahmadajmi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.torviria.ahmadajmi.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("cloud.torviria.ahmadajmi.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(audioItem.uri, seekPosition);
                    CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                    // If the player is already streaming this same file, the status says STREAMING
                    // rather than PLAYING.
                    if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        cacheState = CacheItem.CacheState.STREAMING;
                    }
                    showCacheStatus(cacheState);
                    startAndBindPlayer(intent);
                } else if (playbackMode == PlaybackMode.STREAM) {
                    intent = new Intent("cloud.torviria.ahmadajmi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("cloud.torviria.ahmadajmi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.torviria.ahmadajmi.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("cloud.torviria.ahmadajmi.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(audioItem.uri, seekPosition);
                    CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                    // If the player is already playing this file from local storage, the status
                    // says PLAYING rather than STREAMING.
                    if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                        cacheState = CacheItem.CacheState.PLAYING;
                    }
                    showCacheStatus(cacheState);
                    startAndBindPlayer(intent);
                } else {
                    // A file already queued, downloading, downloaded or playing is not requested
                    // again, so the tap has no effect in that case.
                    if (isDownloadable(audioItem.uri)) {
                        String fromUri = audioItem.uri;
                        if ((fromUri != null) && (fromUri.length() > 0)) {
                            // The download needs external storage; without it the user gets a
                            // toast and nothing is queued.
                            if (NetworkChecker.isExternalStorageAvailable()) {
                                int seekPosition = getSeekPosition();
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // The play intent asks the cache service to play the file once the
                                // download finishes. The toast appears when it reports the download
                                // did not start.
                                boolean downloadStarted = audioCacheService.enqueueDownload(fromUri, false, true,
                                        Podcast25785.createPlayIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next()));
                                if (!downloadStarted) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                // A remote item cannot be played or downloaded without the cache service, so the
                // user is told and nothing is sent.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast25785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Acts only once currentTimeText has been looked up; the text is made visible so the blink
     * cannot leave it hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Each tick sets the time text to the current flag and then flips it, so visible and invisible
     * alternate while the timer runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the bar and time text from the player while it is on the shown track and reposts
     * itself every 1000 ms while playing; once paused or stopped the chain ends until
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playerOnThisTrack = false;
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist)) {
                        if (audioService.currentTrackIndex == trackIndex) {
                            playerOnThisTrack = true;
                        }
                    }
                }
                if (playerOnThisTrack) {
                    int currentSeekPosition = audioService.getCurrentPosition();
                    String currentTimeString = "";
                    if (currentSeekPosition > 0) {
                        seekBar.setProgress(currentSeekPosition);
                        currentTimeString = TimeFormat.formatMillis(currentSeekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
