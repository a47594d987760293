// Stand-in for the maker's unpublished business library (kr.soltadex.business): a buyer inside a group of a group-buy.
package kr.soltadex.business.entity.activity;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_group_activity_member")
public class GroupActivityMember {

    private String group_activity_member_id;

    // The GroupActivityBody.group_activity_body_id.
    private String rel_body_id;

    private String group_status;

    private String reason_group_status;

    // The order's _id as a hex string.
    private String order_id;

    private String vip_id_member;

    private String product_id;

    private Double group_price;

    private String modified_date;
}
