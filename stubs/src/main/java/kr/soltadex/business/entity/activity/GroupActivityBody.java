// Stand-in for the maker's unpublished business library (kr.soltadex.business): one open group of a group-buy.
package kr.soltadex.business.entity.activity;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_group_activity_body")
public class GroupActivityBody {

    private String group_activity_body_id;

    // The GroupActivity.group_activity_id.
    private String rel_activity_id;

    private String product_id;

    private String group_store_id;

    // "in_group", "success_group" or "fail_group".
    private String group_status;

    private String reason_group_status;

    private String is_active;

    private String modified_date;
}
