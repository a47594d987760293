// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): logs the description
// of each call to a @WebLog method.
package kr.soltadex.starter.config.annotation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class WebLogAspect {
    private static final Logger log = LoggerFactory.getLogger(WebLogAspect.class);

    @Before("@annotation(webLog)")
    public void logCall(JoinPoint point, WebLog webLog) {
        log.info("{} -> {}", webLog.description(), point.getSignature().toShortString());
    }
}
