package kr.soltadex.activity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class TimeBucketTest {

    private static String text(TimeBucket bucket) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(bucket.getStart()) + " - " + format.format(bucket.getEndTime());
    }

    @Test
    public void unionIsTheOverlap() {
        TimeBucket may = new TimeBucket("2024-05-01 00:00:00", "2024-05-31 23:59:59");
        TimeBucket midMayToJune = new TimeBucket("2024-05-15 10:00:00", "2024-06-15 10:00:00");
        assertEquals("2024-05-15 10:00:00 - 2024-05-31 23:59:59", text(TimeBucket.union(may, midMayToJune)));
        assertEquals("2024-05-15 10:00:00 - 2024-05-31 23:59:59", text(TimeBucket.union(midMayToJune, may)));
        // one inside the other
        TimeBucket oneDay = new TimeBucket("2024-05-20 00:00:00", "2024-05-21 00:00:00");
        assertEquals("2024-05-20 00:00:00 - 2024-05-21 00:00:00", text(TimeBucket.union(new TimeBucket[]{may, oneDay})));
        // ends are included: touching buckets share that second
        TimeBucket fromMayEnd = new TimeBucket("2024-05-31 23:59:59", "2024-06-30 00:00:00");
        assertEquals("2024-05-31 23:59:59 - 2024-05-31 23:59:59", text(TimeBucket.union(may, fromMayEnd)));
    }

    @Test
    public void noOverlapGivesNull() {
        TimeBucket may = new TimeBucket("2024-05-01 00:00:00", "2024-05-31 23:59:59");
        assertNull(TimeBucket.union(may, new TimeBucket("2024-06-01 00:00:00", "2024-06-30 00:00:00")));
        assertNull(TimeBucket.union(new TimeBucket("2024-04-01 00:00:00", "2024-04-30 23:59:59"), may));
        // a missing time overlaps nothing
        assertNull(TimeBucket.union(may, new TimeBucket(null, "2024-05-20 00:00:00")));
        assertNull(TimeBucket.union(may, new TimeBucket("2024-05-10 00:00:00", "")));
    }
}
