package kr.soltadex.activity.utils;

import java.util.Collections;

import kr.soltadex.activity.config.quartz.AsyncJobFactory;
import kr.soltadex.activity.entity.ScheduleJob;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时任务工具类. Failures are logged, never thrown: a job that cannot be scheduled must not
 * undo the request that asked for it.
 */
public class ScheduleUtils {

    private static final Logger log = LoggerFactory.getLogger(ScheduleUtils.class);

    /**
     * 创建定时任务: an AsyncJobFactory job keyed (job_name, job_group) with "func" in its data,
     * fired by job.cron_expression. A job with the same key is replaced. A cron that can no
     * longer fire (its time has passed) or is invalid is logged and nothing is scheduled.
     */
    public static void createScheduleJob(Scheduler scheduler, ScheduleJob job) {
        try {
            JobDetail jobDetail = JobBuilder.newJob(AsyncJobFactory.class)
                    .withIdentity(job.getJob_name(), job.getJob_group())
                    .usingJobData("func", job.getFunc())
                    .build();
            CronTrigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(job.getJob_name(), job.getJob_group())
                    .withSchedule(CronScheduleBuilder.cronSchedule(job.getCron_expression()))
                    .build();
            scheduler.scheduleJob(jobDetail, Collections.singleton(trigger), true);
            log.info("scheduled job {}.{} at {}", job.getJob_group(), job.getJob_name(), trigger.getNextFireTime());
        } catch (SchedulerException | RuntimeException e) {
            log.error("job {} not scheduled: {}", job, e.getMessage());
        }
    }

    /**
     * 删除定时任务 with its triggers. A job that does not exist is no error.
     */
    public static void deleteScheduleJob(Scheduler scheduler, String jobName, String jobGroup) {
        try {
            boolean deleted = scheduler.deleteJob(JobKey.jobKey(jobName, jobGroup));
            log.info("delete job {}.{}: {}", jobGroup, jobName, deleted ? "deleted" : "not found");
        } catch (SchedulerException e) {
            log.error("job {}.{} not deleted: {}", jobGroup, jobName, e.getMessage());
        }
    }
}
