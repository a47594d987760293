// Stand-in for the maker's unpublished business library (kr.soltadex.business): the client of
// the member (vip) service; callRest posts the request envelope to the given path and returns its response.
package kr.soltadex.business.common.agent;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name = "wingmix", url = "${agents.url}", configuration = AgentConfiguration.class)
public interface WingMixAgent {
    @RequestLine("POST {path}")
    @Headers("Content-Type: application/json")
    DataResponse callRest(DataRequest request, @Param(value = "path", encoded = true) String path);
}
