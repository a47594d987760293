/*
 * Answers GET /health/check with a fixed success response, so callers can tell the application is
 * serving requests.
 */
package kr.soltadex.activity.controller;

import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/health")
public class HealthController {
	@GetMapping("/check")
	public DataResponse healthCheck() {
		// Nothing is probed; every call gets SUCCESS, code "0" and the same message.
		return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("health check ok!");
	}
}
