// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): turns a ServiceException
// thrown out of a controller into the FAILED response envelope (HTTP 200) carrying its message.
package kr.soltadex.starter.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

@RestControllerAdvice
public class ServiceExceptionAdvice {
    private static final Logger log = LoggerFactory.getLogger(ServiceExceptionAdvice.class);

    @ExceptionHandler(ServiceException.class)
    public DataResponse handle(ServiceException e) {
        log.info("business refusal: {}", e.getMsg());
        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(e.getMsg());
    }
}
