package cloud.torviria.ahmadajmi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that podcast feeds give: RFC 822 ("Tue, 10 Jun 2003 04:00:00 GMT"), ISO 8601
 * ("2003-06-10T04:00:00Z") or a plain day ("2003-06-10").
 */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd"};

    private DateParser() {
    }

    /**
     * Null when the text is in none of the formats.
     */
    public static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setLenient(false);
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // Try the next format.
            }
        }
        return null;
    }
}
