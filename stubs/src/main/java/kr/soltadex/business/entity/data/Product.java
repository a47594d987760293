// Stand-in for the maker's unpublished business library (kr.soltadex.business): product entity.
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_product")
public class Product {

    // The ObjectId as a hex string; product_id holds the same value.
    @Id
    private String _id;

    private String product_id;

    private String product_no;

    private String product_name;

    // A stored path, signed before it is returned.
    private String first_image_url;

    private Double original_price;

    private Double product_price;

    // "Y": the member discount applies.
    private String is_support_vip_discount;

    private Integer on_sale;

    private String corp_code;

    private String is_active;

    // Callers parse this text as JSON.
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
