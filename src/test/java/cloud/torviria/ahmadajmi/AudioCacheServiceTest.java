/*
 * Robolectric tests of the audio cache service. It is driven both by start intents built from the
 * ACTION prefix and by direct calls on the service instance, and each phase then waits on the host
 * until the state or the broadcasts settle. Downloads come from a local EpisodeServer, so the
 * tests check real bytes, status sequences, the progress notification and the files left on disk.
 * Results are read back from the broadcasts collected for the actions passed to listen. Clearing
 * host.broadcasts between phases keeps host.last from returning an answer from an earlier phase.
 */
package cloud.torviria.ahmadajmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Names are formed by appending a suffix to these prefixes, for example ACTION + "DOWNLOAD"
     * for a start intent, BROADCAST + "SAVED" for an answer and EXTRA + "FILE" for an extra key.
     */
    private static final String ACTION = "cloud.torviria.ahmadajmi.AudioCache.action.";
    private static final String BROADCAST = "cloud.torviria.ahmadajmi.AudioCache.broadcast.";
    private static final String EXTRA = "cloud.torviria.ahmadajmi.extra.";

    /**
     * Only these eight broadcast actions are expected in host.broadcasts. The downloader's
     * PROGRESS broadcast is not among them, so the first test catches it with its own receiver.
     */
    private final SystemHost host = new SystemHost().listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "STATUS_CHANGE", BROADCAST + "ERROR", BROADCAST + "DELETED",
            BROADCAST + "SAVED", BROADCAST + "LOADED");

    /**
     * Keeps arrival order and skips changes for other URLs, so a fresh download of key yields
     * QUEUED, DOWNLOADING, DOWNLOADED. key must not be null, since equals is called on it.
     */
    private List<String> statusesOf(String key) {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    /**
     * Used for the downloader's PROGRESS broadcast, registered with the default category added to
     * the single action.
     */
    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Builds an explicit intent for AudioCacheService whose action is ACTION plus the suffix and
     * whose FROM_URI extra carries the URL that keys the cache entry.
     */
    private Intent action(String action, String key) {
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", key);
    }

    @Test
    public void downloadStoresTheServedFileShowsProgressAndFiresTheAutoplayIntent() throws Exception {
        // Port 0 lets the system pick a free port, and server.url reports the port actually bound.
        // Leaving the try block stops the server.
        try (EpisodeServer server = new EpisodeServer(0)) {
            AudioCacheService cache = host.service(AudioCacheService.class);
            String url = server.url("/episode1.mp3");
            List<Notification> progress = new ArrayList<>();
            // Snapshots the download notification each time progress is reported, so
            // progress.get(0) is the notification as it stood at the first report.
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
                }
            }, filter("cloud.torviria.ahmadajmi.FileDownloader.broadcast.PROGRESS"));
            // When the service fires this, a "test.AUTOPLAY" broadcast is sent, and the shadow
            // application records it for the check below.
            PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

            host.app.startService(action("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true)
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
            // Waiting for the foreground to stop as well as for the downloaded flag means that the
            // checks below see the download fully finished, not just marked.
            host.await(() -> cache.isDownloaded(url) && shadowOf(cache).isForegroundStopped());

            // The stored file must equal the server's body for the same path, which is 40000 bytes
            // derived from that path.
            assertArrayEquals(EpisodeServer.bytes("/episode1.mp3"), Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
            assertTrue(cache.getFilePath(url).startsWith(cache.getCacheDirectory()));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(url));
            assertTrue(host.actions().containsAll(Arrays.asList(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED")));
            // The server sends 40000 as the content length, so the notification's maximum progress
            // is the file size in bytes.
            assertEquals(40000, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

            // Asked again, the cached file is reported without downloading.
            assertTrue(cache.download(url, false));
            host.await(() -> host.last(BROADCAST + "ALREADY_IN_CACHE") != null);
            // A null peek shows that this second request started no service; it was answered from
            // the cache alone.
            assertNull(shadowOf(host.app).peekNextStartedService());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void serverErrorsUnacceptableTypesAndCancelledDownloadsLeaveNothingCached() throws Exception {
        // Three failures are checked in turn: a 404 status, a 200 response with a text/html type,
        // and a download cancelled while it is running.
        try (EpisodeServer server = new EpisodeServer(0)) {
            AudioCacheService cache = host.service(AudioCacheService.class);
            String missing = server.url("/missing");
            cache.download(missing, false);
            host.await(() -> cache.getState(missing) == CacheItem.CacheState.ERROR);
            // The FILE extra of the error broadcast carries text that includes the HTTP status
            // code, not only the URL.
            assertTrue(host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("404"));

            String page = server.url("/page.html");
            cache.download(page, false);
            host.await(() -> cache.getState(page) == CacheItem.CacheState.ERROR);
            // The page is served with status 200 and the same byte body as an mp3 would get, so
            // the ERROR state here comes from the content type. No file is left at its path.
            assertFalse(new File(cache.getFilePath(page)).exists());

            // In slow mode the server sends 1 KiB every 20 ms, so the download stays in
            // DOWNLOADING long enough to be cancelled.
            server.slow = true;
            String slow = server.url("/slow.mp3");
            cache.download(slow, false);
            host.await(() -> cache.getState(slow) == CacheItem.CacheState.DOWNLOADING);
            cache.cancelDownload(slow);
            host.await(() -> cache.getState(slow) == CacheItem.CacheState.CANCELLED);
            assertFalse(cache.isDownloaded(slow));
            assertFalse(new File(cache.getFilePath(slow)).exists());
            // A cancel leaves neither the final file nor the ".part" file beside it.
            assertFalse(new File(cache.getFilePath(slow) + ".part").exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        try (EpisodeServer server = new EpisodeServer(0)) {
            AudioCacheService cache = host.service(AudioCacheService.class);
            String url = server.url("/episode2.mp3");
            cache.download(url, false);
            host.await(() -> cache.isDownloaded(url));
            File file = new File(cache.getFilePath(url));

            // The first delete goes through a DELETE start intent, with the URL in FROM_URI.
            host.app.startService(action("DELETE", url));
            host.await(() -> host.last(BROADCAST + "DELETED") != null);
            assertFalse(file.exists());
            assertFalse(cache.isDownloaded(url));
            // The DELETED broadcast echoes the URL in FROM_URI.
            assertEquals(url, host.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));

            // The service may be gone before the background delete reports back.
            host.broadcasts.clear();
            cache.download(url, false);
            host.await(() -> cache.isDownloaded(url));
            assertTrue(cache.deleteCachedFile(url));
            // The process ends right after deleteCachedFile returns true, yet the DELETED
            // broadcast still arrives and the file is gone.
            host.endProcess(AudioCacheService.class);
            host.await(() -> host.last(BROADCAST + "DELETED") != null);
            assertFalse(file.exists());
        }
    }

    @Test
    public void cacheFilesBringBackEntriesAndMergeOtherFiles() throws Exception {
        try (EpisodeServer server = new EpisodeServer(0)) {
            AudioCacheService first = host.service(AudioCacheService.class);
            String url = server.url("/episode3.mp3");
            // What the service holds before a file is chosen goes into the chosen one.
            first.setProgress(url, 99);
            first.selectCache("one.dat");
            assertEquals(99, first.getProgress(url));
            first.download(url, false);
            // A finished download is followed by a SAVED broadcast. Waiting for it keeps that save
            // from landing after the progress change below.
            host.await(() -> first.isDownloaded(url) && host.last(BROADCAST + "SAVED") != null);
            first.setProgress(url, 1234);
            host.broadcasts.clear();
            // SAVE_CACHE writes the entries now in memory, including the progress of 1234, to the
            // file named in FILENAME.
            host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                    .putExtra(EXTRA + "FILENAME", "one.dat"));
            host.await(() -> host.last(BROADCAST + "SAVED") != null);
            String fileName = first.getFileName(url);

            // A new process: nothing in memory, a new service.
            AudioCacheService.registerCache("one.dat", null);
            host.endProcess(AudioCacheService.class);
            AudioCacheService second = host.service(AudioCacheService.class);
            assertEquals(CacheItem.CacheState.NONE, second.getState(url));
            second.selectCache("one.dat");
            host.await(() -> host.last(BROADCAST + "LOADED") != null);
            assertEquals(CacheItem.CacheState.DOWNLOADED, second.getState(url));
            assertTrue(second.isDownloaded(url));
            assertEquals(fileName, second.getFileName(url));
            assertEquals(1234, second.getProgress(url));
            // A URL with no entry reports progress 0.
            assertEquals(0, second.getProgress("http://localhost/unknown.mp3"));

            // Another file's entries are merged in, and that file is deleted and not asked for again.
            AudioCacheMap other = new AudioCacheMap(10, null);
            other.setProgress("http://localhost/other.mp3", 77, CacheItem.CacheState.PAUSED);
            other.save(host.app, "two.dat");
            second.mergeCache("two.dat");
            host.await(() -> !host.app.getFileStreamPath("two.dat").exists());
            assertEquals(77, second.getProgress("http://localhost/other.mp3"));
            assertEquals(1234, second.getProgress(url));
            // Merging two.dat again after it has been deleted, and merging none.dat, which never
            // existed, leads to a "notfound_" + name flag in the AudioCacheService shared
            // preferences. The final merge of none.dat then starts no service.
            second.mergeCache("two.dat");
            second.mergeCache("none.dat");
            host.await(() -> host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_none.dat", false));
            second.mergeCache("none.dat");
            assertNull(shadowOf(host.app).peekNextStartedService());

            // Selecting another file saves the current one under its own name.
            host.broadcasts.clear();
            second.selectCache("three.dat");
            host.await(() -> host.last(BROADCAST + "SAVED") != null);
            // Re-reading one.dat shows that the merged entry was saved there. The service, now on
            // three.dat, no longer knows url.
            AudioCacheMap saved = new AudioCacheMap(10, null);
            saved.load(host.app, "one.dat");
            assertEquals(77, saved.getProgress("http://localhost/other.mp3"));
            assertEquals(CacheItem.CacheState.NONE, second.getState(url));
        }
    }
}
