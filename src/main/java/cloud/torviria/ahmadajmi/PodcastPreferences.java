/*
 * Hosts the podcast preferences screen: onCreate inflates the layout, puts a
 * PodcastPreferencesFragment in its content container and makes the toolbar an up-enabled action
 * bar. getDefaultPlayMode lets other classes read the saved default playback mode.
 */
package cloud.torviria.ahmadajmi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

    /**
     * Falls back to STREAM when no DEFAULT_PLAY_MODE value is stored; a stored string that is not
     * a PlaybackMode name makes valueOf throw.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode mode = PlaybackMode.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            mode = PlaybackMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE",
                    PlaybackMode.STREAM.name()));
        }
        return mode;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
			.commit();
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) button closes this screen; the item is still passed to super.
		if (item.getItemId() == android.R.id.home) finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
		// AdLoader is told each time this screen stops.
		AdLoader.onActivityStopped(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
