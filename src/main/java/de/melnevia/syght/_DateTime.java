/*
 * Supplies date formats for on-screen dates and for image timestamps, and turns an elapsed number
 * of seconds into a short English phrase such as "3 days ago".
 */
package de.melnevia.syght;

import android.icu.text.DateFormat;
import android.icu.text.SimpleDateFormat;

import java.util.Locale;

public class _DateTime {


    public static DateFormat getDateFormatDisplay() {
        return new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss", Locale.getDefault());
    }

    public static DateFormat getDateFormatFromImage() {
        return new SimpleDateFormat("yyyy:MM:dd  HH:mm:ss", Locale.getDefault());
    }

    /**
     * Each threshold is a strict greater-than and counts are truncated: 7200 gives "2 hours ago",
     * 3600 falls through to "60 min ago", 5399 gives "1 hour ago", and anything up to 60, negative
     * values included, gives "right now".
     */
    public static String convertTimestampToText(long seconds) {
        String time;

        if (seconds > 31449600) {  // 52 weeks
            time = "years ago";
        } else if (seconds > 604800) {  // 1 week
            long weeks = seconds / 604800;
            time = weeks + " weeks ago";
            if (weeks == 1) {
                time = weeks + " week ago";
            }
        } else if (seconds > 86400) {  // 1day
            long days = seconds / 86400;
            time = days + " days ago";
            if (days == 1) {
                time = days + " day ago";
            }
        } else if (seconds > 3600) {  // 1hr
            long hrs = seconds / 3600;
            time = hrs + " hours ago";
            if (hrs == 1) {
                time = hrs + " hour ago";
            }
        } else if (seconds > 60) {  // > 1 minute
            time = (seconds / 60) + " min ago";
        } else {
            time = "right now";
        }
        return time;
    }


}
