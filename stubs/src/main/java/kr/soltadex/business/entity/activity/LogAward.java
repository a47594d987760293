// Stand-in for the maker's unpublished business library (kr.soltadex.business): lottery draw log entity.
package kr.soltadex.business.entity.activity;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_log_award")
public class LogAward {

    private String award_activity_id;

    // The Index_award drawn, null when the draw won nothing.
    private String award_id;

    private String award_type;

    private String award_name;

    private String award_img;

    private String coupon_id;

    private String integral;

    private String vip_id;

    // Display only: the member's masked phone or nickname.
    private String name;

    private String corp_code;

    // "Y" when a prize was drawn.
    private String is_active;

    private String active;

    private String created_date;
}
