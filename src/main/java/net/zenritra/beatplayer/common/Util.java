/*
 * Formats a millisecond count as a clock string, with the hour and millisecond parts each
 * optional, and fields zero-padded to two digits (three for milliseconds).
 */
package net.zenritra.beatplayer.common;

public class Util {

    public static String formatTime(long millisecond, boolean bShowHour, boolean bShowMilli) {
        // Example: 3,723,456 ms gives hour 1, min 2, sec 3, mills 456, so "01:02:03.456" with both
        // flags set.
        int hour = (int) (millisecond / 1000 / 3600);
        // Minutes are taken modulo an hour, so with bShowHour false the hours are dropped:
        // 3,723,456 ms shows "02:03.456", not "62:03.456".
        int min = (int) (millisecond / 1000 % 3600 / 60);
        int sec = (int) (millisecond / 1000 % 60);
        int mills = (int) (millisecond % 1000);

        String formatTime = "";

        if (bShowMilli) {
            if (bShowHour) {
                formatTime = String.format(
                        java.util.Locale.KOREA,
                        "%02d:%02d:%02d.%03d",
                        hour, min, sec, mills
                );
            } else {
                formatTime = String.format(
                        java.util.Locale.KOREA,
                        "%02d:%02d.%03d",
                        min, sec, mills
                );
            }
        } else {
            if (bShowHour) {
                formatTime = String.format(
                        java.util.Locale.KOREA,
                        "%02d:%02d:%02d",
                        hour, min, sec
                );
            } else {
                formatTime = String.format(
                        java.util.Locale.KOREA,
                        "%02d:%02d",
                        min, sec
                );
            }
        }

        return formatTime;
    }

}
