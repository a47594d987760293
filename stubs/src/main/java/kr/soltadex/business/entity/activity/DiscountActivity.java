// Stand-in for the maker's unpublished business library (kr.soltadex.business): time-limited discount activity.
package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "def_discount_activity")
public class DiscountActivity {

    // "DIS" + millis, stored as a string.
    @Id
    private String _id;

    private String name;

    private String status;

    private String begin_time;

    private String end_time;

    private String lable;

    private JSONObject limitBuy;

    private Integer cancleOrderTime;

    private String remark;

    private JSONArray product_id;

    private String user_id;

    private String store_name;

    private String store_flag;

    private JSONArray store_ids;

    private String count_down;

    private Integer count_down_hour;

    private String corp_code;

    private String is_active;

    private String creater_id;

    private String created_date;

    private String modifier_id;

    private String modified_date;
}
