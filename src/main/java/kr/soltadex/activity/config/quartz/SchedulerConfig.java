/*
 * Registers the Quartz scheduler bean "Scheduler" with a job factory that lets Spring inject
 * dependencies into every job object Quartz builds. When a trigger fires, Quartz calls
 * createJobInstance. That method builds the instance the usual SpringBeanJobFactory way, then
 * passes it to the application's AutowireCapableBeanFactory, so jobs get their services without
 * being Spring beans themselves.
 */
package kr.soltadex.activity.config.quartz;

import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * The Quartz scheduler, bean "Scheduler", that starts and ends activities (jobs in memory).
 */
@Configuration
public class SchedulerConfig {

    @Bean(name = "Scheduler")
    public SchedulerFactoryBean scheduler(ApplicationContext applicationContext) {
        SchedulerFactoryBean factory = new SchedulerFactoryBean();
        // The factory comes from the ApplicationContext given to this method, so jobs can be wired
        // with any bean of the running application.
        factory.setJobFactory(new AutowiringJobFactory(applicationContext.getAutowireCapableBeanFactory()));
        return factory;
    }

    /**
     * Autowires each job instance, so AsyncJobFactory's @Autowired services are set when it fires.
     */
    static class AutowiringJobFactory extends SpringBeanJobFactory {

        private final AutowireCapableBeanFactory beanFactory;

        AutowiringJobFactory(AutowireCapableBeanFactory beanFactory) {
            this.beanFactory = beanFactory;
        }

        @Override
        protected Object createJobInstance(TriggerFiredBundle bundle) throws Exception {
            Object job = super.createJobInstance(bundle);
            // autowireBean fills the annotated fields of an object that is already built. It does
            // not register the job as a bean.
            beanFactory.autowireBean(job);
            return job;
        }
    }
}
