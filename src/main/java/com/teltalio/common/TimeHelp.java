/*
 * Formats a moment as a date-time string and a duration in seconds as hours, minutes and seconds.
 */
package com.teltalio.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeHelp {

    public static String getFormatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /**
     * @param seconds 时长（秒）
     * @return 如 "1时2分3秒"
     */
    public static String getDiffFormatTime(long seconds) {
        // For 3723 seconds: 3723/3600 = 1, 3723%3600 = 123 and 123/60 = 2, 3723%60 = 3, giving
        // 1时2分3秒.
        return seconds / 3600 + "时" + seconds % 3600 / 60 + "分" + seconds % 60 + "秒";
    }
}
