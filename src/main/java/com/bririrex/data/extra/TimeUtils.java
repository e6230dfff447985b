/*
 * Converts between date strings and millisecond timestamps, using a SimpleDateFormat pattern in
 * the device's default locale.
 */
package com.bririrex.data.extra;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static long dateStringToTimestamp(String timeString, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        // Stays 0 when parsing fails, so a return of 0 looks the same as the epoch itself.
        long timestamp = 0;
        try {
            Date d = sdf.parse(timeString);
            timestamp = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return timestamp;
    }

    public static String timestampToDateString(long time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(new Date(time));
    }
}
