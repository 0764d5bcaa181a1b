package com.dorretia.imikorg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers shared by the screens and adapters. Server times are "yyyy-MM-dd HH:mm:ss".
 */
public class BaseObject {

    private static Date parseServerTime(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Posting date of a story, e.g. "2026/12/18". A time that does not parse gives "".
     */
    static String convertString2DateString(String time) {
        Date date = parseServerTime(time);
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(date);
    }

    /**
     * Time of a comment, e.g. "12/18 16:05". A time that does not parse gives "".
     */
    static String convertString2DateString2(String time) {
        Date date = parseServerTime(time);
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("MM/dd HH:mm", Locale.JAPAN).format(date);
    }

    /**
     * The unlock time (newTitleUnlockHour:newTitleUnlockMinute) on the day of date, with seconds
     * and milliseconds cleared.
     */
    static Calendar unlockTimeOn(Date date) {
        Calendar calUnlockTime = Calendar.getInstance();
        calUnlockTime.setTime(date);
        calUnlockTime.set(Calendar.HOUR_OF_DAY, DefineData.newTitleUnlockHour());
        calUnlockTime.set(Calendar.MINUTE, DefineData.newTitleUnlockMinute());
        calUnlockTime.set(Calendar.SECOND, 0);
        calUnlockTime.set(Calendar.MILLISECOND, 0);
        return calUnlockTime;
    }

    /**
     * True once the unlock time of the title's publish day has come. A time that does not parse
     * stays locked.
     */
    Boolean isUnlockNewTitle(String itemTime) {
        Date date = parseServerTime(itemTime);
        if (date == null) {
            return false;
        }
        return System.currentTimeMillis() >= unlockTimeOn(date).getTimeInMillis();
    }
}
