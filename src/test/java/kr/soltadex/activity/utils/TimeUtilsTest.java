package kr.soltadex.activity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.quartz.CronExpression;

public class TimeUtilsTest {

    @Test
    public void cronFiresOnceAtThatSecond() throws Exception {
        Date at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2031-03-07 08:05:09");
        String cron = TimeUtils.getCron(at);
        assertEquals("09 05 08 07 03 ? 2031", cron);

        CronExpression expression = new CronExpression(cron);
        assertEquals(at, expression.getNextValidTimeAfter(new Date(0)));
        assertNull(expression.getNextValidTimeAfter(at));
    }
}
