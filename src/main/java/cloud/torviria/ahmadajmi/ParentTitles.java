package cloud.torviria.ahmadajmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the parent screens that R.array.activity_000_classes lists.
 */
public final class ParentTitles {
    private ParentTitles() {
    }

    /**
     * The label of the listed screen at that index; empty when there is none.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) return "";
        PackageManager manager = context.getPackageManager();
        try {
            return manager.getActivityInfo(new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classNames[index]), 0).loadLabel(manager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
