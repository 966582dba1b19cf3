package com.view.ppcs.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates to and from text, in the phone's time zone.
 */
public class DateUtil {
    public static String parseDateToStr(Date date, String format) {
        // A new formatter is made each call, as SimpleDateFormat is not thread-safe. Locale.US
        // keeps digits and month names in English whatever the phone's language.
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    /** null when the text does not parse. */
    public static Date parseStrToDate(String str, String format) {
        if (str == null) return null;
        try {
            return new SimpleDateFormat(format, Locale.US).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getDateToString(long millis, String format) {
        return parseDateToStr(new Date(millis), format);
    }

    /** The phone's offset from UTC in seconds. */
    public static int getTimeZoneDiffSec() {
        // Includes any daylight saving in effect now; UTC+8 gives 28800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
