/*
 * Shows the podcast preferences from XML and keeps each list preference's summary showing its
 * chosen entry. The change listener is registered in onResume and removed in onPause, so summaries
 * update only while the screen is in the foreground.
 */
package cloud.torviria.ahmadajmi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * This fragment shows the podcast preferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements 
    SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		// Kept for onResume, which sets its summary from the current entry.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister for preference changes.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}		
	}

	@Override
	public void onResume() {
		super.onResume();

		// Relies on onCreatePreferences having set playModePreference beforehand.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		// Listen for preference change events.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only keys that are list preferences on this screen get a new summary; other keys and
		// preference types are ignored.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			// The summary shows the display entry, not the stored value.
			pref.setSummary(listPref.getEntry());
		}
	}
}
