/*
 * Builds the preferences activity, checks its toolbar title and up button, then acts as a user
 * changing the DEFAULT_PLAY_MODE list preference through its dialog. The choice must be stored in
 * the default shared preferences as the entry value, shown as the entry label in the summary, and
 * returned by getDefaultPlayMode. Pressing home must finish the activity.
 */
package cloud.torviria.ahmadajmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingThePlayModeStoresItAndShowsItAsSummary() {
        // Nothing has been chosen yet in this test, so the mode read here is the default, STREAM.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        // DISPLAY_HOME_AS_UP is one bit among the display options, so it is checked by masking.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // The key must match the one getDefaultPlayMode reads, or the stored choice would not
        // reach it.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // The user opens the list and picks the other entry.
        playMode.performClick();
        // Showing the dialog goes through the main looper, so it is idled before the latest dialog
        // is fetched.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getListView().performItemClick(null, 1, 1);
        // Idling again lets the item click close the dialog and apply the new value before
        // anything is checked.
        ShadowLooper.idleMainLooper();

        // The stored value is the entry value DOWNLOAD_AND_PLAY, while the summary shows the
        // readable label.
        assertEquals("DOWNLOAD_AND_PLAY", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));

        // android.R.id.home is the menu item id that the up button sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
