/*
 * Starts the episode list activity under Robolectric, waits until the playlist has loaded and been
 * saved, then checks the listed titles, the SAVED status and the playlist file on disk. A second
 * start, with the in-memory playlist cleared, must read that file back and report FRESH instead of
 * saving again. Clicking an entry must open the episode screen for that entry. One SystemHost
 * serves both starts, so services it created stay alive between them.
 */
package cloud.torviria.ahmadajmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start. Run alone (mvn test -Dtest=Podcast25785Test) it prints what the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast25785Test {
    private final SystemHost host = new SystemHost();

    private ListView start() {
        Podcast25785 activity = Robolectric.buildActivity(Podcast25785.class).setup().get();
        // The cast assumes the list is the first child of the content view and fails otherwise.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Each round of await delivers started service intents and runs the main looper, failing
        // after ten seconds; waiting for both the loading and saving checks keeps the status
        // stable for the assertions that follow.
        host.await(() -> list.getAdapter().getCount() > 0 && !Podcast25785_PlaylistManager.isLoadingOrExpanding(activity)
                && !Podcast25785_PlaylistManager.isSavingOrExpanding(activity));
        return list;
    }

    @Test
    public void startListsTheEpisodesAndOpensTheChosenOne() {
        ListView list = start();
        System.out.println(host.app.getString(R.string.Podcast25785_activity_title) + " lists:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("  " + list.getAdapter().getItem(i));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Welcome to the show", list.getAdapter().getItem(0));
        assertEquals(PlaylistStatus.SAVED, Podcast25785_PlaylistManager.getStatus(host.app));
        assertTrue(host.app.getFileStreamPath(Podcast25785.PLAYLIST_FILE).exists());

        // The next start finds the saved playlist.
        Podcast25785_PlaylistManager.setCurrentPlaylist(null);
        // With the cached playlist cleared, this start can only get its episodes from the file the
        // first start wrote, which is why the status is FRESH rather than SAVED.
        list = start();
        assertEquals(PlaylistStatus.FRESH, Podcast25785_PlaylistManager.getStatus(host.app));
        assertEquals("The third episode", list.getAdapter().getItem(2));

        // Position 1 is the second entry, so the started intent should lead to "The second
        // episode".
        list.performItemClick(null, 1, 1);
        Intent episode = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Podcast25785_Episode.class.getName(), episode.getComponent().getClassName());
        // The episode screen binds to the player and the audio cache on creation, so their binders
        // are registered before it is built.
        host.bindServices();
        Podcast25785_Episode screen = Robolectric.buildActivity(Podcast25785_Episode.class, episode).setup().get();
        assertEquals("The second episode", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
    }
}
