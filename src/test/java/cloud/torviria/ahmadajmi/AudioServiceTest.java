/*
 * Robolectric tests of the audio player service. A two-track playlist is set on the service, and
 * PLAY, PAUSE and STOP start intents carrying player type 2 then drive it, while ShadowMediaPlayer
 * supplies fake media lasting 5000 ms. The tests check the sequence of STATE_CHANGED broadcasts,
 * the position and track-change broadcasts, and whether a track streams or plays from a cached
 * file. The second test also hands newer playlists to the static callbacks and checks when the
 * service adopts one.
 */
package cloud.torviria.ahmadajmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "cloud.torviria.ahmadajmi.broadcast.";
    private static final String EXTRA = "cloud.torviria.ahmadajmi.extra.";
    /**
     * These URLs are never fetched here; ShadowMediaPlayer answers for them through addMediaInfo,
     * or a cached file stands in place of ONE.
     */
    private static final String ONE = "http://localhost:8765/episodes/one.mp3";
    private static final String TWO = "http://localhost:8765/episodes/two.mp3";
    private final SystemHost host = new SystemHost().listen(BROADCAST + "STATE_CHANGED",
            BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");

    /**
     * Builds two tracks with titles only; the empty arrays give no descriptions or track types.
     */
    private static Playlist podcast() {
        return new Playlist.PlaylistExpander("Podcast25785", "Podcast")
                .addTracks(new String[] {ONE, TWO}, new String[] {"One", "Two"}, new String[0], new String[0]).build();
    }

    /**
     * Every player intent carries PLAYER_TYPE 2, which the service echoes back in its state
     * broadcasts.
     */
    private Intent player(String action) {
        return new Intent("cloud.torviria.ahmadajmi.audio.action." + action, null, host.app, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 2);
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast, in the order received.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    @Test
    public void playsPausesResumesSeeksStopsAndMovesOnToTheNextTrack() {
        // MediaInfo takes a duration of 5000 ms and a preparation delay of 100 ms, so each track
        // first passes through Preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(5000, 100));
        AudioService audio = host.service(AudioService.class);
        Playlist playlist = podcast();
        audio.setPlaylist(playlist);

        host.app.startService(player("PLAY").putExtra(EXTRA + "TRACK_INDEX", 0));
        host.await(audio::isPlaying, Duration.ofMillis(100));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent playing = host.last(BROADCAST + "STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(ONE, ((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertTrue(audio.isStreaming());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.state);
        // The 5000 ms duration is stored on the item as 5, in whole seconds.
        assertEquals(5, playlist.getItem(0).duration);
        host.await(() -> host.last(BROADCAST + "POSITION_CHANGED") != null, Duration.ofMillis(500));
        assertEquals(ONE, host.last(BROADCAST + "POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));
        // A positive SEEK_POSITION shows that playback has advanced past the start.
        assertTrue(host.last(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0) > 0);

        host.broadcasts.clear();
        host.app.startService(player("PAUSE"));
        host.await(audio::isPaused);
        host.app.startService(player("PLAY").putExtra(EXTRA + "TRACK_INDEX", 0));
        host.await(audio::isPlaying);
        // After the clear, only Paused and Playing appear; resuming does not go through Preparing
        // again.
        assertEquals(Arrays.asList("Paused", "Playing"), states());

        // Seeking to 4000 of 5000 ms leaves about a second, so the track completes and the service
        // moves on to index 1, TWO.
        audio.seekTo(4000);
        host.await(() -> audio.getCurrentPosition() >= 4000);
        host.await(() -> host.last(BROADCAST + "TRACK_CHANGED") != null && audio.isPlaying(), Duration.ofMillis(200));
        assertEquals(1, host.last(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(TWO, audio.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());

        host.app.startService(player("STOP"));
        host.await(() -> audio.getPlayerState() == AudioService.PlayerState.Stopped);
        // After STOP the player is no longer prepared, so the next PLAY must prepare again.
        assertFalse(audio.isPrepared());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFileAndTheNewerPlaylistIsTaken() throws Exception {
        // The map is registered under audio_cache.dat before the service is created, and ONE is
        // marked cached with a generated file name.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        cache.setFileName(ONE, cache.createFileName(ONE));
        cache.setCached(ONE, true);
        File file = new File(cache.getFilePath(ONE));
        // An empty file is enough, because ShadowMediaPlayer is keyed by the file path and
        // MediaInfo(5000, 0) has no preparation delay.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioService audio = host.service(AudioService.class);
        audio.setPlaylist(podcast());

        host.app.startService(player("PLAY").putExtra(EXTRA + "TRACK_INDEX", 0));
        host.await(audio::isPlaying);
        assertTrue(audio.isPlayingLocalFile());
        assertFalse(audio.isStreaming());

        // While playing it keeps its playlist; once stopped it takes the newer one, on the same track.
        Playlist newer = podcast();
        AudioService.onPlaylistExpanded(newer);
        // Awaiting a predicate that is already true gives queued work a chance to run before the
        // playlist is checked.
        host.await(() -> true);
        assertFalse(newer == audio.getPlaylist());
        host.app.startService(player("STOP"));
        // Once the player has stopped, the loaded playlist is adopted and stays on track 0.
        AudioService.onPlaylistLoaded(newer);
        host.await(() -> newer == audio.getPlaylist());
        assertEquals(0, newer.getCurrentIndex());
        assertSame(newer, audio.getPlaylist());
    }
}
