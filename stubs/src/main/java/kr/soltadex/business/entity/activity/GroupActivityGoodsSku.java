// Stand-in for the maker's unpublished business library (kr.soltadex.business): group price of one sku in a group-buy.
package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_group_activity_goods_sku")
public class GroupActivityGoodsSku {

    private String group_activity_goods_sku_id;

    // The GroupActivity.group_activity_id.
    private String rel_activity_id;

    private String rel_group_activity_goods_id;

    private String product_id;

    private String sku_id;

    private Double group_price;

    // The price of "old_new" groups.
    private Double group_leader_price;

    private String group_type;

    private String store_flag;

    private JSONArray store_ids;

    private String begin_time;

    private String end_time;

    private String pre_heat_time;

    private String corp_code;

    private String creator_id;

    private String created_date;

    private String modifier_id;

    private String modified_date;
}
