// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): the JSON response envelope.
package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DataResponse {
    private Status status;
    private String code;
    private String msg;
    private JSONObject data;
}
