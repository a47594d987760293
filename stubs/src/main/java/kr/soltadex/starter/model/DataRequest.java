// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): the JSON request envelope.
package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DataRequest {
    private JSONObject data;
    private String sign;
    private String id;
    private String access_key;

    /** The payload is read by fastjson, so the services get fastjson objects all the way down. */
    @JsonProperty("data")
    private void readData(JsonNode node) {
        this.data = node == null || node.isNull() ? null : JSON.parseObject(node.toString());
    }

    @JsonIgnore
    public DataRequest setData(JSONObject data) {
        this.data = data;
        return this;
    }
}
