// Stand-in for the maker's unpublished business library (kr.soltadex.business): flash-sale activity.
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
@Document(collection = "def_seckill_activity")
public class SeckillActivity {

    // "SA" + millis, stored as a string.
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

    // A single product id.
    private String product_id;

    private String user_id;

    private String store_name;

    private String store_flag;

    private JSONArray store_ids;

    private String corp_code;

    private String is_active;

    private String creater_id;

    private String created_date;

    private String modifier_id;

    private String modified_date;
}
