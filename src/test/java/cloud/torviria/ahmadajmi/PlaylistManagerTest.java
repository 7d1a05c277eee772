/*
 * Robolectric tests for the playlist manager service. Each request clears the collected
 * broadcasts, starts the service with an intent and takes the first broadcast that follows as the
 * answer. Expand builds the three-episode playlist from resource arrays and saves it, load reads a
 * saved playlist back, and failed requests report why in the status extra. The static current
 * playlist and the stored status are shared state that the tests set and read directly between
 * requests.
 */
package cloud.torviria.ahmadajmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "cloud.torviria.ahmadajmi.PlaylistManager.extra.";
    /**
     * Only these five actions are collected, so the first collected broadcast is the manager's
     * answer.
     */
    private final SystemHost host = new SystemHost().listen(Podcast25785_PlaylistManager.BROADCAST_ERROR,
            Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
            Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);

    private Intent manager(String action, String filename) {
        return new Intent(action, null, host.app, Podcast25785_PlaylistManager.class)
                .putExtra(Podcast25785_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * SAVE_AFTER_EXPANDING makes a SAVED broadcast follow the EXPANDED one.
     */
    private Intent expand(String filename) {
        return manager(Podcast25785_PlaylistManager.ACTION_EXPAND, filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast25785_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast25785_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast25785_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast25785_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Sends the request and answers the first broadcast that follows it.
     */
    private Intent request(Intent intent) {
        // Clearing first ensures that get(0) is the answer to this request and not to an earlier
        // one.
        host.broadcasts.clear();
        host.app.startService(intent);
        host.await(() -> !host.broadcasts.isEmpty());
        return host.broadcasts.get(0);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBack() {
        // Starts from an empty playlist with the same id; the expand fills it with the three
        // episodes.
        Podcast25785_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast25785", "Podcast").build());
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(Podcast25785_PlaylistManager.getCurrentPlaylist());
        Intent expanded = request(expand("podcast.dat"));
        assertEquals(Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, expanded.getAction());
        assertEquals("Podcast25785", expanded.getStringExtra(Podcast25785_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Podcast25785_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("The second episode", playlist.getItem(1).title);
        assertEquals("A conversation about building apps.", playlist.getItem(1).description);
        assertEquals("audio/mpeg", playlist.getItem(1).trackType);
        host.await(() -> player.getPlaylist() == playlist);  // the idle player takes the expanded playlist
        host.await(() -> host.last(Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_SAVED) != null);
        // After a save the status is SAVED; after a successful load it is FRESH.
        assertEquals(PlaylistStatus.SAVED, Podcast25785_PlaylistManager.getStatus(host.app));

        // With the current playlist cleared, only the load can set it again.
        Podcast25785_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = request(Podcast25785_PlaylistManager.createLoadIntent(host.app, "podcast.dat"));
        assertEquals(Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("Podcast25785", loaded.getStringExtra(Podcast25785_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist back = Podcast25785_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, back.size());
        assertEquals(playlist.getItem(2).uri, back.getItem(2).uri);
        assertEquals(playlist.getItem(2).title, back.getItem(2).title);
        assertEquals(PlaylistStatus.FRESH, Podcast25785_PlaylistManager.getStatus(host.app));

        // SAVE writes the current playlist again.
        Intent saved = request(manager(Podcast25785_PlaylistManager.ACTION_SAVE, "again.dat"));
        assertEquals(Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_SAVED, saved.getAction());
        assertEquals(Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                request(Podcast25785_PlaylistManager.createLoadIntent(host.app, "again.dat")).getAction());
    }

    private String status(Intent intent) {
        return intent.getStringExtra(Podcast25785_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadsThatFindNoFreshPlaylistAndRequestsWithoutOneSayWhy() throws Exception {
        // The file is saved, and after 5 ms it is older than the 1 ms MAX_AGE, so the load answers
        // NOT_LOADED with STALE.
        Playlist playlist = new Playlist.PlaylistExpander("Podcast25785", "Podcast").build();
        new Playlist.PlaylistLoader(playlist).save(host.app, "old.dat");
        Thread.sleep(5);
        Intent stale = request(manager(Podcast25785_PlaylistManager.ACTION_LOAD, "old.dat")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", status(stale));
        assertEquals("NOT_FOUND", status(request(manager(Podcast25785_PlaylistManager.ACTION_LOAD, "missing.dat"))));
        // Three arbitrary bytes are not a readable playlist file, so the load reports
        // ERROR_LOADING.
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write(new byte[] {1, 2, 3});
        }
        assertEquals("ERROR_LOADING", status(request(manager(Podcast25785_PlaylistManager.ACTION_LOAD, "bad.dat"))));
        // An empty file name gets BROADCAST_ERROR rather than NOT_LOADED, and the current playlist
        // stays null.
        Intent noName = request(manager(Podcast25785_PlaylistManager.ACTION_LOAD, ""));
        assertEquals(Podcast25785_PlaylistManager.BROADCAST_ERROR, noName.getAction());
        assertEquals("ERROR_LOADING", status(noName));
        assertNull(Podcast25785_PlaylistManager.getCurrentPlaylist());

        // With no current playlist, as checked just above, SAVE reports ERROR_SAVING and EXPAND
        // reports ERROR_EXPANDING.
        assertEquals("ERROR_SAVING", status(request(manager(Podcast25785_PlaylistManager.ACTION_SAVE, "x.dat"))));
        assertEquals("ERROR_EXPANDING", status(request(expand("x.dat"))));
    }

    @Test
    public void cancelEndsTheLoadAndTheExpandThatFollow() throws Exception {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Podcast25785", "Podcast").build()).save(host.app, "p.dat");
        // A CANCEL with no file name comes first. The load and the expand that follow both answer
        // with a cancelled status.
        host.app.startService(manager(Podcast25785_PlaylistManager.ACTION_CANCEL, null));
        assertEquals("CANCELLED_LOADING", status(request(Podcast25785_PlaylistManager.createLoadIntent(host.app, "p.dat"))));
        Podcast25785_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast25785", "Podcast").build());
        assertEquals("CANCELLED_EXPANDING", status(request(expand("p.dat"))));
        Thread.sleep(200);
        host.await(() -> true);  // an error would follow the cancel at once
        // Only the cancel answer is present, with no SAVED or error broadcast after it, and the
        // current playlist stays empty.
        assertEquals(1, host.broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast25785_PlaylistManager.getStatus(host.app));
        assertEquals(0, Podcast25785_PlaylistManager.getCurrentPlaylist().size());
    }
}
