package kr.soltadex.activity.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 时间段: a closed interval [start, end] of "yyyy-MM-dd HH:mm:ss" times, and the overlap of
 * several intervals.
 */
public class TimeBucket {

    private static final Logger log = LoggerFactory.getLogger(TimeBucket.class);

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private final Date start;

    private final Date end;

    /**
     * A blank start or end leaves that side null, and such a bucket overlaps nothing. Text that
     * is not "yyyy-MM-dd HH:mm:ss" throws IllegalArgumentException.
     */
    public TimeBucket(String start, String end) {
        this(parse(start), parse(end));
    }

    private TimeBucket(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    /** End in epoch milliseconds. */
    public long getEndTime() {
        return end.getTime();
    }

    /**
     * 返回时间段的重合部分: the overlap of all buckets, or null when they have none in common.
     * Ends are included, so buckets that only touch (one ends the second the other begins)
     * overlap in that second. A bucket with a missing time, or with its end before its start,
     * overlaps nothing.
     */
    public static TimeBucket union(TimeBucket... buckets) {
        if (buckets == null || buckets.length == 0) {
            return null;
        }
        Date latestStart = null;
        Date earliestEnd = null;
        for (TimeBucket bucket : buckets) {
            if (bucket == null || bucket.start == null || bucket.end == null) {
                return null;
            }
            if (latestStart == null || bucket.start.after(latestStart)) {
                latestStart = bucket.start;
            }
            if (earliestEnd == null || bucket.end.before(earliestEnd)) {
                earliestEnd = bucket.end;
            }
        }
        if (latestStart.after(earliestEnd)) {
            return null;
        }
        return new TimeBucket(latestStart, earliestEnd);
    }

    private static Date parse(String time) {
        if (StringUtils.isBlank(time)) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(PATTERN);
            format.setLenient(false);
            return format.parse(time.trim());
        } catch (ParseException e) {
            log.error("not a {} time: {}", PATTERN, time);
            throw new IllegalArgumentException("时间格式错误: " + time, e);
        }
    }
}
