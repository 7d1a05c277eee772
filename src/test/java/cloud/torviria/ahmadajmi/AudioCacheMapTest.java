/*
 * Robolectric tests of AudioCacheMap. One checks least-recently-used eviction together with
 * removal of the evicted file. The other checks that the status listener fires only on a changed
 * state, and how merge combines entries. The download helper marks a key cached under a generated
 * file name and creates a real empty file at the map's path, so an eviction can be checked on
 * disk.
 */
package cloud.torviria.ahmadajmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static File download(AudioCacheMap map, String key) throws Exception {
        map.setFileName(key, map.createFileName(key));
        map.setCached(key, true);
        File file = new File(map.getFilePath(key));
        // The cache directory may not exist yet, and createNewFile fails without its parent.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedEntryAndItsFileGo() throws Exception {
        List<String> removed = new ArrayList<>();
        // Capacity 2, so a third entry evicts one. The listener records each evicted key and
        // whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + " " + deleted));
        File first = download(map, "http://host/a/1.mp3");
        File second = download(map, "http://host/b/1.mp3");
        // Both URIs end in "1.mp3", so this checks that they still get distinct files.
        assertFalse(first.equals(second));
        // Trace: order a, b. Reading a makes it b, a, so adding c evicts b.
        map.getState("http://host/a/1.mp3");  // used again: the second is now the eldest
        download(map, "http://host/c.mp3");

        assertEquals(Arrays.asList("http://host/b/1.mp3 true"), removed);
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertFalse(map.hasEntry("http://host/b/1.mp3"));
    }

    @Test
    public void onlyAChangedStateIsToldAndMergingKeepsDownloads() {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, state) -> told.add(key + " " + state);
        map.setState("k", CacheItem.CacheState.QUEUED);
        // The repeated QUEUED must not be told again, and setProgress with PAUSED counts as one
        // change.
        map.setState("k", CacheItem.CacheState.QUEUED);
        map.setProgress("k", 5, CacheItem.CacheState.PAUSED);
        assertEquals(Arrays.asList("k QUEUED", "k PAUSED"), told);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgress("k", 9);
        other.setCached("k", true);
        other.setProgress("new", 3);
        map.setCached("old", true);
        other.setProgress("old", 4);
        // After the merge, k takes the other map's download and progress 9. "new" is added with 3.
        // "old" keeps 0 because it is downloaded here.
        map.merge(other);
        assertTrue(map.isDownloaded("k"));
        assertEquals(9, map.getProgress("k"));
        assertEquals(3, map.getProgress("new"));
        assertEquals(0, map.getProgress("old"));
        // Changing the other map afterwards leaves k at 9, so merge did not share that entry.
        other.setProgress("k", 1);
        assertEquals(9, map.getProgress("k"));
    }
}
