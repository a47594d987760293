// Stand-in for the maker's unpublished business library (kr.soltadex.business): product sku entity.
package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_sku")
public class Sku {

    // The ObjectId as a hex string, so the JSON text has a plain "_id"; sku_id holds the same value.
    @Id
    private String _id;

    private String sku_id;

    private String product_id;

    private Double price;

    private Double original_price;

    private Double cost_price;

    // [{spec_id, spec_item_id}]
    private JSONArray spec_array;

    private String code;

    private String description;

    private String corp_code;

    private String is_active;

    // Callers parse this text as JSON.
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
