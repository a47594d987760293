package kr.soltadex.activity.entity;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * 定时任务描述: one Quartz job, handed to ScheduleUtils.createScheduleJob (never persisted).
 */
@Getter
@Builder
@ToString
public class ScheduleJob {

    /** Quartz JobKey name, e.g. "START"+activityId, "END"+activityId, or a vipId. */
    private String job_name;

    /** Quartz JobKey group: the activity id ("PA…"/"SA…"/"DIS…") or an orderId. */
    private String job_group;

    /** When the job fires, see TimeUtils.getCron. */
    private String cron_expression;

    /** JSON text with "module_code", read back by AsyncJobFactory from the JobDataMap. */
    private String func;
}
