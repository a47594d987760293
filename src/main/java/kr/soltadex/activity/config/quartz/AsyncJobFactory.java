/*
 * Serves as the Quartz job body for activity timers. Each firing reads the job's key and a JSON
 * string stored under "func" in its job data, then routes on that JSON's module_code. ACTIVITY
 * jobs pass the job key to the promotion, seckill or discount service. ACTIVITY_SECKILL_STOCK jobs
 * pass the key's name, group and a skuArray to the seckill service. Any exception from a service
 * is rethrown as a JobExecutionException.
 */
package kr.soltadex.activity.config.quartz;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.activity.service.DiscountActivityService;
import kr.soltadex.activity.service.PromotionActivityService;
import kr.soltadex.activity.service.SeckillActivityService;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.stereotype.Component;

@Component
public class AsyncJobFactory extends QuartzJobBean {

    private static final Logger log =  LoggerFactory.getLogger(AsyncJobFactory.class);

    @Autowired
    PromotionActivityService promotionActivityService;

    @Autowired
    SeckillActivityService seckillActivityService;

    @Autowired
    DiscountActivityService discountActivityService;


    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

        log.info("AsyncJobFactory execute");
        JobKey jobKey = context.getJobDetail().getKey();
        //job模块
        String groupName = jobKey.getGroup();
        JobDataMap data = context.getJobDetail().getJobDataMap();
        // Every job must be scheduled with a "func" entry. If it is missing, get returns null and
        // toString throws outside the try block, so no JobExecutionException wraps it.
        String func = data.get("func").toString();

        JSONObject jsonObject =JSONObject.parseObject(func);
        // A module_code that matches neither constant, or is absent and so null, falls through
        // both branches, and the firing does nothing.
        String moduleCode =jsonObject.getString("module_code");

        try {
            if (ModuleCode.ACTIVITY.equals(moduleCode)) {
                // Prefix dispatch: "PA" goes to the promotion service, "SA" to the seckill
                // service and "DIS" to the discount service. Any other group under ACTIVITY is
                // silently ignored.
                if (groupName.startsWith("PA")){
                    promotionActivityService.updateActivityStatus(jobKey);
                }else if (groupName.startsWith("SA")){
                    seckillActivityService.updateActivityStatus(jobKey);
                }else if (groupName.startsWith("DIS")){
                    discountActivityService.updateActivityStatus(jobKey);
                }
            } else if (ModuleCode.ACTIVITY_SECKILL_STOCK.equals(moduleCode)) {//异步修改库存
                JSONArray skuArray =jsonObject.getJSONArray("skuArray");
                // The group prefix is not checked on this branch. The skuArray is null if the JSON
                // has no such key.
                seckillActivityService.handleSeckillStockByOrder(jobKey.getName(),jobKey.getGroup(),skuArray);
            }

        }catch (Exception e){
            // Printed and handed to Quartz as the run's failure.
            e.printStackTrace();
            throw new JobExecutionException(e);
        }
    }

    /**
     * 异步任务分发 module_code
     *
     *
     */
    public interface ModuleCode {

        /**
         * These are matched exactly and case-sensitively against module_code in the job's func
         * JSON.
         */
        String ACTIVITY="ACTIVITY";

        String ACTIVITY_SECKILL_STOCK ="ACTIVITY_SECKILL_STOCK";

    }
}
