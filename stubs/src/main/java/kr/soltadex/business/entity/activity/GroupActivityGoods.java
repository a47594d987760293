// Stand-in for the maker's unpublished business library (kr.soltadex.business): a product taking part in a group-buy.
package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_group_activity_goods")
public class GroupActivityGoods {

    private String group_activity_goods_id;

    // The GroupActivity.group_activity_id.
    private String rel_group_activity_id;

    private String product_id;

    // 0 or null means no limit; the flags are "yes" when limited.
    private Integer person_in_group_num;

    private String person_in_group_num_flag;

    private Integer person_buy_num;

    private String person_buy_num_flag;

    // Members needed for the group to succeed.
    private Integer least_group_num;

    private String group_type;

    private String store_flag;

    private JSONArray store_ids;

    private String begin_time;

    private String end_time;

    private String pre_heat_time;

    private String corp_code;

    private String is_active;

    private String creator_id;

    private String created_date;

    private String modifier_id;

    private String modified_date;
}
