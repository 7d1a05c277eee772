/*
 * Runs playlist work one request at a time on the IntentService worker thread. Load requests read
 * a named playlist file, expand requests build a larger playlist from string-array resources, and
 * save requests write the current playlist back to a file. Each step records a PlaylistStatus both
 * in a volatile field and in a private SharedPreferences file under the key STATUS, so the static
 * getStatus and is… checks can read progress from any context. Results go out as local broadcasts
 * carrying the filename, status name or playlist id. The loaded or expanded playlist is kept in a
 * static field shared by all instances.
 */
package cloud.torviria.ahmadajmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast25785_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand as soon as it
     * arrives, not on the worker thread.
     */
    public static final String ACTION_LOAD = "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager.action.EXPAND";
    /**
     * Keys for request extras; the resource-id extras name the string arrays used by an expand
     * request.
     */
    public static final String EXTRA_FILENAME = "cloud.torviria.ahmadajmi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "cloud.torviria.ahmadajmi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "cloud.torviria.ahmadajmi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "cloud.torviria.ahmadajmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "cloud.torviria.ahmadajmi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "cloud.torviria.ahmadajmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When absent from a load request this defaults to one day; zero or a negative value turns the
     * age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "cloud.torviria.ahmadajmi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Local broadcast actions sent to receivers in the app when a request finishes or fails.
     */
    public static final String BROADCAST_ERROR = "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "cloud.torviria.ahmadajmi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "cloud.torviria.ahmadajmi.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Shared by every instance and the static accessors: set by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist, and read by expand and save requests.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status; setStatus also persists it, and error and not-loaded
     * broadcasts send this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onDestroy and onStartCommand, which run on the main thread, can mark an
     * in-flight load, save or expansion as cancelled; volatile so the worker thread sees that
     * change.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so any later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    // Sends local broadcasts within the app.
    private LocalBroadcastManager localBroadcastManager;


    /**
     * The name given to IntentService is used for its worker thread.
     */
    public Podcast25785_PlaylistManager() {
        super("Podcast25785_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which disables the staleness check in
     * loadPlaylist so any saved copy is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast25785_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when loading was cancelled, ended in the FAILED state, found a
     * stale file, hit a missing file or threw an IOException. The cancelled and FAILED cases leave
     * the status as it was; the others record STALE, NOT_FOUND or ERROR_LOADING, and success
     * records FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // Taken before the load so the age is measured from when the request started.
            long timestamp = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (this.playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                return playlist;
            }

            // Age is this time minus the loader's timestamp. With maxAgeMillis of 86,400,000 (one
            // day), a file stamped 90,000,000 ms earlier is stale; a negative age, a timestamp
            // later than now, is stale too.
            long age = timestamp - this.playlistLoader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Only a fresh result is wrapped and handed to AudioService; the caller still has to
            // broadcast it.
            playlist = new Playlist(playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // A missing file is told apart from other read errors so receivers can see NOT_FOUND
            // in the status extra.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it shows the last setStatus from any instance, or UNKNOWN if
     * nothing is stored. valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The same text as the SharedPreferences file name used by getStatus and saveStatus, plus a
     * trailing dot.
     */
    public static String getPrefix() {
        return "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast25785_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is reported at once as ERROR_SAVING. Otherwise
     * the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast on IOException. The loader is kept in the field while the status is SAVING, which
     * is why onDestroy leaves it alone.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the static status checks see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Depends on onCreate having set localBroadcastManager.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "cloud.torviria.ahmadajmi.Podcast25785.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Either id may be null and is then left out. The status extra is the current field value, so
     * callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get reference to the Broadcast Manager for local broadcasts within the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * These checks read the persisted status, so an Activity or other ContextWrapper can use them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * While saving, the loader is left running so a write in progress is not marked cancelled; a
     * pending or running load has its state set to CANCELLED directly. The expander is asked to
     * stop through cancel().
     */
    @Override
    public void onDestroy() {
        // If in the middle of loading or saving the playlist, request the playlist loader
        // to cancel.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                    || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // If in the middle of expanding the playlist, request the playlist expander to cancel.
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sets its in-progress status first so the static checks can see work under way,
     * and each ends with a broadcast or an error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the max age is one day; createLoadIntent always sends 0 instead.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename is reported as ERROR_LOADING without trying to load.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load, so a cancel that arrived while reading wins over whatever
            // loadPlaylist returned, even a successful result.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Indicate to the activity that it should load the playlist.
            if (playlist != null) {
                // broadcastPlaylistLoaded also makes this the shared current playlist.
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                // The status extra carries whatever loadPlaylist last recorded, for example STALE
                // or NOT_FOUND, so receivers can tell why nothing was loaded.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(localIntent);
            }
            return;
        }

        // Expansion starts from the shared current playlist, so a load or setCurrentPlaylist must
        // come first; without one the result is ERROR_EXPANDING.
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = Podcast25785_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentPlaylistId = playlist.id;
            // Any missing resource-id extra comes back as 0.
            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename other than
            // the empty string; a null filename passes this test, and savePlaylist then reports
            // ERROR_SAVING.
            boolean shouldSave = (!"".equals(filename)) &&
                    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expanded = null;

            // Indicate if cancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander keeps the original id and title and copies the description,
                    // link, image URL and author before the tracks from the four resource arrays
                    // are added.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.link = playlist.link;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.author = playlist.author;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Indicate if cancelled.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }

            // Indicate to the activity that it should load the expanded playlist.
            if (expanded != null) {
                // On success the order is: status EXPANDED, AudioService told, broadcast sent
                // (which also replaces the shared playlist), then the optional save, so the file
                // gets the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                broadcastPlaylistExpanded(expanded);
                if (shouldSave)
                    savePlaylist(expanded, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
            return;
        }

        // Saves the shared current playlist; savePlaylist sets SAVING again and handles a missing
        // playlist or filename.
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Podcast25785_PlaylistManager.currentPlaylist, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // ignored; handled in onStartCommand
        }
    }

    /**
     * The shared playlist is stored before sending, so a receiver that calls getCurrentPlaylist
     * gets this one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Podcast25785_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Likewise stores the expanded playlist as the shared one before notifying receivers.
     */
    private void broadcastPlaylistExpanded(Playlist expanded) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Podcast25785_PlaylistManager.currentPlaylist = expanded;
        intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A cancel intent sets the flag, marks any loader and expander cancelled right away and stops
     * the service. super still queues the intent, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
