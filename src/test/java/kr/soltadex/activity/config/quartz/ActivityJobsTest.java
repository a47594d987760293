/*
 * Schedules one-shot Quartz jobs through ScheduleUtils on the application's "Scheduler" bean, then
 * polls MongoDB until their effects show. The activity tests insert a document with status "0" and
 * schedule START for 2 s ahead and END for 5 s ahead. They then expect "1" followed by "3". The
 * promotion test also expects END to clear a product's promotion_activity_id. The failure test
 * attaches a job listener to a single job key and checks the outcome Quartz reports after running
 * that job.
 */
package kr.soltadex.activity.config.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mongodb.BasicDBObject;

import kr.soltadex.activity.ServiceTestBase;
import kr.soltadex.activity.entity.ScheduleJob;
import kr.soltadex.activity.utils.ScheduleUtils;
import kr.soltadex.activity.utils.TimeUtils;

import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * START and END jobs run through the application's scheduler and move an activity's status.
 */
public class ActivityJobsTest extends ServiceTestBase {

    @Autowired
    @Qualifier("Scheduler")
    private Scheduler scheduler;

    /**
     * The job name is the prefix plus the id, and the group is the id. For example, START of "PA1"
     * becomes name "STARTPA1" in group "PA1".
     */
    private void schedule(String name, String activityId, long at) {
        ScheduleUtils.createScheduleJob(scheduler, ScheduleJob.builder()
                .job_name(name + activityId).job_group(activityId)
                .cron_expression(TimeUtils.getCron(new Date(at)))
                .func("{\"module_code\":\"ACTIVITY\"}").build());
    }

    private String awaitStatus(String collection, String activityId, String status) throws InterruptedException {
        String seen = null;
        // Checks every 100 ms for up to 15 s. It returns the last status seen, so a timeout fails
        // the caller's assertEquals with the actual status instead of hanging.
        for (long until = System.currentTimeMillis() + 15000; System.currentTimeMillis() < until; Thread.sleep(100)) {
            seen = (String) mongo.getCollection(collection).findOne(activityId).get("status");
            if (status.equals(seen)) {
                break;
            }
        }
        return seen;
    }

    /** Inserts a not yet started activity, schedules its START and END, and follows its status. */
    private void startAndEnd(String collection, String activityId) throws InterruptedException {
        mongo.getCollection(collection).insert(new BasicDBObject("_id", activityId)
                .append("name", "scheduled").append("status", "0").append("is_active", "Y"));
        long now = System.currentTimeMillis();
        // getCron keeps only whole seconds, and a cron whose time has passed is logged and never
        // scheduled. The offsets must therefore stay ahead of now. The 3 s gap between START and
        // END gives the first wait time to see "1" before END moves the status on.
        schedule("START", activityId, now + 2000);
        schedule("END", activityId, now + 5000);

        assertEquals("1", awaitStatus(collection, activityId, "1"));
        assertEquals("3", awaitStatus(collection, activityId, "3"));
    }

    @Test
    public void promotionGoesFrom0To1To3AndFreesItsProducts() throws Exception {
        // The timestamp makes each run's id and job keys unique, so an earlier run's job cannot
        // replace this one. The "PA" prefix matches the ids used in def_promotion_activity.
        String activityId = "PA" + System.currentTimeMillis();
        mongo.getCollection("def_product").insert(new BasicDBObject("_id", "product1")
                .append("promotion_activity_id", activityId));
        startAndEnd("def_promotion_activity", activityId);
        assertNull(mongo.getCollection("def_product").findOne("product1").get("promotion_activity_id"));
    }

    @Test
    public void discountGoesFrom0To1To3() throws Exception {
        startAndEnd("def_discount_activity", "DIS" + System.currentTimeMillis());
    }

    /** The stock job of an order that is gone fails, and Quartz is told of the failure. */
    @Test
    public void aFailingJobIsAFailureToQuartz() throws Exception {
        // No order with this id is inserted, so the stock job has nothing to find.
        String orderId = "gone" + System.currentTimeMillis();
        BlockingQueue<Object> outcome = new LinkedBlockingQueue<>();
        // The listener is added before the job is scheduled, so the run cannot be missed.
        // KeyMatcher limits it to the job with key ("vip1", orderId).
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            public String getName() {
                return "outcome";
            }

            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                // Quartz passes the exception the job threw, or null on success. The queue carries
                // it from the Quartz worker thread to the test thread.
                outcome.add(e == null ? "no failure" : e);
            }
        }, KeyMatcher.keyEquals(JobKey.jobKey("vip1", orderId)));
        ScheduleUtils.createScheduleJob(scheduler, ScheduleJob.builder()
                .job_name("vip1").job_group(orderId)
                .cron_expression(TimeUtils.getCron(new Date(System.currentTimeMillis() + 2000)))
                .func("{\"module_code\":\"ACTIVITY_SECKILL_STOCK\",\"skuArray\":[]}").build());
        // poll gives null after 15 s with no run, which fails the assertTrue with the message
        // "null".
        Object seen = outcome.poll(15, TimeUnit.SECONDS);
        // Removed so the listener does not stay on the scheduler that later tests also use.
        scheduler.getListenerManager().removeJobListener("outcome");
        assertTrue(String.valueOf(seen), seen instanceof JobExecutionException);
    }
}
