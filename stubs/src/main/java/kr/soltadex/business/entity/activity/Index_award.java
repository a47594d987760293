// Stand-in for the maker's unpublished business library (kr.soltadex.business): prize of a lottery activity.
package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_index_award")
public class Index_award {

    // Id model: _id and the plain index_award_id get one new ObjectId hex at creation, so findById, criteria and raw queries on either name match.
    private String index_award_id = new ObjectId().toHexString();

    // Not taken from requests: fastjson would otherwise fill it from a request key "id".
    @Id
    @JSONField(deserialize = false)
    private String _id = index_award_id;

    // The AwardActivity.activity_id the prize belongs to.
    private String activity_id;

    private String award_name;

    private String award_img;

    // "1" coupon (coupon_id), "2" points (integral).
    private String award_type;

    private String coupon_id;

    private String integral;

    // Prizes left, kept as a string ("0" when none is left).
    private String count;

    // Probability in percent, and the same as a fraction (power / 100).
    private Double power;

    private Double power_num;

    private String corp_code;

    private String is_active;

    private String created_date;

    private String modified_date;
}
