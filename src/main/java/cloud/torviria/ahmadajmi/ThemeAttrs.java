package cloud.torviria.ahmadajmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Looks up the theme's attributes.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The resource that a theme attribute points at, or 0.
     */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The background colour of a theme (or theme overlay) resource.
     */
    public static int resolveThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.colorBackground});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * White on dark colours, black on light ones.
     */
    public static int getTextColorFor(int backgroundColor) {
        return ColorUtils.calculateLuminance(backgroundColor) < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
