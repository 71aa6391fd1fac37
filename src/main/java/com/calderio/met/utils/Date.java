package com.calderio.met.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A point in time in the device's time zone, with the day boundaries and fields DateUtil needs.
 */
public class Date {

    private final long time;

    public Date() {
        this(System.currentTimeMillis());
    }

    public Date(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    /**
     * 00:00:00.000 of this day.
     */
    public Date dayStart() {
        Calendar c = calendar();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new Date(c.getTimeInMillis());
    }

    /**
     * 23:59:59.999 of this day.
     */
    public Date dayEnd() {
        Calendar c = calendar();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return new Date(c.getTimeInMillis());
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public String toLongDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date(time));
    }

    /**
     * Month of the year, 1 to 12.
     */
    public int monthInt() {
        return calendar().get(Calendar.MONTH) + 1;
    }

    public int dayInt() {
        return calendar().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Hour of the day, 0 to 23.
     */
    public int hourInt() {
        return calendar().get(Calendar.HOUR_OF_DAY);
    }

    private Calendar calendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }
}
