/*
 * Sends GET /health/check to the running application and checks that the JSON envelope reports
 * status SUCCESS with code "0".
 */
package kr.soltadex.activity;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class HealthCheckTest extends ServiceTestBase {
    @Test
    public void healthCheckAnswersSuccess() {
        JSONObject answer = JSON.parseObject(rest.getForObject("/health/check", String.class));
        assertEquals("SUCCESS", answer.getString("status"));
        assertEquals("0", answer.getString("code"));
    }
}
