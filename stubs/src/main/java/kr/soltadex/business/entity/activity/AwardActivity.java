// Stand-in for the maker's unpublished business library (kr.soltadex.business): lottery activity entity.
package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_award_activity")
public class AwardActivity {

    // Id model: _id and the plain award_activity_id get one new ObjectId hex at creation, so findById, criteria and raw queries on either name match.
    private String award_activity_id = new ObjectId().toHexString();

    // Not taken from requests: fastjson would otherwise fill it from a request key "id".
    @Id
    @JSONField(deserialize = false)
    private String _id = award_activity_id;

    // Links the activity to its prizes (Index_award.activity_id).
    private String activity_id;

    // "2": every draw costs award_points points.
    private String activity_type;

    private String award_points;

    // Draws allowed per day or per activity, see attend_count ("1" per day, "2" per activity).
    private Integer award_count;

    private String attend_count;

    private String start_time;

    private String end_time;

    // Store ids; empty means every store.
    private JSONArray store_array;

    // Vip grade ids; empty means every grade.
    private JSONArray vip_array;

    private String award_status;

    private String is_suspend;

    private String is_finish;

    private String miniQrCode;

    private String corp_code;

    private String is_active;

    private String creator_id;

    private String created_date;

    private String modifier_id;

    private String modified_date;
}
