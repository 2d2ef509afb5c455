/*
 * Formatter does the work and builds a new SimpleDateFormat on every call, so no formatter
 * instance is shared between threads. The two methods of Companion both forward to Formatter.parse
 * and behave the same.
 */
package com.ralvetro.kecportal.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and formatting by pattern, in the device's time zone. A string that does not
 * match its pattern parses to null.
 */
public class DateUtils {

    public static final Formatter formatter = new Formatter();

    public static final Companion Companion = new Companion();

    public static final class Formatter {

        public Date parse(String text, String pattern) {
            try {
                // Only ParseException is caught: an invalid pattern throws
                // IllegalArgumentException from the constructor. parse reads from the start of
                // text and can succeed without using all of it.
                return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }

        public String format(Date date, String pattern) {
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
        }
    }

    public static final class Companion {

        public Date parseDate(String text, String pattern) {
            return formatter.parse(text, pattern);
        }

        public Date fromString(String text, String pattern) {
            return formatter.parse(text, pattern);
        }
    }
}
