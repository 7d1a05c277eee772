package cloud.torviria.ahmadajmi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads and leaves the ad
 * container empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
