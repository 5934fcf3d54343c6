package com.stfalcon.chatkit.sample.utils;

import java.util.Locale;

/** Texts for the length of voice and video messages. */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** Seconds as "m:ss". */
    public static String getDurationString(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** A size in KB as megabytes with one decimal, such as "1.5 MB". */
    public static String getSizeStringInMb(int kilobytes) {
        return String.format(Locale.US, "%.1f MB", kilobytes / 1024f);
    }
}
