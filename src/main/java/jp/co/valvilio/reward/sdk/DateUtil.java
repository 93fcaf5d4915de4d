package jp.co.valvilio.reward.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's one date format, for the stored session time and for request timestamps.
 */
public final class DateUtil {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtil() {
    }

    public static String formatSessionTime(Date date) {
        return formatDate(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }
}
