package com.stfalcon.chatkit.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Replacement for the ChatKit library (not served): formats message times. */
public final class DateFormatter {

    /**
     * Only TIME exists here; ChatKit's Template also has day-and-month patterns.
     */
    public enum Template {
        TIME("HH:mm");

        private final String pattern;

        Template(String pattern) {
            this.pattern = pattern;
        }
    }

    private DateFormatter() {
    }

    public static String format(Date date, Template template) {
        return date == null ? "" : new SimpleDateFormat(template.pattern, Locale.getDefault()).format(date);
    }
}
