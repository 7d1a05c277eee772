/*
 * onStartCommand runs on the main thread and records cancel requests in cancelTimes.
 * onHandleIntent runs the queued download intents one by one on the worker thread and checks that
 * map between reads. Each request's extras name the source, the target and the options. result
 * copies FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME into every broadcast, so receivers can tell
 * which download it concerns. Broadcasts go through LocalBroadcastManager, so they stay inside
 * this app's process.
 */
package cloud.torviria.ahmadajmi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The bytes go to a ".part" file that becomes
 * TO_PATH only once complete.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "cloud.torviria.ahmadajmi.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "cloud.torviria.ahmadajmi.FileDownloader.broadcast.";
    private static final String EXTRA = "cloud.torviria.ahmadajmi.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /**
     * The time of the latest cancel request for each URI. A download requested at or before it is
     * cancelled; one requested later runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the download that the worker thread runs.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from != null) {
                // A cancel intent without TIMESTAMP uses the current time, which cancels every
                // download of that URI requested up to now.
                cancelTimes.put(from, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still passed on, so it is also queued for onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        // Example: a download requested at 1000 and a cancel stamped 1500 give 1000 <= 1500, so it
        // is cancelled. A later request for the same URI at 2000 runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        String to = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, which is at or before any recorded cancel time, so
        // any cancel of its URI stops it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (from == null || to == null) return;
        File target = new File(to);
        File part = new File(to + ".part");
        broadcast(result("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            // An existing target is reported DOWNLOADED at once, without a request, unless
            // OVERWRITE is set.
            if (!target.exists() || request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                connection = (HttpURLConnection) new URL(from).openConnection();
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null) {
                    for (String mime : unacceptable) {
                        // The prefix match lets an entry such as "text/html" also reject
                        // "text/html; charset=utf-8".
                        if (type.startsWith(mime)) throw new IOException("Unacceptable content type " + type);
                    }
                }
                long total = connection.getContentLengthLong();
                long done = 0;
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked before each read, so a cancel stops the copy within
                    // one 8192-byte buffer.
                    while (!isCancelled(from, timestamp) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always broadcasts and later
                        // ones at most every half second. TOTAL_BYTES is 0 when the length is
                        // unknown, because getContentLengthLong gives -1.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            broadcast(result("PROGRESS", request)
                                    .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)));
                        }
                    }
                }
                // The loop also ends on a cancel, so this second check tells a cancel apart from a
                // finished stream and drops the partial file instead of renaming it.
                if (isCancelled(from, timestamp)) {
                    part.delete();
                    broadcast(result("CANCELLED", request));
                    return;
                }
                // Deleting the old target first lets the finished part take its place. If the
                // rename still fails, the IOException turns into an ERROR broadcast.
                target.delete();
                if (!part.renameTo(target)) throw new IOException("Unable to write " + to);
            }
            broadcast(result("DOWNLOADED", request)
                    .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        } catch (IOException e) {
            // Any failure, from the status check to the rename, removes the partial file and
            // reports the message, or the exception's text when it has no message.
            part.delete();
            broadcast(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            // disconnect runs on every path, including the cancelled return inside the try.
            if (connection != null) connection.disconnect();
        }
    }

    private static Intent result(String broadcast, Intent request) {
        Intent intent = new Intent(BROADCAST + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
