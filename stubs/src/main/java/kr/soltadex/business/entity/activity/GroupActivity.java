// Stand-in for the maker's unpublished business library (kr.soltadex.business): group-buy activity entity.
package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.JSONArray;
import kr.soltadex.business.entity.Store;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

import java.util.List;

@Data
@Document(collection = "def_group_activity")
public class GroupActivity {

    // "Activity" + millis; a plain field, the document keeps its own generated _id.
    private String group_activity_id;

    private String code;

    private String name;

    private String image;

    private String group_type;

    private String begin_time;

    private String end_time;

    private String pre_heat;

    // Hours before begin_time; pre_heat_time is derived from it.
    private String pre_heat_length;

    private String pre_heat_time;

    private String group_buy_active_length;

    private String order_favour;

    // "yes": the member discount also applies to the group price.
    private String vip_discount;

    private String remark;

    // "all": every store of the corp.
    private String store_flag;

    private JSONArray store_ids;

    private Integer goods_num;

    private String corp_code;

    private String is_active;

    private String creator_id;

    private String created_date;

    private String modifier_id;

    private String modified_date;

    // Display only, set on activities returned to the client.
    private String status_show;

    private String product_count;

    private List<Store> stores_show;
}
