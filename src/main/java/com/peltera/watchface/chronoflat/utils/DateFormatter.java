package com.peltera.watchface.chronoflat.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as text, in the default locale. dateFormat 0 puts the month first ("Dec 12"), any
 * other value the day first ("12 Dec"); isAbrev shortens the weekday and month names.
 */
public class DateFormatter {

    private int dateLines;
    private int dateFormat;
    private boolean isAbrev;

    public DateFormatter(int dateLines, int dateFormat, boolean isAbrev) {
        this.dateLines = dateLines;
        this.dateFormat = dateFormat;
        this.isAbrev = isAbrev;
    }

    /**
     * Two entries: on one line, [0] holds the weekday and the date and [1] is null; on two lines,
     * [0] holds the weekday and [1] the date.
     */
    public String[] getDateStringArray() {
        // The time and default locale are read at each call, so a new day or locale shows on the
        // next call.
        Date now = new Date(System.currentTimeMillis());
        String month = isAbrev ? "MMM" : "MMMM";
        String day = new SimpleDateFormat(isAbrev ? "EEE" : "EEEE", Locale.getDefault()).format(now);
        // With isAbrev the pattern is "MMM d" or "d MMM"; without it, "MMMM d" or "d MMMM", giving
        // "December 12" or "12 December".
        String date = new SimpleDateFormat(dateFormat == 0 ? month + " d" : "d " + month, Locale.getDefault()).format(now);
        // Only exactly 1 joins the two parts with a space; any other value gives two lines.
        if (dateLines == 1) {
            return new String[]{day + " " + date, null};
        }
        return new String[]{day, date};
    }
}
