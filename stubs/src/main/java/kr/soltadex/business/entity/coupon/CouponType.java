// Stand-in for the maker's unpublished business library (kr.soltadex.business): coupon definition entity.
package kr.soltadex.business.entity.coupon;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_coupon_type")
public class CouponType {

    // The ObjectId as a hex string; coupon_type_id holds the same value.
    @Id
    private String _id;

    private String coupon_type_id;

    // "1" amount off (min_amount - coupon_value), "2" discount (coupon_value * 10), "3" doll machine.
    private String coupon_type;

    private Double coupon_value;

    private Double min_amount;

    // Callers parse this text as JSON.
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
