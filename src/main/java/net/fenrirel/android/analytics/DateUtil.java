package net.fenrirel.android.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats the "@timestamp" and "timestamp" fields. The form is ISO 8601 in UTC with milliseconds
 * and fixed width, so comparing two of these strings orders them in time.
 */
public class DateUtil {

    public static String getTimeString(long millis) {
        // Built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal 'Z' is correct only in UTC; 0 formats as 1970-01-01T00:00:00.000Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
