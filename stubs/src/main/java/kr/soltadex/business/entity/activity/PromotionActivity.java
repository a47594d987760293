// Stand-in for the maker's unpublished business library (kr.soltadex.business): promotion (full-reduction) activity.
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
@Document(collection = "def_promotion_activity")
public class PromotionActivity {

    // "PA" + millis, stored as a string.
    @Id
    private String _id;

    private String name;

    private String store_name;

    private String status;

    // "1" by amount, "2" by count.
    private String type;

    private String begin_time;

    private String end_time;

    // {is_all: "Y"/"N", condition: "id1,id2"}
    private JSONObject product_condition;

    private String remark;

    private JSONArray rules;

    private String user_id;

    private String store_flag;

    private JSONArray store_ids;

    private String corp_code;

    private String is_active;

    private String creater_id;

    private String created_date;

    private String modifier_id;

    private String modified_date;
}
