package kr.soltadex.activity.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时任务用的时间工具 (not kr.soltadex.common.util.TimeUtils)
 */
public class TimeUtils {

    private static final Logger log = LoggerFactory.getLogger(TimeUtils.class);

    /**
     * A Quartz cron that fires once, at the given second: "ss mm HH dd MM ? yyyy".
     * The year field keeps it from firing again in later years.
     */
    public static String getCron(Date date) {
        String cron = new SimpleDateFormat("ss mm HH dd MM ? yyyy").format(date);
        log.info("cron for {}: {}", date, cron);
        return cron;
    }

    /**
     * The date plus the given minutes. Null minutes count as 0, so the date is returned as is.
     */
    public static Date getLastMin(Date date, Integer minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutes == null ? 0 : minutes);
        return calendar.getTime();
    }
}
