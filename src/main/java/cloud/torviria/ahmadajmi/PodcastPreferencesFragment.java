package cloud.torviria.ahmadajmi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * This fragment shows the podcast preferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements 
    SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
		// Must run after super.onCreate, once this.a has been set.
		if (this.a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		PreferenceScreen newScreen = this.a.a(d_3, b());

		android.support.v7.preference.d manager = this.a;
        boolean nullChanged = false;
        // The old screen gets l() before the new one replaces it.
        if(newScreen != manager.c) {
            if(manager.c != null) {
                manager.c.l();
            }
            manager.c = newScreen;
            nullChanged = true;
        }

		if (nullChanged && newScreen != null) {
			b = true;
			// Message 1 is posted only if none is pending, so repeated calls queue at most one.
			if(c && ! e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
		}

		// The cast requires the DEFAULT_PLAY_MODE entry in the screen to be a ListPreference.
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister for preference changes.
		SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}		
	}

	@Override
	public void onResume() {
		super.onResume();

		// Relies on a() having set playModePreference beforehand.
		playModePreference.a((CharSequence) playModePreference.f().toString());

		// Listen for preference change events.
		SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
		// Registration here is paired with removal in onPause, so no changes arrive while paused.
		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = a(key);
		// Unknown keys and non-list preferences are ignored.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
