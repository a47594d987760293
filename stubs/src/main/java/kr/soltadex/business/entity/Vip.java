// Stand-in for the maker's unpublished business library (kr.soltadex.business): member entity.
package kr.soltadex.business.entity;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_vip")
public class Vip {

    // The ObjectId as a hex string; vip_id holds the same value.
    @Id
    private String _id;

    private String vip_id;

    private String vip_grade_id;

    private String store_id;

    private String mini_appid;

    private String mini_openid;

    private String vip_phone;

    private String nick_name;

    private Double points;
}
