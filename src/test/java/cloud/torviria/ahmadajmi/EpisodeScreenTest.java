/*
 * End-to-end Robolectric tests of the episode screen. open starts the podcast list activity, waits
 * for its three-episode playlist and clicks an item; reopen binds services and builds the episode
 * activity from the captured intent. The tests drive the screen through its buttons, seek bar,
 * option items and context items, while the player and cache services run underneath with fake
 * 4000 ms media. State is read back from text views and visibility, and the screen field is
 * replaced on each reopen so the helpers use the newest activity.
 */
package cloud.torviria.ahmadajmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * Passed as the second argument of awaits that depend on playback time moving forward.
     */
    private static final Duration STEP = Duration.ofMillis(250);
    private final SystemHost host = new SystemHost();
    /**
     * Kept so that reopen can build the same episode screen again after the first one has been
     * destroyed.
     */
    private Intent episodeIntent;
    private ActivityController<Podcast25785_Episode> controller;
    private Podcast25785_Episode screen;

    /**
     * Starts the app, chooses the episode at that index and opens its screen.
     */
    private AudioService open(int index) {
        // Every data source gets a 4000 ms duration and a 100 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 100));
        Podcast25785 podcast = Robolectric.buildActivity(Podcast25785.class).setup().get();
        host.await(() -> Podcast25785_PlaylistManager.getCurrentPlaylist() != null
                && Podcast25785_PlaylistManager.getCurrentPlaylist().size() == 3);
        // The list is the first child of the content root. Clicking with both position and id set
        // to index picks that episode and records the started activity.
        android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) podcast.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, index, index);
        episodeIntent = shadowOf(host.app).getNextStartedActivity();
        return reopen();
    }

    private AudioService reopen() {
        host.bindServices();
        controller = Robolectric.buildActivity(Podcast25785_Episode.class, episodeIntent).setup();
        screen = controller.get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waits until the cache has either broadcast LOADED or registered audio_cache.dat, so
        // cached positions and states exist before the tests read them.
        host.await(() -> host.last("cloud.torviria.ahmadajmi.AudioCache.broadcast.LOADED") != null
                || AudioCacheService.findCache("audio_cache.dat") != null);
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A fresh menu is built on every call from the play button's context menu, so the result is
     * null when the screen no longer offers that item, as with Stream (14) while streaming.
     */
    private MenuItem contextItem(int itemId) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        return menu.findItem(itemId);
    }

    @Test
    public void showsTheEpisodeAndStreamsItFollowingThePlayer() {
        AudioService player = open(0);
        assertEquals("Welcome to the show", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
        assertEquals("Who we are and what this podcast is about.", text(R.id.description_text));
        // The status is empty before any playback has started.
        assertEquals("", text(R.id.status_text));

        screen.onContextItemSelected(contextItem(14));  // Stream
        host.await(() -> shown(R.id.pause) && !shown(R.id.play), STEP);
        assertTrue(player.isStreaming());
        assertEquals("Streaming", text(R.id.status_text));
        // The Stream item is withdrawn while streaming and comes back after stop.
        assertNull(contextItem(14));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        host.await(() -> seekBar.getProgress() >= 1000, STEP);
        // The maximum equals the 4000 ms duration, which is shown as 0:04.
        assertEquals(4000, seekBar.getMax());
        assertEquals("0:04", text(R.id.time_total));
        assertEquals(TimeFormat.formatMillis(seekBar.getProgress()), text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.await(() -> shown(R.id.play) && player.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        screen.findViewById(R.id.play).performClick();
        host.await(() -> shown(R.id.pause) && player.isPlaying());
        assertEquals("Streaming", text(R.id.status_text));

        // fromUser true makes this act as a user drag to 3000, which seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.await(() -> player.getCurrentPosition() >= 3000);
        // Rewind resets the seek bar to 0 at once; the player's position follows afterwards.
        shadowOf(screen).clickMenuItem(R.id.rewind);
        assertEquals(0, seekBar.getProgress());
        host.await(() -> player.getCurrentPosition() < 1000);

        // At the end of the episode the player moves on, and so does the screen.
        host.await(() -> "The second episode".equals(text(R.id.title_text)), STEP);
        assertEquals("2 of 3", text(R.id.track_text));
        // A new intent for track 2 shows the third episode without moving the player, and
        // goto_current_track returns to the player's track, the second.
        screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
        assertEquals("The third episode", text(R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("The second episode", text(R.id.title_text));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.await(() -> player.getPlayerState() == AudioService.PlayerState.Stopped && shown(R.id.play));
        assertEquals("", text(R.id.status_text));
        assertNotNull(contextItem(14));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Podcast25785.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // Home starts the list activity and finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSeekPositionIsKeptInTheCacheAcrossVisits() {
        AudioService player = open(1);
        screen.findViewById(R.id.play).performClick();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        host.await(() -> seekBar.getProgress() >= 2000, STEP);
        screen.findViewById(R.id.pause).performClick();
        host.await(player::isPaused);
        // The cache keeps the position that the player last reported, at most a second back.
        int kept = host.service(AudioCacheService.class).getProgress("http://localhost:8765/episodes/second.mp3");
        assertTrue(kept >= 2000 && seekBar.getProgress() - kept <= 1000);
        // The screen is fully destroyed before the player's process ends, so the value must come
        // back from the cache rather than from the player.
        controller.pause().stop().destroy();

        // The player is gone meanwhile; the audio cache remembers where the listener was.
        host.endProcess(AudioService.class);
        reopen();
        SeekBar reopened = screen.findViewById(R.id.seekbar);
        host.await(() -> reopened.getProgress() == kept);
        assertEquals(TimeFormat.formatMillis(kept), text(R.id.time_current));
    }

    @Test
    public void downloadThenPlayFetchesTheEpisodeAndPlaysTheFile() throws Exception {
        // A fixed port is used because the playlist URLs point at localhost:8765.
        try (EpisodeServer server = new EpisodeServer(8765)) {
            // Setting the default play mode to DOWNLOAD_AND_PLAY makes the play button fetch the
            // episode before playing it.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD_AND_PLAY.name()).commit();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AudioService player = open(0);
            AudioCacheService cache = host.service(AudioCacheService.class);
            String url = "http://localhost:8765/episodes/welcome.mp3";
            List<String> progress = new ArrayList<>();
            IntentFilter filter = new IntentFilter("cloud.torviria.ahmadajmi.FileDownloader.broadcast.PROGRESS");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Records the status text at each progress broadcast; the first record must begin with
            // "Downloading ".
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    progress.add(text(R.id.status_text));
                }
            }, filter);

            screen.findViewById(R.id.play).performClick();
            host.await(player::isPlaying, STEP);
            assertTrue(cache.isDownloaded(url));
            assertTrue(player.isPlayingLocalFile());
            assertTrue(progress.get(0).startsWith("Downloading "));
            File file = new File(cache.getFilePath(url));
            assertTrue(file.exists());
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.await(() -> shown(R.id.play));
            screen.onContextItemSelected(contextItem(15));  // Play, from the file
            host.await(player::isPlaying, STEP);
            screen.findViewById(R.id.pause).performClick();
            host.await(player::isPaused);
            screen.findViewById(R.id.play).performClick();
            host.await(player::isPlaying, STEP);
            // Resuming the file playback shows "Downloaded" rather than "Streaming".
            assertEquals("Downloaded", text(R.id.status_text));

            // Delete, from the context menu; the next Play fetches the episode again.
            screen.onContextItemSelected(contextItem(19));
            host.await(() -> !file.exists() && "Deleted".equals(text(R.id.status_text)));
            assertFalse(cache.isDownloaded(url));
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.await(() -> shown(R.id.play));
            screen.findViewById(R.id.play).performClick();
            // Play after the delete downloads the file again and plays past 1000 ms.
            host.await(() -> file.exists() && player.isPlaying() && player.getCurrentPosition() >= 1000, STEP);

            // Cancel a download that is running, from the context menu.
            server.slow = true;
            // The screen switches to the third episode while the player is still on the first.
            screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
            screen.findViewById(R.id.play).performClick();
            String third = "http://localhost:8765/episodes/third.mp3";
            // The Cancel item (13) is only offered once the third episode is in DOWNLOADING.
            host.await(() -> cache.getState(third) == CacheItem.CacheState.DOWNLOADING);
            MenuItem cancel = contextItem(13);
            assertNotNull(cancel);
            screen.onContextItemSelected(cancel);
            host.await(() -> "Download cancelled".equals(text(R.id.status_text)));
            assertFalse(cache.isDownloaded(third));

            // Fetched while the player is on another episode, the third keeps its own position.
            server.slow = false;
            screen.findViewById(R.id.play).performClick();
            host.await(() -> cache.isDownloaded(third) && player.isPlayingLocalFile() && third.equals(player.getCurrentItem().uri));
            assertEquals(0, cache.getProgress(third));
        }
    }
}
