package com.ixlevan.usaclassicrock;

/**
 * Elapsed time in milliseconds as m:ss, or h:mm:ss from an hour on; a negative time is 0:00.
 */
public class TimeFormatter {

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
