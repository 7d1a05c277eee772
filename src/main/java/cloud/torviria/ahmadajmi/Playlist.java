/*
 * Holds a podcast's details and its tracks, which are copied in at construction, along with the
 * player's current index and state. PlaylistLoader reads a saved file in the same field order that
 * save writes, and the public constructor takes its fields. PlaylistExpander builds a playlist
 * from parallel string arrays. Both helpers keep a volatile state and check it between tracks,
 * stopping early once it is CANCELLED.
 */
package cloud.torviria.ahmadajmi;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's tracks. The player keeps its current index and state.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String link;
    public String imageUrl;
    public String author;
    public volatile AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    /**
     * The screen that shows this playlist, and the name that such screens' class names contain.
     */
    public String ownerClassName = "";
    public String ownerName;
    private final List<AudioItem> items;
    /**
     * -1 means no current track, so getCurrentItem returns null, as getItem does for any index
     * outside 0..size-1.
     */
    volatile int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // The list is copied, so later additions to a loader's or expander's list don't reach this
        // playlist.
        this.items = new ArrayList<>(items);
        this.ownerName = id != null ? id : "";
    }

    public Playlist(PlaylistLoader loader, Context context) {
        // The loader's fields are set as load reads them, so a loader that failed or stopped early
        // gives whatever it had read so far.
        this(loader.id, loader.title, loader.items);
        description = loader.description;
        link = loader.link;
        imageUrl = loader.imageUrl;
        author = loader.author;
    }

    public int size() {
        return items.size();
    }

    /**
     * Two playlists are the same podcast when their ids match, whatever their tracks.
     */
    public boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two null ids as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Reads a playlist from, or writes one to, a file among the app's files.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FAILED, CANCELLED, FINISHED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private String id;
        private String title;
        private String description;
        private String link;
        private String imageUrl;
        private String author;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            link = playlist.link;
            imageUrl = playlist.imageUrl;
            author = playlist.author;
            // Used to save an existing playlist: it takes the playlist's fields and tracks so that
            // save can write them.
            items.addAll(playlist.items);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private static String readString(DataInputStream in) throws IOException {
            // Each optional string is stored as a presence flag followed by writeUTF text, so null
            // survives a round trip. writeUTF allows at most 65535 encoded bytes per string.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) out.writeUTF(value);
        }

        /**
         * Stops early, leaving the state CANCELLED, when cancelled meanwhile.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader already CANCELLED returns without opening the file and keeps that state.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The order must match save exactly: timestamp, six optional strings and a track
                // count. Each track then has a uri without a flag, six optional strings and an int
                // duration. Changing one method without the other misreads existing files.
                timestamp = in.readLong();
                id = readString(in);
                title = readString(in);
                description = readString(in);
                link = readString(in);
                imageUrl = readString(in);
                author = readString(in);
                // A cancel between tracks ends the loop and keeps the tracks read so far.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    AudioItem item = new AudioItem(in.readUTF(), readString(in), readString(in), readString(in));
                    item.artist = readString(in);
                    item.album = readString(in);
                    item.date = readString(in);
                    item.duration = in.readInt();
                    items.add(item);
                }
            } catch (IOException e) {
                // CANCELLED is kept if set meanwhile. Otherwise the state becomes FAILED before
                // the exception reaches the caller, including FileNotFoundException from
                // openFileInput when no file was saved.
                if (!isCancelled()) state = LoaderState.FAILED;
                throw e;
            }
            if (!isCancelled()) state = LoaderState.FINISHED;
        }

        public void save(Context context, String filename) throws IOException {
            // The timestamp is set before writing, so this loader and the file hold the same save
            // time.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                writeString(out, id);
                writeString(out, title);
                writeString(out, description);
                writeString(out, link);
                writeString(out, imageUrl);
                writeString(out, author);
                out.writeInt(items.size());
                for (AudioItem item : items) {
                    // The uri has no presence flag, matching the plain readUTF in load.
                    out.writeUTF(item.uri);
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.trackType);
                    writeString(out, item.artist);
                    writeString(out, item.album);
                    writeString(out, item.date);
                    out.writeInt(item.duration);
                }
            }
        }
    }

    /**
     * Builds a playlist from the tracks of parallel arrays: files, titles, descriptions and track
     * types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String link;
        public String imageUrl;
        public String author;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        private static String at(String[] values, int index) {
            // Example: 3 files with 2 titles give the third track a null title. Extra entries in
            // longer arrays are never read.
            return index < values.length ? values[index] : null;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // addTracks may be called several times to append tracks. It returns this even when
            // cancelled, so a chain still reaches build, which then gives null.
            if (isCancelled()) return this;
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) return null;
            // Playlist copies items, so calls to addTracks after build don't change the built
            // playlist.
            Playlist playlist = new Playlist(id, title, items);
            playlist.description = description;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            // With no addTracks call this still gives a playlist, one with no tracks, as
            // Podcast25785's expandPlaylist uses it.
            state = ExpanderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
