// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): the JSON request envelope.
package kr.soltadex.starter.model;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StreamUtils;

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
    // Named here so that ignoring setData below leaves the getter: the agents send "data" through Jackson.
    @JsonProperty("data")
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

    /**
     * Reads the "data" of the raw JSON body of the request with fastjson. The data is never null: an
     * empty JSONObject stands for an empty body or no data.
     */
    public static DataRequest getRequestPayload(HttpServletRequest request) {
        String body;
        try {
            Charset charset = request.getCharacterEncoding() == null ? StandardCharsets.UTF_8
                    : Charset.forName(request.getCharacterEncoding());
            body = StreamUtils.copyToString(request.getInputStream(), charset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JSONObject json = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
        JSONObject data = json == null ? null : json.getJSONObject("data");
        return new DataRequest().setData(data == null ? new JSONObject() : data);
    }
}
