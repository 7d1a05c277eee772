package cloud.torviria.ahmadajmi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as "m:ss" or "h:mm:ss", and byte counts for the download status.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * Fills a format with two sizes, such as "Downloading %1$s of %2$s".
     */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Byte counts as whole kilobytes, which fit a ProgressBar's int range.
     */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
