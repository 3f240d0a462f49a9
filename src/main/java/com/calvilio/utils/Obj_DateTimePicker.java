/*
 * Formats the current time or given instants as strings, using SimpleDateFormat in the default
 * locale and Calendar in the default time zone. It also turns instants into relative labels such
 * as "minutes ago", "yesterday" or a weekday name. Instants are in milliseconds, except in
 * timeStampToString, which takes seconds as getTimeStamp returns them. The display methods compare
 * day strings built by getDateTime and getDateTimeYesterday, so day boundaries follow the device
 * calendar. The three fields are scratch values, overwritten by each method that uses them.
 */
package com.calvilio.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Obj_DateTimePicker {
    SimpleDateFormat sdf;
    Calendar calendar;
    String dateTime;

    public String getDateTime(String format) {
        calendar = Calendar.getInstance();
        sdf = new SimpleDateFormat(format);
        dateTime = sdf.format(calendar.getTime());
        return dateTime;
    }

    public String getDateTimeYesterday(String format) {
        sdf = new SimpleDateFormat(format);
        calendar = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so the first of a month gives the last
        // day of the month before.
        calendar.add(Calendar.DATE, -1);
        return sdf.format(calendar.getTime());
    }

    public String getDateTimeYesterday(String format, int days) {
        sdf = new SimpleDateFormat(format);
        calendar = Calendar.getInstance();
        // With days 3 the result is three calendar days back; a negative count moves forward
        // instead.
        calendar.add(Calendar.DATE, -days);
        return sdf.format(calendar.getTime());
    }

    public String getYear() {
        String format = "yyyy";
        calendar = Calendar.getInstance();
        sdf = new SimpleDateFormat(format);
        dateTime = sdf.format(calendar.getTime());
        return dateTime;
    }

    public String getMonth() {
        String format = "MM";
        calendar = Calendar.getInstance();
        sdf = new SimpleDateFormat(format);
        dateTime = sdf.format(calendar.getTime());
        return dateTime;
    }

    public String getDay() {
        String format = "dd";
        calendar = Calendar.getInstance();
        sdf = new SimpleDateFormat(format);
        dateTime = sdf.format(calendar.getTime());
        return dateTime;
    }

    public String getTime() {
        String format = "hh:mm:ss";
        calendar = Calendar.getInstance();
        sdf = new SimpleDateFormat(format);
        dateTime = sdf.format(calendar.getTime());
        return dateTime;
    }

    public String getTimeStamp() {
        // Gives whole seconds since the epoch, truncated: 5,999 ms gives "5".
        long unixTime = System.currentTimeMillis() / 1000L;
        String timestamp = Long.toString(unixTime);
        return timestamp;
    }

    public long getDiffMillisecond(String vDate1, String vDate2) {
        long millisecond = 0;
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d1 = df.parse(vDate1);
            Date d2 = df.parse(vDate2);
            // The result is positive when vDate1 is later; two values one minute apart give 60000.
            millisecond = d1.getTime() - d2.getTime();
        } catch (Exception e) {
        }
        // Input that can't be parsed returns 0, the same result as two equal times.
        return millisecond;
    }

    public long toMillisecond(String vDate) {
        long millisecond = 0;
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d1 = df.parse(vDate);
            millisecond = d1.getTime();
        } catch (Exception e) {
        }
        // Returns 0 when vDate can't be parsed.
        return millisecond;
    }

    public String toDateTimeFormat(String newFormat, long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat(newFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return sdf.format(calendar.getTime());
    }

    public String toDateTimeFormat(String newFormat, long timestamp, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat(newFormat, locale);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return sdf.format(calendar.getTime());
    }

    public String toDateTimeFormatYesterday(String newFormat, long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat(newFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.DATE, -1);
        return sdf.format(calendar.getTime());
    }

    public String timeStampToString(String newFormat, long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat(newFormat);
        Calendar calendar = Calendar.getInstance();
        // The input is in seconds; multiplying by 1000L keeps the product in long range.
        calendar.setTimeInMillis(1000L * timestamp);
        return sdf.format(calendar.getTime());
    }

    public String getDisplayableDateTime(long time) {
        String ret = null;
        Long mDate = System.currentTimeMillis();
        // Times that are not in the past leave ret null.
        if (mDate > time) {
            long timeDiff = (mDate - time) / 1000;
            long minutes = timeDiff / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            // Months count 31-day blocks and years count 365-day blocks, while the branches below
            // switch at 30 and 360 days.
            long month = days / 31;
            long year = days / 365;
            // Example: 3 h 10 min is 11400 s, which is past the 5400 s hour threshold and under
            // one day, so hours is 3 and the result is "3 hours ago". A gap of 40 days falls in
            // the month branch with month 1, giving "one month ago".
            ret = timeDiff < 0 ? "not yet"
                    : timeDiff < 60 ? timeDiff == 1 ? "one second ago" : timeDiff + " seconds ago"
                    : timeDiff < 2 * 60 ? "a minute ago"
                    : timeDiff < 45 * 60 ? minutes + " minutes ago"
                    : timeDiff < 90 * 60 ? "an hour ago"
                    : timeDiff < 24 * 3600 ? hours + " hours ago"
                    : timeDiff < 48 * 3600 ? "yesterday"
                    : timeDiff < 30 * 24 * 3600 ? days + " days ago"
                    : timeDiff < 12 * 30 * 24 * 3600 ? (month <= 1 ? "one month ago" : month + " months ago")
                    : (year <= 1 ? "one year ago" : year + " years ago");
        }

        return ret;
    }

    public String getDisplayableDate(long timeStamp) {
        String mDate = toDateTimeFormat("dd-MM-yyyy", timeStamp);
        String DateToday = getDateTime("dd-MM-yyyy");
        String DateYesterday = getDateTimeYesterday("dd-MM-yyyy");

        // Matches by calendar date, so a time late on the previous evening is "yesterday" even if
        // only an hour has passed. Any other date shows the short weekday, day, month and year.
        return (mDate.equals(DateToday))
                ? "today"
                : (mDate.equals(DateYesterday))
                ? "yesterday"
                : toDateTimeFormat("EEE, dd MMM yyyy", timeStamp);
    }

    public String getDisplayableTime(long delta) {
        String ret = "";
        Long mDate = System.currentTimeMillis();
        if (mDate > delta) {
            long timeDiff = (mDate - delta) / 1000;
            long minutes = timeDiff / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            long month = days / 31;
            long year = days / 365;

            if (timeDiff < 0) {
                ret = "";
            } else if (timeDiff < 60) {
                ret = timeDiff == 1 ? "one second ago" : timeDiff + " seconds ago";
            } else if (timeDiff < 2 * 60) {
                ret = "a minute ago";
            } else if (timeDiff < 45 * 60) {
                ret = minutes + " minutes ago";
            } else if (timeDiff < 90 * 60) {
                ret = "an hour ago";
            } else if (timeDiff < 24 * 3600) {
                ret = hours + " hours ago";
            } else if (timeDiff < 48 * 3600) {
                // Past one day, and for times not in the past, only the clock time is shown.
                ret = toDateTimeFormat("HH:mm", delta);
            } else {
                ret = toDateTimeFormat("HH:mm", delta);
            }
        } else {
            ret = toDateTimeFormat("HH:mm", delta);
        }

        return ret;
    }

    public String getDisplayableWeek(long delta) {
        String ret = "";

        String mDate = toDateTimeFormat("dd-MM-yyyy", delta);
        String DateToday = getDateTime("dd-MM-yyyy");
        String DateYesterday = getDateTimeYesterday("dd-MM-yyyy");

        // Today shows the clock time, yesterday shows the word "yesterday", two to six days back
        // shows the full weekday name, and anything older or on a later day shows the day, month
        // and year.
        ret = (mDate.equals(DateToday))
                ? toDateTimeFormat("HH:mm", delta)
                : (mDate.equals(DateYesterday))
                ? "yesterday"
                : (mDate.equals(getDateTimeYesterday("dd-MM-yyyy", 2)))
                ? toDateTimeFormat("EEEE", delta)
                : (mDate.equals(getDateTimeYesterday("dd-MM-yyyy", 3)))
                ? toDateTimeFormat("EEEE", delta)
                : (mDate.equals(getDateTimeYesterday("dd-MM-yyyy", 4)))
                ? toDateTimeFormat("EEEE", delta)
                : (mDate.equals(getDateTimeYesterday("dd-MM-yyyy", 5)))
                ? toDateTimeFormat("EEEE", delta)
                : (mDate.equals(getDateTimeYesterday("dd-MM-yyyy", 6)))
                ? toDateTimeFormat("EEEE", delta)
                : toDateTimeFormat("dd MMM yyyy", delta);

        return ret;
    }
}
