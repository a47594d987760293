// Stand-in for the maker's unpublished business library (kr.soltadex.business): order entity.
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_order")
public class Order {

    // The ObjectId as a hex string; order_id holds the same value.
    @Id
    private String _id;

    private String order_id;

    private String order_no;

    private String order_store;

    private JSONObject order_vip;

    private JSONArray productList;

    private String share_open_id;

    private String order_status;

    private String pay_status;

    private JSONObject pay_info;

    private Double order_freight;

    private Double order_amount_pay;

    private String group_activity_order_status;

    private String is_active;

    private String created_date;

    private String modified_date;
}
